/*
 * Runs a native Cocos2d-x book engine inside a full-screen activity and draws an Android title bar
 * over the GL view. Launch parameters arrive as intent extras in onCreate. The book is launched
 * once, on the GL thread, only after the window has focus and enough internal storage is free. The
 * static helpers find the running activity through getContext() and move their work to the GL or
 * UI thread. Closing the book always runs the native closeBook on the GL thread first and only
 * then clears the header and finishes the activity on the UI thread.
 */
package com.prinorix.bookengine;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.StatFs;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.cocos2dx.lib.Cocos2dxActivity;

public class BookEngineActivity extends Cocos2dxActivity implements OnClickListener
{
	/**
	 * Intent extra keys read in onCreate; startActivity fills only the id, assets path and assets
	 * version.
	 */
	public static final String PARAM_ID = "param_id";
	public static final String PARAM_BOOK_NAME = "param_book_name";
	public static final String PARAM_ASSETS_PATH = "param_assets_path";
	public static final String PARAM_ASSETS_VERSION = "param_assets_version";
	public static final String PARAM_SPLASH_PATH = "param_splash_path";
	public static final String PARAM_GLOBAL_EFFECTS_VOLUME = "param_global_effects_volume";
	public static final String PARAM_BACKGROUND_MUSIC_VOLUME = "param_background_music_volume";
	public static final String PARAM_NARRATION_ENABLED = "param_narration_enabled";
	
	protected String bookId;
	protected String bookName;
	protected String bookAssetsPath;
	protected String bookAssetsVersion;
	protected String splashPath;
	protected float globalEffectsVolume;
	protected float backgroundMusicVolume;
	protected boolean narrationEnabled;
	
	/**
	 * 20 MiB, which is 20,971,520 bytes, of free internal storage needed before launching a book
	 * that is not yet downloaded.
	 */
	public static final long MIN_MEMORY_SIZE = 1024 * 1024 * 20;
	
	
	private FrameLayout navBar;
	
	private TextView mMiddleText, mRightText;

	/**
	 * Set once a launch has been posted; it blocks a second launch and lets the back key close the
	 * book.
	 */
	private boolean isBookLoaded = false;
	
	public static void startActivity(Context context, String id, String path, String version) {
		context.startActivity(new Intent(context, BookEngineActivity.class)
					.putExtra(PARAM_ID, id)
					.putExtra(PARAM_ASSETS_PATH, path)
					.putExtra(PARAM_ASSETS_VERSION, version)
				);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		
		this.bookId = getIntent().getStringExtra(PARAM_ID);
		this.bookName = getIntent().getStringExtra(PARAM_BOOK_NAME);
		this.bookAssetsPath = getIntent().getStringExtra(PARAM_ASSETS_PATH);
		this.bookAssetsVersion = getIntent().getStringExtra(PARAM_ASSETS_VERSION);
		this.splashPath = getIntent().getStringExtra(PARAM_SPLASH_PATH);
		// Missing volume extras default to 1 and missing narration defaults to true; name and
		// splash path stay null when absent.
		this.globalEffectsVolume  = getIntent().getFloatExtra(PARAM_GLOBAL_EFFECTS_VOLUME, 1);
		this.backgroundMusicVolume = getIntent().getFloatExtra(PARAM_BACKGROUND_MUSIC_VOLUME, 1);
		this.narrationEnabled = getIntent().getBooleanExtra(PARAM_NARRATION_ENABLED, true);
		
		// mkdir creates just this one level, which works because getFilesDir() is the parent; the
		// result is only logged, so failure does not stop the activity.
		File booksFolder = new File(this.getFilesDir(), "books");
		boolean success = true;
		if (!booksFolder.exists()) {
		   success = booksFolder.mkdir();
		}
		if (success) {
		  Log.d("TAG", "Folder exists: " + booksFolder.getAbsolutePath());
		} else {
		  Log.e("TAG", "Can't create folder");
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		loadBook();
	}
	
	@Override
	public void init() {
		super.init();
	
		final DisplayMetrics metrics = this.getResources().getDisplayMetrics();
		
		navBar = new FrameLayout(this);
		// Semi-transparent black bar; the left "X" closes the book, and the middle and right
		// labels are filled by updateHeader.
		navBar.setBackgroundColor(Color.parseColor("#7F000000"));
		
		TextView leftText = new TextView(this);
		leftText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
		leftText.setTextColor(Color.WHITE);
		leftText.setText("X");
		leftText.setOnClickListener(this);
		
		FrameLayout.LayoutParams leftTextParams = new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.WRAP_CONTENT,
				FrameLayout.LayoutParams.WRAP_CONTENT
				);
		leftTextParams.leftMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 18, metrics);
		leftTextParams.gravity = Gravity.START|Gravity.CENTER_VERTICAL;
		navBar.addView(leftText, leftTextParams);
		
