/*
 * Builds and runs ffmpeg command lines through the ffmpeg binary that Loader.load unpacks. One
 * call splits a video into frames in reverse order; the other two encode numbered frames back into
 * a video, with or without a music track that starts at a given second. Each call blocks until the
 * process exits.
 */
package com.video.reversemoviemaker;

import org.bytedeco.javacpp.Loader;

import java.util.ArrayList;
import java.util.Arrays;

public class FFcmd {

	// Frames are written and read back at this one rate, so the reversed clip lasts as long as
	// the source.
	static final String FRAME_RATE = "25";

	public void videotoreverseimages(String video, String images) {
		run("-i", video, "-vf", "reverse", "-r", FRAME_RATE, images);
	}

	public boolean imagestovideonomusic(String images, String video) {
		return run("-framerate", FRAME_RATE, "-i", images, video);
	}

	public boolean imagestovideowithmusic(String images, String music, String startSeconds,
			String video) {
		// The -ss before the music input skips into the track, and -shortest ends the output when
		// either the frames or the music run out.
		return run("-framerate", FRAME_RATE, "-i", images, "-ss", startSeconds, "-i", music,
				"-shortest", video);
	}

	/**
	 * Every command is prefixed with -y, -nostdin and -v error, so ffmpeg overwrites output and
	 * never waits on input. The method returns true only on exit status 0, and false if the
	 * process cannot start or the wait throws.
	 */
	private boolean run(String... args) {
		ArrayList<String> cmd = new ArrayList<String>(Arrays.asList(
				Loader.load(org.bytedeco.ffmpeg.ffmpeg.class), "-y", "-nostdin", "-v", "error"));
		cmd.addAll(Arrays.asList(args));
		try {
			return new ProcessBuilder(cmd).inheritIO().start().waitFor() == 0;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}
}
