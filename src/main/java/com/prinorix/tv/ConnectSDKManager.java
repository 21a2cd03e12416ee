/*
 * Runs one Connect SDK TV connection at a time: discovery, a picker dialog, connecting with
 * per-service app ids, and a state of DISCONNECTED, CONNECTING, CONNECTED or HIDDEN that is
 * reported to registered listeners. Text commands go out through the device's MultiScreenService,
 * and this object receives the replies in onSuccess, which can change the state or start a
 * disconnect. Device callbacks arrive in deviceListener, which schedules delayed initialize, show
 * and token commands once the device is ready. disconnect sends a close command, then tears
 * everything down 500 ms later.
 */
package com.prinorix.tv;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Build;
import android.os.Handler;

import com.prinorix.R;
import com.prinorix.app.App;
import com.prinorix.manager.ConfigurationManager;
import com.prinorix.radio.RadioHolder;
import com.connectsdk.core.AppInfo;
import com.connectsdk.device.ConnectableDevice;
import com.connectsdk.device.ConnectableDeviceListener;
import com.connectsdk.device.DevicePickerListView;
import com.connectsdk.discovery.DiscoveryManager;
import com.connectsdk.service.CastService;
import com.connectsdk.service.DIALService;
import com.connectsdk.service.DeviceService;
import com.connectsdk.service.MultiScreenService;
import com.connectsdk.service.capability.Launcher;
import com.connectsdk.service.command.ServiceCommandError;

import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

public class ConnectSDKManager implements Launcher.AppInfoListener {

	/**
	 * Values held by mTvConnectionState and returned by getCurrentConnectionState.
	 */
	public static final int DISCONNECTED = 0;
	public static final int CONNECTING = 1;
	public static final int CONNECTED = 2;
	public static final int HIDDEN = 3;

	private boolean playingOnTVApp = false;

