/*
 * Drives the reverse screen under Robolectric, opened on /clip.mp4 with start and end marks of 100
 * and 900 ms, by tapping its views and feeding it pick results. The tests cover play and pause,
 * the rewind at the end mark, picking, playing and clearing music, and the reverse step that
 * encodes frames with ffmpeg and scans the result. Background tasks run inline, and time moves
 * only when the main looper is idled.
 */
package com.video.reversemoviemaker;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import com.axion.reversevideo.R;
import com.dralelin.utils.CustomCirProgressBar;

import org.bytedeco.ffmpeg.ffprobe;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class DraleLinActivityTest {

	DraleLinActivity screen;

	@Before
	public void openReverseScreen() {
		// Set before the screen is built, so any task it starts runs on the calling thread and
		// finishes before the next assertion.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), DraleLinActivity.class)
				.putExtra("videopath", "/clip.mp4").putExtra("start", 100).putExtra("end", 900);
		screen = Robolectric.buildActivity(DraleLinActivity.class, intent).setup().get();
	}

	/**
	 * Advances the paused main looper's clock by millis and runs all posted and delayed work that
	 * falls due.
	 */
	void idle(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	/**
	 * Registers the path's length with the shadow media player so the screen can open it, and taps
	 * Add Music. It checks that the track list was started, then returns a RESULT_OK pick carrying
	 * the path and the name "Song".
	 */
	void pickMusic(String path, int lengthMs) {
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path),
				new ShadowMediaPlayer.MediaInfo(lengthMs, 0));
		screen.btnAddMusic.performClick();
		Intent pick = shadowOf(screen).getNextStartedActivity();
		assertEquals(RingdroidSelectActivity.class.getName(), pick.getComponent().getClassName());
		shadowOf(screen).receiveResult(pick, Activity.RESULT_OK,
				new Intent().setData(Uri.parse(path)).putExtra("audioname", "Song"));
	}

	@Test
	public void tapsPlayAndPauseAndTheEndMarkRewinds() {
		// A tap on the video frame starts playback from the start mark, 100, and hides the play
		// button; a second tap pauses.
		screen.flVideoView.performClick();
		assertTrue(screen.videoview.isPlaying());
		assertEquals(100, screen.videoview.getCurrentPosition());
		assertEquals(View.GONE, screen.btnPlayVideo.getVisibility());
		screen.flVideoView.performClick();
		assertFalse(screen.videoview.isPlaying());
		assertEquals(View.VISIBLE, screen.btnPlayVideo.getVisibility());

		screen.btnPlayVideo.performClick();
		idle(200);
		assertTrue(screen.videoview.isPlaying());
		// Seeking to the end mark, 900, and letting 200 ms pass must stop playback, rewind to 100
		// and show the play button again.
		screen.videoview.seekTo(900);
		idle(200);
		assertFalse(screen.videoview.isPlaying());
		assertEquals(100, screen.videoview.getCurrentPosition());
		assertEquals(View.VISIBLE, screen.btnPlayVideo.getVisibility());
	}

	@Test
	public void pickedMusicShowsAndPlaysFromItsStartUntilCleared() {
		pickMusic("/song.mp3", 125000);
		assertEquals("Song", screen.tvAudioName.getText().toString());
		// 125000 ms is 2 min 5 s, shown as 02:05, and it also becomes the seek bar's maximum.
		assertEquals("02:05", screen.tvEndAudio.getText().toString());
		assertEquals(125000, screen.seekAudio.getMax());
		assertEquals(View.GONE, screen.btnAddMusic.getVisibility());
		assertEquals(View.VISIBLE, screen.rlSelctedMusic.getVisibility());

		// setProgress does not fire the drag-end callback, so the test calls it by hand; 65000 ms
		// then shows as 01:05.
		screen.seekAudio.setProgress(65000);
		screen.onStopTrackingTouch(screen.seekAudio);
		assertEquals("01:05", screen.tvStartAudio.getText().toString());
		screen.flVideoView.performClick();
		// idle(0) runs posted work without moving the clock, so the music can start at the chosen
		// 65000 ms.
		idle(0);
		assertTrue(screen.mPlayer.isPlaying());
		assertEquals(65000, screen.mPlayer.getCurrentPosition());
		// The clip ends before its end mark.
		shadowOf(screen.videoview).getOnCompletionListener().onCompletion(null);
		assertFalse(screen.mPlayer.isPlaying());
		// Completion must also stop the music and leave no vrunnable callback queued on the
		// handler.
		assertFalse(screen.handler.hasCallbacks(screen.vrunnable));

		screen.btnClearMusic.performClick();
		assertEquals(View.VISIBLE, screen.btnAddMusic.getVisibility());
		assertEquals(View.GONE, screen.rlSelctedMusic.getVisibility());
	}

	@Test
	public void musicThatCannotBeOpenedIsDropped() {
		// The shadow player throws IOException for this path, so the screen must forget the track,
		// keep Add Music visible and still play the video.
		ShadowMediaPlayer.addException(DataSource.toDataSource("/bad.mp3"), new IOException());
		pickMusic("/bad.mp3", 1000);
		assertNull(screen.mediaUri);
		assertEquals(View.VISIBLE, screen.btnAddMusic.getVisibility());
		screen.flVideoView.performClick();
		assertTrue(screen.videoview.isPlaying());
	}

	@Test
	public void cancelledMusicPickResetsTheScreen() {
		// Playing and seeking to 500 before a cancelled pick shows that the cancel stops the
		// video, rewinds it to the start mark, 100, and keeps the music row hidden.
		screen.flVideoView.performClick();
		screen.videoview.seekTo(500);
		screen.btnAddMusic.performClick();
		shadowOf(screen).receiveResult(shadowOf(screen).getNextStartedActivity(),
				Activity.RESULT_CANCELED, null);
		assertFalse(screen.videoview.isPlaying());
		assertEquals(100, screen.videoview.getCurrentPosition());
		assertEquals(View.VISIBLE, screen.btnPlayVideo.getVisibility());
		assertEquals(View.GONE, screen.rlSelctedMusic.getVisibility());
	}

	@Test
	public void backReturnsToTheStartScreen() {
		// Back must start the start screen's activity.
		screen.onBackPressed();
		assertEquals(MainActivity.class.getName(),
				shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void progressDialogAnimatesUntilDismissed() {
		// The dialog's ivProgress image holds a frame animation that runs while the dialog is
		// shown and stops once it is dismissed.
		CustomCirProgressBar pd = new CustomCirProgressBar(screen);
		pd.show();
		idle(0);
		AnimationDrawable animation = (AnimationDrawable) ((ImageView) pd
				.findViewById(R.id.ivProgress)).getDrawable();
		assertTrue(animation.isRunning());
		pd.dismiss();
		idle(0);
		assertFalse(animation.isRunning());
	}

	/**
	 * Writes one second of test frames at rate 25, 25 numbered JPEGs, into the RevFile folder the
	 * screen encodes from. It then taps Reverse and returns the file named in videoName.
	 */
	File reverse() throws Exception {
		Device.make(screen.getString(R.string.app_folder_name) + "/RevFile/%06d.jpg",
				"testsrc=duration=1:size=64x48:rate=25");
		screen.btnReverseVideo.performClick();
		// Not past the one-second delay, after which the app ends the process.
		idle(0);
		return new File(screen.videoName);
	}

	@Test
	public void reverseEncodesTheFramesAndScansTheNewFile() throws Exception {
		// The output must be named RV_…, hold exactly 25 frames, leave no RevFile folder beside it
		// and be handed to the media scanner.
		File video = reverse();
		assertTrue(video.getName().startsWith("RV_"));
		assertEquals("25", Device.run(ffprobe.class, "-count_frames", "-select_streams", "v",
				"-show_entries", "stream=nb_read_frames", "-of", "csv=p=0", video.getPath()));
		assertFalse(new File(video.getParentFile(), "RevFile").exists());
		assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(video.getPath()));
	}

	@Test
	public void reverseLaysTheMusicFromItsStartSecond() throws Exception {
		File song = Device.make("song.wav", "sine=duration=1.5");
		pickMusic(song.getPath(), 1500);
		// A start mark of 1000 ms is second 1 of the 1.5 s track.
		screen.seekAudio.setProgress(1000);
		screen.onStopTrackingTouch(screen.seekAudio);
		File video = reverse();
		assertEquals("audio", Device.run(ffprobe.class, "-select_streams", "a",
				"-show_entries", "stream=codec_type", "-of", "csv=p=0", video.getPath()));
		// Half a second of music is left after second 1, and the output ends with it.
		assertTrue(Device.lengthMs(video) < 800);
	}

	@Test
	public void failedReverseKeepsTheFramesAndTheScreen() throws Exception {
		// Nothing exists at /missing.mp3, so the ffmpeg run fails. The frames must stay, the
		// dialog must close and a "Reverse failed" toast must appear.
		pickMusic("/missing.mp3", 1000);
		File video = reverse();
		assertFalse(video.exists());
		assertTrue(new File(video.getParentFile(), "RevFile").exists());
		assertFalse(screen.pd.isShowing());
		assertEquals("Reverse failed", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void videoViewActivityPlaysTheGivenVideo() {
		// The viewer must set the given path on its VideoView and be playing once setup ends.
		Intent intent = new Intent(screen, VideoViewActivity.class).putExtra("videopath", "/RV_1.mp4");
		VideoViewActivity viewer = Robolectric.buildActivity(VideoViewActivity.class, intent)
				.setup().get();
		assertEquals("/RV_1.mp4", shadowOf(viewer.videoview).getVideoPath());
		assertTrue(viewer.videoview.isPlaying());
	}
}
