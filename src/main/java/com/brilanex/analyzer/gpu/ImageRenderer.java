/*
 * Draws the frames arriving on a SurfaceTexture through a filter program and then an output
 * program, and hands listeners an RGBA rectangle read from the middle of each filtered frame. The
 * setup order is: the constructor builds the quad buffers, onSurfaceCreated compiles both
 * programs, onSurfaceChanged sizes the viewport and read buffer, and setUpSurfaceTexture makes the
 * texture whose frame callbacks queue capture tasks. Other threads pass work to the GL thread
 * through runQueue, which onDrawFrame drains under its own lock before drawing. readListeners is
 * both the listener list and the lock and monitor shared by the render thread and the optional
 * ClientUpdater thread.
 */
package com.brilanex.analyzer.gpu;

import android.app.Activity;
import android.content.Context;
import android.graphics.Point;
import android.graphics.SurfaceTexture;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.util.Log;

import app.gpu.GlProgram;
import app.gpu.UpdateFilterTask;
import app.texture.TextureUtils;
import textures.TextureRotations;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.LinkedList;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

@SuppressWarnings("ALL")
public final class ImageRenderer implements GLSurfaceView.Renderer {

    public final Context context;
    public final FloatBuffer vertexBuffer;
    public final FloatBuffer textureBuffer;
    public final GlProgram outputFilter;
    /**
     * Guarded by its own monitor; tasks added from other threads run on the GL thread at the start
     * of the next onDrawFrame.
     */
    public final LinkedList<Runnable> runQueue;
    public final ArrayList<Runnable> frameListeners;
    public GlProgram filter;
    public int surfaceWidth;
    public int surfaceHeight;
    public int imageWidth;
    public int imageHeight;
    public int textureId = TextureUtils.NO_TEXTURE;
    public SurfaceTexture surfaceTexture = null;
    /**
     * Also serves as the lock for readBuffer and the read rectangle, and as the wait/notify
     * monitor between the render thread and ClientUpdater.
     */
    public final ArrayList<PixelsListener> readListeners = new ArrayList<PixelsListener>();
    public long lastFpsTime;
    public int fps;
    /**
     * Created by GPUImage.addReadListener and cleared by removeReadListener, in both cases only
     * when useClientUpdater is true.
     */
    public ImageRenderer.ClientUpdater clientUpdater;
    public Point centerPoint;
    public int readWidth;
    public int readHeight;
    public long lastReadTime;

    /**
     * Fixed at CENTER_CROP, so adjustVertices crops texture coordinates rather than shrinking the
     * quad.
     */
    public final GPUImage.ScaleType scaleType = GPUImage.ScaleType.CENTER_CROP;
    public int frameCount = 0;
    /**
     * -1 in both readX and readY means the read rectangle has not been computed since the last
     * surface change.
     */
    public int readX = -1;
    public int readY = -1;
    public final Boolean useClientUpdater = false;
    /**
     * Clip-space corners in bottom-left, bottom-right, top-left, top-right order; adjustVertices
     * copies this when it builds the vertex buffer.
     */
    public static final float[] QUAD_VERTICES = new float[]{
            -1.0f, -1.0f,
            1.0f, -1.0f,
            -1.0f, 1.0f,
            1.0f, 1.0f
    };
    public Rotation rotation;
    public boolean flipHorizontal;
    public boolean flipVertical;

    /**
     * Both callbacks are made from notifyListeners, on whichever thread calls it, with the same
     * shared readBuffer.
     */
    public interface PixelsListener {
        void onPixelsRead(ByteBuffer buf);

        void onFrameReady();
    }

