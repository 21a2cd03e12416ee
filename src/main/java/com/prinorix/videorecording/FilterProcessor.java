/*
 * Public methods may be called from any thread: surface changes run synchronously on the GL
 * handler thread through runSync, the camera setup is posted there, and filter and recorder
 * settings are plain writes read by the next frame. ensureGl lazily builds the EGL display, a
 * recordable config, a context with a 1x1 pbuffer, the camera program and EffectRenderer; adding a
 * surface and attaching a camera both call it. Each frame available on the camera's SurfaceTexture
 * is latched, rotated and drawn once into the offscreen texture, then every registered window
 * surface draws that texture through its filter and swaps. Removing surfaces and stopping the
 * camera call releaseIfIdle, so a later add builds GL again.
 */
package com.prinorix.videorecording;

import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLExt;
import android.opengl.EGLSurface;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.opengl.Matrix;
import android.os.Handler;
import android.os.HandlerThread;
import android.view.Surface;

import com.prinorix.videorecording.camera.CameraProvider;
import com.prinorix.videorecording.gles.EffectRenderer;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import jp.co.cyberagent.android.gpuimage.GPUImageFilter;
import jp.co.cyberagent.android.gpuimage.OpenGlUtils;
import timber.log.Timber;

/**
 * Draws each camera frame through GPUImage filters onto surfaces: the full frame ones (preview and
 * the recorder's encoder) with the full frame filter, each mini frame (a filter thumbnail) with
 * its own filter. The frame is first copied from the camera texture into a 2D texture of the
 * preview size. All GL work runs on one thread; its EGL context, with the filters initialized in
 * it, is released once no surface and no camera are left.
 */
public class FilterProcessor implements SurfaceTexture.OnFrameAvailableListener {

    /**
     * Passes clip-space positions through and moves each texture coordinate by textureMatrix,
     * which combines the SurfaceTexture transform with the frame rotation.
     */
    private static final String CAMERA_VERTEX_SHADER = "" +
            "uniform mat4 textureMatrix;\n" +
            "attribute vec4 position;\n" +
            "attribute vec4 inputTextureCoordinate;\n" +
            "varying vec2 textureCoordinate;\n" +
            "\n" +
            "void main()\n" +
            "{\n" +
            "    gl_Position = position;\n" +
            "    textureCoordinate = (textureMatrix * inputTextureCoordinate).xy;\n" +
            "}";
    /**
     * A camera SurfaceTexture fills an external OES texture, which only a samplerExternalOES under
     * this extension can read; this program copies it into the 2D texture the GPUImage filters
     * take.
     */
    private static final String CAMERA_FRAGMENT_SHADER = "" +
            "#extension GL_OES_EGL_image_external : require\n" +
            "varying highp vec2 textureCoordinate;\n" +
            "uniform samplerExternalOES inputImageTexture;\n" +
            "\n" +
            "void main()\n" +
            "{\n" +
            "    gl_FragColor = texture2D(inputImageTexture, textureCoordinate);\n" +
            "}";
    /**
     * Four clip-space corners in triangle-strip order, drawn as two triangles covering the whole
     * target.
     */
    private static final float[] QUAD = {-1f, -1f, 1f, -1f, -1f, 1f, 1f, 1f};
    /**
     * Longest time runSync blocks its caller waiting for the GL thread.
     */
    private static final long SYNC_TIMEOUT_MS = 2000;

