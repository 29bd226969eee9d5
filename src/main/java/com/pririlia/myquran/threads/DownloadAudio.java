/*
 * Downloads one surah's recitation for one reciter into the app's files directory on a worker
 * thread and keeps its registered listeners informed. Listeners get onStartDownload, then rising
 * percentages while bytes arrive, then onFinishDownloading with the surah number. A download that
 * completes while a network is still reported is recorded in PlayerDatabase. The saved path,
 * filesDir/reciterPath/reciterPath_surahId.mp3, is the same one PlayerService builds when it plays
 * a surah.
 */
package com.pririlia.myquran.threads;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.util.Log;

import com.pririlia.myquran.callback.AudioDownloadListener;
import com.pririlia.myquran.data.PlayerDatabase;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;

public class DownloadAudio extends AsyncTask<Void, Integer, Void> {
    /**
     * Highest percentage forwarded so far; it starts at 0, so a 0% update is never passed on.
     */
    private int current = 0;
    List<AudioDownloadListener> listeners = new ArrayList<>();
    private Context context;
    private PlayerDatabase database;
    private String reciterPath;
    private int surahId;
    /**
     * Set only after the stream is copied and closed without an exception; onPostExecute reads it.
     */
    private boolean downloaded;

    /**
     * surahId is the one-based surah number used in the file names and passed back in
     * onFinishDownloading.
     */
    public DownloadAudio(Context context, String reciterPath, int surahId) {
        this.context = context;
        database = new PlayerDatabase(context);
        this.reciterPath = reciterPath;
        this.surahId = surahId;
    }

    public void addAudioDownloadListener(AudioDownloadListener l) {
        listeners.add(l);
        Log.d("myQuranTag", this.getClass().getSimpleName()+": listener "+l.getClass().getName());
    }

    public void removeAudioDownloadListener(AudioDownloadListener l) {
        listeners.remove(l);
    }

    public int getSurahId() {
        return surahId;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        if (listeners != null) {
            for (int i = 0; i < listeners.size(); i++) {
                listeners.get(i).onStartDownload();
            }
        }
    }



    @Override
    protected Void doInBackground(Void... params) {
        URLConnection connection;
        try {
            URL url = new URL("http://downloads.example/html/myQuran/common/recitations/"+reciterPath+"/"+reciterPath + "_" + surahId + ".mp3");
            connection = url.openConnection();
            InputStream input = connection.getInputStream();
            // Content length in bytes as the server reports it; it is the divisor of every
            // progress value below.
            int fileLength = connection.getContentLength();
            String audioFileName = context.getFilesDir().toString() + "/" + reciterPath + "/" + reciterPath + "_" + surahId + ".mp3";
            File reciterDirectory = new File(context.getFilesDir().toString() + "/" + reciterPath);
            // The reciter's folder must exist before FileOutputStream can create the file inside
            // it.
            if (!reciterDirectory.exists()) {
                reciterDirectory.mkdirs();
            }
            FileOutputStream output = new FileOutputStream(audioFileName);
            byte data[] = new byte[1024];
            long total = 0;
            int count;
            while ((count = input.read(data)) > 0) {
                total += count;

                output.write(data, 0, count);
                // Percentage of bytes written so far: 51200 of 102400 bytes gives 100 * 51200 /
                // 102400 = 50.
                publishProgress((int) (100 * total / fileLength));
                // Cancellation is checked after each chunk of up to 1024 bytes. The partial file
                // is deleted and listeners get onError, which is called here on the worker thread
                // rather than on the main thread.
                if(isCancelled()){
                    Log.d("myQuranTag", this.getClass().getSimpleName()+": audio download cancelled ");
                    File audioFile = new File(context.getFilesDir() + "/" + reciterPath + "/" + reciterPath + "_" + surahId + ".mp3");
                    audioFile.delete();
                    for (AudioDownloadListener l : listeners) {
                        l.onError();
                    }
                    break;
                }
            }
            output.flush();
            output.close();
            input.close();
            // Also reached after the cancel break, but a cancelled AsyncTask calls onCancelled
            // instead of onPostExecute, so nothing is recorded.
            downloaded = true;
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        super.onProgressUpdate(values);
        // Only increases are forwarded, so listeners see each percentage at most once and in
        // rising order, even though a value is published for every chunk.
        if (values[0] > current) {
            current = values[0];
            for (AudioDownloadListener l : listeners) {
                l.onDownloading(current);
            }
        }
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);
        // Only a whole recitation is recorded; a failed download leaves the surah to download again.
        if(isOnline() && downloaded) {
            database.addAudioData(reciterPath, surahId);
        }
        if (listeners != null) {
            Log.d("myQuranTag", this.getClass().getSimpleName()+": audio download finished ");
            for (int i = 0; i < listeners.size(); i++) {
                listeners.get(i).onFinishDownloading(surahId);
            }
        }
    }

    /**
     * True when an active network exists and is connected or connecting; onPostExecute uses it as
     * a second condition before recording the download.
     */
    public boolean isOnline() {
        ConnectivityManager cm =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        return netInfo != null && netInfo.isConnectedOrConnecting();
    }




}
