/*
 * Extends the library's GPUImage so the same filter object can run over a looping MediaPlayer
 * video as well as over a camera preview or a still image; a null player keeps every call on the
 * library path. With a player, setGLSurfaceView installs the inner VideoRenderer, and from then on
 * setFilter and setRotation go to it instead of the superclass. Each draw on the GL thread first
 * runs queued filter swaps, then copies the player's newest frame from its external texture into
 * an offscreen texture, then lets the filter draw that texture to the screen. Picture capture uses
 * the camera given to setUpCamera; frame capture is a flag that the next draw reads. Either way,
 * the saved file's path goes to the SaveListener.
 */
package com.talronix.pepoandroid.helpers.gpuimage;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.media.MediaPlayer;
import android.net.Uri;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.util.Log;
import android.view.Surface;

import com.talronix.pepoandroid.helpers.glcamera.encoder.MediaVideoEncoder;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.LinkedList;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import jp.co.cyberagent.android.gpuimage.GPUImageRenderer;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilter;
import jp.co.cyberagent.android.gpuimage.util.Rotation;
import jp.co.cyberagent.android.gpuimage.util.TextureRotationUtil;

/**
 * The served GPUImage with what the app's copy adds: a camera picture saved to a file, a video
 * played from a MediaPlayer through the filter (frames of the player's surface texture are drawn
 * into a plain texture that the filter then draws), a frame of that video saved to a file, and a
 * video encoder slot for the GL camera recorder.
 */
public class GPUImage extends jp.co.cyberagent.android.gpuimage.GPUImage {

    /** Hears where a picture or a video frame was saved. */
    public interface SaveListener {
        void onUriSaved(Uri uri);

        /**
         * Called with the absolute path of the JPEG from capturePicture or the PNG from
         * captureFrame, on whichever thread ran that capture's callback.
         */
        void onPathSaved(String path);
    }

    private final Context context;
    /**
     * Fixed at construction; whether it is null decides in setGLSurfaceView which renderer the
     * view gets, and the VideoRenderer feeds its frames to this player.
     */
    private final MediaPlayer mediaPlayer;
    private SaveListener saveListener;
    /**
     * Null until setUpCamera and again after releaseCamera; capturePicture does nothing while it
     * is null.
     */
    private Camera camera;
    private MediaVideoEncoder videoEncoder;
    /**
     * Null until setGLSurfaceView runs with a player. Its presence routes setFilter and
     * setRotation away from the superclass, so a filter set before the view is attached goes to
     * the library renderer instead.
     */
    private VideoRenderer videoRenderer;
    /**
     * Kept in video mode so that filter swaps, frame captures and new player frames can ask for a
     * draw.
     */
    private GLSurfaceView glSurfaceView;

    /**
     * With a null player this is the served GPUImage (camera preview or an image); with a player,
     * the player's video is shown through the filter once the surface exists, looping.
     */
    public GPUImage(Context context, MediaPlayer mediaPlayer) {
        super(context);
        this.context = context;
        this.mediaPlayer = mediaPlayer;
    }

    @Override
    public void setGLSurfaceView(GLSurfaceView view) {
        // Null player: the library sets up its own renderer and everything below is skipped.
        if (mediaPlayer == null) {
            super.setGLSurfaceView(view);
            return;
        }
        glSurfaceView = view;
        videoRenderer = new VideoRenderer();
        // GLES 2 is needed for the shaders and the framebuffer calls that the VideoRenderer makes.
        view.setEGLContextClientVersion(2);
        view.setRenderer(videoRenderer);
        // Draws happen only on request. Each new player frame, each filter swap and each frame
        // capture asks for one, so a paused video causes no redraws.
        view.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
        view.requestRender();
    }

    @Override
    public void setFilter(GPUImageFilter filter) {
        // Before setGLSurfaceView, or with no player, the superclass renderer takes the filter.
        if (videoRenderer != null) {
            videoRenderer.setFilter(filter);
        } else {
            super.setFilter(filter);
        }
    }

    @Override
    public void setRotation(Rotation rotation, boolean flipHorizontal, boolean flipVertical) {
        if (videoRenderer != null) {
            videoRenderer.setRotation(rotation, flipHorizontal, flipVertical);
        } else {
            super.setRotation(rotation, flipHorizontal, flipVertical);
        }
    }

    @Override
    public void setUpCamera(Camera camera, int degrees, boolean flipHorizontal, boolean flipVertical) {
        // Remembered so that capturePicture calls takePicture on the same camera the preview uses.
        this.camera = camera;
        super.setUpCamera(camera, degrees, flipHorizontal, flipVertical);
    }

