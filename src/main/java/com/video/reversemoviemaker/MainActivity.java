/*
 * Lets the user pick a video from the media store and reads its file path and its length in
 * milliseconds. A background task then empties a frames folder under external storage and has
 * ffmpeg write the clip's frames into it in reverse order. When the task ends, it opens the
 * reverse screen with the path, a start of 0 and an end equal to the length.
 */
package com.video.reversemoviemaker;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;

import com.axion.reversevideo.R;
import com.dralelin.utils.CustomCirProgressBar;

import java.io.File;

public class MainActivity extends Activity {

	/**
	 * Shown, and not cancellable, from the start of the task until onPostExecute dismisses it.
	 */
	CustomCirProgressBar pd = null;
	String videoPath;
	/**
	 * Read from the media store's DURATION column in milliseconds and passed on as the end mark.
	 */
	int duration;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		findViewById(R.id.btnPickVideo).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent i = new Intent(Intent.ACTION_PICK,
						MediaStore.Video.Media.EXTERNAL_CONTENT_URI);
				startActivityForResult(i, 1);
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		// Request code 1 matches the pick started in onCreate, so a cancelled or unrelated result
		// starts nothing.
		if (resultCode == RESULT_OK && requestCode == 1) {
			Cursor c = getContentResolver().query(intent.getData(), new String[] {
					MediaStore.Video.Media.DATA, MediaStore.Video.Media.DURATION }, null, null, null);
			// An empty cursor starts no task, and the cursor is closed in both cases.
			if (c.moveToFirst()) {
				videoPath = c.getString(0);
				duration = c.getInt(1);
				new ProcessReverseFrames().execute();
			}
			c.close();
		}
	}

	class ProcessReverseFrames extends AsyncTask<Void, Void, Boolean> {

		@Override
		protected void onPreExecute() {
			pd = new CustomCirProgressBar(MainActivity.this);
			pd.setCancelable(false);
			pd.show();
		}

		@Override
		protected Boolean doInBackground(Void... arg0) {
			// Frames left by an earlier clip are removed first, since the reverse screen encodes
			// every frame in the folder.
			File dir = new File(Environment.getExternalStorageDirectory().getPath() + "/"
					+ getResources().getString(R.string.app_folder_name) + "/RevFile");
			DraleLinActivity.deleteDir(dir);
			dir.mkdirs();
			// With %06d the frames are named 000001.jpg, 000002.jpg and so on, and 000001.jpg
			// holds the clip's last frame.
			new FFcmd().videotoreverseimages(videoPath, dir.getPath() + "/%06d.jpg");
			return true;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			pd.dismiss();
			Intent intent = new Intent(MainActivity.this, DraleLinActivity.class);
			intent.putExtra("videopath", videoPath);
			intent.putExtra("start", 0);
			intent.putExtra("end", duration);
			startActivity(intent);
		}
	}
}
