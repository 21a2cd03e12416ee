/*
 * Holds the single app-wide record of the latest offered update and stores it through
 * SharedPreffUtils after each change. Stored state is restored when the instance is first created
 * and replaced by setNewState when a new update description arrives. That state then drives
 * download, which fetches the package in the background and reports progress and a result code. It
 * also drives install, which hands a checked package file to the system installer. A stored error
 * flag is raised before each download or install attempt and cleared only by a successful download
 * or a new state.
 */
package com.prinorix.ui.utils.update;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.text.TextUtils;

import com.prinorix.app.App;
import com.prinorix.manager.ConfigurationManager;
import com.prinorix.ui.utils.adapter.DownloadFileAsync;
import com.prinorix.utils.SharedPreffUtils;
import com.nostra13.universalimageloader.utils.StorageUtils;

import java.io.File;
import java.util.Arrays;

public class UpdateAvailable {

    /**
     * Integer update kinds returned by getUpdateType, mapped from the textual types below.
     */
    public static final int TYPE_IR = 0;
    public static final int TYPE_RU = 1;
    public static final int TYPE_CU = 2;

    // type updates in response
    static final String VALUE_TYPE_IR = "initial release";
    static final String VALUE_TYPE_RU = "routine update";
    static final String VALUE_TYPE_CU = "critical update";

    private String mTypeUpdate;
    private float mVersionUpdate;
    private String mLinkUpdate;
    private boolean mWasErrorUploadingInstall;
    private boolean mIsInstalled;
    private File mPackageFile;
    private boolean isDownloading = false;


    private static UpdateAvailable instance;

    public static UpdateAvailable getInstance() {
        // Built lazily and filled from stored state on the first request.
        if (instance == null) { //Double check locking pattern
            synchronized (UpdateAvailable.class) {
                if (instance == null) {
                    instance = new UpdateAvailable();
                    instance.loadLastState();
                }
            }
        }

        return instance;
    }

    private UpdateAvailable() {}


    public void setNewState(String typeUpdate, float versionUpdate, float currentVersion, String linkUpdate) {
        mTypeUpdate = typeUpdate;
        mVersionUpdate = versionUpdate;
        mLinkUpdate = linkUpdate;
        // Counts as installed for an initial release, or when the running version is already at or
        // above the offered one: current 1.5 against offered 1.4 gives true.
        mIsInstalled = TextUtils.equals(VALUE_TYPE_IR, typeUpdate) || (currentVersion >= versionUpdate);
        mWasErrorUploadingInstall = false;
        // Any earlier downloaded file is dropped, so a new state needs a new download before
        // install can run.
        mPackageFile = null;

        saveState();
    }

    public int getUpdateType() {
        // Unknown or null type strings fall back to TYPE_IR.
        if (TextUtils.equals(VALUE_TYPE_RU, mTypeUpdate)) return TYPE_RU; else
        if (TextUtils.equals(VALUE_TYPE_CU, mTypeUpdate)) return TYPE_CU;
        else
            return TYPE_IR;
    }

    public float getVersionUpdate() {
        return mVersionUpdate;
    }

    public void loadLastState() {
        mTypeUpdate = SharedPreffUtils.getUpdateType();
        mVersionUpdate = SharedPreffUtils.getUpdateVersion();
        mLinkUpdate = SharedPreffUtils.getUpdateLink();
        mWasErrorUploadingInstall = SharedPreffUtils.isUpdateWasError();
        mIsInstalled = SharedPreffUtils.isUpdateInstalled();

        // Looks for a previously downloaded package by a name built from the target with spaces
        // turned into underscores; a target "My Box" gives "My_Box_Android.apk" in the own "apk"
        // cache directory.
        String appName = ConfigurationManager.getTarget().replace(" ","_") + "_Android.apk";
        File outputFile = new File(StorageUtils.getOwnCacheDirectory(App.getInstance(), "apk"), appName);
        if (outputFile.exists()) {
            mPackageFile = outputFile;
        }
    }

