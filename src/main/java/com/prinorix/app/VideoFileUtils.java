/*
 * Builds file paths for thumbnails, video parts and saved videos on external storage, creating
 * directories on demand. Saved videos go in StoredVideos under the storage root. Thumbnails and
 * parts go in a hidden .parts folder inside StoredVideos, or inside sAppDir when that is set.
 * Names default to the current time in milliseconds, so two calls in the same millisecond return
 * the same path.
 */
package com.prinorix.app;

import android.os.Environment;
import android.text.TextUtils;

import java.io.File;

public class VideoFileUtils {

	private final static String PARTS_DIR = ".parts";
	private static final String VIDEO_DIR = "StoredVideos";
	
	private static final String THUMB_EXTENSION = ".png";
	private static final String VIDEO_EXTENSION = ".mp4";
	
	public static String createThumbnailPath() {
		return getAppDir() + File.separator + System.currentTimeMillis() + THUMB_EXTENSION;
	}

	public static String createVideoPartPath() {
		return getAppDir() + File.separator + System.currentTimeMillis() + VIDEO_EXTENSION;
	}
	
	public static String getVideoDir() {
		String dirPath = getExternalStoragePath() + File.separator + VIDEO_DIR;
		
		File dir = new File(dirPath);
		if(!dir.exists()) {
			dir.mkdirs();
		}
		
		return dirPath;
	}

	public static String createFullVideoPath() {
		return getAppDir() + File.separator + System.currentTimeMillis() + VIDEO_EXTENSION;
	}
	
	public static String createSaveVideoPath() {
		return getVideoDir() + File.separator + System.currentTimeMillis() + VIDEO_EXTENSION;
	}
	
	public static String createSaveVideoPath(String videoName) {
		// A non-empty name is used as given, plus .mp4; a null or empty name falls back to a
		// timestamp name.
		if (!TextUtils.isEmpty(videoName)) {
			return getVideoDir() + File.separator + videoName + VIDEO_EXTENSION;
		}

		return createSaveVideoPath();
	}

	/**
	 * When non-null, relocates .parts away from StoredVideos and skips the external storage check.
	 */
	static String sAppDir;
	
	private static String getAppDir() {
		String path;
		if (sAppDir == null) {
			path = getVideoDir() + File.separator + PARTS_DIR;
		} else {
			path = sAppDir + File.separator + PARTS_DIR;
		}

		File dir = new File(path);
		if(!dir.exists()) {
			dir.mkdirs();
		}
		
		return path;
	}
	
	private static String getExternalStoragePath() {
		String state = Environment.getExternalStorageState();
		// Only a writable mount returns the storage path. Every other state is rejected.
		if (!Environment.MEDIA_MOUNTED.equals(state)) {
			throw new IllegalStateException("External storage not available");
		}
		return Environment.getExternalStorageDirectory().getAbsolutePath();
	}

}
