/*
 * Builds and shows centered alert dialogs for leaving the app, for external links being
 * unavailable, and for radio errors. Each method first returns without showing anything if the
 * activity is null or finishing. It then adds a large centered title view and a smaller message
 * view. Button callbacks reach the caller through a WeakReference to its listener, so a listener
 * that has been garbage collected is skipped while the button still closes the dialog. Every
 * dialog is non-cancelable, so back presses and outside touches do not close it; only its buttons
 * do.
 */
package com.prinorix.ui.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.Gravity;
import android.widget.TextView;

import com.prinorix.R;

import java.lang.ref.WeakReference;

public abstract class DialogFactory {

    /**
     * The caller's callback for the two buttons; each method gets the dialog and the button id
     * from the framework.
     */
    public interface DialogListener {
        void onDialogPositiveButtonClick(DialogInterface dialog, int which);
        void onDialogNegativeButtonClick(DialogInterface dialog, int which);
    }

    /**
     * Asks the user to confirm leaving the app, with Continue and Cancel buttons, and passes the
     * choice to the listener.
     */
    public static final void createDialogExternalLinkWarning(final Activity activity,
                                                            final DialogListener listener) {
        // A finishing activity cannot show a window, so the dialog is skipped.
        if (activity == null || activity.isFinishing()) {
            return;
        }
        final TextView title = new TextView(activity);
        title.setText(R.string.hey);
        title.setPadding(10, 10, 10, 10);
        title.setGravity(Gravity.CENTER);
        title.setTextSize(23.0F);

        final TextView message = new TextView(activity);
        message.setText(R.string.leaving_app);
        message.setPadding(10, 10, 10, 10);
        message.setGravity(Gravity.CENTER);
        message.setTextSize(18.0F);

        final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setCustomTitle(title);
        builder.setView(message);

        // The listener is held weakly so an open dialog does not keep it alive.
        final WeakReference<DialogListener> ref = new WeakReference<>(listener);
        builder.setPositiveButton(R.string._continue, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                if (ref != null) {
                    DialogListener listener = ref.get();
                    if (listener != null) {
                        // No explicit cancel is needed here; AlertDialog closes itself after a
                        // button press.
                        listener.onDialogPositiveButtonClick(dialog, id);
                    }
                }
            }
        });
        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                if (ref != null) {
                    DialogListener listener = ref.get();
                    if (listener != null) {
                        listener.onDialogNegativeButtonClick(dialog, id);
                    }
                }
                // Cancel runs after the listener, so the listener sees the dialog still open.
                dialog.cancel();
            }
        });
        // With cancel disabled, the buttons are the only way to close the dialog, so one listener
        // method always runs if the listener is still alive.
        builder.setCancelable(false);
        final AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * A single OK button closes the dialog; there is no listener for it.
     */
    public static final void createDialogExternalLinkNotAvailable(final Activity activity) {
        if (activity == null || activity.isFinishing()) {
            return;
        }
        final TextView title = new TextView(activity);
        title.setText(R.string.not_premium_title);
        title.setPadding(10, 10, 10, 10);
        title.setGravity(Gravity.CENTER);
        title.setTextSize(23.0F);

        final TextView message = new TextView(activity);
        message.setText(R.string.external_disabled_alert);
        message.setPadding(10, 10, 10, 10);
        message.setGravity(Gravity.CENTER);
        message.setTextSize(18.0F);

        final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setCustomTitle(title);
        builder.setView(message);

        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });

        builder.setCancelable(false);
        final AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * The title and message are passed as string resource ids. A positive text id of 0 falls back
     * to the platform's OK label.
     */
    public static final void createDialogRadioError(
            final Activity activity, final int titleRes, final int messageRes,
            final int positiveButtonTextRes, final int negativeButtonTextRes,
            final DialogListener listener) {
        if (activity == null || activity.isFinishing()) {
            return;
        }
        final TextView title = new TextView(activity);
        title.setText(titleRes);
        title.setPadding(10, 10, 10, 10);
        title.setGravity(Gravity.CENTER);
        title.setTextSize(23.0F);

        final TextView message = new TextView(activity);
        message.setText(messageRes);
        message.setPadding(10, 10, 10, 10);
        message.setGravity(Gravity.CENTER);
        message.setTextSize(18.0F);

        final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setCustomTitle(title);
        builder.setView(message);

        int positiveTextRes = android.R.string.ok;
        // For example, passing 0 gives an "OK" button, while any nonzero id is used as the label.
        if (positiveButtonTextRes != 0) {
            positiveTextRes = positiveButtonTextRes;
        }

        final WeakReference<DialogListener> ref = new WeakReference<>(listener);
        builder.setPositiveButton(positiveTextRes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                if (ref != null) {
                    DialogListener listener = ref.get();
                    if (listener != null) {
                        listener.onDialogPositiveButtonClick(dialog, id);
                    }
                }
            }
        });

        // The negative button is only shown when a negative text resource is given
        if (negativeButtonTextRes != 0) {
            // The label is the text given in negativeButtonTextRes.
            builder.setNegativeButton(negativeButtonTextRes, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    if (ref != null) {
                        DialogListener listener = ref.get();
                        if (listener != null) {
                            listener.onDialogNegativeButtonClick(dialog, id);
                        }
                    }
                    // The listener is called first, then the dialog is cancelled.
                    dialog.cancel();
                }
            });
        }
        // When negativeButtonTextRes is 0, the positive button is the only way to close the
        // dialog.
        builder.setCancelable(false);
        final AlertDialog dialog = builder.create();
        dialog.show();
    }
}
