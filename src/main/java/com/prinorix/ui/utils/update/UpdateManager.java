/*
 * Checks a remote service for an app update and reports the outcome to callers. checkUpdate queues
 * each distinct listener and sends a request to the update URL, passing a main-looper Handler. The
 * request's success, no-connection and error callbacks all end in handleResponse. That method
 * reads the "apps" array, records the matching entry in UpdateAvailable and tells every queued
 * listener whether a newer update exists. Listeners are then dropped, so each one is notified once
 * per registration.
 */
package com.prinorix.ui.utils.update;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.prinorix.app.App;
import com.prinorix.network.UriBuilder;
import com.prinorix.web.TemplateRequest;

import java.net.URI;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import timber.log.Timber;

public class UpdateManager {

    private static final String KEY_UPDATE_ARRAYS = "apps";
    private static final String KEY_UPDATE_TITLE = "title";
    private static final String KEY_UPDATE_VERSION = "version";
    private static final String KEY_UPDATE_TYPE = "type";
    private static final String KEY_UPDATE_LINK = "link";

    /**
     * Created eagerly with the class, so all callers share the same listener list.
     */
    private static final UpdateManager INSTANCE = new UpdateManager();
    private ArrayList<UpdateManagerListener> mUMListeners = new ArrayList<>(3);


    private final TemplateRequest managerRequestUpdate = new TemplateRequest() {
        @Override
        public void responseOk() {
            handleResponse(responseString);
        }

        @Override
        public void responseNoConnect() {
            handleResponse(null);
        }

        @Override
        public void responseError(int statusError) {
            handleResponse(null);
        }
    };

    private final UriBuilder uriBuilder = new UriBuilder(App.graph().apiClient().getNetworkRequestProvider(), App.graph().requestExecutor());

    private UpdateManager() {}

    public static UpdateManager getInstance() {
        return INSTANCE;
    }

    public void checkUpdate(UpdateManagerListener listener) {

        if (listener != null) {
            int index = mUMListeners.indexOf(listener);
            // A listener already queued is not added twice, though a new request is still sent.
            if (index == -1) mUMListeners.add(listener);

            managerRequestUpdate.reqest(URI.create(uriBuilder.buildUpdateUrl()), true, new Handler(Looper.getMainLooper()));
        }
    }

    private void handleResponse(String responseString) {
        // Empty or missing responses, such as those from a failed request, fall through to a false
        // report.
        if (!TextUtils.isEmpty(responseString)) {
            UpdateAvailable UA = UpdateAvailable.getInstance();

            try {
                boolean isHaveNew = false;
                JSONObject jsonResponse = new JSONObject(responseString);
                JSONArray arrayJSON     = jsonResponse.getJSONArray(KEY_UPDATE_ARRAYS);

                for (int i =0; i < arrayJSON.length(); i ++) {
                    JSONObject jsonObject = arrayJSON.getJSONObject(i);

                    String titleApp = jsonObject.getString(KEY_UPDATE_TITLE);
                    String partner = "Android_Android";
                    // Only the entry titled "Android_Android", compared case-insensitively, is
                    // used, and the first match ends the handling.
                    if (partner.equalsIgnoreCase(titleApp)) {
                        Log.d("Update", "Partner: " + partner);
                        // Both versions are parsed as floats; a non-numeric value throws and lands
                        // in the catch below, which leads to a false report.
                        float newVersion = Float.valueOf(jsonObject.getString(KEY_UPDATE_VERSION));
                        float currentVersion = Float.valueOf(App.getAppVersionName());
                        Log.d("Update", "New Version: " + newVersion);
                        Log.d("Update", "Current Version: " + currentVersion);

                        String newTypeApp = jsonObject.getString(KEY_UPDATE_TYPE);
                        Log.d("Update", "Update Type: " + newTypeApp);
                        String newLinkApp = jsonObject.getString(KEY_UPDATE_LINK);

                        // The state is stored even when the offered version is not newer, so
                        // UpdateAvailable can mark it as installed.
                        UA.setNewState(newTypeApp, newVersion, currentVersion, newLinkApp);

                        // Counts as newer only if the offered version is strictly higher and the
                        // type is not an initial release: 2.1 over 2.0 as a routine update gives
                        // true.
                        if ((newVersion > currentVersion) && !TextUtils.equals(UpdateAvailable.VALUE_TYPE_IR, newTypeApp)) isHaveNew = true;

                        sendMsgToListeners(isHaveNew);

                        return;
                    }
                }
            } catch (Exception e) {
                // Parse failures are logged and then reported as no update.
                Timber.e(e);
            }
        }

        sendMsgToListeners(false);
    }

    private void sendMsgToListeners(boolean isNewUpdate) {
        for (int i = 0; i < mUMListeners.size(); i++) {
            UpdateManagerListener mListener = mUMListeners.get(i);
            mListener.receiveUpdate(isNewUpdate);
        }

        // Clearing after the loop makes listeners one-shot; a caller must call checkUpdate again
        // to hear about a later check.
        mUMListeners.clear();
    }


}