    public void setSaveListener(SaveListener listener) {
        saveListener = listener;
    }

    /** The recorder's video encoder while it records, null when it stops. */
    public void setVideoEncoder(MediaVideoEncoder encoder) {
        videoEncoder = encoder;
    }

    /** Forgets the camera before its owner releases it. */
    public void releaseCamera() {
        // Only drops the reference; the camera itself is not released here, and later
        // capturePicture calls return at once.
        camera = null;
    }

    /**
     * Takes a picture with the camera set up last, turned by orientation degrees, saves it as a
     * JPEG in the cache directory and reports the path.
     */
    public void capturePicture(final int orientation) {
        // With no camera set up, or after releaseCamera, nothing is taken and the listener hears
        // nothing.
        if (camera == null) {
            return;
        }
        camera.takePicture(null, null, new Camera.PictureCallback() {
            @Override
            public void onPictureTaken(byte[] data, Camera cam) {
                File file = new File(context.getCacheDir(), System.currentTimeMillis() + ".jpg");
                try {
                    FileOutputStream out = new FileOutputStream(file);
                    try {
                        // Only a turn that is not a whole number of circles is decoded. For
                        // example, orientation 90 or 450 decodes and rotates, while 0 or 360
                        // writes the camera's JPEG bytes untouched. A decode that yields null also
                        // falls back to the raw bytes.
                        Bitmap bitmap = orientation % 360 != 0 ? BitmapFactory.decodeByteArray(data, 0, data.length) : null;
                        if (bitmap != null) {
                            Matrix matrix = new Matrix();
                            matrix.postRotate(orientation);
                            // A quarter turn swaps width and height; for example, a 4000x3000
                            // frame at 90 degrees becomes 3000x4000. The true flag smooths the
                            // resampling.
                            Bitmap rotated = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
                            rotated.compress(Bitmap.CompressFormat.JPEG, 100, out);
                        } else {
                            out.write(data);
                        }
                    } finally {
                        // Closed in finally, so a failed compress or write still releases the file
                        // before the outer catch logs the error.
                        out.close();
                    }
                } catch (Exception e) {
                    Log.e("GPUImage", "Picture not saved", e);
                    // The camera stops its preview after takePicture, so the preview is restarted
                    // on both the failure path and the success path. A failure returns without
                    // calling the listener.
                    cam.startPreview();
                    return;
                }
                cam.startPreview();
                // The listener is read when the picture arrives, so a listener set after
                // capturePicture was called still hears it.
                if (saveListener != null) {
                    saveListener.onPathSaved(file.getAbsolutePath());
                }
            }
        });
    }

    /**
     * Saves the video frame drawn next as a PNG in the cache directory and reports the path (from
     * the GL thread).
     */
    public void captureFrame() {
        // Without the video renderer (no player, or no view yet) the request is dropped.
        if (videoRenderer != null) {
            // The GL thread clears this flag in onDrawFrame, so several calls before that draw
            // produce one saved frame.
            videoRenderer.captureRequested = true;
            glSurfaceView.requestRender();
        }
    }

    /**
     * Runs on the GL thread inside onDrawFrame, so writing the file delays that frame, and the
     * listener is called on that thread too.
     */
    private void onFrameCaptured(Bitmap frame) {
        File file = new File(context.getCacheDir(), System.currentTimeMillis() + ".png");
        try {
            FileOutputStream out = new FileOutputStream(file);
            frame.compress(Bitmap.CompressFormat.PNG, 100, out);
            out.close();
        } catch (Exception e) {
            Log.e("GPUImage", "Frame not saved", e);
            // Any failure to open or write the file is logged, and the listener is not told.
            return;
        }
        if (saveListener != null) {
            saveListener.onPathSaved(file.getAbsolutePath());
        }
    }

    /** Draws the player's frames (an external texture) into a plain texture, then the filter. */
    private class VideoRenderer implements GLSurfaceView.Renderer, SurfaceTexture.OnFrameAvailableListener {

        /**
         * Vertex stage for the copy pass. Positions pass through, and texture coordinates are
         * multiplied by the SurfaceTexture's transform so the player's frame is sampled as the
         * decoder reports it.
         */
        private static final String OES_VERTEX = "attribute vec4 position;\n"
                + "attribute vec4 inputTextureCoordinate;\n"
                + "uniform mat4 textureTransform;\n"
                + "varying vec2 textureCoordinate;\n"
                + "void main() {\n"
                + "  gl_Position = position;\n"
                + "  textureCoordinate = (textureTransform * inputTextureCoordinate).xy;\n"
                + "}";
        /**
         * The external-texture sampler needs the GL_OES_EGL_image_external extension declared on
         * the first line; the shader only copies the sampled colour.
         */
        private static final String OES_FRAGMENT = "#extension GL_OES_EGL_image_external : require\n"
                + "precision mediump float;\n"
                + "varying vec2 textureCoordinate;\n"
                + "uniform samplerExternalOES inputImageTexture;\n"
                + "void main() {\n"
                + "  gl_FragColor = texture2D(inputImageTexture, textureCoordinate);\n"
                + "}";

