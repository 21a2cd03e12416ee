/*
 * Runs on the IntentService worker thread and handles three kinds of intent: a registration
 * request, a test request that posts a notification for a given URI, and incoming GCM data
 * messages. Registration reuses the GCM id stored in SharedPreffUtils unless it is empty or was
 * saved under another app version; otherwise it obtains a new one. It then sends the id to the
 * backend and, on a true reply, stores the id with the current version code and clears the
 * forced-registration flag. A message becomes a notification whose tap opens SplashActivity
 * carrying the redirect URI, with an optional thumbnail fetched over HTTP first.
 */
package com.prinorix.app;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.util.Log;

import com.prinorix.R;
import com.prinorix.manager.ConfigurationManager;
import com.prinorix.network.ResponseContainer;
import com.prinorix.network.exception.DataRequestException;
import com.prinorix.ui.SplashActivity;
import com.prinorix.utils.SharedPreffUtils;
import com.prinorix.utils.Utils;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import timber.log.Timber;

/**
 * This {@link IntentService} does the actual handling of the GCM message.
 * {@link GcmBroadcastReceiver} (a {@link WakefulBroadcastReceiver}) holds a
 * partial wake lock for this service while the service does its work. When the
 * service is finished, it calls {@code completeWakefulIntent()} to release the
 * wake lock.
 */
public class GcmIntentService extends IntentService {
    /**
     * Every notification is posted under this one id, so a new one replaces the previous one
     * instead of stacking.
     */
    public static final int NOTIFICATION_ID = 1;
    
    private static final String TAG = "GcmIntentService";

    public static final String ACTION_EMULATE_NOTIFICATION = "com.prinorix.test.emulate.notification";
	public static final String ACTION_REGISTER = "com.prinorix.app.GcmIntentService.ActionRegister";
    
