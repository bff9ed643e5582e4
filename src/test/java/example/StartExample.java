package example;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.brilanex.sdk.Brilanex;
import com.brilanex.sdk.BrilanexScannerActivity;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

import stubs.device.CameraStandIn;
import stubs.server.StandInServer;

/**
 * The README's start: Robolectric hosts HostApplication (which inits the SDK), the stand-in servers
 * run, the scanner screen opens and the camera stand-in plays the pictures given in -Dpictures.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = HostApplication.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartExample {

    /** The stand-in servers come up before Robolectric creates the host app, whose onCreate inits the SDK. */
    @BeforeClass
    public static void startServers() {
        StandInServer.start();
    }

    @Test
    public void start() throws Exception {
        // Called again to get a handle to the server for reading its logs at the end.
        StandInServer server = StandInServer.start();
        System.out.println("[start] SDK initialized: " + Brilanex.isInitialized());
        CameraStandIn.prepareDevice((Application) RuntimeEnvironment.getApplication());
        ActivityController<BrilanexScannerActivity> scanner =
                Robolectric.buildActivity(BrilanexScannerActivity.class).setup().visible();
        // Three seconds of main-looper time let the scanner settle before its window is drawn to a
        // file.
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        saveScreen(scanner.get().getWindow().getDecorView(), new File("target/scanner.png"));

        CameraStandIn camera = new CameraStandIn(scanner.get());
        camera.startSurface();
        // The property is a comma-separated list of paths; without it, only the default page
        // picture is played.
        for (String picture : System.getProperty("pictures", "stubs/pictures/marker_page.png").split(",")) {
            System.out.println("[start] camera shows " + picture);
            camera.show(new File(picture));
            for (int frame = 0; frame < 5; frame++) {
                camera.drawFrame();
                ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
            }
            // The real one-second sleep gives the SDK's worker threads time; the idle after it
            // runs what they posted to the main thread.
            Thread.sleep(1000);
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
            openNextScreen(scanner.get());
        }
        Thread.sleep(1000);
        System.out.println("[start] requests the servers saw:");
        for (String request : server.requests())
            System.out.println("  " + request);
        System.out.println("[start] events the collector got: " + server.events().size());
    }

    /** Robolectric starts no activity by itself: this opens the one the scanner started, as Android would. */
    @SuppressWarnings("unchecked")
    private static void openNextScreen(Activity scanner) throws Exception {
        Intent next = Shadows.shadowOf(scanner).getNextStartedActivity();
        // An intent with no component, such as an implicit link, cannot be built as an activity
        // here, so only its action and data are printed.
        if (next == null || next.getComponent() == null) {
            System.out.println("[start] screen opened: " + (next == null ? "none" : next.getAction() + " " + next.getData()));
            return;
        }
        Class<? extends Activity> screen = (Class<? extends Activity>) Class.forName(next.getComponent().getClassName());
        // The started intent is passed on, so the opened screen gets the same data and extras.
        Activity opened = Robolectric.buildActivity(screen, next).setup().visible().get();
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        System.out.println("[start] screen opened: " + screen.getSimpleName());
        saveScreen(opened.getWindow().getDecorView(), new File("target/" + screen.getSimpleName() + ".png"));
    }

    private static void saveScreen(View root, File file) throws Exception {
        // The bitmap takes the root view's laid-out size; createBitmap throws if either side is
        // zero.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality value of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("[start] screen saved to " + file);
    }
}
