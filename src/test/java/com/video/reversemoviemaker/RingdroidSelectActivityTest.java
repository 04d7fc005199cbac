/*
 * Adds two audio tracks of 1 and 2 seconds to the media store, opens the track list and checks
 * that it shows both. It then taps the second row and checks for RESULT_OK, the name "two.wav" and
 * a path to a file as long as that track.
 */
package com.video.reversemoviemaker;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.provider.MediaStore;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class RingdroidSelectActivityTest {

	@Test
	public void listsAudioTracksAndReturnsThePickedOne() throws Exception {
		Device.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, Device.make("one.wav", "sine=duration=1"));
		File two = Device.make("two.wav", "sine=duration=2");
		Device.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, two);
		RingdroidSelectActivity list = Robolectric.buildActivity(RingdroidSelectActivity.class)
				.setup().get();
		ListView view = list.getListView();
		assertEquals(2, view.getCount());

		shadowOf(view).performItemClick(1);
		Intent result = shadowOf(list).getResultIntent();
		assertEquals(Activity.RESULT_OK, shadowOf(list).getResultCode());
		assertEquals("two.wav", result.getStringExtra("audioname"));
		// The result data is a plain file path, so its string opens the copied file directly, and
		// a matching length shows it is the second track.
		assertEquals(Device.lengthMs(two), Device.lengthMs(new File(result.getData().toString())));
	}
}
