package app.state;

/**
 * Plain mutable holder of per-frame timing in milliseconds, samples, core log and barcode result.
 */
public final class FrameState {
    public int[] samples;
    public long startMillis;
    public long analyzeStartMillis;
    public long endMillis;

    public String coreLog;
    public String barcodeText;

    public String barcodeFormat;

    public boolean fixateExposure = false;
}
