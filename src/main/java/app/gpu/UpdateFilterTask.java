/*
 * Uploads the renderer's pixel buffer as a texture of the given width and height, records the size
 * and recomputes the vertices.
 */
package app.gpu;

import app.texture.TextureUtils;
import com.brilanex.analyzer.gpu.ImageRenderer;

public final class UpdateFilterTask implements Runnable {
    public final ImageRenderer renderer;
    public final int width;
    public final int height;

    public UpdateFilterTask(ImageRenderer renderer, int width, int height) {
        this.renderer = renderer;
        this.width = width;
        this.height = height;
    }

    @Override
    public void run() {
        // The current texture id is passed in, and whatever id comes back replaces it.
        renderer.textureId = TextureUtils.loadTexture(renderer.pixelBuffer, width, height, renderer.textureId);

        // Size is updated only when it changes.
        if (renderer.imageWidth != width || renderer.imageHeight != height) {
            renderer.imageWidth = width;
            renderer.imageHeight = height;
        }
        // Runs on every upload, even when the size is unchanged.
        renderer.adjustVertices();
    }
}
