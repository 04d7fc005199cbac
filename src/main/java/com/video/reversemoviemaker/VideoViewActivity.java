/*
 * Fills the screen with a VideoView and starts playing the file path given in the "videopath"
 * extra as soon as the screen is created.
 */
package com.video.reversemoviemaker;

import android.app.Activity;
import android.os.Bundle;
import android.widget.VideoView;

public class VideoViewActivity extends Activity {

	VideoView videoview;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		videoview = new VideoView(this);
		setContentView(videoview);
		videoview.setVideoPath(getIntent().getStringExtra("videopath"));
		videoview.start();
	}
}