	@Override
	public void onSuccess(AppInfo appInfo) {

		// A reply whose result is "success" may carry a state object for the stream manager. Any
		// other reply may carry a command from the TV app.
		JSONObject tvResponse = appInfo.getRawData();
		try {
			if (tvResponse.has("result") && tvResponse.get("result").toString().equalsIgnoreCase("success")) {
				if (tvResponse.has("state")) {
					RadioHolder.getStreamManager().setRemoteContent((JSONObject) tvResponse.get("state"));
				}
			} else if (tvResponse.has("command")){
				if (tvResponse.get("command").equals("hide")) {
					Timber.d( "App Was Hidden");
					mTvConnectionState = HIDDEN;
				} else if (tvResponse.get("command").equals("exit")) {
					Timber.d("App Was Closed");
					disconnect();
				} else if (tvResponse.get("command").equals("resume")) {
					Timber.d("App Resumed");
					mTvConnectionState = CONNECTED;
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}


	@Override
	public void onError(ServiceCommandError error) {
		Timber.w("MESSAGE ERROR: " + error.getLocalizedMessage());
	}

	public interface OnConnectionStateListener {
		void onConnectionRequested();
		void onRegisterSuccess();
		void onConnectionFailed();
		void onConnectionEnded();
		void onPairAlertRequested();
		void onPairCodeRequested();
	}

	private ConnectableDevice mTV;

	/**
	 * Starts as DISCONNECTED (0).
	 */
	private int mTvConnectionState = 0;

	// Check for AAC Audio compatibility
	public boolean supportsAACAudio = true;

	public int getCurrentConnectionState() { return  mTvConnectionState; }

	public boolean isPlayingOnTVApp() {
		return playingOnTVApp;
	}

	public void startDiscovery() {
		Timber.i( "startDiscovery" );
		// Catches Error rather than Exception, so errors thrown by discovery are logged instead of
		// propagated.
		try {
			DiscoveryManager.getInstance().setPairingLevel( DiscoveryManager.PairingLevel.ON );
			DiscoveryManager.getInstance().start();
		} catch (Error e) {
			Timber.e( e, "DiscoveryManager Start Discovery Error: " + e );
		}
	}

	public void stopDiscovery() {
		Timber.i( "stopDiscovery" );
		try {
			DiscoveryManager.getInstance().stop();
		} catch (Error e) {
			Timber.e( e, "DiscoveryManager Stop Discovery Error: " + e );
		}
	}

	/**
	 * A HashSet, so a listener added twice is registered once and called once. Notification order
	 * is unspecified.
	 */
	private Set<OnConnectionStateListener> listeners = new HashSet<>();

	public void addOnConnectionStateListener(OnConnectionStateListener listener) {
		listeners.add(listener);
	}

	public void removeOnConnectionStateListener(OnConnectionStateListener listener) {
		listeners.remove(listener);
	}

	public void connectToDevice(ConnectableDevice device) {
		// The flag ends with the value from the last matching service in iteration order. For
		// example, a device listing a CastService and then a DIALService ends up true.
		playingOnTVApp = false;

		for(DeviceService service : device.getServices()){
			if(service instanceof CastService){
				CastService castService = (CastService) service;
				castService.setApplicationID(ConfigurationManager.getConstants().getGoogleCastID()); //add chromecast app_id
				playingOnTVApp = false;
			}
			else if (service instanceof MultiScreenService) {
				MultiScreenService multiScreenService = (MultiScreenService) service;
				multiScreenService.setApplicationID(ConfigurationManager.getConstants().getTizenID());
				multiScreenService.setChannelID(ConfigurationManager.getConstants().getTizenChannel());
				playingOnTVApp = true;

			} else if (service instanceof DIALService) {
				playingOnTVApp = true;
			}
		}

		// Connect to device
		mTvConnectionState = CONNECTING;
		// Listeners are notified before mTV is set and connect is called.
		for (OnConnectionStateListener listener : listeners) {
			listener.onConnectionRequested();
		}

		mTV = device;
		// The listener is attached before connect, so the ready, failed and pairing callbacks for
		// this attempt reach deviceListener.
		mTV.addListener(deviceListener);
		mTV.connect();
	}

	/**
	 * Created on the thread that builds this manager, so delayed disconnect work runs on that
	 * thread's looper.
	 */
	Handler exitHandler = new Handler();

	public void disconnect() {
		Timber.d( "disconnect" );

		// Sent while mTV is still set. The teardown below runs 500 ms later.
		sendTVCommand("state://close");

		exitHandler.postDelayed(new Runnable() {
			public void run() {
				if (RadioHolder.getStreamManager() != null) {
					boolean sessionClosed = RadioHolder.getStreamManager().closeSession(new Runnable() {
						@Override
						public void run() {
							disconnect();
						}
					});

					// If the session is still closing, the callback above retries the disconnect
					if (!sessionClosed) {
						return;
					}
				}

				if (mTV != null) {
					mTV.disconnect();
					mTV.removeListener(deviceListener);
				}
				// Cleared even when mTV was already null. Listeners always get onConnectionEnded
				// once teardown is reached.
				mTV = null;
				mTvConnectionState = DISCONNECTED;

				for (OnConnectionStateListener listener : listeners) {
					listener.onConnectionEnded();
				}
			}
		}, 500);
	}

	// Device Listener
	private ConnectableDeviceListener deviceListener = new ConnectableDeviceListener() {

		Handler handler = new Handler();

		@Override
		public void onPairingRequired(ConnectableDevice device, DeviceService service,
									  DeviceService.PairingType pairingType) {

			// FIRST_SCREEN asks listeners for an alert and PIN_CODE for code entry, which is
			// answered through sendPair or cancelPairing. Other pairing types are ignored.
			switch (pairingType) {
			case FIRST_SCREEN:
				// Pairing Dialog
				for (OnConnectionStateListener listener : listeners) {
					listener.onPairAlertRequested();
				}
				break;
			case PIN_CODE:
				for (OnConnectionStateListener listener : listeners) {
					listener.onPairCodeRequested();
				}
				break;
			default:
				break;
			}
		}

		@Override
		public void onConnectionFailed(ConnectableDevice device, ServiceCommandError error) {
			Timber.w("Failed to connect to " + device.getIpAddress());

			// Unlike onDeviceDisconnected, this path reports onConnectionFailed and does not reset
			// supportsAACAudio.
			if (mTV != null) {
				mTV.removeListener(deviceListener);
				mTV.disconnect();
				mTV = null;
			}
			mTvConnectionState = DISCONNECTED;

			for (OnConnectionStateListener listener : listeners) {
				listener.onConnectionFailed();
			}
		}

		@Override
		public void onDeviceReady(final ConnectableDevice device) {
			Timber.d( "onDeviceReady" );

			if (device != null) {
				// Both names must be non-null for the Roku check to run. A match turns off AAC
				// support until onDeviceDisconnected resets it.
				if (device.getModelName() != null && device.getFriendlyName() != null &&
						(device.getModelName().toLowerCase(Locale.ENGLISH).contains("roku") || device.getFriendlyName().toLowerCase(Locale.ENGLISH).contains("roku"))) {
					supportsAACAudio = false;
				}

				for (DeviceService deviceService : device.getServices()) {
					if (deviceService instanceof MultiScreenService) {
						MultiScreenService multiScreenService = (MultiScreenService) deviceService;
						// Only the first MultiScreenService is handled, because of the break.
						// Initialize runs after 2000 ms, or 500 ms if the TV is already connected,
						// and the token follows 5000 ms later, at 7000 or 5500 ms.
						Integer delayRegister = 2000;

						// Shorter delay for TVs already connected
						if (multiScreenService.isTVConnected()) {
							delayRegister = 500;
						}

						// Initialize/Register
						handler.postDelayed(new Runnable() {
							@Override
							public void run() {
								sendTVCommand("state://initialize");
								if (App.getInstance().getCurrentShow() != null) {
									if (RadioHolder.getStreamManager() != null) {
										// When a show is current, the local stream is disposed
										// before the TV is told the show id.
										RadioHolder.getStreamManager().dispose(true);
									}

									sendTVCommand("show://" + App.getInstance().getCurrentShow().getId());
								}
							}
						}, delayRegister);
						handler.postDelayed(new Runnable() {
							@Override
							public void run() {
								String token = App.getInstance().getToken();
								if (token != null) {
									sendTVCommand("token://" + token + "/Android");
								} else {
									// Without a token the TV is registered as anonymous, with the
									// same /Android suffix.
									sendTVCommand("token://anonymous/Android");
								}
							}
						}, delayRegister + 5000);
						break;
					}
				}

				// The state becomes CONNECTED and onRegisterSuccess fires at once, before the
				// delayed commands have run.
				mTvConnectionState = CONNECTED;
				for (OnConnectionStateListener listener : listeners) {
					listener.onRegisterSuccess();
				}
			} else {
				// A null device is handled the same way as a disconnect.
				onDeviceDisconnected(device);
			}
		}

		@Override
		public void onDeviceDisconnected(ConnectableDevice device) {
			Timber.d( "onDeviceDisconnected" );

			if (device != null) {
				Timber.d("Failed to connect to " + device.getIpAddress());
			}

			// Resets the Roku-based AAC flag for the next device.
			supportsAACAudio = true;

			if (deviceListener != null && mTV != null) {
				mTV.removeListener(deviceListener);
			}
			mTV = null;
			mTvConnectionState = DISCONNECTED;

			for (OnConnectionStateListener listener : listeners) {
				listener.onConnectionEnded();
			}
		}

		@Override
		public void onCapabilityUpdated(ConnectableDevice device, List<String> added, List<String> removed) { }
	};

	protected ConnectableDevice getTv() {
		return mTV;
	}

	public void sendPair(String value) {
		if (mTV != null) mTV.sendPairingKey(value);
	}

	public void cancelPairing() {
		if (mTV != null) mTV.cancelPairing();
	}

	public boolean hasDevice() {
		return mTV != null;
	}

	public boolean isConnected() {
		return mTV != null && mTV.isConnected();
	}


	/**
	 * Sends only through the first MultiScreenService. On a device without one, the command is
	 * dropped without notice.
	 */
	public void sendTVCommand(String message) {

		//make sure we have a proper connection

		if(getTv() == null || getTv().getServices() == null) {
			// No device or no services also clears playingOnTVApp.
			playingOnTVApp = false;
			return;
		}

		for(DeviceService service : getTv().getServices()){
			if(service instanceof MultiScreenService){
				MultiScreenService tv = (MultiScreenService) service;
				if(mTvConnectionState == HIDDEN && !message.equalsIgnoreCase("state://retrieve")) {
					mTvConnectionState = CONNECTED;
					tv.launchApplication();
				}
				tv.sendTVCommand(message, this);
				return;
			}
		}
	}

	public Dialog getPickerDialog(Activity ctx, int whyResourceID) {
		// Uses the device-default alert theme on API 22 and above; below that, the numeric theme
		// value 4 is passed to the builder.
		int theme = Build.VERSION.SDK_INT >= 22 ? android.R.style.Theme_DeviceDefault_Dialog_Alert : 4;
		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(ctx, theme);
		DevicePickerListView listView = new DevicePickerListView(ctx);

		dialogBuilder.setView(listView);
		dialogBuilder.setTitle(whyResourceID);
		dialogBuilder.setIcon(R.drawable.cast_on);
		Dialog dialog = dialogBuilder.create();

		// Tapping a device connects to it and dismisses the dialog, which the lambda captures from
		// the enclosing method.
		listView.setOnItemClickListener((parent, view, position, id) -> {
			ConnectableDevice device = (ConnectableDevice) parent.getItemAtPosition(position);
			connectToDevice(device);
			dialog.dismiss();
		});

		return dialog;
	}

}
