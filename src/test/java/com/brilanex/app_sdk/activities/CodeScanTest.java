/*
 * Drives BrilanexScannerActivity with pictures fed through CameraStandIn and checks what a decoded
 * code leads to. Tests whose host records its calls go through ScannerRun.open, then read those
 * calls and the events the StandInServer collected. Tests of the scanner's own callback call
 * openWithPlainHost instead, which sets the camera field that play draws through, so it must run
 * before play. Each drawn frame is followed by ScannerRun.settle so one frame's analysis finishes
 * before the next frame is drawn.
 */
package com.brilanex.app_sdk.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;

import com.brilanex.sdk.Brilanex;
import com.brilanex.sdk.BrilanexInitCallback;
import com.brilanex.sdk.BrilanexScannerActivity;
import com.brilanex.sdk.ScannerRun;
import com.brilanex.sdk.TestHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;

import stubs.device.CameraStandIn;
import stubs.server.StandInServer;

/**
 * QR codes and barcodes played into the scanner, for a host with and without a scanner callback.
 * The screen matches the 480x640 camera surface: on Robolectric's default 320x470 screen the read
 * rectangle is so small that the 1D barcode's bars merge.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h640dp")
public class CodeScanTest {

    /**
     * The address held in qr_url.png, expected both in the host's detect call and in the intent
     * the default callback starts.
     */
    private static final String URL = "https://www.example.com/brilanex";

    /** A host whose init callback is not a BrilanexScannerCallback, so the scanner's own one runs. */
    static class PlainHost implements BrilanexInitCallback {
        @Override public void onBrilanexAppLoadSuccess() { }
        @Override public void onBrilanexAppLoadFailed(String message) { }
        @Override public void brilanexError(Error error) { }
        @Override public void permissionError(String permissionName, String reason) { }
    }

    /**
     * Set by openWithPlainHost and used by play, so it is null until that method has run.
     */
    private CameraStandIn camera;

    private void openWithPlainHost() throws Exception {
        Application app = (Application) RuntimeEnvironment.getApplication();
        // Clears what the StandInServer recorded before the app key is registered again.
        StandInServer.start().reset();
        TestHost.init("demo-app-key");
        // Clears Brilanex's static mInstance so the Brilanex.init below starts from no instance
        // and takes PlainHost as its callback, rather than keeping what TestHost.init set up.
        Field instance = Brilanex.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null);
        Brilanex.init(app, "demo-app-key", new PlainHost());
        CameraStandIn.prepareDevice(app);
        BrilanexScannerActivity scanner = Robolectric.buildActivity(BrilanexScannerActivity.class).setup().visible().get();
        // Lets the scanner's startup work finish before the camera surface is attached to it.
        ScannerRun.settle();
        camera = new CameraStandIn(scanner);
        camera.startSurface();
    }

    /**
     * Shows one picture and draws it frames times, settling after each frame; the tests pass 6 or
     * 8 frames so the scanner reads the same picture several times.
     */
    private void play(String picture, int frames) throws Exception {
        camera.show(new File("stubs/pictures/" + picture));
        for (int frame = 0; frame < frames; frame++) {
            camera.drawFrame();
            ScannerRun.settle();
        }
    }

    @Test
    public void qrUrlGoesToTheHostCallbackAndTheCollector() throws Exception {
        ScannerRun run = ScannerRun.open().play("qr_url.png", 6);
        // A detection is recorded as detect:type:text:extra, here QR, the URL and null; the whole
        // call list is the failure message.
        assertTrue(run.host.calls.toString(), run.host.calls.contains("detect:QR:" + URL + ":null"));
        // Waits, up to the 5000 limit, for exactly one DetectedCodeMarker event, which must carry
        // the URL.
        List<Map<String, Object>> events = run.server.awaitEvents("DetectedCodeMarker", 1, 5000);
        assertEquals(1, events.size());
        assertTrue(events.get(0).toString(), events.get(0).toString().contains(URL));
    }

    @Test
    public void qrUrlOpensWithTheDefaultCallback() throws Exception {
        openWithPlainHost();
        play("qr_url.png", 6);
        // With PlainHost the scanner's own callback opens the URL as an ACTION_VIEW intent, taken
        // here from the application's started-activity queue.
        Intent intent = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(URL, intent.getDataString());
    }

    @Test
    public void barcodeIsScannedOnlyOnceEnabledInTheSettings() throws Exception {
        ScannerRun run = ScannerRun.open().play("barcode_text.png", 8);
        // With the default settings the barcode picture leads to no detect call at all.
        assertFalse(run.host.calls.toString(), run.host.calls.toString().contains("detect:"));
        com.brilanex.app_sdk.data.SettingsHelper.getInstance().getSdkPrefs().edit().putBoolean("scanner_barcode_enabled", true).apply();
        // Pausing and resuming after turning on scanner_barcode_enabled lets the scanner take up
        // the new setting before the same picture is played again.
        run.controller.pause().resume();
        run.play("barcode_text.png", 8);
        assertTrue(run.host.calls.toString(), run.host.calls.contains("detect:Barcode:BRX-12345:null"));
    }

    @Test
    public void textIsToastedAndScanningResumesWithTheDefaultCallback() throws Exception {
        openWithPlainHost();
        // Eight frames of the same text code: the default callback toasts the text and resumes
        // scanning, so later frames toast it again.
        play("qr_text.png", 8);
        assertEquals("Barcode: Hello Brilanex", ShadowToast.getTextOfLatestToast());
        // scanning resumed after the toast, so the code still in view is scanned again
        assertTrue(ShadowToast.shownToastCount() > 1);
    }
}