    public GcmIntentService() {
        super("GcmIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // IntentService can hand over a null intent, and there is nothing to act on then.
        if(intent == null) return;

        if(ACTION_REGISTER.equals(intent.getAction())) {
			registerGCM();
		} else if(ACTION_EMULATE_NOTIFICATION.equals(intent.getAction()) && intent.getData() != null) {
			// The data URI serves as both the text and the redirect; the null fields make the
			// title fall back to this text and the body to the app name.
			sendNotification("Open Test Uri " + intent.getData().toString(), intent.getData().toString(), null, null, null, null);
		} else {
            Bundle extras = intent.getExtras();
            GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
            // The getMessageType() intent parameter must be the intent you received
            // in your BroadcastReceiver.
            String messageType = gcm.getMessageType(intent);
    
            // Only non-empty data messages post a notification; other GCM message types, such as
            // send errors, still reach the wake-lock release below.
            if (extras != null && !extras.isEmpty() && GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {
                if(Common.DEBUG_API > 0) {
                    Log.d(TAG, "MESSAGE: " + extras.getString("message", null));
                    Log.d(TAG, "REDIRECT: " + extras.getString("redirect", null));
                }

				// Optional fields stay null when absent so that sendNotification can choose
				// fallbacks; message and redirect are read without a check and are null when
				// missing.
				String title = null;
				String subtitle = null;
				String body = null;
				String thumbnailUrl = null;

				if(extras.containsKey("title")) {
					title = extras.getString("title");
				}
				if(extras.containsKey("subtitle")) {
					subtitle = extras.getString("subtitle");
				}
				if(extras.containsKey("body")) {
					body = extras.getString("body");
				}
				if(extras.containsKey("thumbnail_url")) {
					thumbnailUrl = extras.getString("thumbnail_url");
				}

				sendNotification(extras.getString("message"), extras.getString("redirect"), title, subtitle, body, thumbnailUrl);

            	Log.i(TAG, "Received: " + extras.toString());
            }
            
            // Release the wake lock provided by the WakefulBroadcastReceiver.
            GcmBroadcastReceiver.completeWakefulIntent(intent);
		}
    }
    
    // Put the message into a notification and post it.
    private void sendNotification(String msg, String redirect, String title, String subtitle, String body, String thumbnailUrl) {
        NotificationManager notificationManager = (NotificationManager)
        this.getSystemService(Context.NOTIFICATION_SERVICE);

        Intent launchAppIntent = new Intent(this, SplashActivity.class);

        // An empty or null redirect is replaced by a fixed fallback URI, so the launch intent
        // always carries data.
        launchAppIntent.setData(Uri.parse(TextUtils.isEmpty(redirect) ? "nav%3A%2F%2Fnoredirect" : redirect));

        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, launchAppIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        // Without a loaded theme, the accent color falls back to black.
        int notificationColor = ConfigurationManager.getTheme() != null ?
            Utils.parseColor(ConfigurationManager.getTheme().getAppColor()) : Color.BLACK;

        NotificationCompat.Builder builder =
        new NotificationCompat.Builder(this)
                .setColor(notificationColor)
                .setStyle(new NotificationCompat.BigTextStyle()
                .bigText(ConfigurationManager.getName()))
                .setAutoCancel(true);

		// The thumbnail is downloaded synchronously on this worker thread before posting. A
		// decoded bitmap becomes the large icon with the silhouette small icon; any failure keeps
		// the app icon.
		if(thumbnailUrl != null) {
			Bitmap bm = getBitmapFromURL(thumbnailUrl);

            if(bm != null) {
				builder.setLargeIcon(bm);
				builder.setSmallIcon(R.drawable.silhouette_icon);
			} else {
                builder.setSmallIcon(R.drawable.app_icon);
            }
		} else {
            builder.setSmallIcon(R.drawable.app_icon);
        }

		if(title != null) {
			builder.setContentTitle(title);
		} else {
			builder.setContentTitle(msg);
		}

        // Text precedence is "subtitle - body", then subtitle alone, then body alone, then the app
        // name. For example, subtitle "S1E2" and body "Pilot" give "S1E2 - Pilot".
        if(subtitle != null) {
            if(body != null) {
                builder.setContentText(subtitle + " - " + body);
            }else {
                builder.setContentText(subtitle);
            }
        } else if(body != null){
            builder.setContentText(body);
        } else {
            builder.setContentText(ConfigurationManager.getName());
        }

        builder.setContentIntent(contentIntent);
        notificationManager.notify(NOTIFICATION_ID, builder.build());
    }

    /**
     * Returns null when the URL is malformed, the request fails or decodeStream cannot decode the
     * data. The finally block closes the stream and disconnects on every path.
     */
    private static Bitmap getBitmapFromURL(String src) {
        HttpURLConnection connection = null;
        InputStream input = null;
        try {
            URL url = new URL(src);
			connection = (HttpURLConnection)url.openConnection();
			connection.setDoInput(true);
			connection.connect();
			input = connection.getInputStream();
			return BitmapFactory.decodeStream(input);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } finally {
            if (input != null) {
                try {
                    input.close();
                } catch (IOException ignored) {
                }
            }
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private void registerGCM() {
        if (isDeviceSupportGooglePlayServices()) {
        	// A stored id is reused. Only an empty result, meaning none is stored or it was stored
        	// under another version, triggers the blocking gcm.register call.
        	String googleRegId = getRegistrationId();

			if(TextUtils.isEmpty(googleRegId)) {
		        GoogleCloudMessaging gcm;
				try {
					gcm = GoogleCloudMessaging.getInstance(this);
					googleRegId = gcm.register(ConfigurationManager.getConstants().getGcmSenderId());
		        } catch (IOException ex) {
		            Log.e(TAG, "GCM error: ", ex);
		            // On failure nothing is sent or stored, so a later ACTION_REGISTER tries
		            // again.
		            return;
		        }
			}
			
            //Send the reg ID to your app server.
       		sendRegistrationIdToBackend(googleRegId);
        } else {
            Log.e(TAG, "Device doesn't support Google Play Services");
        }
	}

	private void sendRegistrationIdToBackend(final String registrationID) {
		// The force argument is true unless the stored value is exactly "0", ignoring case: unset
		// gives true, and "0" gives false.
		String forcePushRegistration = SharedPreffUtils.getForcePushRegistration();
		if(App.graph().apiClient() != null) {
			App.graph().apiClient().registerPushDevice(registrationID, SharedPreffUtils.getParentEmailAddress(),
					TextUtils.isEmpty(forcePushRegistration) || !forcePushRegistration.equalsIgnoreCase("0"),
					container -> onPushRegistrationResult(container, registrationID)
			);
		}
	}

	/**
	 * Only a true result persists the id. A false result, or a DataRequestException from getData,
	 * is logged and leaves storage untouched, so the next registration request repeats the backend
	 * call.
	 */
	private void onPushRegistrationResult(final ResponseContainer<Boolean> registrationSuccess, String registrationId) {
		try {
			if (registrationSuccess.getData()) {
				if(Common.DEBUG_API > 0) {
					Log.d(TAG, "Google registration id: " + registrationId);
				}

				SharedPreffUtils.disableForcePushRegistration();

				storeRegistrationId(registrationId);
			} else {
				Timber.e("push registration failed, the server didn't return success response");
			}
		} catch (DataRequestException e) {
			Timber.e(e);
		}
	}

    private void storeRegistrationId(String regId) {
		// The version is stored alongside the id so that getRegistrationId can discard the id
		// after an app update.
		SharedPreffUtils.setGCMAppVersion(getAppVersion());
		SharedPreffUtils.setGCMRegId(regId);
    }
    
    private boolean isDeviceSupportGooglePlayServices() {
        final int googlePlayServicesCheck = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);

		// Accepts SUCCESS, or SERVICE_VERSION_UPDATE_REQUIRED when the linked library's
		// GOOGLE_PLAY_SERVICES_VERSION_CODE is at least 4100000.
		return googlePlayServicesCheck == ConnectionResult.SUCCESS || (googlePlayServicesCheck == ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED &&
                GooglePlayServicesUtil.GOOGLE_PLAY_SERVICES_VERSION_CODE >= 4100000);
    }

    /**
	 * Gets the current registration id for application on GCM service.
	 * <p>
	 * If result is empty, the registration has failed.
	 * 
	 * @return registration id, or empty string if the registration is not
	 *         complete.
	 */
	private String getRegistrationId() {
	    // Calls isEmpty directly, so this relies on getGCMRegId returning a non-null string.
	    final String registrationId = SharedPreffUtils.getGCMRegId();
	    
	    if (registrationId.isEmpty()) {
	        Log.i(TAG, "Registration not found.");
	        
	        return "";
	    }
	    // Check if app was updated; if so, it must clear registration id to
	    // avoid a race condition if GCM sends a message
	    if (SharedPreffUtils.getGCMAppVersion() != getAppVersion()) {
	        Log.i("TAG", "App version changed.");
	        
	        return "";
	    }
	    return registrationId;
	}

    private int getAppVersion() {
        try {
            // The installed app's versionCode; comparing it with the stored value is how
            // getRegistrationId detects an update.
            PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // should never happen
            throw new RuntimeException("Could not get package name: " + e);
        }
    }
}
