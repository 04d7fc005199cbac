/*
 * Previews a trimmed video range with an optional music track, then builds a reversed video file
 * in the background. onCreate reads the video path and the start and end milliseconds from the
 * launching intent. The play handler and the vrunnable poller keep playback inside those bounds,
 * and the seek bar picks the music start offset. Chosen music comes back from a result-returning
 * screen; its URI is played live and later handed to the encoder. ProcessReverseVideo turns the
 * numbered frames under RevFile into a new RV_ file, deletes the frames on success and opens
 * VideoViewActivity after one second.
 */
package com.video.reversemoviemaker;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaScannerConnection;
import android.net.ParseException;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import com.axion.reversevideo.R;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.dralelin.utils.CustomCirProgressBar;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.TimeUnit;

public class DraleLinActivity extends Activity implements
		SeekBar.OnSeekBarChangeListener {

	VideoView videoview;
	Button btnPlayVideo;
	Button btnReverseVideo;
	Button btnAddMusic;
	Button btnClearMusic;
	RelativeLayout flVideoView;
	RelativeLayout rlSelctedMusic;
	/**
	 * Static, so the value is shared by every instance of this activity and is overwritten on each
	 * onCreate.
	 */
	static String videoPath = "";
	/**
	 * Video window bounds in milliseconds, taken from the "start" and "end" intent extras; both
	 * default to 0 when missing.
	 */
	int vStartProgress;
	int vEndProgress;
	/**
	 * Music start offset in milliseconds; it comes from the seek bar, whose max is the track
	 * duration.
	 */
	int mStartProgress;
	Context context;
	/**
	 * True while both players are running; every stop path resets it to false so the next tap
	 * starts playback.
	 */
	boolean isPlay = false;
	int duration = 0;
	Handler handler = new Handler();
	SeekBar seekAudio;
	MediaPlayer mPlayer = null;
	TextView tvEndAudio;
	TextView tvStartAudio;
	TextView tvAudioName;
	
	/**
	 * Pauses both players, then returns to MainActivity; CLEAR_TOP removes any activities above an
	 * existing MainActivity in the task.
	 */
	@Override
	public void onBackPressed() {
		getWindow().clearFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		if (videoview != null && videoview.isPlaying()) {
			videoview.pause();
		}
		if(mPlayer!=null && mPlayer.isPlaying()){
			mPlayer.pause();
		}
		Intent intent = new Intent(this, MainActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
				| Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(intent);
		this.onDestroy();
	}

	/**
	 * Must run after setContentView. The video area and the play button share one listener, so
	 * tapping either toggles playback.
	 */
	private void FindbyID() {
		videoview = findViewById(R.id.vvScreen);
		rlSelctedMusic = findViewById(R.id.rlSelctedMusic);
		seekAudio = findViewById(R.id.sbAudio);
		seekAudio.setOnSeekBarChangeListener(this);
		tvStartAudio = findViewById(R.id.tvStartAudio);
		tvEndAudio = findViewById(R.id.tvEndAudio);
		tvAudioName = findViewById(R.id.tvAudioName);
		flVideoView = findViewById(R.id.flVideoView);
		flVideoView.setOnClickListener(onclickplayvideo);
		btnPlayVideo = findViewById(R.id.btnPlayVideo);
		btnPlayVideo.setOnClickListener(onclickplayvideo);
		btnReverseVideo = findViewById(R.id.btnReverseVideo);
		btnReverseVideo.setOnClickListener(onclickbtnReverseVideo);
		btnAddMusic = findViewById(R.id.btnAddAudio);
		btnAddMusic.setOnClickListener(onclickbtnAddMusic);
		btnClearMusic = findViewById(R.id.btnClearAudio);
		btnClearMusic.setOnClickListener(onclickbtnClearMusic);
	}

	/**
	 * Both players are paused because the task encodes from frames on storage, not from the live
	 * preview; the play button is shown to match the paused state.
	 */
	View.OnClickListener onclickbtnReverseVideo = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			if(videoview!=null && videoview.isPlaying()){
				videoview.pause();
			}
			if(mPlayer!=null && mPlayer.isPlaying()){
				mPlayer.pause();
			}
			btnPlayVideo.setVisibility(View.VISIBLE);
			new ProcessReverseVideo().execute();
		}
	};

	View.OnClickListener onclickbtnAddMusic = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			if(videoview!=null && videoview.isPlaying()){
				videoview.pause();
			}
			if(mPlayer!=null && mPlayer.isPlaying()){
				mPlayer.pause();
			}
			Intent i=new Intent(DraleLinActivity.this, RingdroidSelectActivity.class);
			// Request code 99 is the one onActivityResult matches to recognise the music picker's
			// reply.
			startActivityForResult(i, 99);
		}
	};

	View.OnClickListener onclickbtnClearMusic = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			if(videoview!=null && videoview.isPlaying()){
				videoview.pause();
			}
			if(mPlayer!=null && mPlayer.isPlaying()){
				mPlayer.pause();
			}
			// The MediaPlayer is released and mediaUri cleared, so the reverse task encodes
			// without music.
			mPlayer.release();
			mPlayer = null;
			mediaUri=null;
			// Resetting isFirstPlay makes the next play rewind the video to vStartProgress.
			btnPlayVideo.setVisibility(View.VISIBLE);
			isPlay = false;
			isFirstPlay = true;
			videoview.seekTo(vStartProgress);
			btnAddMusic.setVisibility(View.VISIBLE);
			rlSelctedMusic.setVisibility(View.GONE);
		}
	};

	/**
	 * On success this prepares a new player synchronously from the returned URI. Its duration sets
	 * the seek bar max and the end label, so 185000 ms shows "03:05". Any of the four caught
	 * exceptions goes through the clear-music handler, which drops the player and URI and hides
	 * the music row. On cancel, only the add-music button and the playback state are restored.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		if (resultCode == RESULT_OK) {
			if (requestCode == 99) {
				mediaUri = intent.getData().toString();
				mPlayer = new MediaPlayer();
				try {
					mPlayer.setDataSource(mediaUri);
					mPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
					mPlayer.prepare();
					tvAudioName.setText(""+intent.getStringExtra("audioname"));
					tvEndAudio.setText(formatTimeUnit(mPlayer.getDuration()));
					btnPlayVideo.setVisibility(View.VISIBLE);
					isPlay = false;
					isFirstPlay = true;
					seekAudio.setProgress(0);
					seekAudio.setMax(mPlayer.getDuration());
					videoview.seekTo(vStartProgress);
					btnAddMusic.setVisibility(View.GONE);
					rlSelctedMusic.setVisibility(View.VISIBLE);
				} catch (IllegalArgumentException e) {
					e.printStackTrace();
					onclickbtnClearMusic.onClick(btnClearMusic);
				} catch (SecurityException e) {
					e.printStackTrace();
					onclickbtnClearMusic.onClick(btnClearMusic);
				} catch (IllegalStateException e) {
					e.printStackTrace();
					onclickbtnClearMusic.onClick(btnClearMusic);
				} catch (IOException e) {
					e.printStackTrace();
					onclickbtnClearMusic.onClick(btnClearMusic);
				}
			}
		}else{
			if (requestCode == 99) {
				btnPlayVideo.setVisibility(View.VISIBLE);
				isPlay = false;
				isFirstPlay = true;
				videoview.seekTo(vStartProgress);
				btnAddMusic.setVisibility(View.VISIBLE);
				rlSelctedMusic.setVisibility(View.GONE);
			}
		}
		
	}

	/**
	 * When true, the next play press first rewinds the video to vStartProgress and the music to
	 * mStartProgress; every stop, completion and edit sets it back to true.
	 */
	boolean isFirstPlay = true;

	/**
	 * Toggles on isPlay. Starting schedules vrunnable every 200 ms; pausing removes it so no poll
	 * runs while paused.
	 */
	View.OnClickListener onclickplayvideo = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (isFirstPlay) {
				btnPlayVideo.setVisibility(View.VISIBLE);
				isFirstPlay = false;
				videoview.seekTo(vStartProgress);
				if(mPlayer!=null){
					mPlayer.seekTo(mStartProgress);
				}
			}
			if (!isPlay) {
				if(mPlayer!=null){
					mPlayer.start();
				}
				videoview.start();
				handler.postDelayed(vrunnable, 200);

				btnPlayVideo.setVisibility(View.GONE);
			} else {
				if(mPlayer!=null){
					mPlayer.pause();
				}
				videoview.pause();
				handler.removeCallbacks(vrunnable);
				btnPlayVideo.setVisibility(View.VISIBLE);
			}
			isPlay = !isPlay;
		}
	};

	/**
	 * Stops playback at the window end. With vStartProgress 2000 and vEndProgress 8000, a poll
	 * reading 8100 pauses both players and rewinds the video to 2000 and the music to
	 * mStartProgress. The stop can overshoot by up to about one 200 ms interval.
	 */
	Runnable vrunnable = new Runnable() {
		@Override
		public void run() {
			if (videoview.getCurrentPosition() >= vEndProgress) {
				handler.removeCallbacks(vrunnable);
				videoview.pause();
				btnPlayVideo.setVisibility(View.VISIBLE);
				isPlay = false;
				isFirstPlay = true;
				videoview.seekTo(vStartProgress);
				if (mPlayer != null) {
					mPlayer.pause();
					mPlayer.seekTo(mStartProgress);
				}
			} else {
				handler.postDelayed(vrunnable, 200);
			}
		}
	};
	/**
	 * Created in onPreExecute; dismissed either on failure or in intentrunnable.
	 */
	CustomCirProgressBar pd = null;
	String videoName = "";

	Handler intentHandler = new Handler();
	/**
	 * Hands the new file to VideoViewActivity as "videopath" with fromList false.
	 */
	Runnable intentrunnable = new Runnable() {

		@Override
		public void run() {
			if (pd != null && pd.isShowing()) {
				pd.dismiss();
			}
			Intent intent = new Intent(DraleLinActivity.this, VideoViewActivity.class);
			intent.putExtra("videopath", ""+videoName);
			intent.putExtra("fromList", false);
			startActivity(intent);
			System.exit(0);
			finish();
		}
	};
	String mediaUri=null;
	/**
	 * onPreExecute shows a non-cancelable progress dialog on the UI thread. doInBackground runs
	 * one of two FFcmd calls, depending on whether mediaUri is null, and returns its boolean
	 * result.
	 */
	class ProcessReverseVideo extends AsyncTask<Void, Void, Boolean> {

		@SuppressLint("NewApi")
		@Override
		protected Boolean doInBackground(Void... arg0) {
			// The millisecond timestamp gives each run a distinct name. The field is written here
			// on the background thread and read later by onPostExecute and intentrunnable.
			videoName = Environment.getExternalStorageDirectory().getPath()
					+ "/"
					+ getResources().getString(R.string.app_folder_name)
					+ "/RV_" + System.currentTimeMillis() + ".mp4";
			FFcmd ffcmd=new FFcmd();
			boolean done;
			if(mediaUri==null){ 
				// Input is a six-digit numbered JPEG sequence pattern under RevFile.
				done = ffcmd.imagestovideonomusic(Environment.getExternalStorageDirectory().getPath() + "/"
						+ getResources().getString(R.string.app_folder_name)+"/RevFile/%06d.jpg",
						videoName);
			}else{
				done = ffcmd.imagestovideowithmusic(Environment.getExternalStorageDirectory().getPath() + "/"
						+ getResources().getString(R.string.app_folder_name)+"/RevFile/%06d.jpg",
						mediaUri, ""+(mStartProgress/1000), videoName);
			}
			// Reports whether the ffmpeg command succeeded.
			return done;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			// On failure the frames stay for another try and the screen stays open.
			if (!result) {
				pd.dismiss();
				Toast.makeText(context, "Reverse failed", Toast.LENGTH_SHORT).show();
				return;
			}
			deleteFile();
			// Registers the new file with the media scanner so other apps can list it.
			MediaScannerConnection.scanFile(context,
					new String[] { videoName }, new String[] { "mp4" },
					null);
			intentHandler.postDelayed(intentrunnable, 1000);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			pd = new CustomCirProgressBar(context);
			pd.setCancelable(false);
			pd.show();
		}

	}

	/**
	 * Removes the RevFile directory along with all its frames.
	 */
	private void deleteFile() {
		String path = Environment.getExternalStorageDirectory().getPath()
				+ "/" + getResources().getString(R.string.app_folder_name)
				+ "/RevFile";
		deleteDir(new File(path));
	}

	/**
	 * Deletes depth-first and returns false at the first child that fails, leaving the remaining
	 * entries in place. A plain file is deleted directly, and the result is whatever deleting dir
	 * itself returns.
	 */
	public static boolean deleteDir(File dir) {
		if (dir.isDirectory()) {
			String[] children = dir.list();

			for (int i = 0; i < children.length; i++) {
				boolean success = deleteDir(new File(dir, children[i]));
				if (!success) {
					return false;
				}
			}
		}
		return dir.delete();
	}

	/**
	 * setContentView must come before loadAd and FindbyID, since both look up views. context is
	 * set here because the listeners and the task read it later.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.video_reverse_layout);
		loadAd();
		Intent intent = getIntent();
		videoPath = intent.getStringExtra("videopath");
		vStartProgress = intent.getIntExtra("start", 0);
		vEndProgress = intent.getIntExtra("end", 0);
		FindbyID();
		context = this;
		isFirstPlay = true;
		videoview.setVideoPath(videoPath);
		videoview.seekTo(vStartProgress);
		videoview.setOnErrorListener(new MediaPlayer.OnErrorListener() {

			@Override
			public boolean onError(MediaPlayer mp, int what, int extra) {
				Toast.makeText(getApplicationContext(),
						"Video Player Not Supproting", Toast.LENGTH_SHORT)
						.show();
				return true;
			}
		});
		videoview.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			@SuppressLint("NewApi")
			@Override
			public void onPrepared(MediaPlayer mp) {
				// Mutes the video's own track so only the picked music is heard in the preview.
				mp.setVolume(0, 0);
				duration = videoview.getDuration();
			}
		});

		// Handles the video reaching its real end before vrunnable sees vEndProgress, using the
		// same reset as the poller.
		videoview.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				btnPlayVideo.setVisibility(View.VISIBLE);
				isPlay = false;
				isFirstPlay = true;
				videoview.seekTo(vStartProgress);
				handler.removeCallbacks(vrunnable);
				if (mPlayer != null) {
					mPlayer.pause();
				}
			}
		});
	}

	/**
	 * Minutes are not capped at 59, so 125000 ms gives "02:05" and 3725000 ms gives "62:05".
	 */
	public static String formatTimeUnit(long millis)
			throws ParseException {
		return String.format(
				"%02d:%02d",
				TimeUnit.MILLISECONDS.toMinutes(millis),
				TimeUnit.MILLISECONDS.toSeconds(millis)
						- TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS
								.toMinutes(millis)));
	}

	/**
	 * Loads a banner into adView and requests an interstitial, using the ad unit string from
	 * resources.
	 */
	public void loadAd() {
		AdView mAdView = findViewById(R.id.adView);
		AdRequest adRequest = new AdRequest.Builder().build();
		mAdView.loadAd(adRequest);

		final InterstitialAd mInterstitialAd = new InterstitialAd(this);
		mInterstitialAd.setAdUnitId(this.getString(R.string.admob_inter));
		mInterstitialAd.loadAd(new AdRequest.Builder().build());
		mInterstitialAd.setAdListener(new AdListener() {
		});
	}

	/**
	 * Releases the music player and suspends the video so their media resources are freed.
	 */
	@Override
	protected void onDestroy() {
		getWindow().clearFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		if (mPlayer != null) {
			mPlayer.release();
		}
		if (videoview != null) {
			videoview.suspend();
			videoview.destroyDrawingCache();
		}
		super.onDestroy();
	}
	/**
	 * Left empty; the start label and offset update only when the drag ends.
	 */
	@Override
	public void onProgressChanged(SeekBar seekBar, int progress,
			boolean fromUser) {
	}

	/**
	 * Stops both players while dragging and marks isFirstPlay, so the next play restarts both
	 * tracks from their starts.
	 */
	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
		if(videoview.isPlaying() && videoview!=null){
			videoview.pause();
		}
		
		if (mPlayer != null && mPlayer.isPlaying()) {
			mPlayer.pause();
		}
		btnPlayVideo.setVisibility(View.VISIBLE);
		isPlay = false;
		isFirstPlay = true;
		videoview.seekTo(vStartProgress);
		handler.removeCallbacks(vrunnable);
	}

	/**
	 * Progress is in milliseconds because the max was set to the track duration; for example,
	 * 65000 shows "01:05" and becomes the new music start.
	 */
	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		mStartProgress = seekBar.getProgress();
		tvStartAudio.setText(formatTimeUnit(mStartProgress));
		if (mPlayer != null) {
			mPlayer.seekTo(mStartProgress);
		}
		videoview.seekTo(vStartProgress);
	}

}
