/*
 * Process-wide holder for the Android context, a handler and a cached screen size, reached through
 * getInstance, which fails until instance has been assigned. It also picks runtime permissions by
 * API level. Those permissions gate a public Pictures subfolder named after the app label. Two
 * shared date formats sit alongside.
 */
package com.brilanex.app_sdk.data;

import android.Manifest;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.provider.Settings;
import android.view.Display;
import android.view.WindowManager;

import androidx.core.content.ContextCompat;

import com.brilanex.app_sdk.loggers.Log;

import java.io.File;
import java.text.SimpleDateFormat;

@SuppressWarnings("unused")
public final class GlobalData {

    /**
     * Uses only dashes and an underscore between fields, so the text has no colon or slash and can
     * go in file names. displayDateFormat below is for on-screen text.
     */
    public static final SimpleDateFormat fileTimestampFormat = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss");
    public static final SimpleDateFormat displayDateFormat   = new SimpleDateFormat("dd-MM-yyyy,HH:mm");

    //region Permissions
    public static String[] getRequiredPermissions() {
        String[] permissions;
        // API 33 and later swap the storage permissions for separate media read permissions, while
        // older levels need external storage write and read. The camera is required on every
        // level.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            permissions = new String[]{
                    Manifest.permission.CAMERA,
                    Manifest.permission.READ_MEDIA_VIDEO,
                    Manifest.permission.READ_MEDIA_AUDIO,
                    Manifest.permission.READ_MEDIA_IMAGES
            };
        } else {
            permissions = new String[]{
                    Manifest.permission.CAMERA,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.READ_EXTERNAL_STORAGE
            };
        }

        return permissions;
    }

    public static GlobalData instance;

    /**
     * Throws a RuntimeException whose message names the init call while instance is still null.
     * Any code that reaches context through here needs that initialization first.
     */
    public static GlobalData getInstance() {
        if (instance == null) {
            throw new RuntimeException("Brilanex is not initialized.\nPlease run Brilanex.init(Application application,int appID,String appToken,BrilanexInitCallback callback) first");
        }

        return instance;
    }

    public final String  tag = this.getClass().getSimpleName();

    public enum FramesProcessType {
        Single,
        ContinuesOnClick,
        Continues
    }

    public GlobalData() {
    }

    public final Context getContext() {
        return context;
    }
    public Context       context;

    /**
     * Reads the secure setting ANDROID_ID through context, which must already be set.
     */
    public final String getAndroidId() {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public Handler handler;

    public final Handler getHandler() {
        return handler;
    }

    /**
     * -1 means not measured yet. The getters below measure once and then return any positive
     * cached size.
     */
    public int screenWidth  = -1;
    public int screenHeight = -1;

    @SuppressWarnings("deprecation")
    public final int getScreenHeight() {
        if (screenHeight > 0) return screenHeight;

        // Before API 13 the display's own getHeight is used, and later levels fill a Point through
        // getSize. Both calls are deprecated, hence the suppression.
        Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        int sdkVersion = Build.VERSION.SDK_INT;

        if (sdkVersion < Build.VERSION_CODES.HONEYCOMB_MR2) {
            // Stored on the shared instance, so later calls on it return the cached value without
            // querying the display.
            GlobalData.instance.screenHeight = display.getHeight();
        } else {
            Point size = new Point();
            display.getSize(size);
            GlobalData.instance.screenHeight = size.y;
        }

        return screenHeight;
    }

    @SuppressWarnings("deprecation")
    public final int getScreenWidth() {
        // Same measuring and caching as getScreenHeight, using the x size.
        if (screenWidth > 0) return screenWidth;

        Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        int sdkVersion = Build.VERSION.SDK_INT;

        if (sdkVersion < Build.VERSION_CODES.HONEYCOMB_MR2) {
            GlobalData.instance.screenWidth = display.getWidth();
        } else {
            Point size = new Point();
            display.getSize(size);
            GlobalData.instance.screenWidth = size.x;
        }

        return screenWidth;
    }

    /**
     * True only for two fixed package names.
     */
    public final boolean isBrilanexPackage() {
        return (context.getPackageName().equals("com.brilanex.app")
                || context.getPackageName().equals("com.brilanex.sodyont"));
    }

    public final File getAppPicturesDir(){
        //region check permissions
        GlobalData.getInstance();
        boolean hasAllPermissions = true;

        // Any single permission not granted from the API-specific set makes the method return null
        // without touching storage.
        for (String permission: getRequiredPermissions()){
            if (ContextCompat.checkSelfPermission(context, permission)
                    != PackageManager.PERMISSION_GRANTED){
                hasAllPermissions = false;
                break;
            }
        }
        //endregion

        if (!hasAllPermissions)
            return null;

        String picturesPath = Environment.
                getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES) +
                File.separator;

        // The app label, falling back to "Brilanex" when none is set
        GlobalData dataInstance = GlobalData.getInstance();
        ApplicationInfo applicationInfo = dataInstance.context.getApplicationInfo();
        int stringId = applicationInfo.labelRes;
        // A labelRes of 0 means there is no string resource. The plain label is then used, or a
        // fixed name when that is null too.
        String appName = stringId == 0 ? (applicationInfo.nonLocalizedLabel != null ? applicationInfo.nonLocalizedLabel.toString() : "Brilanex")
                :dataInstance.context.getString(stringId);

        String path = picturesPath + appName;

        File dir = new File(path);
        // mkdirs returns false for a folder that already exists, so the exists() check keeps an
        // existing folder from counting as a failure.
        if (dir.mkdirs() || dir.exists()) {
            return dir;
        }

        Log.error("CameraSample", "failed to create directory");
        return null;
    }
}