        /**
         * Filter changes queued from other threads. The list is guarded by its own monitor and
         * drained at the start of each draw, where the GL context is current.
         */
        private final LinkedList<Runnable> pending = new LinkedList<>();
        /**
         * Filled each draw by getTransformMatrix and uploaded as textureTransform.
         */
        private final float[] transform = new float[16];
        private final FloatBuffer cube = buffer(GPUImageRenderer.CUBE);
        /**
         * Identity coordinates for the copy pass; the SurfaceTexture matrix, not these, handles
         * the frame's orientation.
         */
        private final FloatBuffer plainCoords = buffer(TextureRotationUtil.TEXTURE_NO_ROTATION);
        /**
         * Coordinates for the filter pass. setRotation replaces them, so rotation and flips apply
         * to the filtered output and not to the copy.
         */
        private FloatBuffer filterCoords = buffer(TextureRotationUtil.TEXTURE_NO_ROTATION);
        /**
         * A pass-through filter until setFilter queues another; it is only touched on the GL
         * thread.
         */
        private GPUImageFilter filter = new GPUImageFilter();
        private SurfaceTexture surfaceTexture;
        private int oesTexture;
        private int oesProgram;
        /**
         * Zero means not yet created, since GL never hands out name zero. onSurfaceChanged relies
         * on this to decide whether an old pair must be deleted.
         */
        private int frameBuffer;
        private int frameTexture;
        /**
         * Surface size from onSurfaceChanged, used for the filter's output size and for the
         * capture read-back.
         */
        private int width;
        private int height;
        /**
         * Written on the caller's thread, then read and cleared on the GL thread, hence volatile.
         */
        volatile boolean captureRequested;

        void setFilter(final GPUImageFilter newFilter) {
            runOnDraw(new Runnable() {
                @Override
                public void run() {
                    // The old filter's GL objects are freed on the GL thread before the new filter
                    // is initialised. The new one gets the current size, which is still 0x0 if
                    // onSurfaceChanged has not run yet; the next size change sets it.
                    filter.destroy();
                    filter = newFilter;
                    filter.ifNeedInit();
                    filter.onOutputSizeChanged(width, height);
                }
            });
            // The swap only runs inside a draw, so one is requested; with the video paused, it
            // would otherwise wait for the next player frame.
            glSurfaceView.requestRender();
        }

        void setRotation(Rotation rotation, boolean flipHorizontal, boolean flipVertical) {
            // A new buffer is built on the caller's thread and swapped in by reference; the next
            // draw uses it.
            filterCoords = buffer(TextureRotationUtil.getRotation(rotation, flipHorizontal, flipVertical));
        }

        private void runOnDraw(Runnable runnable) {
            synchronized (pending) {
                pending.add(runnable);
            }
        }

        @Override
        public void onSurfaceCreated(GL10 gl, EGLConfig config) {
            // Runs on the GL thread with a fresh context, so the texture, program and filter are
            // all created again each time the surface is created.
            int[] ids = new int[1];
            GLES20.glGenTextures(1, ids, 0);
            oesTexture = ids[0];
            GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, oesTexture);
            GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
            oesProgram = jp.co.cyberagent.android.gpuimage.util.OpenGlUtils.loadProgram(OES_VERTEX, OES_FRAGMENT);
            filter.ifNeedInit();

            SurfaceTexture previous = surfaceTexture;
            // A new SurfaceTexture on the new external texture becomes the player's output. The
            // previous one, made in the old context, is released only after the player has been
            // given the new surface.
            surfaceTexture = new SurfaceTexture(oesTexture);
            surfaceTexture.setOnFrameAvailableListener(this);
            Surface surface = new Surface(surfaceTexture);
            mediaPlayer.setSurface(surface);
            // Only this method's wrapper object is released, once the player has been given it.
            surface.release();
            if (previous != null) {
                previous.release();
            }
            try {
                // Prepares synchronously on the GL thread, then loops. Any failure is logged, and
                // the view gets no new frames.
                mediaPlayer.prepare();
                mediaPlayer.setLooping(true);
                mediaPlayer.start();
            } catch (Exception e) {
                Log.e("GPUImage", "Video not played", e);
            }
        }

