/*
 * Drives an on-screen cast button that connects playback to a TV through the app's
 * ConnectSDKManager, and only acts when the remote configuration enables casting. setupPicker runs
 * in onCreate and builds the device picker plus two pairing dialogs. Between onStart and onStop
 * the fragment is registered as the manager's connection-state listener, and the manager's
 * callbacks switch the button background between off, opening and on. onStart reads
 * buttonChromeCast when casting is enabled, so a subclass needs to have called setUpButtonNext
 * before the fragment starts.
 */
package com.prinorix.tv;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.prinorix.R;
import com.prinorix.app.App;
import com.prinorix.app.Common;
import com.prinorix.event.GlobalRadioButtonEvent;
import com.prinorix.manager.ConfigurationManager;
import com.prinorix.ui.base.BaseFragment;
import com.connectsdk.discovery.DiscoveryManager;

import org.greenrobot.eventbus.EventBus;

import timber.log.Timber;

public class ConnectSdkFragment  extends BaseFragment implements ConnectSDKManager.OnConnectionStateListener{

    /**
     * Assigned only in setUpButtonNext; its background reflects the connection state (cast_off,
     * cast_openning animation, cast_on).
     */
    private ImageView buttonChromeCast;
    /**
     * Device picker from the manager; stays null if setupPicker returned early or casting is
     * disabled.
     */
    private Dialog dialog;
    private AlertDialog pairingAlertDialog;
    private AlertDialog pairingCodeDialog;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Built here so the dialogs exist before onStart registers this fragment for manager
        // callbacks that show or dismiss them.
        setupPicker();
    }

    protected void setUpButtonNext(ImageView btn) {
        this.buttonChromeCast = btn;
        // Hidden when constants are missing, the flag is null or false, or the device is a TV; the
        // click listener below is still attached either way.
        if (ConfigurationManager.getConstants() == null || ConfigurationManager.getConstants().getCastEnabled() == null || !ConfigurationManager.getConstants().getCastEnabled() || Common.isTV()) {
            this.buttonChromeCast.setVisibility(View.GONE);
        }
        buttonChromeCast.setOnClickListener(v -> {
            if (isAdded()) {
                onChromeCastButtonClicked();
            }
        });
    }

    @Override
    public void onStart() {
        super.onStart();
        // The Boolean flag is checked for null before being unboxed, since unboxing null would
        // throw; the same three-part check guards onStop and setupPicker.
        if (ConfigurationManager.getConstants() != null &&  ConfigurationManager.getConstants().getCastEnabled() != null && ConfigurationManager.getConstants().getCastEnabled()){
            ConnectSDKManager connectSDKManager = App.graph().connectSDKManager();
            if (connectSDKManager.isConnected()) {
                buttonChromeCast.setBackgroundResource(R.drawable.cast_on);
            } else {
                buttonChromeCast.setBackgroundResource(R.drawable.cast_off);
            }
            // Paired with the removal in onStop, so connection callbacks reach this fragment only
            // while it is started.
            connectSDKManager.addOnConnectionStateListener(this);
        }

    }

    @Override
    public void onStop() {
        super.onStop();
        if (ConfigurationManager.getConstants() != null &&  ConfigurationManager.getConstants().getCastEnabled() != null &&  ConfigurationManager.getConstants().getCastEnabled()){
            App.graph().connectSDKManager().removeOnConnectionStateListener(this);
        }
    }


    public void setupPicker() {
        if ((ConfigurationManager.getConstants() != null && ConfigurationManager.getConstants().getCastEnabled() != null && ConfigurationManager.getConstants().getCastEnabled())) {

            try{
                // The catch treats an Error thrown here as the discovery manager not being set up
                // yet and initialises it with the application.
                DiscoveryManager.getInstance();
            }
            catch (Error error)
            {
                if (getActivity() != null && getActivity().getApplication() != null) {

                    DiscoveryManager.init(getActivity().getApplication());
                    Timber.e("DiscoveryManager null on Picker Setup, Re-creating");
                }
                else
                {
                    Timber.e("DiscoveryManager null on Picker Setup");
                    // Returning here leaves all three dialogs null; onChromeCastButtonClicked
                    // calls setupPicker again on the next click.
                    return;
                }
            }
            ConnectSDKManager connectSDKManager = App.graph().connectSDKManager();
            dialog = connectSDKManager.getPickerDialog(getActivity(), R.string.connect_message);
            // Discovery is started on each button click, and closing the picker is what stops it.
            dialog.setOnDismissListener(dialog -> connectSDKManager.stopDiscovery());
            pairingAlertDialog = new AlertDialog.Builder(getActivity())
                    .setTitle(R.string.pairing_tv_dialog_title)
                    .setMessage(R.string.pairing_tv_dialog_description)
                    .setPositiveButton(android.R.string.ok, null)
                    .setNegativeButton(android.R.string.cancel, (dialog, which) -> {
                        // Re-enters the button flow: depending on hasDevice this either asks to
                        // stop casting or restarts discovery and reopens the picker.
                        connectSDKManager.cancelPairing();
                        onChromeCastButtonClicked();
                    })
                    .create();

            final EditText input = new EditText(getActivity());
            input.setInputType(InputType.TYPE_CLASS_NUMBER);
            pairingCodeDialog = new AlertDialog.Builder(getActivity())
                    .setTitle(R.string.pairing_code_dialog_title)
                    .setView(input)
                    .setPositiveButton(android.R.string.ok, (arg0, arg1) -> {
                        // The field only accepts digits; the trimmed text goes to the manager as
                        // the pairing code.
                        String value = input.getText().toString().trim();
                        connectSDKManager.sendPair(value);
                    })
                    .setNegativeButton(android.R.string.cancel, (dialog, whichButton) -> {
                        connectSDKManager.cancelPairing();
                        onChromeCastButtonClicked();
                    })
                    .create();
        }
        else {
            Timber.w("casting disabled");
        }
    }

    @Override
    public void onRegisterSuccess() {
        Timber.d("onRegisterSuccess");
        // Pairing has finished, so the prompt asking the user to confirm on the TV is closed
        // before the button turns on.
        if (pairingAlertDialog.isShowing()) {
            pairingAlertDialog.dismiss();
        }
        onConnectionOpened();
    }

    @Override
    public void onConnectionRequested() {
        onConnectionOpening();
    }

    @Override
    public void onConnectionFailed() {
        Timber.d("onConnectionFailed");
        // Passing true makes onConnectionClosed also show the failure toast.
        onConnectionClosed(true);
    }

    @Override
    public void onConnectionEnded() {
        Timber.d("onConnectionEnded");
        if (pairingAlertDialog.isShowing()) {
            pairingAlertDialog.dismiss();
        }
        onConnectionClosed(false);
    }

    @Override
    public void onPairAlertRequested() {
        pairingAlertDialog.show();
    }

    @Override
    public void onPairCodeRequested() {
        pairingCodeDialog.show();
    }

    public void onChromeCastButtonClicked() {
        Timber.d("onChromeCastButtonClicked");
        ConnectSDKManager connectSDKManager = App.graph().connectSDKManager();
        // With a device already known, the click means stop casting; the dialog is not cancelable,
        // so the user must pick yes or no.
        if (connectSDKManager.hasDevice()) {
            AlertDialog.Builder builder;
            builder = new AlertDialog.Builder(getActivity());
            builder.setMessage(R.string.confirm_stop_casting)
                    .setPositiveButton(android.R.string.yes, (dialog, id) -> {
                        Timber.d("unregistered connection");
                        App.graph().connectSDKManager().disconnect();
                        // The button is reset here directly rather than waiting for
                        // onConnectionEnded.
                        onConnectionClosed(false);
                    })
                    .setNegativeButton("No", (dialog, id) -> dialog.cancel());
            builder.setCancelable(false);
            builder.create().show();
        } else {
            Timber.d("opening connection");
            connectSDKManager.startDiscovery();
            // Retries setupPicker if an earlier attempt left no picker; the second check is needed
            // because the retry can still leave it null.
            if (dialog == null) {
                setupPicker();
            }
            if (dialog != null) {
                dialog.show();
            }
            // The opening animation starts whether or not a picker could be shown.
            onConnectionOpening();
        }
    }

    public void onConnectionOpened() {
        buttonChromeCast.setBackgroundResource(R.drawable.cast_on);
    }

    public void onConnectionClosed(boolean isFailed) {
        buttonChromeCast.setBackgroundResource(R.drawable.cast_off);
        // Every close, failed or not, posts GlobalRadioButtonEvent(false) on the default EventBus.
        EventBus.getDefault().post(new GlobalRadioButtonEvent(false));
        if (isFailed) {
            Toast.makeText(getContext(), "Connection failed", Toast.LENGTH_SHORT).show();
        }
    }

    public void onConnectionOpening() {
        buttonChromeCast.setBackgroundResource(R.drawable.cast_openning);

        // The cast assumes the cast_openning resource is an animation drawable; any other drawable
        // type would throw ClassCastException here.
        AnimationDrawable drawable = (AnimationDrawable) buttonChromeCast.getBackground();
        drawable.start();
    }
}
