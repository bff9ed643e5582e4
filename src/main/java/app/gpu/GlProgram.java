/*
 * Compiles and links a pass-through vertex shader with a configurable fragment shader, then draws
 * a textured four-vertex triangle strip with it. Other threads queue GL calls through runOnDraw,
 * and draw makes the program current before it empties that queue, so queued uniform updates hit
 * this program. Until createProgram has set initialized, draw only empties the queue and returns.
 */
package app.gpu;

import android.opengl.GLES20;
import android.util.Log;

import app.texture.TextureUtils;

import java.nio.Buffer;
import java.nio.FloatBuffer;
import java.util.LinkedList;

public class GlProgram {

    /**
     * Read by draw: while false, queued tasks still run but nothing is drawn.
     */
    public boolean initialized;
    public int programId;
    public int textureLocation;
    public int texCoordLocation;
    public int positionLocation;
    /**
     * Guarded by its own monitor; runOnDraw appends from any thread and draw empties it in FIFO
     * order.
     */
    public final LinkedList<Runnable> runOnDrawQueue = new LinkedList<>();

    /**
     * Passes positions straight through as clip space and forwards the xy of each texture
     * coordinate to the fragment stage.
     */
    public final String vertexShaderSource = "" +
            "attribute vec4 position;\n" +
            "attribute vec4 inputTextureCoordinate;\n" +
            " \n" +
            "varying vec2 textureCoordinate;\n" +
            "void main()\n" +
            "{\n" +
            "    gl_Position = position;\n" +
            "    textureCoordinate = inputTextureCoordinate.xy;\n" +
            "}";

    public final String fragmentShaderSource;

    /**
     * The default fragment shader samples the external texture without changing it.
     */
    public GlProgram() {
        this("#extension GL_OES_EGL_image_external : require\n" +
                "precision mediump float;\n" +
                "varying highp vec2 textureCoordinate;\n" +
                "uniform samplerExternalOES inputImageTexture;\n" +
                "void main()\n" +
                "{\n" +
                "     gl_FragColor = texture2D(inputImageTexture, textureCoordinate);\n" +
                "}");
    }

    public GlProgram(final String fragmentShader) {
        this.fragmentShaderSource = fragmentShader;
    }

    public final void draw(final int textureId, final FloatBuffer glVertices, final FloatBuffer glTexture) {
        GLES20.glUseProgram(programId);
        // Apply pending uniform updates queued from other threads
        synchronized (runOnDrawQueue) {
            // Runs after glUseProgram, so glUniform calls in queued tasks set this program's
            // uniforms.
            while (!runOnDrawQueue.isEmpty()) {
                runOnDrawQueue.removeFirst().run();
            }
        }

        if (!initialized) {
            return;
        }

        ((Buffer) glVertices).position(0);
        // Both buffers are read from index zero with two floats per vertex, and four vertices are
        // drawn, so each buffer needs at least eight floats.
        GLES20.glVertexAttribPointer(positionLocation, 2, GLES20.GL_FLOAT, false, 0, glVertices);
        GLES20.glEnableVertexAttribArray(positionLocation);
        ((Buffer) glTexture).position(0);
        GLES20.glVertexAttribPointer(texCoordLocation, 2, GLES20.GL_FLOAT, false, 0, glTexture);
        GLES20.glEnableVertexAttribArray(texCoordLocation);
        // NO_TEXTURE means nothing is bound here, leaving whatever texture unit 0 already holds.
        if (textureId != TextureUtils.NO_TEXTURE) {
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId);
            GLES20.glUniform1i(textureLocation, 0);
        }
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        // Attribute arrays and the 2D texture binding are reset, so later GL work does not inherit
        // this draw's state.
        GLES20.glDisableVertexAttribArray(positionLocation);
        GLES20.glDisableVertexAttribArray(texCoordLocation);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
    }

    /**
     * A compile or link failure is logged and leaves programId at 0. Shader objects are deleted
     * only after a successful link.
     */
    public void createProgram() {
        int[] link = new int[1];
        int[] compile = new int[1];

        int vshader = GLES20.glCreateShader(GLES20.GL_VERTEX_SHADER);
        GLES20.glShaderSource(vshader, vertexShaderSource);
        GLES20.glCompileShader(vshader);
        GLES20.glGetShaderiv(vshader, GLES20.GL_COMPILE_STATUS, compile, 0);
        if (compile[0] == 0) {
            Log.d("Load Shader Failed", "Compilation\n" + GLES20.glGetShaderInfoLog(vshader));
            vshader = 0;
        }
        if (vshader == 0) {
            Log.d("Load Program", "Vertex Shader Failed");
            programId = 0;
        } else {
            int[] compiled1 = new int[1];

            int fshader = GLES20.glCreateShader(GLES20.GL_FRAGMENT_SHADER);
            GLES20.glShaderSource(fshader, fragmentShaderSource);
            GLES20.glCompileShader(fshader);
            GLES20.glGetShaderiv(fshader, GLES20.GL_COMPILE_STATUS, compiled1, 0);
            if (compiled1[0] == 0) {
                Log.d("Load Shader Failed", "Compilation\n" + GLES20.glGetShaderInfoLog(fshader));
                fshader = 0;
            }

            if (fshader == 0) {
                Log.d("Load Program", "Fragment Shader Failed");
                programId = 0;
            } else {
                programId = GLES20.glCreateProgram();
                GLES20.glAttachShader(programId, vshader);
                GLES20.glAttachShader(programId, fshader);
                GLES20.glLinkProgram(programId);
                GLES20.glGetProgramiv(programId, GLES20.GL_LINK_STATUS, link, 0);
                if (link[0] <= 0) {
                    Log.d("Load Program", "Linking Failed");
                    programId = 0;
                } else {
                    GLES20.glDeleteShader(vshader);
                    GLES20.glDeleteShader(fshader);
                }

            }
        }

        // These lookups run whatever the outcome above; GL returns -1 for a name it cannot find.
        positionLocation = GLES20.glGetAttribLocation(programId, "position");
        textureLocation = GLES20.glGetUniformLocation(programId, "inputImageTexture");
        texCoordLocation = GLES20.glGetAttribLocation(programId, "inputTextureCoordinate");
        // Set after the lookups, so draw can go ahead once this returns.
        initialized = true;
    }

    /**
     * Hook for subclasses, called by the program swap after createProgram; the base version does
     * nothing.
     */
    public void onProgramReady() {
    }

    /**
     * Can be called from any thread; the runnable waits until the next draw on the GL thread.
     */
    public final void runOnDraw(final Runnable runnable) {
        synchronized (runOnDrawQueue) {
            runOnDrawQueue.addLast(runnable);
        }
    }
}
