package com.prinorix.ui.utils.update;

/**
 * Progress of the update download. onPostExecute gets 1 when the file is downloaded, 0 when there
 * is no space for it and -1 when it could not be downloaded.
 */
public interface DownloadFileListener {
    void onProgressUpdate(int percent);
    void onPostExecute(int result);
}
