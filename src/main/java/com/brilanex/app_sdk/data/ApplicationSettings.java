/*
 * Holds minimum valid and current version strings for two platforms, each starting at "0", and
 * stored as a serialized file through PersistentObject.
 */
package com.brilanex.app_sdk.data;

public class ApplicationSettings extends PersistentObject<ApplicationSettings> {
    public String MinAndroidValidVersion = "0";
    public String MinIphoneValidVersion = "0";
    public String CurrentAndroidVersion = "0";
    public String CurrentIphoneVersion = "0";
    @Override
    public void copy(ApplicationSettings data) {
        // A null source, which load passes when no file could be read, keeps the current values.
        if (data==null) return;
        MinAndroidValidVersion = data.MinAndroidValidVersion;
        MinIphoneValidVersion = data.MinIphoneValidVersion;
        CurrentAndroidVersion = data.CurrentAndroidVersion;
        CurrentIphoneVersion = data.CurrentIphoneVersion;
    }
}
