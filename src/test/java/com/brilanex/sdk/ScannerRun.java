package com.brilanex.sdk;

import android.app.Application;
import android.view.View;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.concurrent.TimeUnit;

import stubs.device.CameraStandIn;
import stubs.server.StandInServer;

/** The scanner screen as a user opens it: SDK started, stand-in servers up, device ready. */
public final class ScannerRun {
    public final TestHost host;
    public final StandInServer server;
    public final ActivityController<BrilanexScannerActivity> controller;
    public final CameraStandIn camera;

    private ScannerRun(TestHost host, StandInServer server) throws Exception {
        this.host = host;
        this.server = server;
        controller = Robolectric.buildActivity(BrilanexScannerActivity.class).setup().visible();
        settle();
        camera = new CameraStandIn(controller.get());
        camera.startSurface();
    }

    /** Opens the scanner for a host whose init callback is the recording TestHost. */
    public static ScannerRun open() throws Exception {
        return open("demo-app-key");
    }

    public static ScannerRun open(String token) throws Exception {
        StandInServer server = StandInServer.start();
        server.reset();
        TestHost host = TestHost.init(token);
        CameraStandIn.prepareDevice((Application) RuntimeEnvironment.getApplication());
        return new ScannerRun(host, server);
    }

    /** Plays a shipped picture from stubs/pictures for some frames, letting the UI run between them. */
    public ScannerRun play(String picture, int frames) throws Exception {
        camera.show(new File("stubs/pictures/" + picture));
        for (int frame = 0; frame < frames; frame++) {
            camera.drawFrame();
            settle();
        }
        return this;
    }

    /** Runs what the main thread and the SDK's worker threads have queued. */
    public static void settle() throws InterruptedException {
        for (int i = 0; i < 5; i++) {
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
            Thread.sleep(100);
        }
    }

    public <T extends View> T view(int id) {
        return controller.get().findViewById(id);
    }
}