    /**
     * Keyed by the caller's Surface so removeFullFrameSurface can find the EGL surface; like
     * miniFrameSurfaces it is touched only on the GL thread.
     */
    private final Map<Surface, EGLSurface> fullFrameSurfaces = new HashMap<>();
    private final Map<Integer, EGLSurface> miniFrameSurfaces = new HashMap<>();
    /**
     * Concurrent because setFilterForMiniFrameSurface writes from the caller's thread while frames
     * read it on the GL thread.
     */
    private final Map<Integer, GPUImageFilter> miniFrameFilters = new ConcurrentHashMap<>();
    /**
     * Filters already initialized in the current EGL context; cleared with the context in
     * releaseIfIdle so the next context initializes them again.
     */
    private final Set<GPUImageFilter> initializedFilters = new HashSet<>();
    /**
     * Used for the full frame until a filter is set, and for any mini frame without one.
     */
    private final GPUImageFilter normalFilter = new GPUImageFilter();
    /**
     * Rotation about the texture centre, set per camera; surfaceTextureMatrix is refreshed each
     * frame and textureMatrix holds their product.
     */
    private final float[] rotationMatrix = new float[16];
    private final float[] surfaceTextureMatrix = new float[16];
    private final float[] textureMatrix = new float[16];
    // The camera frame is stored upside down, as EffectRenderer's coordinates flip it back.
    private final FloatBuffer quadBuffer = asBuffer(QUAD);
    private final FloatBuffer cameraCoordinatesBuffer = asBuffer(EffectRenderer.TEXTURE_COORDINATE_ARRAY);
    /**
     * Only the stop matters: the camera's texture and surface are released on the GL thread, and
     * GL too if no surface is left.
     */
    private final ProviderStateListener<CameraProvider.CameraParams> cameraListener = new ProviderStateListener<CameraProvider.CameraParams>() {
        @Override
        public void onProviderStarted(CameraProvider.CameraParams value) {
        }

        @Override
        public void onProviderStopped(CameraProvider.CameraParams value) {
            glHandler.post(() -> {
                releaseCamera();
                releaseIfIdle();
            });
        }
    };

    private final Handler glHandler;
    /**
     * Volatile as both are written from any thread and read on the GL thread each frame.
     */
    private volatile GPUImageFilter fullFrameFilter = normalFilter;
    private volatile Recorder recorder;
    /**
     * Touched only by setCameraProvider, on the caller's thread.
     */
    private CameraProvider cameraProvider;

    private EGLDisplay eglDisplay;
    private EGLConfig eglConfig;
    private EGLContext eglContext;
    private EGLSurface pbufferSurface;
    private EffectRenderer effectRenderer;
    private SurfaceTexture surfaceTexture;
    private Surface cameraSurface;
    private int cameraProgram;
    /**
     * textures[0] is the camera's external texture, textures[1] the 2D copy attached to
     * frameBuffer[0].
     */
    private final int[] textures = new int[2];
    private final int[] frameBuffer = new int[1];
    /**
     * Size of the 2D copy: the preview size, with width and height swapped for a quarter or
     * three-quarter turn.
     */
    private int frameWidth;
    private int frameHeight;

    public FilterProcessor() {
        // One looper thread owns the EGL context, and every GL call here is made on it.
        HandlerThread thread = new HandlerThread("FilterProcessor");
        thread.start();
        glHandler = new Handler(thread.getLooper());
    }

    /**
     * Throws IllegalArgumentException when the surface is not valid.
     */
    public void addFullFrameSurface(Surface surface) {
        // Creating the window surface may first build the whole GL state through ensureGl; the map
        // entry is added only if creation returns.
        runSync(() -> fullFrameSurfaces.put(surface, createWindowSurface(surface)));
    }

    /**
     * Returns once nothing is drawn onto the surface any more.
     */
    public void removeFullFrameSurface(Surface surface) {
        runSync(() -> {
            // remove returns null for an unknown surface, which destroyWindowSurface ignores;
            // releaseIfIdle then frees GL if this was the last user.
            destroyWindowSurface(fullFrameSurfaces.remove(surface));
            releaseIfIdle();
        });
    }

    public void addMiniFrameSurface(int key, Surface surface) {
        runSync(() -> {
            // Adding a key that is already present replaces its surface, destroying the old EGL
            // surface first.
            destroyWindowSurface(miniFrameSurfaces.remove(key));
            miniFrameSurfaces.put(key, createWindowSurface(surface));
        });
    }

    public void removeMiniFrameSurface(int key) {
        runSync(() -> {
            destroyWindowSurface(miniFrameSurfaces.remove(key));
            releaseIfIdle();
        });
    }

    public void setFilterForFullFrame(GPUImageFilter filter) {
        // Read at each full-frame draw on the GL thread; a filter new to the context is
        // initialized on its first draw.
        fullFrameFilter = filter;
    }

    /**
     * May come before the surface with that key.
     */
    public void setFilterForMiniFrameSurface(int key, GPUImageFilter filter) {
        miniFrameFilters.put(key, filter);
    }

