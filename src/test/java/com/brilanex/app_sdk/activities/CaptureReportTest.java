package com.brilanex.app_sdk.activities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.view.View;

import com.brilanex.app_sdk.R;
import com.brilanex.app_sdk.data.GlobalData;
import com.brilanex.app_sdk.data.SettingsHelper;
import com.brilanex.sdk.Brilanex;
import com.brilanex.sdk.ScannerRun;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CaptureReportTest {

    @Test
    public void shootButtonSavesTheNextFrameOrToastsTheError() throws Exception {
        ScannerRun run = ScannerRun.open();
        // The controller is paused and resumed after these edits so that the scanner shows the
        // button.
        SettingsHelper.getInstance().getSdkPrefs().edit()
                .putBoolean("Show_shoot_button", true).putBoolean("share_saved_images", false).apply();
        run.controller.pause().resume();
        View shoot = run.view(R.id.shoot_btn);
        assertTrue(shoot.isShown());
        shoot.performClick();
        // The button stays disabled from the click until a frame has been saved.
        assertFalse(shoot.isEnabled());
        run.play("marker.png", 2);
        assertTrue(shoot.isEnabled());
        List<String> saved = Arrays.asList(GlobalData.getInstance().getAppPicturesDir().list());
        // A single shot is expected to leave both a png and a log file ending in _CPU.
        assertTrue(saved.stream().anyMatch(name -> name.endsWith("_CPU.png")));
        assertTrue(saved.stream().anyMatch(name -> name.endsWith("_CPU_log.txt")));
        assertNull(shadowOf(run.controller.get()).getNextStartedActivityForResult());

        // With the SDK's required permissions denied, the shot fails at once with a toast and the
        // button stays enabled.
        shadowOf((Application) RuntimeEnvironment.getApplication()).denyPermissions(GlobalData.getRequiredPermissions());
        shoot.performClick();
        assertEquals("Error: SDCard is not accessible", ShadowToast.getTextOfLatestToast());
        assertTrue(shoot.isEnabled());
    }

    @Test
    public void troubleshootCaptureIsReportedWithItsPhotoAndSettings() throws Exception {
        ScannerRun run = ScannerRun.open();
        Map<String, String> user = new HashMap<>();
        user.put("firstName", "Ann");
        user.put("lastName", "Lee");
        user.put("email", "ann@example.com");
        Brilanex.setUserInfo(user);
        // startTroubleshoot runs between pause and resume, so the resumed scanner is in
        // troubleshoot mode.
        run.controller.pause();
        Brilanex.startTroubleshoot(run.controller.get());
        run.controller.resume();

        Map<String, Object> report = shootAndReport(run, "no_marker.png");
        assertEquals("Ann Lee", report.get("fullName"));
        assertEquals("Marker not found", report.get("description"));
        assertArrayEquals(saved("_CPU.png"), uploaded(run, report.get("image"), "Photo.png"));
        // In troubleshoot mode, the _CPU_prf.gif file is uploaded as Settings.xml and no engine
        // log is sent.
        assertArrayEquals(saved("_CPU_prf.gif"), uploaded(run, report.get("settings"), "Settings.xml"));
        assertFalse(report.containsKey("engineLog"));
    }

    @Test
    public void normalShotIsReportedWithItsPhotoAndEngineLog() throws Exception {
        ScannerRun run = ScannerRun.open();
        SettingsHelper.getInstance().getSdkPrefs().edit().putBoolean("Show_shoot_button", true).apply();
        run.controller.pause().resume();

        Map<String, Object> report = shootAndReport(run, "marker.png");
        assertArrayEquals(saved("_CPU.png"), uploaded(run, report.get("image"), "Photo.png"));
        assertArrayEquals(saved("_CPU_log.txt"), uploaded(run, report.get("engineLog"), "Engine.log"));
        assertFalse(report.containsKey("settings"));
    }

    @Test
    public void aPhotoThatFailsToUploadIsLeftOutOfTheReport() throws Exception {
        ScannerRun run = ScannerRun.open();
        SettingsHelper.getInstance().getSdkPrefs().edit().putBoolean("Show_shoot_button", true).apply();
        run.controller.pause().resume();

        // Deleting the saved png before the report is sent makes its upload fail, and the report
        // is then expected to leave out the image key.
        Map<String, Object> report = shootAndReport(run, "marker.png", "_CPU.png");
        assertFalse(report.containsKey("image"));
        assertArrayEquals(saved("_CPU_log.txt"), uploaded(run, report.get("engineLog"), "Engine.log"));
    }

    /**
     * Shoots the picture and goes through both report screens as a user does, the saved files with
     * the lost endings gone before the report is sent; the report event's parameters.
     */
    @SuppressWarnings("unchecked")
    private static Map<String, Object> shootAndReport(ScannerRun run, String picture, String... lost) throws Exception {
        Activity scanner = run.controller.get();
        run.view(R.id.shoot_btn).performClick();
        run.play(picture, 2);

        ShadowActivity.IntentForResult toScreenshot = shadowOf(scanner).getNextStartedActivityForResult();
        // The scanner opens the screenshot screen with request code 190, and that screen opens the
        // info screen with 191.
        assertEquals(190, toScreenshot.requestCode);
        run.controller.pause();
        TroubleshootScreenshotActivity screenshot = Robolectric.buildActivity(TroubleshootScreenshotActivity.class, toScreenshot.intent).setup().get();
        // The button handlers are called directly instead of clicking views.
        screenshot.onNext(null);
        ShadowActivity.IntentForResult toInfo = shadowOf(screenshot).getNextStartedActivityForResult();
        assertEquals(191, toInfo.requestCode);
        TroubleshootInfoActivity info = Robolectric.buildActivity(TroubleshootInfoActivity.class, toInfo.intent).setup().get();
        info.description.setText("Marker not found");
        // Files are deleted after the shot but before onSave, so the report is built without them.
        for (File file : GlobalData.getInstance().getAppPicturesDir().listFiles())
            for (String ending : lost)
                if (file.getName().endsWith(ending)) assertTrue(file.delete());
        info.onSave(null);
        assertEquals("Thank you!", ShadowToast.getTextOfLatestToast());
        assertTrue(info.isFinishing());
        // Results are passed back by hand, first from info to screenshot and then from screenshot
        // to scanner, each with the result code the finished screen set.
        shadowOf(screenshot).receiveResult(toInfo.intent, shadowOf(info).getResultCode(), null);
        assertTrue(screenshot.isFinishing());
        shadowOf(scanner).receiveResult(toScreenshot.intent, shadowOf(screenshot).getResultCode(), null);
        run.controller.resume();

        // Waits up to ten seconds for the single report event.
        Map<String, Object> event = run.server.awaitEvents("REPORT_A_PROBLEM", 1, 10000).get(0);
        return (Map<String, Object>) ((Map<String, Object>) event.get("event_properties")).get("Parameters");
    }

    private static byte[] saved(String ending) throws Exception {
        File dir = GlobalData.getInstance().getAppPicturesDir();
        for (String name : dir.list())
            if (name.endsWith(ending))
                return Files.readAllBytes(new File(dir, name).toPath());
        // Fails the test when no file has the ending, instead of returning null.
        throw new AssertionError("nothing saved ending " + ending);
    }

    /** What the upload host received under the report's URL, which ends with the given name. */
    private static byte[] uploaded(ScannerRun run, Object url, String name) {
        // The report url must end with the expected name. Each upload key is then matched as the
        // url's last segment, and null comes back when nothing was received.
        assertTrue(String.valueOf(url).endsWith("/" + name));
        for (Map.Entry<String, byte[]> upload : run.server.uploads().entrySet())
            if (String.valueOf(url).endsWith("/" + upload.getKey()))
                return upload.getValue();
        return null;
    }
}
