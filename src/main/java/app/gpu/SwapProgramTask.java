/*
 * Replaces the renderer's filter on the GL thread: deletes the old program, then builds, prepares
 * and activates the new one. With null, the renderer is left with no filter.
 */
package app.gpu;

import android.opengl.GLES20;
import com.brilanex.analyzer.gpu.ImageRenderer;

public final class SwapProgramTask implements Runnable {

    public final ImageRenderer renderer;
    public final GlProgram newProgram;

    public SwapProgramTask(ImageRenderer renderer, ColorMatrixFilter newProgram) {
        this.renderer = renderer;
        this.newProgram = newProgram;
    }

    @Override
    public void run() {
        // Release the previous program and set up the new one on the GL thread
        final GlProgram oldFilter = renderer.filter;
        renderer.filter = newProgram;
        if (oldFilter != null) {
            // Cleared before deletion, so a later draw on the old object returns instead of using
            // a deleted program id.
            oldFilter.initialized = false;
            GLES20.glDeleteProgram(oldFilter.programId);
        }
        if (newProgram != null) {
            renderer.filter.createProgram();
            renderer.filter.initialized = true;
            // Queues the subclass's uniforms, which are uploaded on the next draw.
            renderer.filter.onProgramReady();
            GLES20.glUseProgram(renderer.filter.programId);
        }
    }
}
