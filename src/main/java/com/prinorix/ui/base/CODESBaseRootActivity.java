/*
 * Base root activity for push-notification registration and the in-app update flow.
 * setupNotifications reads the configuration and stored preferences to choose between registering
 * with GcmIntentService and asking for a parent email first. checkUpdate asks UpdateManager and
 * shows an alert by update type. Accepting starts a download through UpdateAvailable with a
 * horizontal progress dialog, created by onCreateDialog under IDD_PROGRESS and shared by both
 * download listeners. The activity is itself the DownloadFileListener for installUpdate.
 */
package com.prinorix.ui.base;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Patterns;
import android.widget.Toast;

import com.prinorix.R;
import com.prinorix.app.GcmIntentService;
import com.prinorix.manager.ConfigurationManager;
import com.prinorix.ui.utils.update.DownloadFileListener;
import com.prinorix.ui.utils.update.UpdateAvailable;
import com.prinorix.ui.utils.update.UpdateManager;
import com.prinorix.utils.DialogUtils;
import com.prinorix.utils.SharedPreffUtils;
import com.prinorix.web.RequestHelper;

public abstract class CODESBaseRootActivity extends AppCompatActivity implements CODESIRootActivity, DownloadFileListener {

    protected void setupNotifications() {
        // When an email is required, the first launch only records the launch and neither prompts
        // nor registers. On later launches the stored address decides: null shows the dialog, a
        // non-empty value registers, and an empty string does nothing.
        if (ConfigurationManager.getConstants().getPushRequireEmailEnabled()) {
            if (!SharedPreffUtils.isFirstLaunch()) {
                if (SharedPreffUtils.getParentEmailAddress() == null) {
                    // The first listener stores an empty string, which the branch below treats as
                    // no address. The second opens the email prompt, and the third stores null.
                    DialogUtils.showNotificationDialog(this,
                            (dialog, which) -> SharedPreffUtils.setParentEmailAddress(""),
                            (dialog, which) -> requestParentsEmail(),
                            (dialog, which) -> SharedPreffUtils.setParentEmailAddress(null));
                } else if (!TextUtils.isEmpty(SharedPreffUtils.getParentEmailAddress())) {
                    startService(new Intent(this, GcmIntentService.class)
                            .setAction("com.prinorix.app.GcmIntentService.ActionRegister"));
                }
            } else {
                SharedPreffUtils.firstLaunch();
            }
        } else {
            // Without the email requirement, the placeholder "device_id" is stored and
            // registration starts on every call.
            SharedPreffUtils.setParentEmailAddress("device_id");
            startService(new Intent(this, GcmIntentService.class)
                    .setAction("com.prinorix.app.GcmIntentService.ActionRegister"));
        }
    }

    private void requestParentsEmail() {
        DialogUtils.showAlertWithEditText(this, R.string.preview_send_email_title,
                R.string.preview_send_email_message, R.string.preview_send_email_continue, R.string.cancel, new DialogUtils.OnETDialogClickListener() {
                    @Override
                    public void onClickOk(String textToName) {
                        // A bad address shows an error toast and reopens the prompt. This repeats
                        // until the input matches or the user cancels, and cancelling leaves the
                        // stored address as it was.
                        if (Patterns.EMAIL_ADDRESS.matcher(textToName).matches()) {
                            SharedPreffUtils.setParentEmailAddress(textToName);
                            startService(new Intent(CODESBaseRootActivity.this, GcmIntentService.class)
                                    .setAction("com.prinorix.app.GcmIntentService.ActionRegister"));
                        } else {
                            Toast.makeText(CODESBaseRootActivity.this, R.string.txt_email_error, Toast.LENGTH_SHORT).show();
                            requestParentsEmail();
                        }
                    }

                    @Override
                    public void onClickCancel() {

                    }
                });
    }

