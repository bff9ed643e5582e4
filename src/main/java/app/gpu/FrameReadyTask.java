/*
 * Sets up the renderer's surface texture at the given size and then passes that texture to an
 * optional callback, with null as the second argument.
 */
package app.gpu;

import app.marker.ResultCallback;
import android.graphics.SurfaceTexture;
import com.brilanex.analyzer.gpu.ImageRenderer;

public final class FrameReadyTask implements Runnable {
    public final ImageRenderer renderer;
    public final int width;
    public final int height;
    /**
     * Raw type; when null, the setup still runs and nothing is reported.
     */
    public final ResultCallback callback;

    public FrameReadyTask(ImageRenderer renderer, int width, int height, ResultCallback<SurfaceTexture> callback) {
        this.renderer = renderer;
        this.width = width;
        this.height = height;
        this.callback = callback;
    }

    @Override
    public void run() {
        renderer.setUpSurfaceTexture(width, height);
        if(callback != null) {
            callback.onResult(renderer.surfaceTexture, null);
        }
    }
}
