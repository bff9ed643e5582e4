package com.brilanex.sdk;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.time.Duration;

import stubs.device.CameraStandIn;

@RunWith(RobolectricTestRunner.class)
public class ScannerTest {

    static Object getField(Class<?> c, Object o, String n) throws Exception { java.lang.reflect.Field f = c.getDeclaredField(n); f.setAccessible(true); return f.get(o); }

    @Test
    public void scansTheMarkerPicture() throws Exception {
        org.robolectric.shadows.ShadowLog.stream = System.out;
        TestHost host = TestHost.init("demo-app-key");
        CameraStandIn.prepareDevice((Application) RuntimeEnvironment.getApplication());
        ActivityController<BrilanexScannerActivity> controller = Robolectric.buildActivity(BrilanexScannerActivity.class).setup();
        ShadowLooper.idleMainLooper();
        CameraStandIn camera = new CameraStandIn(controller.get());
        camera.show(new File("stubs/pictures/marker.png"));
        camera.startSurface(480, 640);
        ShadowLooper.idleMainLooper(2, java.util.concurrent.TimeUnit.SECONDS);
        for (int i = 0; i < 3; i++) {
            camera.drawFrame();
            com.brilanex.analyzer.gpu.ImageRenderer r = (com.brilanex.analyzer.gpu.ImageRenderer) getField(android.opengl.GLSurfaceView.class, controller.get().findViewById(com.brilanex.app_sdk.R.id.surfaceView), "mRenderer");
            System.out.println("FRAME readX=" + r.readX + " readY=" + r.readY + " w=" + r.readWidth + " h=" + r.readHeight + " listeners=" + r.readListeners.size() + " refresh=" + com.brilanex.app_sdk.data.SettingsHelper.getInstance().refreshPending + " log=" + com.brilanex.analyzer.JniConnector.getInstance().getCoreLog());
            ShadowLooper.idleMainLooper();
        }
        System.out.println("CALLS " + host.calls);
        assertEquals(1, host.calls.size());
    }
}
