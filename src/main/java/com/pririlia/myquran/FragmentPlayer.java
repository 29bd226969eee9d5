/*
 * Shows an overlay panel that controls audio playback run by PlayerService. The static expand adds
 * a RelativeLayout to the activity's content view and puts a new FragmentPlayer in it, and
 * collapse fades that layout out and removes it; both work through static fields shared by all
 * instances. setPlayerService must be called before the fragment builds its view, because
 * onCreateView reads the track and position from the service. While the fragment is resumed, a
 * Timer updates the seek bar and time labels twice a second on the UI thread, and playback
 * callbacks update the track info and play button. A user drag on the seek bar stops the timer,
 * and release seeks the service and starts it again.
 */
package com.pririlia.myquran;

import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.pririlia.myquran.callback.AudioPlayback;
import com.pririlia.myquran.model.Track;
import com.pririlia.myquran.threads.PlayerService;

import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

public class FragmentPlayer extends Fragment implements View.OnClickListener, AudioPlayback.OnAudioPlaybackListener, SeekBar.OnSeekBarChangeListener {
	private RelativeLayout background;
	private ImageView collapse;
	private ImageView play;
	private SeekBar seek;
	private ImageView repeat;
	private TextView surah;
	private TextView reciter;
	private TextView elapsed;
	private TextView left;
	private ImageView back;
	private ImageView forward;
	
	private static int width;
	/**
	 * The static container and root link expand to a later collapse, so only the most recently
	 * expanded overlay is tracked.
	 */
	private static RelativeLayout container;
	private static RelativeLayout surahContainer;
	private static PlayerService playerService;
	private static ViewGroup root;
	
	Timer timer;
	TimerTask timerTask;
	int height;
	
