package app.ui;

/**
 * Holds a shared instance.
 */
public final class SharedInstanceHolder {
    /**
     * Never assigned in this class, so it stays null until a caller sets it.
     */
    public static SharedInstanceHolder instance;
}
