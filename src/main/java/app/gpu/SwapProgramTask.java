package app.gpu;

import android.opengl.GLES20;
import com.brilanex.analyzer.gpu.ImageRenderer;

/**
 * Must run on the GL thread, since it deletes and creates programs.
 */
public final class SwapProgramTask implements Runnable {

    public final ImageRenderer filter;
    public final GlProgram newProgram;

    public SwapProgramTask(ImageRenderer filter, ColorMatrixFilter newProgram) {
        this.filter = filter;
        this.newProgram = newProgram;
    }

    @Override
    public void run() {
        // Release the previous program and set up the new one on the GL thread
        final GlProgram oldFilter = filter.filter;
        filter.filter = newProgram;
        if (oldFilter != null) {
            // Cleared before deletion so the old program never draws with a deleted id.
            oldFilter.initialized = false;
            GLES20.glDeleteProgram(oldFilter.programId);
        }
        // A null newProgram leaves the renderer without a program.
        if (newProgram != null) {
            filter.filter.createProgram();
            filter.filter.initialized = true;
            // Runs after createProgram so queued uniforms use valid locations.
            filter.filter.onProgramReady();
            GLES20.glUseProgram(filter.filter.programId);
        }
    }
}
