/*
 * Recolors each pixel of an external (OES) texture through a 4x4 color matrix and blends the
 * result with the original by an intensity weight. Uniform values are queued with runOnDraw, so
 * the next draw uploads them after this program is current.
 */
package app.gpu;

import android.opengl.GLES20;

public final class ColorMatrixFilter extends GlProgram {
    private static final String COLOR_MATRIX_FRAGMENT_SHADER = "" +
            "#extension GL_OES_EGL_image_external : require\n" +
            "precision mediump float;\n" +
            "varying highp vec2 textureCoordinate;\n" +
            "\n" +
            "uniform samplerExternalOES inputImageTexture;\n" +
            "\n" +
            "uniform lowp mat4 colorMatrix;\n" +
            "uniform lowp float intensity;\n" +
            "\n" +
            "void main()\n" +
            "{\n" +
            "    lowp vec4 textureColor = texture2D(inputImageTexture, textureCoordinate);\n" +
            "    lowp vec4 outputColor = textureColor * colorMatrix;\n" +
            "    \n" +
            "    gl_FragColor = (intensity * outputColor) + ((1.0 - intensity) * textureColor);\n" +
            "}";

    /**
     * The shader multiplies the color as a row vector by this matrix, which is uploaded
     * untransposed (column-major), so the array must hold at least 16 floats.
     */
    public float[] colorMatrix;
    /**
     * Blend weight: 1.0 gives only the matrix result and 0.0 the untouched source; at 0.25 the
     * output is 0.25 times the result plus 0.75 times the source.
     */
    public float intensity = 1.0f;

    public int colorMatrixLocation;
    public int intensityLocation;

    public ColorMatrixFilter(float[] colorMatrix) {
        super(COLOR_MATRIX_FRAGMENT_SHADER);
        this.colorMatrix = colorMatrix;
    }

    @Override
    public void createProgram() {
        super.createProgram();
        // Must come after super.createProgram, because that call sets programId.
        colorMatrixLocation = GLES20.glGetUniformLocation(programId, "colorMatrix");
        intensityLocation = GLES20.glGetUniformLocation(programId, "intensity");
    }

    @Override
    public void onProgramReady() {
        // The float is copied when queued, so a later change to intensity needs another runOnDraw;
        // the matrix task keeps the array itself.
        runOnDraw(new SetFloatUniform(intensityLocation, intensity));
        runOnDraw(new SetMatrixUniform(colorMatrixLocation, colorMatrix));
    }
}
