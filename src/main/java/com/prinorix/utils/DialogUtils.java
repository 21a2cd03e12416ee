/*
 * Static helpers that show toasts and AppCompat alert dialogs, each built from string resources or
 * plain strings and shown right away. Many methods return without doing anything when given a null
 * context, and the String-message overloads also skip an Activity that is finishing. Most dialogs
 * call setCancelable(false), so back and outside taps do nothing and only a button can close them.
 * The two text-input dialogs report what was typed, or a cancel, through OnETDialogClickListener.
 * None of the methods keep state between calls.
 */
package com.prinorix.utils;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;
import android.support.v7.app.AlertDialog;
import android.text.InputType;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.prinorix.R;
import com.prinorix.manager.AnalyticsManager;

import timber.log.Timber;

public class DialogUtils {
    /**
     * Callback for the text-input dialogs: onClickOk gets the EditText contents as a string, which
     * may be empty, and onClickCancel runs after the dialog has already been cancelled.
     */
    public interface OnETDialogClickListener {
        void onClickOk(String input);
        void onClickCancel();
    }


    /**
     * Shows a toast saying that the feature is not yet implemented.
     * @param c The context when showing the dialog should not be bound.
     */
    public static void showNotYetImplementedWarning(@Nullable Context c) {
        // A null context means the caller has no screen to show on, so the warning is silently
        // dropped and not even logged.
        if (c != null) {
            String notYetImplemented = "this is not yet implemented";

            // The same text goes to the log and to the toast, so the log records each time an
            // unimplemented feature was reached.
            Timber.w(notYetImplemented);
            Toast.makeText(c, notYetImplemented, Toast.LENGTH_SHORT).show();
        }
    }


    /**
     * The same version of Toast.makeText(); but with a shorter duration.
     *
     * @param c                  The context when showing the dialog should not be bound.
     * @param stringMessage The message to display in the toast.
     */
    public static void showShortToast(@Nullable Context c, String stringMessage) {
        if (c != null) {
            final Toast toast = Toast.makeText(c, stringMessage, Toast.LENGTH_SHORT);
            // Centering overrides the default bottom toast position; the resource-id overload
            // below does the same, so both look alike.
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
        }
    }

