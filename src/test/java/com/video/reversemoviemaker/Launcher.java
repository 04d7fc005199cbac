package com.video.reversemoviemaker;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.provider.MediaStore;

import com.axion.reversevideo.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.nio.file.Paths;

/** Starts the app as the device would and taps through it, for the README's start command:
 * -Dvideo=clip [-Daudio=track]. Left out of the test run by its name. */
@RunWith(RobolectricTestRunner.class)
public class Launcher {

	@Test
	public void run() throws Exception {
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		// Uses a fixed folder under target, where the output can still be found after the run.
		ShadowEnvironment.setExternalStorageDirectory(Paths.get("target/sdcard").toAbsolutePath());
		Context app = RuntimeEnvironment.getApplication();
		// Finds the start screen through the manifest's launcher entry, as the device would.
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		Activity main = Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName())
				.asSubclass(Activity.class), launch).setup().get();

		// Needs -Dvideo, because without it new File(null) throws a NullPointerException.
		Intent gallery = new Intent().setData(Device.insert(
				MediaStore.Video.Media.EXTERNAL_CONTENT_URI, new File(System.getProperty("video"))));
		main.findViewById(R.id.btnPickVideo).performClick();
		ShadowActivity shadow = shadowOf(main);
		shadow.receiveResult(shadow.getNextStartedActivity(), Activity.RESULT_OK, gallery);
		// Runs onPostExecute, which records the intent for the reverse screen.
		shadowOf(Looper.getMainLooper()).idle();
		// Robolectric does not start the recorded activity itself, so it is built here from that
		// intent.
		DraleLinActivity screen = Robolectric.buildActivity(DraleLinActivity.class,
				shadow.getNextStartedActivity()).setup().get();

		if (System.getProperty("audio") != null) {
			Device.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
					new File(System.getProperty("audio")));
			screen.btnAddMusic.performClick();
			Intent pick = shadowOf(screen).getNextStartedActivity();
			RingdroidSelectActivity list = Robolectric.buildActivity(RingdroidSelectActivity.class,
					pick).setup().get();
			// Robolectric's media provider lists the video's row too: the track is the last row.
			shadowOf(list.getListView()).performItemClick(list.getListView().getCount() - 1);
			// Hands the list's result to the reverse screen as its onActivityResult.
			shadowOf(screen).receiveResult(pick, shadowOf(list).getResultCode(),
					shadowOf(list).getResultIntent());
		}
		screen.btnReverseVideo.performClick();
		// Stops here, before the app's own System.exit(0) a second later.
		shadowOf(Looper.getMainLooper()).idle();
		System.out.println("Reversed video: " + screen.videoName);
	}
}
