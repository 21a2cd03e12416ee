/*
 * Downloads the URL in param[0] in the background into a file named param[1] under the "videotemp"
 * cache folder, and moves the finished file into the "video" cache folder. Before it opens any
 * stream, it checks the reported content length against free space in that folder. It streams the
 * body in 1024-byte chunks and reports progress as it goes. The result is the final path, one of
 * two status strings, or null, and AsyncTask hands it to onPostExecute. The listener is called
 * only from the AsyncTask callbacks that run on the UI thread.
 */
package com.prinorix.ui.utils.adapter;

import android.os.AsyncTask;

import com.prinorix.manager.AnalyticsManager;
import com.prinorix.ui.utils.StorageManager;
import com.prinorix.web.RequestHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;

public class DownloadFileAsync extends AsyncTask<String, Integer, String> {

    /**
     * These status strings are returned instead of a path: the first when the length exceeds free
     * space, the second when the server reports a length of zero.
     */
    public static final String DOWNLOAD_NOT_AVAIL_SPACE = "NOT_AVAIL_SPACE";
    public static final String DOWNLOAD_NOT_AVAIL_DOWNLOAD = "NOT_AVAIL_DOWNLOAD";

    private DownloadFileAsyncListener downloadFileAsyncListener;
    /**
     * URLConnection.getContentLength gives -1 when the length is unknown, and this value later
     * decides whether the download counts as complete.
     */
    private int totalFileSize = -1;
    private int downloadedFileSize = 0;
    private InputStream inputStream;
    private FileOutputStream fileOutput;
    private File tempFile;
    /**
     * The read loop checks this flag before each chunk; onPreExecute sets it and onPostExecute
     * clears it.
     */
    boolean isDownloading;

    /**
     * Rejecting a null listener here lets every callback below call it without a check.
     */
    public DownloadFileAsync(DownloadFileAsyncListener downloadListener) {
        if (downloadListener == null) {
            throw new NullPointerException("DownloadFileAsyncListener should not be NULL");
        }

        downloadFileAsyncListener = downloadListener;
    }

    @Override
    protected void onPreExecute() {
        downloadFileAsyncListener.onPreExecute();
        isDownloading = true;
    }

    @Override
    protected String doInBackground(String... param) {
        String result = null;
        // When offline, the result is null, the same value a failed download returns.
        if (!RequestHelper.isOnline()) {
            result = null;
        } else {
            String nameFile = null;
            try {
                URL url = new URL(param[0]);
                nameFile = param[1];
                URLConnection urlConnection = url.openConnection();
                urlConnection.connect();
                totalFileSize = urlConnection.getContentLength();
                File fileDirPath = StorageManager.getIndividualCacheDirectory(StorageManager.VIDEO_TEMP_DIR_NAME);
                // Free space is measured on the folder the temp file goes into; freeMemory returns
                // 0 if StatFs throws, so then any positive length yields the space status.
                long sdAvailSize = StorageManager.freeMemory(fileDirPath.getAbsolutePath());
                // The connection is closed before these early returns because no stream has been
                // opened yet and the cleanup below is skipped.
                if (totalFileSize == 0){
                    disconnect(urlConnection);
                    return DOWNLOAD_NOT_AVAIL_DOWNLOAD;
                } else if(totalFileSize > sdAvailSize) {
                    disconnect(urlConnection);
                    return DOWNLOAD_NOT_AVAIL_SPACE;
                }
                // An empty publishProgress marks the start; onProgressUpdate turns it into
                // onStartDownload(totalFileSize).
                publishProgress();
                tempFile = new File(fileDirPath, nameFile);
                fileOutput = new FileOutputStream(tempFile);
                inputStream = urlConnection.getInputStream();
                byte[] buffer = new byte[1024];
                int bufferLength;
                // The loop stops when read returns 0 or -1, or when isDownloading is cleared.
                while (isDownloading && (bufferLength = inputStream.read(buffer)) > 0) {
                    fileOutput.write(buffer, 0, bufferLength);
                    downloadedFileSize += bufferLength;
                    publishProgress(downloadedFileSize, totalFileSize);
                }
                fileOutput.flush();
            } catch (Exception e) {
                HashMap<String, String> analyticsHashMap = new HashMap<String, String>();
                analyticsHashMap.put("error", e.getMessage() != null ? e.getMessage() : "Unknown");
                AnalyticsManager.logEvent("Download Failure", analyticsHashMap);
            }
            // The streams are closed outside the main try, so this runs on success and failure
            // alike; each close has its own try, so one failing close does not skip the other.
            try {
                if (fileOutput != null) {
                    fileOutput.close();
                }
            } catch (IOException e) {
            }
            try {
                if (inputStream != null) {
                    inputStream.close();
                }
            } catch (IOException e) {
            }
            // For example, 5000 of 5000 bytes moves the file and returns its new path, while 3000
            // of 5000 deletes the temp file and returns null.
            if (downloadedFileSize == totalFileSize) {
                File newFileVideo = new File(StorageManager.getIndividualCacheDirectory(StorageManager.VIDEO_DIR_NAME), nameFile);
                tempFile.renameTo(newFileVideo);
                result = newFileVideo.getAbsolutePath();
            } else {
                if (tempFile != null && tempFile.exists()) {
                    tempFile.delete();
                }
                result = null;
            }
        }
        return result;
    }


    @Override
    protected void onProgressUpdate(Integer... changed) {
        if (changed.length == 0) {
            downloadFileAsyncListener.onStartDownload(totalFileSize);
        } else {
            downloadFileAsyncListener.onProgressUpdate(changed);
        }
    }

    @Override
    protected void onPostExecute(String result) {
        isDownloading = false;
        downloadFileAsyncListener.onPostExecute(result);
    }

    /**
     * Only HTTP connections offer disconnect; any other connection type is left as it is.
     */
    private static void disconnect(URLConnection connection) {
        if (connection instanceof HttpURLConnection) {
            ((HttpURLConnection) connection).disconnect();
        }
    }

    /**
     * onProgressUpdate receives the downloaded byte count followed by the total length.
     */
    public static interface DownloadFileAsyncListener {
        void onPreExecute();

        void onProgressUpdate(Integer... a);

        void onPostExecute(String result);

        void onStartDownload(int totalFileSize);
    }
}