        @Override
        public void onSurfaceChanged(GL10 gl, int w, int h) {
            width = w;
            height = h;
            GLES20.glViewport(0, 0, w, h);
            int[] ids = new int[1];
            // A resize deletes the previous offscreen texture and framebuffer before making ones
            // of the new size, e.g. 1080x1920 after 1920x1080.
            if (frameBuffer != 0) {
                GLES20.glDeleteFramebuffers(1, new int[]{frameBuffer}, 0);
                GLES20.glDeleteTextures(1, new int[]{frameTexture}, 0);
            }
            GLES20.glGenFramebuffers(1, ids, 0);
            frameBuffer = ids[0];
            GLES20.glGenTextures(1, ids, 0);
            frameTexture = ids[0];
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, frameTexture);
            // Storage for w by h RGBA bytes with no initial data; the copy pass fills it on every
            // draw.
            GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, w, h, 0, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, null);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, frameBuffer);
            // The texture becomes the framebuffer's colour output; binding 0 afterwards returns
            // drawing to the screen.
            GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0, GLES20.GL_TEXTURE_2D, frameTexture, 0);
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
            filter.onOutputSizeChanged(w, h);
        }

        @Override
        public void onDrawFrame(GL10 gl) {
            // Queued filter swaps run first, so this draw already uses the new filter.
            synchronized (pending) {
                while (!pending.isEmpty()) {
                    pending.removeFirst().run();
                }
            }
            // Latches the player's newest frame into the external texture; this must happen on
            // this thread, whose context owns the texture.
            surfaceTexture.updateTexImage();
            surfaceTexture.getTransformMatrix(transform);

            // The player's frame into the plain texture.
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, frameBuffer);
            // First pass: the external frame goes through the copy program into frameTexture, as a
            // full-screen quad of four strip vertices.
            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
            GLES20.glUseProgram(oesProgram);
            int position = GLES20.glGetAttribLocation(oesProgram, "position");
            int coordinate = GLES20.glGetAttribLocation(oesProgram, "inputTextureCoordinate");
            cube.position(0);
            GLES20.glVertexAttribPointer(position, 2, GLES20.GL_FLOAT, false, 0, cube);
            GLES20.glEnableVertexAttribArray(position);
            plainCoords.position(0);
            GLES20.glVertexAttribPointer(coordinate, 2, GLES20.GL_FLOAT, false, 0, plainCoords);
            GLES20.glEnableVertexAttribArray(coordinate);
            // Applies the frame's transform to the identity coordinates, as the vertex shader
            // expects.
            GLES20.glUniformMatrix4fv(GLES20.glGetUniformLocation(oesProgram, "textureTransform"), 1, false, transform, 0);
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
            GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, oesTexture);
            GLES20.glUniform1i(GLES20.glGetUniformLocation(oesProgram, "inputImageTexture"), 0);
            GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
            GLES20.glDisableVertexAttribArray(position);
            GLES20.glDisableVertexAttribArray(coordinate);
            // Back to the default framebuffer, so the filter pass draws to the screen.
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);

            // Then the filter onto the screen.
            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
            cube.position(0);
            filterCoords.position(0);
            // Second pass: the filter samples frameTexture with the rotation coordinates and draws
            // to the screen.
            filter.onDraw(frameTexture, cube, filterCoords);

            // Read back after the filter pass, so the saved frame shows the filter and the
            // rotation. Size example: 720x1280 needs 720*1280*4 = 3,686,400 bytes.
            if (captureRequested) {
                captureRequested = false;
                ByteBuffer pixels = ByteBuffer.allocateDirect(width * height * 4).order(ByteOrder.nativeOrder());
                GLES20.glReadPixels(0, 0, width, height, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, pixels);
                Bitmap upsideDown = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                upsideDown.copyPixelsFromBuffer(pixels);
                Matrix flip = new Matrix();
                // glReadPixels starts at the bottom row while a bitmap starts at the top, so the
                // copy is mirrored vertically.
                flip.postScale(1, -1);
                onFrameCaptured(Bitmap.createBitmap(upsideDown, 0, 0, width, height, flip, false));
            }
        }

        @Override
        public void onFrameAvailable(SurfaceTexture texture) {
            // Only asks for a draw, because updateTexImage must run on the GL thread, not on the
            // thread that delivers this callback.
            glSurfaceView.requestRender();
        }

        private FloatBuffer buffer(float[] values) {
            // Direct buffer in native order, four bytes per float, as glVertexAttribPointer needs;
            // the position is reset to 0 so reads start at the first value.
            FloatBuffer buffer = ByteBuffer.allocateDirect(values.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
            buffer.put(values).position(0);
            return buffer;
        }
    }
}
