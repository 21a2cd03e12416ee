package com.prinorix.network;

/**
 * Reports upload progress in whole percents, from the uploading thread.
 */
@java8.lang.FunctionalInterface
public interface FileUploadProgressListener
{
    void onProgress(int percent);
}