		mMiddleText = new TextView(this);
		mMiddleText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
		mMiddleText.setTextColor(Color.WHITE);
		
		FrameLayout.LayoutParams middleTextParams = new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.WRAP_CONTENT,
				FrameLayout.LayoutParams.WRAP_CONTENT
				);
		middleTextParams.gravity = Gravity.CENTER;
		navBar.addView(mMiddleText, middleTextParams);
		
		mRightText = new TextView(this);
		mRightText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
		mRightText.setTextColor(Color.WHITE);
		
		FrameLayout.LayoutParams rightTextParams = new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.WRAP_CONTENT,
				FrameLayout.LayoutParams.WRAP_CONTENT
				);
		rightTextParams.rightMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 18, metrics);
		rightTextParams.gravity = Gravity.END|Gravity.CENTER_VERTICAL;
		navBar.addView(mRightText, rightTextParams);
		
		FrameLayout.LayoutParams navParams = new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT,
				(int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 44, metrics)
				);
		navParams.gravity = Gravity.TOP;
		// Starts INVISIBLE rather than GONE, so it keeps its 44dp slot at the top of mFrameLayout
		// until setTitleBarHidden(false) shows it.
		navBar.setVisibility(View.INVISIBLE);
		mFrameLayout.addView(navBar, navParams);
	}
	
	/**
	 * hasAcceleroSensor is filled by loadBook from the package manager's accelerometer feature
	 * check.
	 */
	public native void launchBookWithID(
			String bookId, String bookName, String bookZipPath, String bookAssetsVersion, 
			String splashPath, float globalEffectsVolume, float backgroundMusicVolume, 
			boolean narrationEnabled, boolean hasAcceleroSensor);
	public native void closeBook();
	
	@Override
	public boolean dispatchKeyEvent(KeyEvent event)
	{
		// The back key closes the book only after a launch has been posted; either way the event
		// still goes on to the superclass.
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && isBookLoaded) {
			close();
		}
	    return super.dispatchKeyEvent(event);
	}

	@Override
	public void onClick(View v) {
		close();
	}
	
	public static void updateHeader(String title, String message) {
		// Copies into final locals so the Runnable can capture them; new String throws
		// NullPointerException if either argument is null.
		final String localTitle   = new String(title);
		final String localMessage = new String(message);
		// The static helpers assume the current Cocos context is this activity, so the cast throws
		// ClassCastException otherwise.
		final BookEngineActivity activity = (BookEngineActivity) getContext();
		
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				activity.mMiddleText.setText(localTitle);
				activity.mRightText.setText(localMessage);
			}
		});
	}
	
	public static void setTitleBarHidden(final boolean hideHeader) {
		final BookEngineActivity activity = (BookEngineActivity) getContext();
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {				
				activity.navBar.setVisibility((hideHeader ? View.INVISIBLE : View.VISIBLE));
			}
		});
	}
	
	/**
	 * The file copy runs on the calling thread and only the media-scan broadcast goes to the UI
	 * thread. On IOException the error is logged and no broadcast is sent.
	 */
	public static void saveImage(String path) {
		final BookEngineActivity activity = (BookEngineActivity) getContext();
		try {
			final File newFile = createImageFile();
			copy(new File(path), newFile);
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
				    Uri contentUri = Uri.fromFile(newFile);
				    mediaScanIntent.setData(contentUri);
				    activity.sendBroadcast(mediaScanIntent);
				}
			});
		} catch (IOException e) {
			Log.e("TAG", "Error saving screenshot", e);
		}
	}
	
	private static File createImageFile() throws IOException {
	    // Create an image file name
	    String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
	    String imageFileName = "JPEG_" + timeStamp + "_";
	    File storageDir = Environment.getExternalStoragePublicDirectory(
	        Environment.DIRECTORY_PICTURES);
	    // createTempFile inserts a generated number between the timestamped prefix and the suffix,
	    // so two saves in the same second still get different files.
	    return File.createTempFile(
	        imageFileName,  /* prefix */
	        ".png",         /* suffix */
	        storageDir      /* directory */
	    );
	}
	
	public static void copy(File src, File dst) throws IOException {
	    InputStream in = new FileInputStream(src);
	    try {
	        OutputStream out = new FileOutputStream(dst);
	        try {
	            // Transfer bytes from in to out
	            byte[] buf = new byte[1024];
	            int len;
	            // Reads up to 1024 bytes per pass until read returns -1; for example, a 2500-byte
	            // file is written as 1024, 1024 and 452 bytes.
	            while ((len = in.read(buf)) > 0) {
	                out.write(buf, 0, len);
	            }
	        } finally {
	            // The nested finally blocks close the output and then the input even when the read
	            // or write throws.
	            out.close();
	        }
	    } finally {
	        in.close();
	    }
	}

	public static void close() {
		final BookEngineActivity activity = (BookEngineActivity) getContext();
		// Native teardown must finish on the GL thread before the UI thread clears the labels and
		// calls finish().
		activity.runOnGLThread(new Runnable() {
			
			@Override
			public void run() {
				activity.closeBook();
				activity.runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						activity.mMiddleText.setText(null);
						activity.mRightText.setText(null);
						activity.finish();
					}
				});
			}
		});
	}
	
	/**
	 * Last focus state reported to onWindowFocusChanged, which is one of the two conditions
	 * loadBook checks.
	 */
	boolean hasFocus = false;
	
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		this.hasFocus = hasFocus;
		loadBook();
	}

	/**
	 * Called from both onResume and onWindowFocusChanged, so the launch waits until the window has
	 * focus, and the isBookLoaded guard keeps it to a single launch.
	 */
	public void loadBook() {
		if (hasFocus && !isBookLoaded) {
			// Free space matters only for a book that is not already downloaded. When space is
			// short, every downloaded book is deleted and the free space is measured again.
			if (!BookManager.getInstance().isBookDownloaded(bookId) && 
					getAvailableInternalMemorySize() < MIN_MEMORY_SIZE) {
				BookManager.getInstance().deleteAllBooks();
				
				if (getAvailableInternalMemorySize() < MIN_MEMORY_SIZE) {
					showNotEnoughMemoryMessage();
					// Returns without setting isBookLoaded, so the next resume or focus change
					// tries again.
					return;
				}
			}
			
			runOnGLThread(new Runnable() {

				@Override
				public void run() {
					FlurryAgent.logEvent("Launch Book");
					launchBookWithID(bookId, bookName, bookAssetsPath, bookAssetsVersion, 
							splashPath, globalEffectsVolume, backgroundMusicVolume, narrationEnabled,
							getPackageManager().hasSystemFeature(PackageManager.FEATURE_SENSOR_ACCELEROMETER));
				}
			}); 
			
			// Set on the UI thread right after posting, before the GL runnable has necessarily
			// run, so repeated focus events cannot post a second launch.
			isBookLoaded = true;
		}
	}
	
	/**
	 * Does nothing here; a subclass can override it to tell the user that storage is low.
	 */
	protected void showNotEnoughMemoryMessage() {
		
	}
	
	public static long getAvailableInternalMemorySize() {
		  File path = Environment.getDataDirectory(); 
		  StatFs stat = new StatFs(path.getPath()); 
		  long blockSize = stat.getBlockSize(); 
		  long availableBlocks = stat.getAvailableBlocks(); 
		  // The multiplication is done in long, so large volumes do not overflow; for example,
		  // 5000 free blocks of 4096 bytes give 20,480,000 bytes, which is below MIN_MEMORY_SIZE.
		  long realSize = availableBlocks * blockSize;
		  
		  Log.d("MMR", "Free space: " + realSize);
		  
		  return realSize;
	}
}