	private Track track;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_player, null);
	
		this.background = (RelativeLayout) view.findViewById(R.id.background);
		this.collapse   = (ImageView)   view.findViewById(R.id.collapse);
		this.play 	    = (ImageView)   view.findViewById(R.id.play);
		this.seek		= (SeekBar)     view.findViewById(R.id.seek);
		this.repeat		= (ImageView)   view.findViewById(R.id.repeat);
		this.surah		= (TextView)    view.findViewById(R.id.surah);
		this.reciter	= (TextView)    view.findViewById(R.id.reciter);
		this.elapsed	= (TextView)    view.findViewById(R.id.elapsed);
		this.left	    = (TextView)    view.findViewById(R.id.left);
		this.back 		= (ImageView)   view.findViewById(R.id.backward);
		this.forward	= (ImageView)   view.findViewById(R.id.forward);
		
		this.seek.setOnSeekBarChangeListener(this);
		this.collapse.setOnClickListener(this);
		this.background.setOnClickListener(this);
		this.play.setOnClickListener(this);
		this.repeat.setOnClickListener(this);
		this.back.setOnClickListener(this);
		this.forward.setOnClickListener(this);
		
		// The layout supplies the active repeat icon, so it is only swapped when repeat is off.
		if (!playerService.getRepeat())
			repeat.setImageResource(R.drawable.ic_repeat_grey_24dp);
		
		track = playerService.getTrackInfo(playerService.getPlayingIndex());
		setTrackInfo();
		
		/**
		 * set track ending time and current time
		 * for the progress bar
		 */
		seek.setMax(track.getDuration() / 1000);
		// The bar counts whole seconds: a position of 125400 ms gives progress 125.
		seek.setProgress(playerService.getPosition() / 1000);
		
		return view;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Taken up again on every resume, as onPause releases them; the play button shows the
		// player's state, on the first resume and after what happened while paused.
		AudioPlayback.addPlaybackListener(this);
		switchPlayButton(playerService.isPlaying());
		startTimer();
	}
	
	@Override
	public void onPause() {
		super.onPause();
		// Listener and timer are released on pause, so no playback callbacks or timer ticks reach
		// a paused fragment; onResume takes them up again.
		AudioPlayback.removePlaybackListener(this);
		destroyTimer();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	
	private void switchPlayButton(boolean play) {
		if (play) this.play.setImageResource(R.drawable.ic_player_pause_24dp);
		else this.play.setImageResource(R.drawable.ic_player_play_24dp);
	}

	public static void expand(AppCompatActivity activity) {	
		// The status bar is darkened only on API 21 and later, and only in single-pane mode.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && !MyQuran.isTwoPane()) {
			activity.getWindow().setStatusBarColor(ContextCompat.getColor(activity, R.color.statusbar_dark));
		}
		
		// The container is added to the activity's content frame at index 1, which needs at least
		// one child there already.
		root = (ViewGroup) activity.findViewById(android.R.id.content);
		container = new RelativeLayout(activity);
		container.setId(R.id.player);
		
		
		// player width is the screen width divided by divisionNumber
		int division = activity.getResources().getInteger(R.integer.divisionNumber);
		// For example, a screen width of 1080 px with divisionNumber 2 gives a 540 px wide panel.
		int width = MyQuran.getScreenWidth(activity) / division;
		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(width, RelativeLayout.LayoutParams.MATCH_PARENT);
		container.setLayoutParams(layoutParams);
		Animation animation  = AnimationUtils.loadAnimation(activity, R.anim.player_fade_in);
		container.setAnimation(animation);
		container.startAnimation(animation);
		
		root.addView(container, 1);
		// The replace targets R.id.player, so it must follow setId and addView.
		replaceFragment(activity);
		PlayerService.setPlayerVisible(true);
	}

	private static void replaceFragment(AppCompatActivity activity) {
		// The class name is used as the tag, and a new instance replaces any fragment already in
		// the container.
		activity.getSupportFragmentManager().beginTransaction()
				.replace(R.id.player, new FragmentPlayer(), FragmentPlayer.class.getName())
				.commit();
	}
	
	private void setTrackInfo() {
		surah.setText(track.getTitle());
		reciter.setText(track.getReciter());
	}
	
	public static void collapse(AppCompatActivity activity, boolean setPlayerVisibility) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			activity.getWindow().setStatusBarColor(ContextCompat.getColor(activity, R.color.colorPrimaryDark));
		}
		Animation animation  = AnimationUtils.loadAnimation(activity, R.anim.player_fade_out);
		// container is null if collapse runs before any expand; the exception is swallowed so the
		// listener and the visibility flag are still set.
		try {
			container.setAnimation(animation);
			container.startAnimation(animation);
		} catch (NullPointerException npe){}
		
		animation.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {}
			
			@Override
			public void onAnimationRepeat(Animation animation) {}
			
			@Override
			public void onAnimationEnd(Animation animation) {
				// Removal is posted rather than done inside the animation callback, so the view
				// tree changes after the callback returns.
				root.post(new Runnable() {
					@Override
					public void run() {
						root.removeView(container);
					}
				});
			}
		});
		// With false, the service's visibility flag is left as it was.
		if (setPlayerVisibility) PlayerService.setPlayerVisible(false);
	}
	
	public static void setPlayerService(PlayerService service) {
		playerService = service;
	}

	public void startTimer() {
		timer = new Timer();
		// The task runs on the Timer's background thread, so views are changed only through
		// runOnUiThread, and ticks are skipped once the fragment has no activity.
		timerTask = new TimerTask() {
			
			@Override
			public void run() {
				// if playerService is playing then, thread executes
				// a task which sets time for progressbar and player status
				if (playerService.isPlaying() && FragmentPlayer.this.getActivity() != null)
				FragmentPlayer.this.getActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						setTime(false);
					}
				});
			}
		};
		// The first tick comes 500 ms after the start, then every 500 ms; each start makes a new
		// Timer, paired with destroyTimer in onPause and onStartTrackingTouch.
		timer.scheduleAtFixedRate(timerTask, 500, 500);
	}
	
	/**
	 * 
	 * @param doSeek true to take the position from the seek bar progress,
	 *               false to take it from the player service
	 */
	public void setTime(boolean doSeek) {
		int elapsedTime = 0;
		if (!doSeek)
		elapsedTime = playerService.getPosition();
		else elapsedTime = (seek.getProgress() * 1000);
		
		int fullTime = track.getDuration();
		// A changed progress value fires onProgressChanged, which calls setTime(true) again; the
		// labels then show the position cut to whole seconds.
		seek.setProgress(elapsedTime/1000);
		
		/**
		 * Formats track elapsed time and time left
		 * as two digits of minutes and seconds
		 */
		int remainder = elapsedTime % 3600000;
		int seconds = remainder % 60000;
		int secs = seconds / 1000;
		
		String elapsed = String.format("%02d:%02d", 
				TimeUnit.MILLISECONDS.toMinutes(elapsedTime),
				secs
				);
		
		this.elapsed.setText(elapsed);
		
		// formating the track left time
		int left = fullTime - elapsedTime;
		// With a duration of 300000 and 125400 elapsed, left is 174600, which gives 54 seconds and
		// 2 minutes, shown as "-02:54".
		remainder = left % 3600000;
		seconds = remainder % 60000;
		secs = seconds / 1000;
		String leftTime = "-" + String.format("%02d:%02d", 
				TimeUnit.MILLISECONDS.toMinutes(fullTime - elapsedTime),
				secs
				);
		
		this.left.setText(leftTime);
	}
	
	public void destroyTimer(){
		// The null check makes a second call do nothing, as when a drag starts while the fragment
		// is paused.
		if (timer != null){
			timer.cancel();
			timer = null;
			timerTask = null;
		}
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.background:
			collapse((AppCompatActivity)getActivity(), true);
			break;
		case R.id.collapse:
			collapse((AppCompatActivity)getActivity(), true);
			break;
			
		case R.id.backward:
			playerService.previousTrack();
			break;
			
		case R.id.play:
			// Resuming passes the playing index minus one to playAudio; the button is then set
			// from the service's state rather than assumed.
			if (!playerService.isPlaying())
				playerService.playAudio(playerService.getPlayingIndex()-1);
			else playerService.pauseAudio();	
			switchPlayButton(playerService.isPlaying());
			break;
			
		case R.id.forward:
			playerService.nextTrack();
			break;
			
		case R.id.repeat:
			
			// The icon and the service flag are switched together, so the icon always shows the
			// current repeat setting.
			if (playerService.getRepeat()){
				repeat.setImageResource(R.drawable.ic_repeat_grey_24dp);
				playerService.setRepeat(false);
			}
			else {
				repeat.setImageResource(R.drawable.ic_repeat_24dp);
				playerService.setRepeat(true);
			}
			break;
		}
	}

	@Override
	public void onPlayerPlay(int trackIndex) {
		// The track may have changed, so the bar's maximum is reset to the new duration in
		// seconds.
		track = playerService.getTrackInfo(trackIndex);
		seek.setMax(track.getDuration() / 1000);
		setTrackInfo();
		switchPlayButton(true);
	}

	@Override
	public void onPlayerPause() {
		switchPlayButton(playerService.isPlaying());
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress,
			boolean fromUser) {
		// fromUser is ignored, so this runs both for drags and for setProgress calls from setTime.
		setTime(true);
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
		// The timer is stopped during a drag so ticks do not move the thumb under the finger.
		destroyTimer();
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		startTimer();
		// Progress is in seconds and seekTo takes milliseconds, so 90 becomes 90000.
		playerService.seekTo(seekBar.getProgress() * 1000);
	}
}
