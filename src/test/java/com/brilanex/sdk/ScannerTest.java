package com.brilanex.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.hardware.Camera;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.CaptureRequest;
import android.os.SystemClock;
import android.os.Vibrator;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.brilanex.analyzer.MarkerInfo;
import com.brilanex.analyzer.camera.Camera2Container;
import com.brilanex.app_sdk.R;
import com.brilanex.app_sdk.data.DataManager;
import com.brilanex.app_sdk.data.SettingsHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowCamera;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class ScannerTest {

    /**
     * The marker id the tests expect from marker.png and marker_right.png; cmsAsked looks for it
     * in the content request path.
     */
    private static final String MARKER_ID = "33123545326";

    private static boolean vibrated() {
        Vibrator vibrator = (Vibrator) RuntimeEnvironment.getApplication().getSystemService(Context.VIBRATOR_SERVICE);
        // The shadow keeps only the last vibration length, so any later vibrate with another
        // length makes this false.
        return Shadows.shadowOf(vibrator).getMilliseconds() == 75;
    }

    private static boolean cmsAsked(ScannerRun run, String markerId) {
        // Every request logged since open counts, including those from an earlier play in the same
        // test.
        for (String request : run.server.requests())
            if (request.contains("/content/marker/" + markerId))
                return true;
        return false;
    }

    @Test
    public void opensWithCameraViewControlsAndSyncedSettings() throws Exception {
        ScannerRun run = ScannerRun.open();
        assertTrue(run.view(R.id.surfaceView).isShown());
        assertTrue(run.view(R.id.left).isShown());
        // The settings sync is recognised by a request that contains both the "Robolectric$" text
        // and the preferences file name.
        assertTrue(run.server.requests().stream().anyMatch(r -> r.contains("Robolectric$") && r.contains("Brilanex_preferences.xml")));
        // 0 is the default for a missing key, so a positive TIMESTAMP shows the sync stored its
        // time.
        assertTrue(SettingsHelper.getInstance().application.getSharedPreferences("SavedPrefsInfo", 0).getLong("TIMESTAMP", 0) > 0);
    }

    @Test
    public void findsTheMarkerAndStartsItsWebAd() throws Exception {
        ScannerRun run = ScannerRun.open();
        // The scanner is already open, so initialize() is called to re-read the view mode written
        // here.
        SettingsHelper.getInstance().getSdkPrefs().edit().putString("marker_image_view_mode", "1").apply();
        SettingsHelper.getInstance().initialize();
        run.play("marker.png", 4);
        assertTrue(vibrated());
        ViewGroup markerImage = run.view(R.id.marker_wrapper);
        assertEquals(View.VISIBLE, markerImage.getVisibility());
        View firstCell = ((ViewGroup) markerImage.getChildAt(0)).getChildAt(0);
        // The test expects the first cell of the drawn marker grid to use palette entry 1.
        assertEquals(MarkerInfo.COLOR_PALETTE[1], ((ColorDrawable) firstCell.getBackground()).getColor());
        assertTrue(cmsAsked(run, MARKER_ID));
        // awaitEvents waits up to 5000 ms; size 1 shows one DetectedMarker event over the four
        // frames the marker was shown.
        assertEquals(1, run.server.awaitEvents("DetectedMarker", 1, 5000).size());
    }

    @Test
    public void ignoredMarkerAndPlainPictureAreNotScannedAndTheNextMarkerIs() throws Exception {
        ScannerRun run = ScannerRun.open();
        // The id goes into the persistent ignore set before any frame is played.
        SettingsHelper.getInstance().getPersistentPrefs().edit()
                .putStringSet("ignore_markers", Collections.singleton(MARKER_ID)).apply();
        // The ignored marker and then a picture with no marker must produce neither a vibration
        // nor a content request.
        run.play("marker.png", 4).play("no_marker.png", 3);
        assertFalse(vibrated());
        assertFalse(cmsAsked(run, MARKER_ID));
        // A different marker after the ignored one must still be scanned, so ignoring works per
        // id.
        run.play("marker_link.png", 4);
        assertTrue(vibrated());
        assertTrue(cmsAsked(run, "33123456654"));
    }

    @Test
    public void scanningGoesOnWithWebAdsOff() throws Exception {
        ScannerRun run = ScannerRun.open();
        SettingsHelper.getInstance().getSdkPrefs().edit()
                .putString("webad_env", String.valueOf(SettingsHelper.BrilanexAdEnv.NATIVE.ordinal())).apply();
        run.play("marker.png", 4);
        assertTrue(vibrated());
        ((Vibrator) RuntimeEnvironment.getApplication().getSystemService(Context.VIBRATOR_SERVICE)).vibrate(1);
        run.play("marker_link.png", 4);
        assertTrue(vibrated());
    }

    @Test
    public void hostOverlayAndTroubleshootModeShowOnTheScanner() throws Exception {
        ScannerRun run = ScannerRun.open();
        View overlay = new View(run.controller.get());
        Brilanex.setOverlayView(overlay);
        // recreate builds the activity again, so the overlay set after open can be attached during
        // creation.
        run.controller.recreate();
        ScannerRun.settle();
        assertTrue(overlay.isAttachedToWindow());

        Brilanex.startTroubleshoot(run.controller.get());
        ScannerRun.settle();
        // In Troubleshoot mode the bottom bar is hidden and the aim hint shows in capitals.
        assertFalse(run.view(R.id.bottom_bar).isShown());
        TextView hint = run.view(R.id.aim_to_marker_txt);
        assertTrue(hint.isShown());
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.aim_to_marker_capitals), hint.getText().toString());
        assertTrue(run.host.calls.contains("mode:Normal->Troubleshoot"));
    }

    @Test
    public void hiddenGestureShowsTheSettingsButton() throws Exception {
        ScannerRun run = ScannerRun.open();
        View settingsButton = run.view(R.id.settings_btn);
        assertEquals(View.INVISIBLE, settingsButton.getVisibility());
        touch(run.view(R.id.left));
        touch(run.view(R.id.right));
        touch(run.view(R.id.right));
        // The button stays hidden after one left tap and two right taps; it appears only on the
        // third right tap.
        assertEquals(View.INVISIBLE, settingsButton.getVisibility());
        touch(run.view(R.id.right));
        assertEquals(View.VISIBLE, settingsButton.getVisibility());
    }

    @Test
    public void tapMovesTheFocusSquare() throws Exception {
        ScannerRun run = ScannerRun.open();
        View surface = run.view(R.id.surfaceView);
        long now = SystemClock.uptimeMillis();
        surface.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 200, 300, 0));
        View focus = run.view(R.id.focusRect);
        assertEquals(View.VISIBLE, focus.getVisibility());
        // The focus square is centred on the tap: with a square 80 pixels wide, the translation is
        // 200 - 40 = 160.
        assertEquals(200 - focus.getLayoutParams().width / 2, (int) focus.getTranslationX());
    }

    @Test
    public void cropTouchMovesTheAnalysedAreaOntoAnOffCentreMarker() throws Exception {
        ScannerRun run = ScannerRun.open();
        SettingsHelper.getInstance().getSdkPrefs().edit().putBoolean("touch_marker_to_change_crop_area", true).apply();
        run.play("marker_right.png", 3);
        // The crop area is still centred, so the off-centre marker is not found in these three
        // frames.
        assertFalse(vibrated());
        View surface = run.view(R.id.surfaceView);
        long now = SystemClock.uptimeMillis();
        // marker_right.png fills the surface's height; its marker is centred at 740 of its 960 pixels
        surface.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, surface.getWidth() * 740 / 960, surface.getHeight() / 2, 0));
        // Two more frames after the touch give the moved crop area a chance to find the marker.
        run.play("marker_right.png", 2);
        assertTrue(vibrated());
        assertTrue(cmsAsked(run, MARKER_ID));
    }

    @Test
    public void manualExposureButtonsStepTheExposure() throws Exception {
        ScannerRun run = ScannerRun.open();
        SettingsHelper.getInstance().getSdkPrefs().edit()
                .putString("Exposure_Compensation_Type", RuntimeEnvironment.getApplication().getString(R.string.manual_capital))
                .putBoolean("Display_FPS", true).putBoolean("Display_EngineLog", true).apply();
        // pause().resume() makes the open scanner pick up the exposure, FPS and engine-log
        // preferences written just before.
        run.controller.pause().resume();
        run.play("no_marker.png", 2);
        assertEquals(View.VISIBLE, run.view(R.id.expusure_compensation_buttons_wrapper).getVisibility());
        assertEquals(View.VISIBLE, run.view(R.id.fps_wrapper).getVisibility());
        assertEquals(View.VISIBLE, run.view(R.id.engine_log).getVisibility());
        TextView exposure = run.view(R.id.exposure_text);
        // The exposure text is parsed as a plain integer; one tap must raise it by exactly one
        // after two frames.
        int before = Integer.parseInt(exposure.getText().toString());
        run.view(R.id.increase_exposure).performClick();
        run.play("no_marker.png", 2);
        assertEquals(before + 1, Integer.parseInt(exposure.getText().toString()));
    }

    @Test
    public void cmsStatusLineShowsThenFades() throws Exception {
        ScannerRun run = ScannerRun.open();
        SettingsHelper.getInstance().getSdkPrefs().edit().putBoolean("CMS_Load_Status", true).apply();
        DataManager.getInstance().sendDataUpdateStatus("Data update started");
        TextView status = run.view(R.id.CmsUpdaterLogTextView);
        // Only the tasks already due run here, with no time passing, so the line is seen before it
        // fades; settle then advances the looper by five one-second steps.
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
        assertEquals(View.VISIBLE, status.getVisibility());
        assertEquals("Data update started", status.getText().toString());
        ScannerRun.settle();
        assertEquals(View.INVISIBLE, status.getVisibility());
    }

    @Test
    public void twoBackCamerasOpenOnlyTheFirst() throws Exception {
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        // A second back camera at id 1 is added before open, which also adds id 0 through
        // prepareDevice.
        ShadowCamera.addCameraInfo(1, back);
        ScannerRun.open();
        // The static camera list is cleared right after open so it does not carry over into other
        // tests.
        ShadowCamera.clearCameraInfo();
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());
    }

    @Test
    public void camera2FocusesAtInfinityAndWhereTapped() throws Exception {
        ScannerRun run = ScannerRun.open();
        CameraCharacteristics lens = ((CameraManager) RuntimeEnvironment.getApplication().getSystemService(Context.CAMERA_SERVICE)).getCameraCharacteristics("0");
        // The lens gets manual-focus support, a minimum focus distance of 10 dioptres and one
        // focal length before Camera2 is turned on.
        Shadows.shadowOf(lens).set(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES, new int[]{CameraMetadata.CONTROL_AF_MODE_OFF, CameraMetadata.CONTROL_AF_MODE_AUTO});
        Shadows.shadowOf(lens).set(CameraCharacteristics.LENS_INFO_MINIMUM_FOCUS_DISTANCE, 10f);
        Shadows.shadowOf(lens).set(CameraCharacteristics.LENS_INFO_AVAILABLE_FOCAL_LENGTHS, new float[]{4.38f});
        SettingsHelper.getInstance().getSdkPrefs().edit().putBoolean("c2_api_enabled", true).apply();
        run.controller.pause().resume();
        ScannerRun.settle();
        // In the Camera2 API a focus distance of 0 means focus at infinity.
        assertEquals(0f, Camera2Container.singleton.requestBuilder.get(CaptureRequest.LENS_FOCUS_DISTANCE), 0f);
        // a tap at the view's centre focuses on the 1920x1080 preview's centre
        View surface = run.view(R.id.surfaceView);
        long now = SystemClock.uptimeMillis();
        surface.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, surface.getWidth() / 2f, surface.getHeight() / 2f, 0));
        // Worked example: the preview centre is (960, 540), and a 20-pixel square around it spans
        // 950 to 970 and 530 to 550.
        assertEquals(new Rect(950, 530, 970, 550), Camera2Container.singleton.requestBuilder.get(CaptureRequest.CONTROL_AF_REGIONS)[0].getRect());
    }

    private static void touch(View view) {
        long now = SystemClock.uptimeMillis();
        // Only ACTION_DOWN is sent, at (1, 1) inside the view; the gesture test counts each call
        // as one tap.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
    }
}
