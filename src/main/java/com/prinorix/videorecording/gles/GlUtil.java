package com.prinorix.videorecording.gles;

import android.opengl.GLES20;

import timber.log.Timber;

public class GlUtil {

    /**
     * Throws when GL has an error queued, naming the operation that preceded it.
     */
    public static void checkGlError(String op) {
        int error = GLES20.glGetError();
        if (error != GLES20.GL_NO_ERROR) {
            String msg = op + ": glError 0x" + Integer.toHexString(error);
            Timber.e(msg);
            throw new RuntimeException(msg);
        }
    }
}
