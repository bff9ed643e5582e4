package example;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.brilanex.sdk.Brilanex;
import com.brilanex.sdk.BrilanexScannerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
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

    @Test
    public void start() throws Exception {
        StandInServer server = StandInServer.start();
        System.out.println("[start] SDK initialized: " + Brilanex.isInitialized());
        CameraStandIn.prepareDevice((Application) RuntimeEnvironment.getApplication());
        ActivityController<BrilanexScannerActivity> scanner =
                Robolectric.buildActivity(BrilanexScannerActivity.class).setup().visible();
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        saveScreen(scanner.get().getWindow().getDecorView(), new File("target/scanner.png"));

        CameraStandIn camera = new CameraStandIn(scanner.get());
        camera.startSurface(480, 640);
        for (String picture : System.getProperty("pictures", "stubs/pictures/marker.png").split(",")) {
            System.out.println("[start] camera shows " + picture);
            camera.show(new File(picture));
            for (int frame = 0; frame < 5; frame++) {
                camera.drawFrame();
                ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
            }
        }
        Thread.sleep(1000);
        System.out.println("[start] requests the servers saw:");
        for (String request : server.requests())
            System.out.println("  " + request);
        System.out.println("[start] events the collector got: " + server.events().size());
    }

    private static void saveScreen(View root, File file) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("[start] scanner screen saved to " + file);
    }
}