    public ImageRenderer(final GlProgram filter, final Activity activity) {
        this.filter = filter;
        this.context = activity;
        runQueue = new LinkedList<Runnable>();
        frameListeners = new ArrayList<Runnable>();

        final float[] vertexArray = QUAD_VERTICES;
        // Direct buffer in native byte order so GL can read it; 8 floats at 4 bytes each gives 32
        // bytes.
        vertexBuffer = ByteBuffer.allocateDirect(vertexArray.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        vertexBuffer.put(vertexArray).position(0);

        textureBuffer = ByteBuffer.allocateDirect(vertexArray.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        // Fills textureBuffer and resets both flips; the image and surface sizes are still zero at
        // this point.
        setRotation(Rotation.NORMAL);

        lastFpsTime = 0;
        fps = 0;
        outputFilter = new GlProgram();
    }

    /**
     * Initializes the output program and the filter program.
     */
    @Override
    public void onSurfaceCreated(final GL10 unused, final EGLConfig config) {
        // Depth testing is off because only flat quads are drawn.
        GLES20.glDisable(GL10.GL_DEPTH_TEST);
        outputFilter.createProgram();
        outputFilter.initialized = true;
        filter.createProgram();
        filter.initialized = true;
        filter.onProgramReady();
    }

    /**
     * Called from the SurfaceTexture frame callback, so it runs on whatever thread delivers
     * frames, not the GL thread.
     */
    public static void queueFrameCapture(final ImageRenderer renderer, final int imageWidth, final int imageHeight) {
        try {
            // Reallocates only when the pixel count changes, e.g. 640x480 keeps a 307200-int
            // buffer across frames.
            if (renderer.pixelBuffer == null || renderer.pixelBuffer.capacity() != imageWidth * imageHeight) {
                renderer.pixelBuffer = IntBuffer.allocate(imageWidth * imageHeight);
            }

            // Adds a capture only when nothing is pending, so frames that arrive faster than
            // drawing do not pile up tasks.
            if (renderer.runQueue.isEmpty()) {
                final Runnable frameCaptureTask = new UpdateFilterTask(renderer, imageWidth, imageHeight);
                synchronized (renderer.runQueue) {
                    renderer.runQueue.add(frameCaptureTask);
                }
            }
        } catch (final Exception e) {
            // After any failure the frame callback is detached, so no further captures are queued
            // for this texture.
            renderer.surfaceTexture.setOnFrameAvailableListener(null);
        }

    }

    /**
     * @param gl       gl
     */
    @Override
    public void onDrawFrame(final GL10 gl) {
        // Clears the framebuffer that the filter pass and the output pass both draw into.
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);

        try {
            // Tasks queued from other threads run here on the GL thread before drawing. Holding
            // the lock makes setFilter wait while the queue drains.
            synchronized (runQueue) {
                while (!runQueue.isEmpty()) {
                    runQueue.poll().run();
                }
            }
            // Runs the filter pass and the pixel read before updateTexImage below, so they use the
            // texture content latched on the previous frame.
            drawFrame(gl);
            // Null until setUpSurfaceTexture has run; then this latches the newest frame into the
            // texture.
            if (surfaceTexture != null) {
                surfaceTexture.updateTexImage();
            }

            // The output pass draws with the coordinates that drawFrame restored for display.
            outputFilter.draw(textureId, vertexBuffer, textureBuffer);
        } catch (final Exception e) {
            Log.e("GPUImageRenderer", "onDrawFrame() error");
        }

    }

    /**
     * @param gl     gl
     * @param width  width
     * @param height height
     */
    @Override
    public void onSurfaceChanged(final GL10 gl, final int width, final int height) {
        surfaceWidth = width;
        surfaceHeight = height;

        // Reads are centred on the surface; a 1080x1920 surface gives a centre of (540, 960).
        final Point centerPoint = new Point(surfaceWidth / 2, surfaceHeight / 2);
        final int pixelWidth = readWidth;
        final int pixelHeight = readHeight;

        synchronized (readListeners) {
            this.centerPoint = centerPoint;
            readWidth = pixelWidth;
            readHeight = pixelHeight;
            // Forces drawFrame to recompute the rectangle for the new surface size before the next
            // read.
            readX = -1;
            readY = -1;
            // Four bytes per RGBA pixel, so a 100x100 read needs 40000 bytes; the buffer is kept
            // when the size is unchanged.
            final int pixelSize = pixelHeight * pixelWidth * 4;
            if (readBuffer != null && readBuffer.capacity() != pixelSize) {

                readBuffer = null;
            }
            if (readBuffer == null) {

                readBuffer = ByteBuffer.allocateDirect(pixelSize);
            }
        }

        // The viewport covers the whole surface, so the read rectangle is in surface pixels.
        GLES20.glViewport(0, 0, width, height);
        GLES20.glUseProgram(filter.programId);

        adjustVertices();
    }

    /**
     * Rebuilds the vertex and texture buffers from the surface size, image size, rotation and
     * flips; it runs again whenever any of these change and twice in each drawFrame.
     */
    public void adjustVertices() {
        // Build the quad vertices
        float outputWidth = surfaceWidth;
        float outputHeight = surfaceHeight;


        // Rotate vertices, if required
        if (rotation == Rotation.ROTATION_270 || rotation == Rotation.ROTATION_90) {
            final float temp = outputHeight;
            outputHeight = outputWidth;
            outputWidth = temp;
        }

        // Picks the larger scale so the image covers the output. For a 1080x1920 surface and a
        // 640x480 image, ratioMax is max(1.6875, 4) = 4, giving 2560x1920.
        final float ratioMax = Math.max(outputWidth / imageWidth, outputHeight / imageHeight);
        final int scaledWidth = Math.round(imageWidth * ratioMax);
        final int scaledHeight = Math.round(imageHeight * ratioMax);

        // With those numbers ratio1 = 2560/1080 ≈ 2.37 and ratio2 = 1920/1920 = 1.
        final float ratio1 = scaledWidth / outputWidth;
        final float ratio2 = scaledHeight / outputHeight;
        float[] vertexArray = QUAD_VERTICES;
        float[] textureCords;
        switch (rotation) {
            case ROTATION_90:
                textureCords = TextureRotations.TEXTURE_ROTATED_90;
                break;
            case ROTATION_180:
                textureCords = TextureRotations.TEXTURE_ROTATED_180;
                break;
            case ROTATION_270:
                textureCords = TextureRotations.TEXTURE_ROTATED_270;
                break;
            default:
                textureCords = TextureRotations.TEXTURE_NO_ROTATION;
                break;
        }
        // Each flip mirrors one axis of all four corners; the corner order stays the same.
        if (flipHorizontal) {
            textureCords = new float[]{
                    TextureRotations.flip(textureCords[0]), textureCords[1],
                    TextureRotations.flip(textureCords[2]), textureCords[3],
                    TextureRotations.flip(textureCords[4]), textureCords[5],
                    TextureRotations.flip(textureCords[6]), textureCords[7], };
        }
        if (flipVertical) {
            textureCords = new float[]{
                    textureCords[0], TextureRotations.flip(textureCords[1]),
                    textureCords[2], TextureRotations.flip(textureCords[3]),
                    textureCords[4], TextureRotations.flip(textureCords[5]),
                    textureCords[6], TextureRotations.flip(textureCords[7]), };
        }
        // Fits with "center inside"
        if (scaleType == GPUImage.ScaleType.CENTER_INSIDE) {

            vertexArray = new float[]{
                    vertexArray[0] / ratio2, vertexArray[1] / ratio1,
                    vertexArray[2] / ratio2, vertexArray[3] / ratio1,
                    vertexArray[4] / ratio2, vertexArray[5] / ratio1,
                    vertexArray[6] / ratio2, vertexArray[7] / ratio1, };

            // Fits with "center crop" (view is 'larger' than the image, some portions will be cropped)
        } else {
            // With ratio1 ≈ 2.37 this gives (1 − 0.4219)/2 ≈ 0.289, so the x coordinates become
            // 0.289 and 0.711 and about 29% is cropped from each side; ratio2 = 1 gives no
            // vertical crop.
            final float distHorizontal = (1.0f - (1.0f / ratio1)) / 2.0f;
            final float distVertical = (1.0f - (1.0f / ratio2)) / 2.0f;
            textureCords = new float[]{
                    addDistance(textureCords[0], distHorizontal), addDistance(textureCords[1], distVertical),
                    addDistance(textureCords[2], distHorizontal), addDistance(textureCords[3], distVertical),
                    addDistance(textureCords[4], distHorizontal), addDistance(textureCords[5], distVertical),
                    addDistance(textureCords[6], distHorizontal), addDistance(textureCords[7], distVertical),};

        }

        // clear() resets position and limit before writing, and position(0) leaves each buffer
        // ready for the next draw.
        vertexBuffer.clear();
        vertexBuffer.put(vertexArray).position(0);
        textureBuffer.clear();
        textureBuffer.put(textureCords).position(0);
    }

    /**
     * Expects coordinates of exactly 0 or 1: 0 moves in to distance, anything else moves to 1 −
     * distance. It is applied after the flips, so the crop stays symmetric.
     */
    public static float addDistance(final float coordinate, final float distance) {
        return (coordinate == 0.0f) ? distance : 1.0f - distance;
    }

    /**
     * Under the same lock as addReadListener, so the updater thread is stopped exactly when the
     * last listener leaves.
     */
    public void removeReadListener(final PixelsListener listener) {
        synchronized (readListeners) {
            readListeners.remove(listener);
            if (useClientUpdater && readListeners.isEmpty() && clientUpdater != null) {
                clientUpdater.stopThread();
                clientUpdater = null;
            }
        }
    }

    public IntBuffer pixelBuffer;
    public ByteBuffer readBuffer;

    /**
     * Does nothing while there are no listeners; otherwise it draws the filter pass with read
     * coordinates, reads if a rectangle exists, and puts the display coordinates back.
     */
    public void drawFrame(final GL10 gl) {
        if (readListeners.size() > 0) {
            // Draw with the texture coordinates used for reading
            if (rotation == Rotation.ROTATION_270 || rotation == Rotation.ROTATION_90) {
                // The horizontal flip is toggled here and toggled back below, so the read pass
                // gets mirrored coordinates for sideways rotations without changing the stored
                // state.
                this.flipHorizontal = !this.flipHorizontal;
            }
            adjustVertices();
            filter.draw(textureId, vertexBuffer, textureBuffer);
            // The first frame after a surface change only computes the rectangle; reading starts
            // on the frame after that.
            if (readX != -1 || readY != -1) {
                synchronized (useClientUpdater) {
                    if (useClientUpdater) {
                        // Notify clients via ClientUpdater, unless it is still busy with the last read
                        final ClientUpdater updater = clientUpdater;
                        if (updater != null && !updater.updating) {
                            synchronized (readListeners) {
                                // Read rgba pixels from the center of current frame buffer
                                readPixels(gl);

                                // Notify the render thread (ClientUpdater) to notify the listeners
                                readListeners.notifyAll();
                            }
                        }
                    } else {
                        // Notify listeners on current thread
                        synchronized (readListeners) {
                            // Read rgba pixels from the center of current frame buffer
                            readPixels(gl);

                            notifyListeners();
                        }
                    }
                }

            } else {
                // Compute proper rect to read
                if (readWidth > 0 && readHeight > 0) {
                    // Example: a 200x100 read on a 1080x1920 surface gives readX = 540 − 100 = 440
                    // and readY = 960 − 50 = 910; the max() keeps the origin from going negative.
                    readX = Math.max(centerPoint.x - readWidth / 2, 0);
                    readY = Math.max(centerPoint.y - readHeight / 2, 0);

                    // Adjust the read rect so it doesn't exceed the drawn pixels
                    if (centerPoint.x + readWidth / 2 > surfaceWidth) {
                        // Shifts the rectangle back so its right edge stops at the surface edge.
                        readX = surfaceWidth - readWidth;
                    }

                    if (centerPoint.y + readHeight / 2 > surfaceHeight) {
                        readY = surfaceHeight - readHeight;
                    }
                }
            }

            // Undoes the toggle above before the coordinates are rebuilt for the output pass.
            if (rotation == Rotation.ROTATION_270 || rotation == Rotation.ROTATION_90) {
                this.flipHorizontal = !this.flipHorizontal;
            }
            adjustVertices();

        }
    }

    public void readPixels(final GL10 gl) {
        synchronized (readListeners) {
            lastReadTime = System.currentTimeMillis();
            readBuffer.clear();

            // glReadPixels counts its origin from the bottom-left of the framebuffer and writes
            // tightly packed RGBA bytes into readBuffer.
            gl.glReadPixels(readX, readY, readWidth, readHeight, GL10.GL_RGBA, GL10.GL_UNSIGNED_BYTE, readBuffer);
            // Listeners get the buffer positioned at its start.
            readBuffer.rewind(); // Reset to start of the buffer
        }
    }

    /**
     * Lets listener callbacks run off the render thread: it waits on readListeners until the
     * render thread notifies after a read, then calls notifyListeners.
     */
    public final class ClientUpdater extends Thread {

        /**
         * While true, drawFrame skips reading so the buffer is not overwritten during the
         * callbacks.
         */
        public Boolean updating;
        public boolean running;

        public ClientUpdater() {

            running = false;
            updating = false;
        }

        /**
         * The interrupt wakes a thread blocked in wait(); with running false the loop then ends.
         */
        public synchronized void stopThread() {
            running = false;
            this.interrupt();
        }

        @Override
        public synchronized void start() {
            running = true;
            super.start();
        }

        /**
         * Runs until stopThread. Each wait() releases the readListeners lock, so the render thread
         * can read and notify; each notify wakes it for one round of callbacks.
         */
        @Override
        public void run() {
            while (running) {
                synchronized (readListeners) {
                    try {
                        readListeners.wait();

                        synchronized (useClientUpdater) {
                            updating = true;
                        }

                        // Pixels must have been read by render thread, notify the listeners now
                        // and the 'updating' flag will block the next read
                        notifyListeners();

                    } catch (final InterruptedException e) {
                        // An interrupt sent by stopThread is expected and not logged.
                        if (running)
                            Log.e("GPUImageRenderer", "mRgbClientsUpdater got InterruptedException", e);
                    }

                    // Allow rendering thread to read the pixels again
                    synchronized (useClientUpdater) {
                        // Cleared after each round, including after an interrupt, so reads can
                        // resume.
                        updating = false;
                    }
                }
            }
            Log.d("GPUImageRenderer", "ClientUpdater is dead");
        }
    }

    /**
     * Counts calls to notifyListeners, not drawn frames; once at least 1000 ms have passed, e.g.
     * 30 calls in 1005 ms, fps becomes 30 and the count restarts.
     */
    public void updateFps() {

        frameCount++;

        final long now = System.currentTimeMillis();
        // The first call only starts the clock, so the first window begins here.
        if (lastFpsTime == 0) {
            lastFpsTime = System.currentTimeMillis();
        }
        final long timeDif = now - lastFpsTime;
        if (timeDif >= 1000 && frameCount > 0) {
            fps = frameCount;
            lastFpsTime = now;
            frameCount = 0;
            synchronized (frameListeners) {
                for (final Runnable frameListener : frameListeners) {

                    // Each frame listener runs on the main looper of the context, not on the
                    // calling thread.
                    final Handler handler = new Handler(context.getMainLooper());
                    handler.post(frameListener);

                }
            }
        }
    }

    public void notifyListeners() {
        updateFps();
        if (readBuffer != null) {
            synchronized (readListeners) {
                // A listener that throws is logged and skipped, so the rest are still called.
                for (final PixelsListener appListener : readListeners) {
                    try {
                        appListener.onPixelsRead(readBuffer);
                        appListener.onFrameReady();
                    } catch (final Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Any change of rotation clears both flips; set them again afterwards if needed.
     */
    public void setRotation(final Rotation rotation) {
        this.flipHorizontal = false;
        this.flipVertical = false;
        this.rotation = rotation;
        adjustVertices();
    }

    /**
     * Creates a new surface texture and queues a pixel capture for each of its frames.
     *
     * @param width  the image width
     * @param height the image height
     */
    public SurfaceTexture setUpSurfaceTexture(final int width, final int height) {
        // GL calls need the current EGL context, so this method must run on the GL thread.
        int[] texture = new int[1];
        GLES20.glGenTextures(1, texture, 0);
        // The old SurfaceTexture is released before it is replaced, so only one is active at a
        // time.
        if (surfaceTexture != null) {
            surfaceTexture.release();
            surfaceTexture = null;
        }
        surfaceTexture = new SurfaceTexture(texture[0]);
        try {
            // Sizes and coordinates change only when the size differs from the stored one.
            if (imageWidth != width || imageHeight != height) {
                imageWidth = width;
                imageHeight = height;
                adjustVertices();
            }

        } catch (Exception e) {
            Log.e("GPUImageRenderer", "setUpSurfaceTexture error", e);
        }

        try {
            // Each new frame queues a capture task sized by the width and height passed to this
            // method.
            surfaceTexture.setOnFrameAvailableListener(new SurfaceTexture.OnFrameAvailableListener() {
                @Override
                public void onFrameAvailable(final SurfaceTexture surfaceTexture) {
                    // pre-capture pixels
                    queueFrameCapture(ImageRenderer.this, width, height);

                }

            });
        } catch (Throwable e) {
            Log.e("GPUImageRenderer", "setUpSurfaceTexture error", e);
        }

        // The caller hands this texture to whatever produces the frames.
        return surfaceTexture;
    }

}
