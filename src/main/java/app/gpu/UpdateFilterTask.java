package app.gpu;

import app.texture.TextureUtils;
import com.brilanex.analyzer.gpu.ImageRenderer;

public final class UpdateFilterTask implements Runnable {
    public final ImageRenderer filter;
    public final int width;
    public final int height;

    public UpdateFilterTask(ImageRenderer filter, int width, int height) {
        this.filter = filter;
        this.width = width;
        this.height = height;
    }

    @Override
    public void run() {
        // The current id is passed in and the returned id stored back.
        filter.textureId = TextureUtils.loadTexture(filter.pixelBuffer, width, height, filter.textureId);

        // Size is updated only when it changes.
        if (filter.imageWidth != width || filter.imageHeight != height) {
            filter.imageWidth = width;
            filter.imageHeight = height;
        }
        filter.adjustVertices();
    }
}
