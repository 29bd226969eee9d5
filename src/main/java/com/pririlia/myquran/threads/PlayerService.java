/*
 * Plays downloaded surah recitations from the app's files directory through one static
 * MediaPlayer. It also starts and tracks per-surah DownloadAudio tasks and keeps a player
 * notification with pause, play and close actions. onBind does the setup the other methods rely on
 * (context, preferences, reciter, databases, audio manager, call listener), so clients bind first
 * and then call through LocalBinder. Public methods take zero-based indices, while playing and the
 * keys of availableItems are one-based surah numbers, which is why calls add or subtract one.
 * Notification actions come back as start commands and are dispatched by controlByIntent, and
 * finished downloads refresh the available list through the listener callbacks.
 */
package com.pririlia.myquran.threads;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.v7.app.NotificationCompat;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.util.SparseBooleanArray;

import com.pririlia.myquran.ActivitySurahList;
import com.pririlia.myquran.R;
import com.pririlia.myquran.callback.AudioDownloadListener;
import com.pririlia.myquran.callback.AudioPlayback;
import com.pririlia.myquran.data.PlayerDatabase;
import com.pririlia.myquran.data.TranslationDatabase;
import com.pririlia.myquran.data.Translations;
import com.pririlia.myquran.model.Track;
import com.nullwire.trace.ExceptionHandler;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class PlayerService extends Service implements AudioDownloadListener, MediaPlayer.OnCompletionListener, AudioManager.OnAudioFocusChangeListener, MediaPlayer.OnErrorListener {
    /**
     * One-based surah number of the current track. It is -1 right after changeReciter when nothing
     * is downloaded. Static, like mediaPlayer, repeat and downloads.
     */
    private static int playing;
    private final IBinder iBinder = new LocalBinder();
    /**
     * Running downloads keyed by zero-based surah index; the DownloadAudio task itself gets index
     * + 1.
     */
    private static Map<Integer, DownloadAudio> downloads = new HashMap<>();
    private static boolean repeat;
    private static MediaPlayer mediaPlayer = new MediaPlayer();
    private Context context;
    private TranslationDatabase translation;
    private SharedPreferences preferences;
    private String reciterPath;
    private AudioManager audioManager;
    private TelephonyManager telephonyManager;
    private PhoneStateListener phoneStateListener;
    private PlayerDatabase playerDatabase;
    /**
     * Keys are one-based surah numbers that have a downloaded file for the current reciter;
     * getAvailableFiles replaces the whole array.
     */
    private SparseBooleanArray availableItems = new SparseBooleanArray();
    private NotificationCompat.Builder builder;

    public static void setPlayerVisible(boolean visible) {
        isPlayerVisible = visible;
    }

    private static boolean isPlayerVisible;

    public static boolean getPlayerVisibility() {
        return isPlayerVisible;
    }

    private NotificationManager notificationManager;

    /**
     * id is zero-based and is turned into the surah number. Asking for the current surah resumes
     * it instead of reloading, so a paused track continues where it stopped.
     */
    public void playAudio(int id) {
        id++;
        if (playing == id) {
            resumePlayer();
        } else {
            playing = id;
            String path = getFilesDir() + "/" + reciterPath + "/" + reciterPath + "_" + id + ".mp3";
            try {
                mediaPlayer.reset();
                mediaPlayer.setDataSource(path);
                mediaPlayer.prepare();
                mediaPlayer.start();
                audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
            } catch (IOException e) {
                e.printStackTrace();
                // Nothing plays, so nothing is announced.
                return;
            }
            AudioPlayback.fireOnPlay(id);
        }
        // Rebuilt on every call, so the title follows the new playing value.
        setNotification();
        setNotificationOngoing(true);

    }

    public boolean isPlayerEmpty() {
        return availableItems.size() <= 0;
    }

    public int getDuration() {
        return mediaPlayer.getDuration();
    }

    /**
     * Loads a surah without starting it, so duration, seeking and resume work before the first
     * play; a missing file is only printed.
     */
    private void prepareFirst(int surah) {
        String path = getFilesDir() + "/" + reciterPath + "/" + reciterPath + "_" + surah + ".mp3";
        try {
            mediaPlayer.reset();
            mediaPlayer.setDataSource(path);
            mediaPlayer.prepare();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * The iterator's remove empties the map while walking it. Each running download is cancelled,
     * which makes it delete its partial file.
     */
    public void changeReciter() {
        availableItems.clear();
        Iterator<Map.Entry<Integer, DownloadAudio>> it = downloads.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<Integer, DownloadAudio> item = it.next();
            item.getValue().cancel(true);
            it.remove();
        }
        Log.d("myQuranTag", getClass().getSimpleName() + ": available audio count " + availableItems.size());
        reciterPath = preferences.getString("QuranReciter", "Abdullah_Ibn_Ali_Basfar");
        // Reset before reloading, so preparation starts again from the new reciter's first
        // available surah.
        playing = -1;
        cancelNotification();
        getAvailableFiles();
        if (availableItems.size() > 0) {
            playing = availableItems.keyAt(0);
            prepareFirst(playing);
        }
        mediaPlayer.setOnErrorListener(this);
    }

    public int getPlayingIndex() {
        return playing;
    }


    public boolean isPlaying() {
        return mediaPlayer.isPlaying();
    }

    /**
     * Restarts whatever mediaPlayer already holds without reloading; playing must already name
     * that surah.
     */
    private void resumePlayer() {
        if (mediaPlayer != null) {
            AudioPlayback.fireOnPlay(playing);
            mediaPlayer.start();
            audioManager.requestAudioFocus(null, AudioManager.STREAM_MUSIC,
                    AudioManager.AUDIOFOCUS_GAIN);
        }
    }

    public void pauseAudio() {
        mediaPlayer.pause();
        AudioPlayback.fireOnPause();
        setNotificationOngoing(false);
    }

    public void seekTo(int position) {
        mediaPlayer.seekTo(position);
    }

    public int getPosition() {
        return mediaPlayer.getCurrentPosition();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        //saving stack traces on crash
        ExceptionHandler.register(this.getApplicationContext(), "http://crash.example/data/android/stack/");
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // On repeat, playAudio sees the same surah and resumes. Calling start on a completed
        // MediaPlayer plays again from the beginning.
        if (repeat) {
            playAudio(playing - 1);
            updateNotification();
        } else {
            nextTrack();
        }
    }

    public void previousTrack() {
        // indexOfKey is negative when playing is not in the list. Only a position above 0 has a
        // previous entry; otherwise playback is reported as paused.
        int index = availableItems.indexOfKey(playing);
        if (index > 0) {
            int key = availableItems.keyAt(index - 1);
            if (isAvailable(key)) {
                playAudio(key - 1);
                AudioPlayback.fireOnPlay(key);
            } else {
                AudioPlayback.fireOnPause();
            }
        } else {
            AudioPlayback.fireOnPause();
        }
    }

    public void nextTrack() {
        int index = availableItems.indexOfKey(playing);
        // Takes the key after the current one, or 0 at the end. With keys 2, 5, 9 and playing 5,
        // index is 1 and key is 9, so playAudio(8) plays surah 9. After 9 the key is 0, and unless
        // 0 is an available key, playback stops and the notification is removed.
        int key = index + 1 < availableItems.size() ? availableItems.keyAt(index + 1) : 0;
        if (isAvailable(key)) {
            playAudio(key - 1);
            AudioPlayback.fireOnPlay(key);
        } else {
            AudioPlayback.fireOnPause();
            setNotificationOngoing(false);
            cancelNotification();
        }
    }

    private SparseBooleanArray getAvailableFiles() {
        availableItems.clear();
        // The database returns a new array that replaces the field; the clear above only empties
        // the old array.
        availableItems = playerDatabase.getAvailable(reciterPath);
        return availableItems;
    }

    public boolean isAvailable(int index) {
        // SparseBooleanArray.get returns false for a key that was never put.
        return availableItems.get(index);
    }


    public Track getTrackInfo(int index) {
        Track track;
        // reciter_values and reciter_names are read as parallel arrays. reciterPath has to be one
        // of the values; otherwise the index is -1 and the name lookup throws.
        int reciterIndex = Arrays.asList(getResources().getStringArray(R.array.reciter_values)).indexOf(reciterPath);
        String reciter = getResources().getStringArray(R.array.reciter_names)[reciterIndex];
        String name = translation.getSurahTitle(index);
        track = new Track();
        track.setReciter(reciter);
        track.setTitle(name);
        // Duration of whatever MediaPlayer holds, not necessarily of the given index.
        track.setDuration(getDuration());
        return track;
    }

    public void setRepeat(boolean repeat) {
        PlayerService.repeat = repeat;
        // commit writes synchronously; onBind reads this key back on the next bind.
        preferences.edit().putBoolean("RepeatTrack", repeat).commit();
    }

    public boolean getRepeat() {
        return repeat;
    }

    public String getReciterPath() {
        return reciterPath;
    }

    public void addAudioDownloadListener(AudioDownloadListener l, int surah) {
        // Only attaches to a download already running for that zero-based index; otherwise the
        // listener is ignored.
        if (downloads.get(surah) != null) {
            downloads.get(surah).addAudioDownloadListener(l);
        }
    }

    public void removeAudioDownloadListener(AudioDownloadListener l) {
        for (DownloadAudio download : downloads.values()) {
            download.removeAudioDownloadListener(l);
        }
    }

    public SparseBooleanArray getDownloads() {
        // Returns a snapshot of the zero-based indices now downloading, each mapped to true.
        SparseBooleanArray d = new SparseBooleanArray();
        for (int key : downloads.keySet()) {
            d.put(key, true);
        }
        return d;
    }

    public void downloadAudio(AudioDownloadListener listener, int id) {
        // The service registers itself first, so its onFinishDownloading and onError refresh the
        // available list. An earlier task stored under the same id is replaced in the map.
        DownloadAudio downloadAudio = new DownloadAudio(context, reciterPath, id + 1);

        downloadAudio.addAudioDownloadListener(this);
        if (listener != null) {
            downloadAudio.addAudioDownloadListener(listener);
        }
        downloads.put(id, downloadAudio);
        // The thread-pool executor lets several surahs download at once instead of queuing on
        // AsyncTask's default serial executor.
        downloadAudio.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public void stopDownloading(int id) {
        if (downloads.get(id) != null) {
            // The cancelled task deletes its partial file, and removing its entry stops further
            // listeners being attached to it.
            downloads.get(id).cancel(true);
            downloads.remove(id);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (telephonyManager != null) {
            // Stops the call-state updates registered in onBind.
            telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Order matters: preferences come before reciterPath, and playerDatabase before
        // getAvailableFiles. A surah is prepared only when none has been chosen yet, so rebinding
        // does not reload the static player.
        context = getApplicationContext();
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
        reciterPath = preferences.getString("QuranReciter", "Abdullah_Ibn_Ali_Basfar");
        translation = new TranslationDatabase(context, Translations.getFullQuranTranslation(context));
        mediaPlayer.setOnCompletionListener(this);
        playerDatabase = new PlayerDatabase(context);
        getAvailableFiles();
        if (playing <= 0 && availableItems.size() > 0) {
            playing = availableItems.keyAt(0);
            prepareFirst(playing);
        }
        repeat = preferences.getBoolean("RepeatTrack", false);
        if (audioManager == null) {
            audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        }
        if (phoneStateListener == null) {
            // Created once per service instance; an incoming ring pauses audio that is playing.
            phoneStateListener = new PhoneStateListener() {
                @Override
                public void onCallStateChanged(int state, String incomingNumber) {
                    if (state == TelephonyManager.CALL_STATE_RINGING) {
                        if (mediaPlayer.isPlaying()) {
                            pauseAudio();
                        }
                    }

                    super.onCallStateChanged(state, incomingNumber);
                }
            };
            telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
            if (telephonyManager != null) {
                telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
            }
        }
        return iBinder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        try {
            // A null intent, or a command that arrives before onBind has set up the player, throws
            // NullPointerException here, and the exception is only printed.
            controlByIntent(intent);
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public boolean onUnbind(Intent intent) {

        return super.onUnbind(intent);
    }

    /**
     * Gives in-process clients the service instance itself.
     */
    public class LocalBinder extends Binder {
        public PlayerService getService() {
            return PlayerService.this;
        }
    }

    @Override
    public void onStartDownload() {

    }

    @Override
    public void onDownloading(int progress) {

    }

    @Override
    public void onFinishDownloading(int surah) {
        // surah is one-based from DownloadAudio, hence the zero-based key surah - 1. The list is
        // reloaded first, so a newly downloaded surah can be prepared when nothing was chosen yet.
        getAvailableFiles();
        downloads.remove(surah - 1);
        if (playing <= 0 && availableItems.size() > 0) {
            playing = availableItems.keyAt(0);
            prepareFirst(playing);
        }

    }

    @Override
    public void onError() {
        // Reached when a download is cancelled; the list is reloaded in case it changed.
        getAvailableFiles();
    }

    @Override
    public void onAudioFocusChange(int focusChange) {

    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // Error code -38 prepares the current surah again. Returning false makes MediaPlayer call
        // onCompletion next, which repeats or advances.
        if (what == -38) {
            prepareFirst(playing);
        }
        return false;
    }

    private void setNotification() {
        Track track = getTrackInfo(playing);
        builder = new NotificationCompat.Builder(context);
        Intent pauseIntent = new Intent(context, PlayerService.class).setAction("com.pririlia.myquran.pause");
        Intent playIntent = new Intent(context, PlayerService.class).setAction("com.pririlia.myquran.play");
        Intent cancelIntent = new Intent(context, PlayerService.class).setAction("com.pririlia.myquran.cancel");
        // All three use request code 1991 but differ in action, so they stay separate
        // PendingIntents. FLAG_CANCEL_CURRENT replaces the ones from the previous build.
        PendingIntent piPause = PendingIntent.getService(context, 1991, pauseIntent,
                PendingIntent.FLAG_CANCEL_CURRENT);
        PendingIntent piPlay = PendingIntent.getService(context, 1991, playIntent,
                PendingIntent.FLAG_CANCEL_CURRENT);
        PendingIntent piCancel = PendingIntent.getService(context, 1991, cancelIntent,
                PendingIntent.FLAG_CANCEL_CURRENT);
        builder.setContentTitle(track.getTitle());
        builder.setContentText(track.getReciter());
        Intent intent = new Intent(getApplicationContext(), ActivitySurahList.class);
        PendingIntent pIntent = PendingIntent.getActivity(context, 1991, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        builder.setContentIntent(pIntent);
        builder.setOngoing(true);
        builder.setPriority(Notification.PRIORITY_HIGH);
        android.support.v4.app.NotificationCompat.Action actionPause;
        android.support.v4.app.NotificationCompat.Action actionPlay;
        android.support.v4.app.NotificationCompat.Action actionCancel;
        actionPause = new android.support.v4.app.NotificationCompat.Action(R.drawable.ic_pause_white_24dp, getResources().getString(R.string.pause), piPause);

        actionPlay = new android.support.v4.app.NotificationCompat.Action(R.drawable.ic_play_white_24dp, getResources().getString(R.string.play), piPlay);
        actionCancel = new android.support.v4.app.NotificationCompat.Action(R.drawable.ic_close_white_24dp, getResources().getString(R.string.close), piCancel);
        builder.addAction(actionPause);
        builder.addAction(actionPlay);
        builder.addAction(actionCancel);
        Notification notification = null;

        builder.setSmallIcon(R.drawable.notification_launcher_icon);
        builder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(),
                R.mipmap.ic_launcher));
        // Below Jelly Bean no notification is built, so nothing is posted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            notification = builder.build();
        }
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (notificationManager != null && notification != null) {
            // Id 1991 is shared with cancelNotification, updateNotification and
            // setNotificationOngoing, so each of them addresses the same notification.
            notificationManager.notify(1991, notification);
        }
    }

    private void cancelNotification() {
        if (notificationManager == null)
            notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        notificationManager.cancel(1991);
    }

    /**
     * Needs setNotification to have run first, since it reuses builder and notificationManager.
     */
    private void updateNotification() {
        Track track = getTrackInfo(playing);
        builder.setContentTitle(track.getTitle());
        builder.setContentText(track.getReciter());
        notificationManager.notify(1991, builder.build());
    }

    /**
     * A notification that is not ongoing can be swiped away; nothing happens before the first
     * notification is built.
     */
    private void setNotificationOngoing(boolean ongoing) {
        if (builder != null) {
            builder.setOngoing(ongoing);
            notificationManager.notify(1991, builder.build());
        }
    }

    /**
     * Maps the three notification actions to pause, resume, and pause-then-remove; any other
     * action is ignored.
     */
    private void controlByIntent(Intent intent) {
        if (mediaPlayer != null) {
            if ("com.pririlia.myquran.pause".equals(intent.getAction())) {
                if (isPlaying()) {
                    pauseAudio();
                }
            } else if ("com.pririlia.myquran.play".equals(intent.getAction())) {
                resumePlayer();
            } else if ("com.pririlia.myquran.cancel".equals(intent.getAction())) {
                if (isPlaying()) {
                    pauseAudio();
                }
                cancelNotification();
            }
        }
    }
}