    public void saveState() {
        // When there is no package file, an empty path is stored.
        SharedPreffUtils.setUpdate(
                mTypeUpdate,
                mVersionUpdate,
                mLinkUpdate,
                mWasErrorUploadingInstall,
                mIsInstalled,
                mPackageFile != null ? mPackageFile.getAbsolutePath() : "");
    }

    public void download(final DownloadFileListener listener) {
        // Does nothing while a download is running, without a listener, or without a link, so the
        // listener hears nothing in those cases.
        if (!isDownloading && listener != null && mLinkUpdate != null) {
            DownloadFileAsync downloadFileAsync = new DownloadFileAsync(new DownloadFileAsync.DownloadFileAsyncListener() {

                int totalFileSize;
                int downloadedFileSize;

                @Override
                public void onStartDownload(int fileSize) {}

                @Override
                public void onProgressUpdate(Integer... values) {
                    downloadedFileSize = values[0];
                    totalFileSize = values[1];

                    // The 100L multiplier keeps the product in long range for large files; 512 of
                    // 2048 bytes gives 25, and an unknown total gives 0.
                    final int progress = (totalFileSize > 0) ? (int) ((100L * downloadedFileSize) / totalFileSize) : 0;
                    listener.onProgressUpdate(progress);
                }

                @Override
                public void onPreExecute() {
                    isDownloading = true;
                    // The error flag is stored as raised before the transfer starts, so it stays
                    // set in storage if the transfer never finishes.
                    mWasErrorUploadingInstall = true;
                    saveState();
                }

                @Override
                public void onPostExecute(String result) {
                    // The listener always sees 100 first, whatever the outcome.
                    listener.onProgressUpdate(100);

                    // Result codes sent to the listener: -1 for an empty result or
                    // "NOT_AVAIL_DOWNLOAD", 0 for "NOT_AVAIL_SPACE", and 1 when the result is a
                    // downloaded file path, which becomes the package file.
                    if (!TextUtils.isEmpty(result) && !"NOT_AVAIL_DOWNLOAD".equals(result)) {
                        if ("NOT_AVAIL_SPACE".equals(result)) {
                            listener.onPostExecute(0);
                        } else {
                            mPackageFile = new File(result);

                            listener.onPostExecute(1);
                            mWasErrorUploadingInstall = false;
                            saveState();
                        }
                    } else {
                        listener.onPostExecute(-1);
                    }

                    // Cleared last, so on this thread a new download can start only after the
                    // listener has been told the outcome.
                    isDownloading = false;
                }
            });

            downloadFileAsync.execute(mLinkUpdate, "tg_update.apk");
        }
    }

    public void install(Context context) {
        // Proceeds only for an existing file that passes the package and signature check;
        // otherwise nothing happens.
        if (mPackageFile != null && mPackageFile.exists() && isPackageOfThisApp(context, mPackageFile)) {
            mWasErrorUploadingInstall = true;
            saveState();

            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("package:" + App.getInstance().getPackageName()));
            // setDataAndType replaces the package Uri set above with the file Uri and the APK MIME
            // type.
            intent.setDataAndType(Uri.fromFile(mPackageFile), "application/vnd.android.package-archive");
            // Needed to start an activity from a context that is not an Activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
    }

    public boolean isInstalled() {
        return mIsInstalled;
    }

    /**
     * Accepts the archive only when its package name matches this app. An archive with no readable
     * signatures is accepted on the name alone. Otherwise its signature array must equal the
     * installed one element by element, in the same order.
     */
    private boolean isPackageOfThisApp(Context context, File apk) {
        PackageManager pm = context.getPackageManager();
        String packageName = App.getInstance().getPackageName();
        PackageInfo archive = pm.getPackageArchiveInfo(apk.getAbsolutePath(), PackageManager.GET_SIGNATURES);
        if (archive == null || !packageName.equals(archive.packageName)) {
            return false;
        }
        if (archive.signatures == null) {
            return true;
        }
        try {
            PackageInfo installed = pm.getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
            return Arrays.equals(installed.signatures, archive.signatures);
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
