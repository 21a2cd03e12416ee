/*
 * Watches the downloads content URI and calls the listener's onDownloadsUpdated whenever anything
 * under it changes. start registers the observer and stop unregisters that same observer, so the
 * calls should be paired. The callback carries no details, so the listener must requery for the
 * current state itself.
 */
package com.prinorix.storage;

import android.content.ContentResolver;
import android.content.Context;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

/**
 * Observes downloads state and notifies the provided listener
 */
public class DownloadsMonitor {

	private static final Uri CONTENT_URI = Uri.parse("content://downloads/my_downloads");

	private final ContentObserver downloadObserver = new DownloadsContentObserver();

	private final ContentResolver contentResolver;

	private final DownloadsListener listener;

	public DownloadsMonitor(Context context, DownloadsListener listener) {

		this.listener = listener;
		// Using the application context keeps the resolver from holding on to a shorter-lived
		// context such as an activity.
		contentResolver = context.getApplicationContext().getContentResolver();
	}

	public void start() {

		// Passing true also reports changes on descendant URIs, such as individual download rows.
		contentResolver.registerContentObserver(CONTENT_URI, true, downloadObserver);
	}

	public void stop() {

		contentResolver.unregisterContentObserver(downloadObserver);
	}

	/**
	 * Content observer implementation
	 */
	private class DownloadsContentObserver extends ContentObserver {

		public DownloadsContentObserver() {

			// The main-looper Handler makes onChange, and therefore the listener, run on the UI
			// thread.
			super(new Handler(Looper.getMainLooper()));
		}

		@Override
		public boolean deliverSelfNotifications() {
			return true;
		}

		@Override
		public void onChange(boolean selfChange, Uri uri) {

			listener.onDownloadsUpdated();
		}
	}
}
