/*
 * Stand-in for the phone's camera and GL thread, for running the scanner under Robolectric.
 * Robolectric's camera opens but draws no frame and no GL thread runs, so this plays a picture
 * into the scanner's own ImageRenderer: onSurfaceCreated, onSurfaceChanged and onDrawFrame, with
 * a GL10 whose glReadPixels copies the asked area of the surface, where the picture fills the
 * view (rows from the bottom as on a phone). Every other GL call does nothing. It also sets up
 * the rest of the device the SDK looks at, such as the apps that take its links and captures.
 */
package stubs.device;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ConfigurationInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraMetadata;
import android.provider.MediaStore;
import android.util.Size;
import android.opengl.GLSurfaceView;

import com.brilanex.app_sdk.R;
import com.brilanex.app_sdk.data.GlobalData;

import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.StreamConfigurationMapBuilder;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;

import javax.microedition.khronos.opengles.GL10;

public final class CameraStandIn {

    /**
     * The device's part before the scanner opens: a back camera (for both camera APIs), GL ES 2,
     * granted permissions, a media player that plays any sound for 100 ms, and the apps a phone has
     * that the SDK looks up: a browser for http and https links and a camera app for photos and videos.
     */
    public static void prepareDevice(Application application) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, info);
        Camera camera = Camera.open(0);
        Camera.Parameters parameters = camera.getParameters();
        parameters.setWhiteBalance(Camera.Parameters.WHITE_BALANCE_AUTO);
        parameters.set("zoom-supported", "true");
        parameters.set("max-zoom", "10");
        parameters.set("zoom", "0");
        camera.setParameters(parameters);
        camera.release();
        CameraCharacteristics camera2 = ShadowCameraCharacteristics.newCameraCharacteristics();
        Shadows.shadowOf(camera2).set(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL, CameraMetadata.INFO_SUPPORTED_HARDWARE_LEVEL_FULL);
        Shadows.shadowOf(camera2).set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP,
                StreamConfigurationMapBuilder.newBuilder().addOutputSize(new Size(1920, 1080)).build());
        Shadows.shadowOf((CameraManager) application.getSystemService(Context.CAMERA_SERVICE)).addCamera("0", camera2);
        ConfigurationInfo configuration = new ConfigurationInfo();
        configuration.reqGlEsVersion = 0x20000;
        Shadows.shadowOf((ActivityManager) application.getSystemService(Context.ACTIVITY_SERVICE))
                .setDeviceConfigurationInfo(configuration);
        Shadows.shadowOf(application).grantPermissions(GlobalData.getRequiredPermissions());
        Shadows.shadowOf(application).grantPermissions(Manifest.permission.CALL_PHONE);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(100, 0));
        installApp(application, Intent.ACTION_VIEW, "http");
        installApp(application, Intent.ACTION_VIEW, "https");
        installApp(application, MediaStore.ACTION_IMAGE_CAPTURE, null);
        installApp(application, MediaStore.ACTION_VIDEO_CAPTURE, null);
    }

    /** An app on the device that takes the action (for links, with the scheme). */
    public static void installApp(Application application, String action, String scheme) {
        ComponentName app = new ComponentName("com.example." + action, "App");
        Shadows.shadowOf(application.getPackageManager()).addActivityIfNotPresent(app);
        IntentFilter filter = new IntentFilter(action);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        if (scheme != null) filter.addDataScheme(scheme);
        Shadows.shadowOf(application.getPackageManager()).addIntentFilterForActivity(app, filter);
    }

    private final GLSurfaceView view;
    private final GLSurfaceView.Renderer renderer;
    private final GL10 gl;
    private int[] picture;
    private int pictureWidth;
    private int pictureHeight;
    private int surfaceWidth;
    private int surfaceHeight;

    /** Takes the renderer the scanner gave its GLSurfaceView, as the GL thread does. */
    public CameraStandIn(Activity scanner) throws ReflectiveOperationException {
        view = scanner.findViewById(R.id.surfaceView);
        Field field = GLSurfaceView.class.getDeclaredField("mRenderer");
        field.setAccessible(true);
        renderer = (GLSurfaceView.Renderer) field.get(view);
        gl = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[]{GL10.class},
                (proxy, method, args) -> {
                    if (method.getName().equals("glReadPixels"))
                        readPixels((int) args[0], (int) args[1], (int) args[2], (int) args[3], (ByteBuffer) args[6]);
                    Class<?> type = method.getReturnType();
                    return type == int.class ? 0 : type == boolean.class ? false : null;
                });
    }

    /** What the camera sees from now on. */
    public void show(File pictureFile) throws IOException {
        Bitmap bitmap;
        try (FileInputStream in = new FileInputStream(pictureFile)) {
            bitmap = BitmapFactory.decodeStream(in);
        }
        pictureWidth = bitmap.getWidth();
        pictureHeight = bitmap.getHeight();
        picture = new int[pictureWidth * pictureHeight];
        bitmap.getPixels(picture, 0, pictureWidth, 0, 0, pictureWidth, pictureHeight);
    }

    /** The GL surface comes up with the view's size. */
    public void startSurface() {
        surfaceWidth = view.getWidth();
        surfaceHeight = view.getHeight();
        renderer.onSurfaceCreated(gl, null);
        renderer.onSurfaceChanged(gl, surfaceWidth, surfaceHeight);
    }

    /** One camera frame drawn by the GL thread. */
    public void drawFrame() {
        renderer.onDrawFrame(gl);
    }

    /**
     * The area from (readX, readY), counted from the surface's bottom-left corner as glReadPixels
     * does. The picture fits the surface, centred on white.
     */
    private void readPixels(int readX, int readY, int width, int height, ByteBuffer pixels) {
        float scale = Math.min((float) surfaceWidth / pictureWidth, (float) surfaceHeight / pictureHeight);
        int left = (int) (surfaceWidth - pictureWidth * scale) / 2;
        int top = (int) (surfaceHeight - pictureHeight * scale) / 2;
        for (int row = 0; row < height; row++) {
            int fromTop = surfaceHeight - 1 - readY - row;
            int y = (int) ((fromTop - top) / scale);
            for (int column = 0; column < width; column++) {
                int x = (int) ((readX + column - left) / scale);
                boolean inside = x >= 0 && x < pictureWidth && y >= 0 && y < pictureHeight && readX + column >= left && fromTop >= top;
                int argb = inside ? picture[y * pictureWidth + x] : 0xffffffff;
                pixels.put((byte) (argb >> 16)).put((byte) (argb >> 8)).put((byte) argb).put((byte) (argb >>> 24));
            }
        }
    }
}