    /**
     * The same version of Toast.makeText(); but with a shorter duration.
     *
     * @param c                  The context when showing the dialog should not be bound.
     * @param stringMessageResId The message to display in the toast.
     */
    public static void showShortToast(@Nullable Context c, @StringRes int stringMessageResId) {
        if (c != null) {
            final Toast toast = Toast.makeText(c, stringMessageResId, Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
        }
    }

    /**
     * Displays a simple alert dialog with OK button.
     *
     * @param c          The context when showing the dialog should not be bound.
     * @param resIdTitle The title of the alert dialog
     */
    public static void showAlert(@Nullable Activity c, @StringRes int resIdTitle) {
        if (c != null) {
            AlertDialog.Builder alertBuilder = new AlertDialog.Builder(c);
            alertBuilder.setTitle(resIdTitle);
            // With setCancelable(false), this OK button is the only way to close the dialog, and
            // its handler simply cancels it.
            alertBuilder.setPositiveButton(R.string.ok, (dialog, which) -> dialog.cancel());
            alertBuilder.setCancelable(false);
            alertBuilder.create().show();
        }
    }

    /**
     * Displays a simple alert dialog with OK button.
     *
     * @param c the context when showing the dialog should not be bound.
     * @param title the title of the alert dialog
     * @param message the message of the alert dialog
     */
    public static void showAlert(@Nullable Context c, String title, @Nullable String message) {
        // The context is cast to Activity to check isFinishing, so a non-null context must be an
        // Activity or the cast throws ClassCastException. Skipping a finishing Activity avoids
        // attaching a dialog window to a screen that is being torn down.
        if (c!= null && !((Activity) c).isFinishing()) {
            AlertDialog.Builder alertBuilder = new AlertDialog.Builder(c);
            alertBuilder.setTitle(title);
            // A null message leaves a dialog with only a title and the OK button.
            if (message != null) {
                alertBuilder.setMessage(message);
            }
            alertBuilder.setPositiveButton(R.string.ok, (dialog, which) -> dialog.cancel());
            alertBuilder.setCancelable(false);
            AlertDialog dialog = alertBuilder.create();

            dialog.show();
        }
    }

    /**
     * Displays a simple alert dialog with OK button.
     *
     * @param c the context when showing the dialog should not be bound.
     * @param resIDTitle the title of the alert dialog
     * @param resIDMessage  message
     */
    public static void showAlert(@Nullable Context c, @StringRes int resIDTitle,
                                 @Nullable String resIDMessage) {
        // Same Activity cast and finishing check as the String-title overload; only the title
        // comes from a resource id.
        if (c != null && !((Activity) c).isFinishing()) {
            AlertDialog.Builder alertBuilder = new AlertDialog.Builder(c);
            alertBuilder.setTitle(resIDTitle);
            if (resIDMessage != null) {
                alertBuilder.setMessage(resIDMessage);
            }
            alertBuilder.setPositiveButton(R.string.ok, (dialog, which) -> dialog.cancel());
            alertBuilder.setCancelable(false);
            AlertDialog dialog = alertBuilder.create();

            dialog.show();
        }
    }

    /**
     * Displays a simple alert dialog with OK button.
     *
     * @param c the context when showing the dialog should not be bound.
     * @param resIDTitle the title of the alert dialog
     * @param resIDMessage  message
     * @param okListener  listener which is called when positive button is clicked
     */
    public static void showAlert(@Nullable Context c, @StringRes int resIDTitle,
                                 @Nullable String resIDMessage, final DialogInterface.OnClickListener okListener) {
        // Same Activity cast and finishing check as above.
        if (c != null && !((Activity) c).isFinishing()) {
            AlertDialog.Builder alertBuilder = new AlertDialog.Builder(c);
            alertBuilder.setTitle(resIDTitle);
            if (resIDMessage != null) {
                alertBuilder.setMessage(resIDMessage);
            }
            // The caller's listener runs before the dialog is cancelled, so it still sees the
            // dialog open; a null listener just closes it.
            alertBuilder.setPositiveButton(R.string.ok,  (dialog, which) -> {
                if (okListener != null)
                    okListener.onClick(dialog, which);
                dialog.cancel();
            });
            alertBuilder.setCancelable(false);
            AlertDialog dialog = alertBuilder.create();

            dialog.show();
        }
    }

    /**
     * Displays a simple alert dialog with OK button.
     *
     * @param c the context when showing the dialog should not be bound.
     * @param resIDTitle the title of the alert dialog
     * @param resIDMessage  message
     */
    public static void showAlert(@Nullable Context c, @StringRes int resIDTitle,
                                 @StringRes int resIDMessage) {
        // Same Activity cast and finishing check as above; here both title and message are
        // resource ids.
        if (c != null && !((Activity) c).isFinishing()) {
            AlertDialog.Builder alertBuilder = new AlertDialog.Builder(c);
            alertBuilder.setTitle(resIDTitle);
            alertBuilder.setMessage(resIDMessage);
            alertBuilder.setPositiveButton(R.string.ok, (dialog, which) -> dialog.cancel());
            alertBuilder.setCancelable(false);
            AlertDialog dialog = alertBuilder.create();

            dialog.show();
        }
    }

    /**
     * Three-button variant with no finishing check. A null listener for any button still closes
     * the dialog, because AlertDialog buttons dismiss it after they are clicked.
     */
    public static void showAlert(@Nullable Activity c,
                                 @StringRes int titleResId,
                                 @StringRes int messageResId,
                                 @StringRes int positiveButtonTextId, @Nullable android.content.DialogInterface.OnClickListener positiveBtnListener,
                                 @StringRes int neutralButtonTextId, @Nullable android.content.DialogInterface.OnClickListener neutralBtnListener,
                                 @StringRes int negativeButtonTextId, @Nullable android.content.DialogInterface.OnClickListener negativeBtnListener) {
        // A null Activity skips the dialog.
        if (c != null) {
            new AlertDialog.Builder(c)
                    .setTitle(titleResId)
                    .setMessage(messageResId)
                    .setNegativeButton(negativeButtonTextId, negativeBtnListener)
                    .setNeutralButton(neutralButtonTextId, neutralBtnListener)
                    .setPositiveButton(positiveButtonTextId, positiveBtnListener)
                    .setCancelable(false)
                    .show();
        }
    }

    public static void showAlertWithLoginPrompt(
            @Nullable Activity context,
            @StringRes int title,
            @StringRes int message) {
    }

    public static void showAlert(@NonNull Context context, @Nullable String title, @Nullable String message,
                                 @Nullable DialogInterface.OnClickListener okListener,
                                 @Nullable DialogInterface.OnClickListener cancelListener) {
        // Either a null title or a null message cancels the whole dialog: nothing is shown and
        // neither listener is called.
        if (title == null || message == null)
            return;

        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(context);

        alertBuilder.setMessage(message);
        alertBuilder.setTitle(title);
        // The positive button is always labelled with R.string.login_register, whatever the title
        // says, and okListener handles it; null just dismisses.
        alertBuilder.setPositiveButton(context.getString(R.string.login_register), okListener);
        alertBuilder.setNegativeButton(R.string.cancel, cancelListener);
        alertBuilder.setCancelable(false);
        AlertDialog dialog = alertBuilder.create();
        dialog.show();
    }

    /**
     * Login prompt with a fixed R.string.hey title; a null message leaves only the title and
     * buttons. The Cancel handler passes eventName, "Alert" and "Cancel" to
     * AnalyticsManager.logEvent before cancelling, and skips that call when eventName is null or
     * empty.
     */
    public static void showLoginAlert(@NonNull Context context, @Nullable String message,
                                      @Nullable String eventName,
                                      @Nullable DialogInterface.OnClickListener okListener) {
        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(context);

        if (message != null)
            alertBuilder.setMessage(message);
        alertBuilder.setTitle(R.string.hey);
        alertBuilder.setPositiveButton(context.getString(R.string.login_register), okListener);
        alertBuilder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (!TextUtils.isEmpty(eventName)) {
                    AnalyticsManager.logEvent(eventName, "Alert", "Cancel");
                }
                dialog.cancel();
            }
        });
        alertBuilder.setCancelable(false);
        AlertDialog dialog = alertBuilder.create();
        dialog.show();

    }

    /**
     * The listeners map to buttons by position, not by meaning: negative is "no thanks", neutral
     * is "yes, continue" and positive is "ask again later". Callers must pass them in that order.
     */
    public static void showNotificationDialog(@NonNull Activity activity,
                                              @Nullable DialogInterface.OnClickListener negativeBtnListener,
                                              @Nullable DialogInterface.OnClickListener neutralBtnListener,
                                              @Nullable DialogInterface.OnClickListener positiveBtnListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(R.string.hey);
        builder.setMessage(R.string.request_opt_out);
        builder.setNegativeButton(R.string.no_thanks, negativeBtnListener);
        builder.setNeutralButton(R.string.yes_continue, neutralBtnListener);
        builder.setPositiveButton(R.string.ask_again_later, positiveBtnListener);
        builder.setCancelable(false);
        builder.create().show();
    }

    /**
     * Builds its own title and message TextViews so that size, centering and black text can be
     * set. Padding is 15 dp converted to pixels, and setTextSize takes sp.
     */
    public static void showParentalControlsAlert(@Nullable Activity c, int message_res) {
        if (c != null) {
            int padding = Utils.convertDpToPixels(15);
            TextView title = new TextView(c);
            title.setText(R.string.not_premium_title);
            title.setPadding(padding, padding, padding, padding);
            title.setGravity(Gravity.CENTER);
            title.setTextSize(23);
            title.setTextColor(Color.BLACK);

            TextView msg = new TextView(c);
            // A message_res of 0 means no custom message, and falls back to
            // R.string.parentalcontrols_lockedaccess.
            if (message_res == 0)
                msg.setText(R.string.parentalcontrols_lockedaccess);
            else
                msg.setText(message_res);

            msg.setPadding(padding, padding, padding, padding);
            msg.setGravity(Gravity.CENTER);
            msg.setTextSize(18);
            msg.setTextColor(Color.BLACK);
            AlertDialog.Builder adb = new AlertDialog.Builder(c);
            // setCancelable is not called, so back or an outside tap can dismiss this one too; the
            // OK button has no listener and only closes it.
            adb.setCustomTitle(title).setView(msg)
                    .setPositiveButton(android.R.string.ok, null).create().show();
        }
    }

    /**
     * Two-button dialog with caller-chosen labels; null listeners still dismiss on click.
     */
    public static void showAlert(@Nullable Activity c,
                                 @StringRes int idTitle,
                                 @StringRes int idMessage,
                                 @StringRes  int strResOkBtn,
                                 @Nullable DialogInterface.OnClickListener positiveBtnListener,
                                 @StringRes int strResCancelBtn,
                                 @Nullable DialogInterface.OnClickListener negativeBtnListener) {
        // A null Activity skips the dialog.
        if (c != null) {
            AlertDialog.Builder adb = new AlertDialog.Builder(c);
            adb.setTitle(idTitle);
            adb.setMessage(idMessage);
            adb.setPositiveButton(strResOkBtn, positiveBtnListener);
            adb.setNegativeButton(strResCancelBtn, negativeBtnListener);
            adb.setCancelable(false);
            AlertDialog dialog = adb.create();
            dialog.show();
        }
    }

    /**
     * Same as the two-button showAlert, but with fixed OK and Cancel labels.
     */
    public static void showOkAlert(@Nullable Activity c,
                                 @StringRes int idTitle,
                                 @StringRes int idMessage,
                                 @Nullable DialogInterface.OnClickListener positiveBtnListener,
                                 @Nullable DialogInterface.OnClickListener negativeBtnListener) {
        if (c != null) {
            AlertDialog.Builder adb = new AlertDialog.Builder(c);
            adb.setTitle(idTitle);
            adb.setMessage(idMessage);
            adb.setPositiveButton(R.string.ok, positiveBtnListener);
            adb.setNegativeButton(R.string.cancel, negativeBtnListener);
            adb.setCancelable(false);
            AlertDialog dialog = adb.create();
            dialog.show();
        }
    }

    /**
     * The EditText is created here and read only inside the OK handler, so the text is taken at
     * the moment the button is clicked. setCancelable is not called: a back press closes the
     * dialog without calling onClickCancel, since no cancel listener is set.
     */
    public static void showAlertWithEditText(@Nullable Activity c,
                                             @StringRes int titleResId,
                                             @StringRes int messageResId,
                                             @StringRes int okBtnResId,
                                             @StringRes int cancelBtnResId,
                                             @Nullable final DialogUtils.OnETDialogClickListener listener) {
        // A null Activity skips the dialog.
        if (c != null) {

            final EditText input = new EditText(c);
            AlertDialog.Builder alert = new AlertDialog.Builder(c);
            alert.setTitle(titleResId)
                    .setMessage(messageResId)
                    .setView(input)
                    .setPositiveButton(okBtnResId, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            if (listener != null) {
                                // The text is read only when a listener exists; AlertDialog then
                                // dismisses on its own after the click.
                                String value = input.getText().toString();
                                listener.onClickOk(value);
                            }
                        }
            }).setNegativeButton(cancelBtnResId, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    // The dialog is cancelled before the listener runs, so onClickCancel sees it
                    // already closed.
                    dialog.cancel();
                    if (listener != null) {
                        listener.onClickCancel();
                    }
                }
            }).show();
        }
    }

    /**
     * Single-line email-type input whose Done or Go keyboard action reports the text the same way
     * as the OK button. The keyboard path calls onClickOk but leaves the dialog open, while the OK
     * button closes it after its click.
     */
    public static void showShareAppDialog(
            @Nullable Activity c,
            @StringRes int idTitle,
            @StringRes int hintId,
            @Nullable final DialogUtils.OnETDialogClickListener listener) {

        if (c != null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(c);
            builder.setTitle(idTitle);
            final EditText input = new EditText(c);
            input.setHint(hintId);
            input.setSingleLine();
            input.requestFocus();
            // Combining the text class with the email variation gives an email-oriented keyboard;
            // setImeOptions makes its action key Done.
            input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
            input.setImeOptions(EditorInfo.IME_ACTION_DONE);
            input.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    boolean handled = false;
                    // Go is handled as well as Done, because some keyboards send Go even when Done
                    // is requested.
                    switch (actionId) {
                        case EditorInfo.IME_ACTION_GO:
                        case EditorInfo.IME_ACTION_DONE: {
                            if (listener != null) {
                                listener.onClickOk(input.getText().toString());
                            }
                            handled = true;
                            break;
                        }
                        default:
                            break;
                    }
                    // True consumes the Done or Go action; any other action returns false and gets
                    // the default editor handling.
                    return handled;
                }
            });

            builder.setView(input);
            // Same text report as the keyboard path; AlertDialog dismisses after this click.
            builder.setPositiveButton(R.string.ok, (dialog, which) -> {
                if (listener != null)
                    listener.onClickOk(input.getText().toString());
            });
            builder.setNegativeButton(R.string.cancel, (dialog, which) -> {
                // Cancel closes the dialog first, then tells the listener.
                dialog.cancel();
                if (listener != null)
                    listener.onClickCancel();
            });
            builder.create().show();
        }
    }
}
