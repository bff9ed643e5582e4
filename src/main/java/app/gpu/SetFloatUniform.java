/*
 * Deferred upload of one float uniform, queued with runOnDraw so it runs while the owning program
 * is current.
 */
package app.gpu;

import android.opengl.GLES20;

public final class SetFloatUniform implements Runnable {
    public final int uniformLocation;
    public final float value;

    public SetFloatUniform(int uniformLocation, float value) {
        this.uniformLocation = uniformLocation;
        this.value = value;
    }

    @Override
    public void run() {
        GLES20.glUniform1f(uniformLocation, value);
    }
}
