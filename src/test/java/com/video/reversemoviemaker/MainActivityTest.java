/*
 * Runs the start screen under Robolectric from a video pick: setup taps the pick button and checks
 * the gallery intent, and each test returns a result to it. A real clip made by ffmpeg and added
 * to the media store must yield 25 reversed frames and open the reverse screen with that clip, a
 * start of 0 and the clip's length as the end. A cancelled pick must start nothing.
 */
package com.video.reversemoviemaker;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;

import com.axion.reversevideo.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	MainActivity main;
	ShadowActivity shadow;
	Intent pick;

	@Before
	public void pickVideo() {
		// Runs the background task inline, so the frames exist once the main looper has been
		// idled.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
		shadow = shadowOf(main);
		main.findViewById(R.id.btnPickVideo).performClick();
		pick = shadow.getNextStartedActivity();
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		assertEquals(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, pick.getData());
	}

	@Test
	public void pickedVideoIsWrittenAsReversedFramesAndOpensReverseScreen() throws Exception {
		// Fades in from black, so the first frame of the reversed clip is the brightest.
		File clip = Device.make("clip.mp4", "color=white:size=64x48:rate=25:duration=1,fade=in:0:25");
		// The media store row's DATA file is a copy of the clip, and the activity reads its path
		// from that column.
		Uri video = Device.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, clip);
		shadow.receiveResult(pick, Activity.RESULT_OK, new Intent().setData(video));
		shadowOf(Looper.getMainLooper()).idle();

		File revFile = new File(clip.getParentFile(), main.getString(R.string.app_folder_name)
				+ "/RevFile");
		// One second at rate 25 gives 25 frame files, 000001.jpg to 000025.jpg.
		assertEquals(25, revFile.list().length);
		assertTrue(brightness(new File(revFile, "000001.jpg")) > 200);
		assertTrue(brightness(new File(revFile, "000025.jpg")) < 50);
		Intent next = shadow.getNextStartedActivity();
		assertEquals(DraleLinActivity.class.getName(), next.getComponent().getClassName());
		// Lengths are compared instead of paths, because the path passed on is the media store's
		// copy, not the file that was made.
		assertEquals(Device.lengthMs(clip),
				Device.lengthMs(new File(next.getStringExtra("videopath"))));
		assertEquals(0, next.getIntExtra("start", -1));
		assertEquals(Device.lengthMs(clip), next.getIntExtra("end", -1));
	}

	/**
	 * Takes the blue channel of the top-left pixel, 0 to 255; on a frame between black and white
	 * it follows brightness.
	 */
	static int brightness(File jpg) throws Exception {
		return ImageIO.read(jpg).getRGB(0, 0) & 0xff;
	}

	@Test
	public void cancelledPickStartsNothing() {
		shadow.receiveResult(pick, Activity.RESULT_CANCELED, null);
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(shadow.getNextStartedActivity());
	}
}
