package com.prinorix.ui.utils;

import android.annotation.SuppressLint;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.util.Log;

import com.prinorix.app.App;

import java.io.File;
import java.io.IOException;

/**
 * Lint's NewApi check is suppressed for the whole class because the long StatFs getters are
 * guarded at run time by the SDK_INT checks below.
 */
@SuppressLint("NewApi")
public class StorageManager {
    public static final String TAG = "StorageManager";
	public static final String VIDEO_DIR_NAME = "video";
	public static final String VIDEO_TEMP_DIR_NAME = "videotemp";


	/**
	 * Creates only one level with mkdir, relying on getCacheDirectory to return an existing
	 * directory. If mkdir fails, the cache root itself is returned, so callers may get the parent
	 * directory rather than dirName.
	 */
	public static File getIndividualCacheDirectory(String dirName) {
		File cacheDir = getCacheDirectory();
		File individualCacheDir = new File(cacheDir, dirName);
		if (!individualCacheDir.exists()) {
			if (!individualCacheDir.mkdir()) {
				return cacheDir;
			}
		}
		return individualCacheDir;
	}

	private StorageManager() {}
	
	/**
	 * Returns application cache directory. Cache directory will be created on SD card
	 * ("/Android/data/[app_package_name]/cache") if card is mounted and app has appropriate permission. Else -
	 * Android defines cache directory on device's file system.
	 * 
	 * @return Cache {@link File directory}
	 */
	public static File getCacheDirectory() {
		File appCacheDir = null;
		// External storage is used only while mounted. Otherwise, or when getExternalCacheDir
		// returns null, the internal app cache is used.
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			appCacheDir = getExternalCacheDir();
		}
		if (appCacheDir == null) {
			appCacheDir = App.getInstance().getCacheDir();
		}
		return appCacheDir;
	}

	private static File getExternalCacheDir() {
		File dataDir = new File(new File(Environment.getExternalStorageDirectory(), "Android"), "data");
		File appCacheDir = new File(new File(dataDir, App.getInstance().getPackageName()), "cache");
		// The .nomedia file is placed in Android/data itself, and only when the cache directory
		// does not exist yet. Failing to create it is only logged.
		if (!appCacheDir.exists()) {
			try {
				new File(dataDir, ".nomedia").createNewFile();
			} catch (IOException e) {
                Log.w(TAG, "Can't create \".nomedia\" file in application external cache directory", e);
			}
			if (!appCacheDir.mkdirs()) {
                Log.w(TAG, "Unable to create external cache directory");
				// Returning null makes getCacheDirectory fall back to internal storage.
				return null;
			}
		}
		return appCacheDir;
	}
	
	/**
	 * Returns bytes, or 0 when StatFs fails on the path, for example when the path does not exist.
	 */
	public static long totalMemory(String runPath) {
    	StatFs mStatFs;
    	long total = 0;
		try {
			mStatFs = new StatFs(runPath);
			// The long getters exist from API 18 on. Before that, the int values are cast before
			// multiplying because, for example, 4096-byte blocks times 1,000,000 blocks is
			// 4,096,000,000, which is past Integer.MAX_VALUE.
			if (Build.VERSION.SDK_INT < 18) {
				total = (long)mStatFs.getBlockCount() * (long)mStatFs.getBlockSize();
		    	} else {
		    	total = mStatFs.getBlockCountLong() * mStatFs.getBlockSizeLong();
		    	}
		} catch (Exception e) {
		}
        return total; 
    }
    
    @SuppressLint("NewApi")
	public static long freeMemory(String runPath){
    	StatFs mStatFs;
    	long free = 0;
		try {
			mStatFs = new StatFs(runPath);
			if (Build.VERSION.SDK_INT < 18) {
				// Available blocks are the ones usable by the app, so reserved blocks are not
				// counted as free.
				free = (long)mStatFs.getAvailableBlocks() * (long)mStatFs.getBlockSize();
	    	} else {
	    		free = mStatFs.getAvailableBlocksLong() * mStatFs.getBlockSizeLong();
	    	}
		} catch (Exception e) {
		}
        return free;
    }

    @SuppressLint("NewApi")
	public static long busyMemory(String runPath){
    	StatFs mStatFs;
    	long busy  = 0;
		try {
			mStatFs = new StatFs(runPath);
			long total = 0;
			long free = 0;
			if (Build.VERSION.SDK_INT < 18) {
				total = (long)mStatFs.getBlockCount() * (long)mStatFs.getBlockSize();
				free = (long)mStatFs.getAvailableBlocks() * (long)mStatFs.getBlockSize();
		    	} else {
		    	total = mStatFs.getBlockCountLong() * mStatFs.getBlockSizeLong();
		    	free = mStatFs.getAvailableBlocksLong() * mStatFs.getBlockSizeLong();
		    	}
			// Because free counts only available blocks, busy includes blocks reserved for the
			// system.
			busy = total - free;
		} catch (Exception e) {
		}
        return busy;
    }
    
    
    /**
     * Returns -1 when the file is missing or an exception occurs. An existing empty file gives 0.
     */
    public static long getFileSize(String path){
		long fileSize = -1;
		try {
			File mFile = new File(path);
			if(mFile != null && mFile.exists()){			
				fileSize = mFile.length();
			}
		} catch (Exception e) {
		}	
		return fileSize;
	}
}