    public void checkUpdate() {
        // Read before the server answers, by which time setupNotifications has recorded this launch.
        boolean firstLaunch = SharedPreffUtils.isFirstLaunch();
        // When offline, no check is made and no alert appears for this launch.
        if (RequestHelper.isOnline())
            UpdateManager.getInstance().checkUpdate(isNewUpdate -> {
                if (isNewUpdate) {
                    // TYPE_RU is skipped on the first launch and can be dismissed. TYPE_CU is
                    // shown as critical. Any other type shows nothing.
                    switch (UpdateAvailable.getInstance().getUpdateType()) {
                        case UpdateAvailable.TYPE_RU:
                            if (!firstLaunch)
                                showUpdateAlert(R.string.alert_update_ru, false);
                            break;
                        case UpdateAvailable.TYPE_CU:
                            showUpdateAlert(R.string.alert_update_cu, true);
                            break;
                    }
                }
            });
    }

    /**
     * The version from UpdateAvailable is added to the message. The dialog can't be cancelled, so
     * the user must press a button. Only non-critical alerts show the can_upgrade notice when the
     * user chooses not now.
     */
    public void showUpdateAlert(int resIDMessage, boolean isCritical) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setTitle(R.string.title_alert_update)
                .setMessage(getResources().getString(resIDMessage)
                        + " (version " + UpdateAvailable.getInstance().getVersionUpdate() + ")")
                .setPositiveButton(R.string.alert_update_yes, (dialog, id) -> {
                    onUpdateAccepted();
                    dialog.dismiss();
                    // The download starts before the progress dialog is shown. The listener only
                    // updates a dialog that is showing, so progress reported earlier is dropped.
                    this.showDialog(IDD_PROGRESS);
                })
                .setNeutralButton(R.string.alert_update_not_now, (dialog, id) -> {
                    dialog.dismiss();
                    if (!isCritical)
                        onUpdateCanceled();
                });

        try {
            // No dialog is shown while the activity is finishing, and any exception from showing
            // it is swallowed, so the alert just does not appear.
            if (!isFinishing()) {
                builder.setCancelable(false);
                builder.create().show();
            }
        } catch (Exception e) {
        }
    }

    private void onUpdateAccepted() {
        UpdateAvailable.getInstance().download(new DownloadFileListener() {

            @Override
            public void onProgressUpdate(int percent) {
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.setProgress(percent);
                    // At 100 percent the bar is reset to 0 before dismissal, because showDialog
                    // reuses the created dialog and the next download would otherwise start full.
                    if (percent >= 100) {
                        progressDialog.setProgress(0);
                        dismissDialog(IDD_PROGRESS);
                    }
                }
            }

            @Override
            public void onPostExecute(int result) {
                // Only a result of 1 installs, but the activity finishes whatever the result.
                if (result == 1)
                    UpdateAvailable.getInstance().install(CODESBaseRootActivity.this);
                finish();
            }
        });
    }

    private void onUpdateCanceled() {
        DialogUtils.showAlert(this, R.string.can_upgrade);
    }

    /**
     * Set only in onCreateDialog, so it stays null until showDialog(IDD_PROGRESS) is first called.
     */
    private ProgressDialog progressDialog;

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case IDD_PROGRESS:
                progressDialog = new ProgressDialog(this);
                progressDialog.setCancelable(false);
                progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                progressDialog.setMessage(getString(R.string.loading));
                return progressDialog;
            default:
                return null;
        }
    }

    public static final int IDD_PROGRESS = 0;


    @Override
    public void onProgressUpdate(int percent) {
        // The activity's own listener dismisses at 100 percent without resetting progress, and its
        // onPostExecute installs without checking the result.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.setProgress(percent);
            if (percent >= 100)
                dismissDialog(IDD_PROGRESS);
        }
    }

    @Override
    public void onPostExecute(int result) {
        UpdateAvailable.getInstance().install(CODESBaseRootActivity.this);
    }

    public void installUpdate() {
        // The dialog is shown before the download starts, so progress updates find it showing.
        showDialog(IDD_PROGRESS);
        UpdateAvailable.getInstance().download(this);
    }
}
