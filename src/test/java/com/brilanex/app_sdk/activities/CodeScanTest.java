package com.brilanex.app_sdk.activities;

import static org.junit.Assert.assertEquals;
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
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;

import stubs.device.CameraStandIn;
import stubs.server.StandInServer;

/** QR codes and barcodes played into the scanner, for a host with and without a scanner callback. */
@RunWith(RobolectricTestRunner.class)
public class CodeScanTest {

    private static final String URL = "https://www.example.com/brilanex";

    /** A host whose init callback is not a BrilanexScannerCallback, so the scanner's default one runs. */
    static class PlainHost implements BrilanexInitCallback {
        @Override public void onBrilanexAppLoadSuccess() { }
        @Override public void onBrilanexAppLoadFailed(String message) { }
        @Override public void brilanexError(Error error) { }
        @Override public void permissionError(String permissionName, String reason) { }
    }

    private CameraStandIn camera;

    private void openWithPlainHost() throws Exception {
        Application app = (Application) RuntimeEnvironment.getApplication();
        StandInServer.start().reset();
        TestHost.init("demo-app-key");
        Field instance = Brilanex.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null);
        Brilanex.init(app, "demo-app-key", new PlainHost());
        enableBarcodes();
        CameraStandIn.prepareDevice(app);
        BrilanexScannerActivity scanner = Robolectric.buildActivity(BrilanexScannerActivity.class).setup().visible().get();
        ScannerRun.settle();
        camera = new CameraStandIn(scanner);
        camera.startSurface(480, 640);
    }

    private void play(String picture, int frames) throws Exception {
        camera.show(new File("stubs/pictures/" + picture));
        for (int frame = 0; frame < frames; frame++) {
            camera.drawFrame();
            ScannerRun.settle();
        }
    }

    private static void enableBarcodes() {
        RuntimeEnvironment.getApplication().getSharedPreferences("Brilanex_preferences", 0).edit()
                .putBoolean("scanner_barcode_enabled", true).commit();
    }

    @Test
    public void qrUrlGoesToTheHostCallbackAndTheCollector() throws Exception {
        ScannerRun run = ScannerRun.open().play("qr_url.png", 8);
        assertTrue(run.host.calls.toString(), run.host.calls.contains("detect:QR:" + URL + ":null"));
        List<Map<String, Object>> events = run.server.awaitEvents("DetectedCodeMarker", 1, 5000);
        assertEquals(1, events.size());
        assertTrue(events.get(0).toString(), events.get(0).toString().contains(URL));
    }

    @Test
    public void qrUrlOpensWithTheDefaultCallback() throws Exception {
        openWithPlainHost();
        play("qr_url.png", 8);
        Intent intent = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(URL, intent.getDataString());
    }

    @Test
    public void barcodeTextGoesToTheHostCallback() throws Exception {
        org.robolectric.shadows.ShadowLog.stream = System.out;
        ScannerRun run = ScannerRun.open();
        enableBarcodes();
        run.camera.show(new File("stubs/pictures/barcode_text.png"));
        Object ba0 = com.brilanex.app_sdk.utils.BarcodeAnalyzer.getInstance();
        Field pf = ba0.getClass().getDeclaredField("mIsProcessing"); pf.setAccessible(true);
        Field tf = ba0.getClass().getDeclaredField("mThread"); tf.setAccessible(true);
        Field bf = ba0.getClass().getDeclaredField("mBuffer"); bf.setAccessible(true);
        for (int i = 0; i < 8; i++) {
            run.camera.drawFrame();
            java.nio.ByteBuffer bb = (java.nio.ByteBuffer) bf.get(ba0);
            long sum = 0; if (bb != null) { for (int k = 0; k < bb.capacity(); k++) sum += bb.get(k) & 0xff; }
            Thread t = (Thread) tf.get(ba0);
            System.out.println("DBG frame " + i + " processing=" + pf.get(ba0) + " thread=" + (t == null ? null : t.getName() + "/" + t.getState()) + " last=" + ((com.brilanex.app_sdk.utils.BarcodeAnalyzer) ba0).lastFormat + " refresh=" + com.brilanex.app_sdk.data.SettingsHelper.getInstance().refreshPending + " sum=" + sum + " cap=" + (bb == null ? 0 : bb.capacity()));
            ScannerRun.settle();
        }
        Object ba = com.brilanex.app_sdk.utils.BarcodeAnalyzer.getInstance();
        Field f = ba.getClass().getDeclaredField("mDetectionType"); f.setAccessible(true);
        Field w = ba.getClass().getDeclaredField("mWidth"); w.setAccessible(true);
        Field h = ba.getClass().getDeclaredField("mHeight"); h.setAccessible(true);
        Field b = ba.getClass().getDeclaredField("mBuffer"); b.setAccessible(true);
        {
            java.nio.ByteBuffer bb = (java.nio.ByteBuffer) bf.get(ba0); bb.rewind();
            android.graphics.Bitmap bm = android.graphics.Bitmap.createBitmap(176, 258, android.graphics.Bitmap.Config.ARGB_8888);
            bm.copyPixelsFromBuffer(bb);
            int[] px = new int[176 * 258]; bm.getPixels(px, 0, 176, 0, 0, 176, 258);
            System.out.println("DBG px row130: " + Integer.toHexString(px[130 * 176 + 10]) + " " + Integer.toHexString(px[130 * 176 + 20]) + " " + Integer.toHexString(px[130 * 176 + 88]) + " bytes " + bb.get(130*176*4+80) + "," + bb.get(130*176*4+81)+ "," + bb.get(130*176*4+82)+ "," + bb.get(130*176*4+83) + " mode " + org.robolectric.annotation.GraphicsMode.class);
            StringBuilder line = new StringBuilder();
            for (int x = 0; x < 176; x++) line.append((px[130 * 176 + x] & 0xff) + ((px[130*176+x]>>8)&0xff) < 200 ? '#' : '.');
            System.out.println("DBG line " + line);
            for (int mask : new int[]{0, 1775, 1}) {
                long t0 = System.currentTimeMillis();
                android.util.SparseArray<com.google.android.gms.vision.barcode.Barcode> r = new com.google.android.gms.vision.barcode.BarcodeDetector.Builder(null).setBarcodeFormats(mask).build().detect(new com.google.android.gms.vision.Frame.Builder().setBitmap(bm).build());
                System.out.println("DBG detect mask " + mask + " -> " + (r.size() > 0 ? r.valueAt(0).displayValue : "none") + " in " + (System.currentTimeMillis() - t0) + "ms");
            }
        }
        System.out.println("DBG enabled=" + com.brilanex.app_sdk.data.SettingsHelper.getInstance().isBarcodeScannerEnabled() + " type=" + f.get(ba) + " w=" + w.get(ba) + " h=" + h.get(ba));
        java.nio.ByteBuffer buf = (java.nio.ByteBuffer) b.get(ba); buf.rewind();
        android.graphics.Bitmap bm = android.graphics.Bitmap.createBitmap((int) w.get(ba), (int) h.get(ba), android.graphics.Bitmap.Config.ARGB_8888);
        bm.copyPixelsFromBuffer(buf);
        try (java.io.FileOutputStream out = new java.io.FileOutputStream("/tmp/qr_dbg.png")) { bm.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out); }
        assertTrue(run.host.calls.toString(), run.host.calls.contains("detect:Barcode:BRX-12345:null"));
    }

    @Test
    public void textIsToastedAndScanningResumesWithTheDefaultCallback() throws Exception {
        openWithPlainHost();
        play("barcode_text.png", 8);
        assertEquals("Barcode: BRX-12345", ShadowToast.getTextOfLatestToast());
        play("qr_text.png", 8);
        assertEquals("Barcode: Hello Brilanex", ShadowToast.getTextOfLatestToast());
    }
}
