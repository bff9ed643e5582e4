/*
 * Deferred upload of one 4x4 matrix, sent untransposed from offset 0 while the owning program is
 * current.
 */
package app.gpu;

import android.opengl.GLES20;

public final class SetMatrixUniform implements Runnable {
    public final int uniformLocation;
    public final float[] matrix;

    public SetMatrixUniform(int uniformLocation, float[] matrix) {
        this.uniformLocation = uniformLocation;
        // Kept by reference, so edits to the array before the task runs are the values that get
        // uploaded.
        this.matrix = matrix;
    }

    @Override
    public void run() {
        GLES20.glUniformMatrix4fv(uniformLocation, 1, false, matrix, 0);
    }
}