    /**
     * While set, the frames drawn onto the recorder's encoder surface carry the time they are drawn
     * at, the clock the microphone's samples are stamped with.
     */
    public void setRecorder(Recorder recorder) {
        this.recorder = recorder;
    }

    /**
     * Takes the frames of the started camera, whose preview has the size of previewRect.
     */
    public void setCameraProvider(CameraProvider provider, Rect previewRect) {
        // Re-registering only on a provider change keeps one listener per provider; the same
        // provider again just rebuilds the camera texture below.
        if (provider != cameraProvider) {
            if (cameraProvider != null) {
                cameraProvider.removeCameraStateListener(cameraListener);
            }
            provider.addCameraStateListener(cameraListener);
            cameraProvider = provider;
        }
        // Read on the caller's thread and captured, so the posted setup uses the rotation of this
        // call.
        int rotation = provider.getFrameRotation();
        glHandler.post(() -> {
            ensureGl();
            // Frees any earlier camera texture, framebuffer and surface before new names are
            // generated.
            releaseCamera();
            // Example: a 1280x720 preview at rotation 90 or 270 gives a 720x1280 frame; at 0 or
            // 180 it stays 1280x720.
            boolean turned = rotation % 180 != 0;
            frameWidth = turned ? previewRect.height() : previewRect.width();
            frameHeight = turned ? previewRect.width() : previewRect.height();

            GLES20.glGenTextures(2, textures, 0);
            setUpTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textures[0]);
            setUpTexture(GLES20.GL_TEXTURE_2D, textures[1]);
            // Null data only allocates the storage that the camera copy renders into.
            GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, frameWidth, frameHeight, 0,
                    GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, null);
            GLES20.glGenFramebuffers(1, frameBuffer, 0);
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, frameBuffer[0]);
            // The framebuffer now writes into textures[1]; it is unbound again so later draws go
            // to window surfaces.
            GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0, GLES20.GL_TEXTURE_2D, textures[1], 0);
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);

            Matrix.setIdentityM(rotationMatrix, 0);
            // Translating to the centre, rotating about z and translating back turns texture
            // coordinates about (0.5, 0.5), keeping them in the unit square.
            Matrix.translateM(rotationMatrix, 0, 0.5f, 0.5f, 0);
            Matrix.rotateM(rotationMatrix, 0, rotation, 0, 0, 1);
            Matrix.translateM(rotationMatrix, 0, -0.5f, -0.5f, 0);

            surfaceTexture = new SurfaceTexture(textures[0]);
            // The buffer keeps the unrotated preview size; the rotation is applied only when
            // drawing.
            surfaceTexture.setDefaultBufferSize(previewRect.width(), previewRect.height());
            // Frames are delivered through glHandler, so onFrameAvailable runs on the GL thread.
            surfaceTexture.setOnFrameAvailableListener(this, glHandler);
            cameraSurface = new Surface(surfaceTexture);
            provider.startPreview(cameraSurface);
        });
    }

    @Override
    public void onFrameAvailable(SurfaceTexture texture) {
        // Skips callbacks for a texture that has been replaced or released since the callback was
        // queued.
        if (texture != surfaceTexture) {
            return;
        }
        // updateTexImage needs the owning context current; the pbuffer makes it current without a
        // window surface.
        makeCurrent(pbufferSurface);
        texture.updateTexImage();
        texture.getTransformMatrix(surfaceTextureMatrix);
        // With this product order the rotation applies to the coordinates first, then the
        // SurfaceTexture transform.
        Matrix.multiplyMM(textureMatrix, 0, surfaceTextureMatrix, 0, rotationMatrix, 0);
        drawCameraFrame();

        // Read once so a concurrent setRecorder cannot change the recorder between the check and
        // the draws.
        Recorder currentRecorder = recorder;
        Surface recordingSurface = currentRecorder == null || currentRecorder.getVideoEncoder() == null
                ? null : currentRecorder.getVideoEncoder().getInputSurface();
        for (Map.Entry<Surface, EGLSurface> entry : fullFrameSurfaces.entrySet()) {
            // Only the encoder's input surface gets a presentation time; other full-frame surfaces
            // are drawn without one.
            drawFrame(entry.getValue(), fullFrameFilter, currentRecorder != null && entry.getKey() == recordingSurface);
        }
        for (Map.Entry<Integer, EGLSurface> entry : miniFrameSurfaces.entrySet()) {
            GPUImageFilter filter = miniFrameFilters.get(entry.getKey());
            // A key with a surface but no filter falls back to normalFilter.
            drawFrame(entry.getValue(), filter == null ? normalFilter : filter, false);
        }
    }

    private void drawCameraFrame() {
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, frameBuffer[0]);
        // Viewport of the 2D copy's size, not of any window surface.
        GLES20.glViewport(0, 0, frameWidth, frameHeight);
        GLES20.glUseProgram(cameraProgram);
        int position = GLES20.glGetAttribLocation(cameraProgram, "position");
        int coordinate = GLES20.glGetAttribLocation(cameraProgram, "inputTextureCoordinate");
        GLES20.glVertexAttribPointer(position, 2, GLES20.GL_FLOAT, false, 0, quadBuffer);
        GLES20.glEnableVertexAttribArray(position);
        GLES20.glVertexAttribPointer(coordinate, 2, GLES20.GL_FLOAT, false, 0, cameraCoordinatesBuffer);
        GLES20.glEnableVertexAttribArray(coordinate);
        GLES20.glUniformMatrix4fv(GLES20.glGetUniformLocation(cameraProgram, "textureMatrix"), 1, false, textureMatrix, 0);
        // The external texture goes to unit 0, the unit the sampler uniform is set to.
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textures[0]);
        GLES20.glUniform1i(GLES20.glGetUniformLocation(cameraProgram, "inputImageTexture"), 0);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        // Attributes disabled and the framebuffer unbound so the filter draws start without this
        // program's state.
        GLES20.glDisableVertexAttribArray(position);
        GLES20.glDisableVertexAttribArray(coordinate);
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
    }

    private void drawFrame(EGLSurface target, GPUImageFilter filter, boolean recording) {
        makeCurrent(target);
        // Each target is sized by EGL itself, so surfaces of different sizes each get a full
        // viewport.
        int[] size = new int[2];
        EGL14.eglQuerySurface(eglDisplay, target, EGL14.EGL_WIDTH, size, 0);
        EGL14.eglQuerySurface(eglDisplay, target, EGL14.EGL_HEIGHT, size, 1);
        GLES20.glViewport(0, 0, size[0], size[1]);
        effectRenderer.setEffectFilter(filter);
        // add is true only the first time in this context, so each filter is initialized once,
        // before its first draw.
        if (initializedFilters.add(filter)) {
            effectRenderer.initEffectFilter();
        }
        effectRenderer.drawEffectFilter(textures[1], size[0], size[1]);
        if (recording) {
            // Stamps the encoder frame with System.nanoTime taken at draw time.
            EGLExt.eglPresentationTimeANDROID(eglDisplay, target, System.nanoTime());
        }
        // The swap hands the drawn frame to the surface's consumer.
        EGL14.eglSwapBuffers(eglDisplay, target);
    }

    private void ensureGl() {
        // The renderer doubles as the flag that GL is up; releaseIfIdle nulls it.
        if (effectRenderer != null) {
            return;
        }
        eglDisplay = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
        int[] version = new int[2];
        EGL14.eglInitialize(eglDisplay, version, 0, version, 1);
        EGLConfig[] configs = new EGLConfig[1];
        // EGL_RECORDABLE_ANDROID asks for a config whose window surfaces can feed a video
        // encoder's input surface.
        EGL14.eglChooseConfig(eglDisplay, new int[]{EGL14.EGL_RED_SIZE, 8, EGL14.EGL_GREEN_SIZE, 8, EGL14.EGL_BLUE_SIZE, 8,
                EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT, EGLExt.EGL_RECORDABLE_ANDROID, 1, EGL14.EGL_NONE},
                0, configs, 0, 1, new int[1], 0);
        eglConfig = configs[0];
        eglContext = EGL14.eglCreateContext(eglDisplay, eglConfig, EGL14.EGL_NO_CONTEXT,
                new int[]{EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE}, 0);
        // A 1x1 pbuffer lets the context be current when no window surface exists, for setup,
        // texture latching and deletions.
        pbufferSurface = EGL14.eglCreatePbufferSurface(eglDisplay, eglConfig,
                new int[]{EGL14.EGL_WIDTH, 1, EGL14.EGL_HEIGHT, 1, EGL14.EGL_NONE}, 0);
        makeCurrent(pbufferSurface);
        cameraProgram = OpenGlUtils.loadProgram(CAMERA_VERTEX_SHADER, CAMERA_FRAGMENT_SHADER);
        effectRenderer = new EffectRenderer(1, 1);
        Timber.d("GL ready");
    }

    private EGLSurface createWindowSurface(Surface surface) {
        ensureGl();
        // ensureGl runs first, so the surface can be created with the shared config even before a
        // camera is attached.
        return EGL14.eglCreateWindowSurface(eglDisplay, eglConfig, surface, new int[]{EGL14.EGL_NONE}, 0);
    }

    private void destroyWindowSurface(EGLSurface eglSurface) {
        if (eglSurface != null) {
            // The pbuffer is made current first so the surface being destroyed is not the current
            // one.
            makeCurrent(pbufferSurface);
            EGL14.eglDestroySurface(eglDisplay, eglSurface);
        }
    }

    private void makeCurrent(EGLSurface eglSurface) {
        EGL14.eglMakeCurrent(eglDisplay, eglSurface, eglSurface, eglContext);
    }

    /**
     * Linear filtering and clamp-to-edge; external OES textures allow no other wrap mode.
     */
    private static void setUpTexture(int target, int texture) {
        GLES20.glBindTexture(target, texture);
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
    }

    private void releaseCamera() {
        // surfaceTexture doubles as the flag that a camera is attached; releaseIfIdle checks it.
        if (surfaceTexture != null) {
            makeCurrent(pbufferSurface);
            surfaceTexture.release();
            cameraSurface.release();
            surfaceTexture = null;
            // Deletes the copy's framebuffer and both textures; the next setCameraProvider
            // generates new ones.
            GLES20.glDeleteFramebuffers(1, frameBuffer, 0);
            GLES20.glDeleteTextures(2, textures, 0);
        }
    }

    private void releaseIfIdle() {
        // GL stays up while a camera or any surface remains, and nothing happens if GL was never
        // built.
        if (effectRenderer == null || surfaceTexture != null || !fullFrameSurfaces.isEmpty() || !miniFrameSurfaces.isEmpty()) {
            return;
        }
        makeCurrent(pbufferSurface);
        // Filters are destroyed with the context current, since their GL objects belong to it.
        for (GPUImageFilter filter : initializedFilters) {
            filter.destroy();
        }
        initializedFilters.clear();
        GLES20.glDeleteProgram(cameraProgram);
        // Unbinds everything from this thread before the pbuffer and context are destroyed.
        EGL14.eglMakeCurrent(eglDisplay, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT);
        EGL14.eglDestroySurface(eglDisplay, pbufferSurface);
        EGL14.eglDestroyContext(eglDisplay, eglContext);
        EGL14.eglReleaseThread();
        // Nulled so the next ensureGl builds a fresh display, context and program.
        effectRenderer = null;
        Timber.d("GL released");
    }

    /**
     * Runs the task on the GL thread and waits for it; its RuntimeException is thrown here.
     */
    private void runSync(Runnable task) {
        // A one-element array carries the exception from the GL thread back to this one.
        RuntimeException[] failure = new RuntimeException[1];
        CountDownLatch done = new CountDownLatch(1);
        glHandler.post(() -> {
            try {
                task.run();
            } catch (RuntimeException e) {
                failure[0] = e;
            } finally {
                // Counted down in finally so a throwing task still releases the waiting caller.
                done.countDown();
            }
        });
        try {
            // Bounded by SYNC_TIMEOUT_MS; after the wait, an exception is rethrown only if the
            // task recorded one.
            done.await(SYNC_TIMEOUT_MS, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            // Restores the interrupt flag for the caller instead of swallowing it.
            Thread.currentThread().interrupt();
        }
        if (failure[0] != null) {
            throw failure[0];
        }
    }

    private static FloatBuffer asBuffer(float[] values) {
        // Direct native-order buffer, 4 bytes per float, since glVertexAttribPointer reads client
        // memory in native order.
        FloatBuffer buffer = ByteBuffer.allocateDirect(values.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        // Position reset to 0 so GL reads from the first value.
        buffer.put(values).position(0);
        return buffer;
    }
}
