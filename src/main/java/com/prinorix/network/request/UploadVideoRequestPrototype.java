package com.prinorix.network.request;

import android.net.Uri;

import com.prinorix.manager.configuration.Network;
import com.prinorix.manager.configuration.NetworkRequest;
import com.prinorix.network.FileUploadProgressListener;
import com.prinorix.network.ProgressiveRequestBody;

import java.io.File;

import okhttp3.MultipartBody;
import okhttp3.Request;

/**
 * Request prototype for video uploads.
 *
 * This operation builds a request for a single video upload.
 *
 */
public class UploadVideoRequestPrototype extends RequestPrototype {

    private File sourceFile;
    private String contentType;
    private String filename;
    private String partname;
    private FileUploadProgressListener progressListener;

    /**
     * Constructor
     *
     * @param network the network configuration
     * @param sourceRequest the basic request
     * @param baseUri the base URL
     */
    private UploadVideoRequestPrototype(Network network,
                                        NetworkRequest sourceRequest,
                                        Uri baseUri) {
        super(network, sourceRequest, baseUri);
    }

    /**
     * Use the given request (the parent) to create a video upload request.
     *
     * @param baseRequest the parent request
     * @return a new prototype instance
     */
    public static UploadVideoRequestPrototype buildFrom(RequestPrototype baseRequest) {
        // Only the network, source request and base URI are carried over. Parameters are rebuilt
        // from defaults plus the source request, so anything put on baseRequest after its
        // construction is lost. The auth token is re-read here.
        return new UploadVideoRequestPrototype(
                baseRequest.getNetwork(),
                baseRequest.getSourceRequest(),
                baseRequest.getBaseUri());
    }

    /**
     * Set the source file
     *
     * @param sourceFile the video file
     * @return this builder for chaining
     */
    public UploadVideoRequestPrototype setSourceFile(File sourceFile) {
        this.sourceFile = sourceFile;
        return this;
    }

    /**
     * Set the Mime type of the file
     *
     * @param contentType mime type description
     * @return this builder for chaining
     */
    public UploadVideoRequestPrototype setContentType(String contentType) {
        this.contentType = contentType;
        return this;
    }

    /**
     * Set a callback to receive progress updates of the file upload
     *
     * @param progressListener listener for video upload progress events
     * @return this builder for chaining
     */
    public UploadVideoRequestPrototype setProgressListener(FileUploadProgressListener progressListener) {
        this.progressListener = progressListener;
        return this;
    }

    /**
     * Set the file name
     * @param filename the file name
     * @return this for chaining
     */
    public UploadVideoRequestPrototype setFilename(String filename) {
        this.filename = filename;
        return this;
    }

    /**
     * Set the form name
     * @param partname the form name for the file
     * @return this for chaining
     */
    public UploadVideoRequestPrototype setDataPartName(String partname) {
        this.partname = partname;
        return this;
    }

    /**
     * Build a new upload request instance from this prototype
     * @return new request
     */
    @Override
    public Request build() {
        // This skips prepareParametersAndMethod. Parameters always go in the query string whatever
        // method the source request names, and no cache control or User-Agent header is set. Each
        // call appends the parameters again.
        addParamsToUriBuilder();
        return getRequestBuilder()
                .post(createBody())
                .url(getUriBuilder().toString())
                .build();
    }

    /**
     * Create the multipart body entity for the file upload
     * @return multipart body
     */
    private MultipartBody createBody() {
        // The part name must be set before build, since the form part needs a name. Progress is
        // reported through ProgressiveRequestBody while the file is written.
        return new MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart(this.partname,
                        this.filename,
                        new ProgressiveRequestBody(sourceFile, contentType, this.progressListener))
                .build();
    }
}
