package app.state;

/**
 * Plain mutable holder of per-frame timing, samples and labels; starts inactive.
 */
public final class FrameState {
    public int[] samples;
    public long startNanos;
    public long endNanos;
    public long elapsedNanos;

    public String label;
    public String tag;

    public String description;

    public boolean active = false;
}
