/*
 * Request body that streams a file in segments and reports percentage progress after each segment
 * is flushed.
 */
package com.prinorix.network;

import java.io.File;
import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import okio.BufferedSink;
import okio.Okio;
import okio.Source;

/**
 * Extension of {@link RequestBody} that allows to track body transmission progress.
 */
public class ProgressiveRequestBody extends RequestBody
{
    private static final int SEGMENT_SIZE = 32768;

    private final FileUploadProgressListener listener;
    private final File file;
    private final String contentType;

    public ProgressiveRequestBody(File file, String contentType, FileUploadProgressListener listener)
    {
        this.file = file;
        this.contentType = contentType;
        this.listener = listener;
    }

    @Override
    public long contentLength()
    {
        return file.length();
    }

    @Override
    public MediaType contentType()
    {
        return MediaType.parse(contentType);
    }

    @Override
    public void writeTo(BufferedSink sink) throws IOException
    {
        final long fileSize = file.length();
        long uploaded = 0;

        try (Source source = Okio.source(file))
        {
            long read;
            // Reads up to 32768 bytes into the sink's buffer per step; flushing each segment makes
            // the reported progress follow data actually passed on.
            while ((read = source.read(sink.buffer(), SEGMENT_SIZE)) != -1)
            {
                uploaded += read;

                sink.flush();

                // The percentage is computed in long before the int cast: 32768 of 100000 bytes
                // gives 32; an empty file ends the loop at once, so there is no division by zero.
                listener.onProgress((int) (100 * uploaded / fileSize));
            }
        }
    }
}
