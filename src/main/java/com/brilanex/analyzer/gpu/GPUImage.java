package com.brilanex.analyzer.gpu;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ConfigurationInfo;
import android.graphics.PixelFormat;
import android.opengl.GLSurfaceView;

import app.gpu.ColorMatrixFilter;
import app.gpu.GlProgram;
import app.gpu.SwapProgramTask;

import com.brilanex.app_sdk.loggers.Log;

@SuppressWarnings("UnnecessaryThis")
public final class GPUImage {

    public final ImageRenderer renderer;

    /**
     * Sets the GLSurfaceView which will display the preview.
     *
     * @param view the GLSurfaceView
     */
    public void setGLSurfaceView(GLSurfaceView view) {
        this.surfaceView = view;
        // Requests an OpenGL ES 2.0 context with 8 bits per RGBA channel, a 16-bit depth buffer
        // and no stencil; the surface format below matches that config.
        surfaceView.setEGLContextClientVersion(2);
        surfaceView.setEGLConfigChooser(8, 8, 8, 8, 16, 0);
        surfaceView.getHolder().setFormat(PixelFormat.RGBA_8888);
        surfaceView.setRenderer(renderer);
        // Frames are drawn only on requestRender, so every queued change needs a request after it.
        surfaceView.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
        surfaceView.requestRender();
    }

    /**
     * Queues a switch to the given filter on the render thread.
     *
     * @param filter the new filter
     */
    public void setFilter(final ColorMatrixFilter filter) {
        final SwapProgramTask swap = new SwapProgramTask(renderer, filter);
        // onDrawFrame drains runQueue under this same lock on the GL thread, so the swap runs
        // there before the next draw.
        synchronized (renderer.runQueue) {
            renderer.runQueue.add(swap);
        }
        // With no view attached yet, the swap stays queued and runs on the first draw.
        if (surfaceView != null) {
            surfaceView.requestRender();
        }
    }

    public void addReadListener(final ImageRenderer.PixelsListener listener) {
        synchronized (renderer.readListeners) {
            // An updater thread is started only when useClientUpdater is set, this is the first
            // listener and none exists yet.
            if (renderer.useClientUpdater && renderer.readListeners.isEmpty() && renderer.clientUpdater == null) {
                renderer.clientUpdater = renderer.new ClientUpdater();
                renderer.clientUpdater.start();
            }
            renderer.readListeners.add(listener);
        }
    }

    /**
     * Creates a new preview renderer.
     *
     * @param activity the activity to create the preview around
     */
    public GPUImage(final Activity activity) throws Exception {
        // check that OpenGl is supported
        if (!isGlEs2Supported(activity)) {
            throw new Exception("OpenGL ES 2.0 is not supported on this phone.");
        }
        final GlProgram filter = new GlProgram();
        renderer = new ImageRenderer(filter, activity);
    }

    public static boolean isGlEs2Supported(final Context context) {
        boolean res = false;
        try {

            final ActivityManager am =
                    (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            final ConfigurationInfo info = am.getDeviceConfigurationInfo();
            // reqGlEsVersion keeps the major version in the upper 16 bits, so 2.0 is 0x20000.
            res = (info.reqGlEsVersion >= 0x20000);


        } catch (final Throwable e) {

            // Any failure, including a missing service, reports false.
            Log.errorWithThrowable("GPUImage", "Error verifying OpenGL version", e);
        }

        return res;
    }

    /**
     * The scale type of the image. The renderer uses CENTER_CROP.
     */
    public enum ScaleType {
        CENTER_INSIDE, CENTER_CROP
    }

    public GLSurfaceView surfaceView;

}
