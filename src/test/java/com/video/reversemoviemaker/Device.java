package com.video.reversemoviemaker;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import org.bytedeco.ffmpeg.ffmpeg;
import org.bytedeco.ffmpeg.ffprobe;
import org.bytedeco.javacpp.Loader;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** The device's part, for the tests and the launcher: the media store, track lengths, ffmpeg. */
class Device {

	/**
	 * Stdout is read to its end before waitFor, so a long output cannot fill the pipe and stall
	 * the program. Stderr goes to the console.
	 */
	static String run(Class<?> program, String... args) throws Exception {
		List<String> cmd = new ArrayList<>(List.of(Loader.load(program), "-v", "error"));
		cmd.addAll(List.of(args));
		Process p = new ProcessBuilder(cmd).redirectError(ProcessBuilder.Redirect.INHERIT).start();
		String out = new String(p.getInputStream().readAllBytes()).trim();
		p.waitFor();
		return out;
	}

	/** Makes a file under external storage from an ffmpeg lavfi source. */
	static File make(String name, String source) throws Exception {
		File file = new File(Environment.getExternalStorageDirectory(), name);
		file.getParentFile().mkdirs();
		// With -y, a file from an earlier run is overwritten. A name such as %06d.jpg gives
		// numbered frames.
		run(ffmpeg.class, "-y", "-f", "lavfi", "-i", source, file.getPath());
		return file;
	}

	static int lengthMs(File file) throws Exception {
		// ffprobe prints seconds, for example 1.500000. Multiplied by 1000 and truncated, that
		// gives 1500 ms.
		return (int) (1000 * Double.parseDouble(run(ffprobe.class, "-show_entries",
				"format=duration", "-of", "csv=p=0", file.getPath())));
	}

	/** Adds a row named after the file, copies the file to the row's path and gives the media
	 * player its length. */
	static Uri insert(Uri table, File file) throws Exception {
		ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
		int length = lengthMs(file);
		ContentValues values = new ContentValues();
		values.put(MediaStore.MediaColumns.DISPLAY_NAME, file.getName());
		values.put(MediaStore.MediaColumns.TITLE, file.getName());
		values.put(MediaStore.MediaColumns.DURATION, length);
		// The provider chooses the row's DATA path, and the file is copied there rather than being
		// left at its own place.
		Uri uri = resolver.insert(table, values);
		Cursor c = resolver.query(uri, new String[] { MediaStore.MediaColumns.DATA }, null, null, null);
		c.moveToFirst();
		File data = new File(c.getString(0));
		c.close();
		data.getParentFile().mkdirs();
		// Files.copy throws when the row's path already holds a file.
		Files.copy(file.toPath(), data.toPath());
		// Robolectric's media player knows a file's length only from such an entry. The 0 means no
		// preparation delay.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(data.getPath()),
				new ShadowMediaPlayer.MediaInfo(length, 0));
		return uri;
	}
}
