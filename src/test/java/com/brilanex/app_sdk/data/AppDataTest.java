/*
 * Checks how DataManager loads, keeps and serves the app data after ScannerRun.open, and how its
 * callbacks report markers the server lacks. The work is asynchronous, so the checks go through
 * two helpers: answer passes a ResultCallback that stores the result, and await keeps running the
 * main thread's due work until a condition holds.
 */
package com.brilanex.app_sdk.data;

import static org.junit.Assert.*;

import android.content.SharedPreferences;
import android.view.View;
import android.widget.TextView;

import com.brilanex.app_sdk.R;
import com.brilanex.app_sdk.data.cms_objects.AppPlugMarker;
import com.brilanex.app_sdk.data.cms_objects.MarkerSet;
import com.brilanex.sdk.ScannerRun;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.function.*;

import app.marker.ResultCallback;

@RunWith(RobolectricTestRunner.class)
public class AppDataTest {

    /** Runs the main thread's due work until done, without moving its clock. */
    static void await(BooleanSupplier done) throws InterruptedException {
        // Runs at most 50 rounds of a 100 ms sleep plus a main-looper idle, about five seconds. It
        // returns even if done never holds, leaving the failure to the caller's assertion.
        for (int i = 0; i < 50 && !done.getAsBoolean(); i++) {
            Thread.sleep(100);
            ShadowLooper.idleMainLooper();
        }
    }

    @SuppressWarnings("rawtypes")
    static Object answer(Consumer<ResultCallback> call) throws InterruptedException {
        Object[] answer = new Object[1];
        // Only the result is kept. A null result looks like no answer, so await runs all its
        // rounds and null is returned.
        call.accept((result, error) -> answer[0] = result);
        await(() -> answer[0] != null);
        return answer[0];
    }

    @Test
    public void scannerResumeLoadsKeepsAndReportsTheAppData() throws Exception {
        ScannerRun run = ScannerRun.open();
        DataManager data = DataManager.getInstance();
        SettingsHelper helper = SettingsHelper.getInstance();
        SharedPreferences saved = helper.application.getSharedPreferences("SavedPrefsInfo", 0);
        // CMS_VERSION_CHECK holds the time of the last app data check; after the open it is set,
        // the data is loaded and its file exists.
        long checked = saved.getLong("CMS_VERSION_CHECK", 0);
        assertTrue(checked > 0 && !data.isEmpty() && data.getFile().exists());

        helper.getSdkPrefs().edit().putBoolean("CMS_Load_Status", true).apply();
        TextView status = run.view(R.id.CmsUpdaterLogTextView);
        run.controller.pause().resume();
        // With a recent check, resuming starts no update and the status line stays invisible.
        assertEquals(View.INVISIBLE, status.getVisibility());
        // Moving the last check six minutes back makes the next resume start an update. The status
        // line shows it until it reports success, and a newer check time is saved.
        saved.edit().putLong("CMS_VERSION_CHECK", checked - 6 * 60 * 1000).apply();
        run.controller.pause().resume();
        assertEquals("Data update started", status.getText().toString());
        await(() -> !status.getText().toString().endsWith("started"));
        assertEquals("Data update success", status.getText().toString());
        assertTrue(saved.getLong("CMS_VERSION_CHECK", 0) > checked);

        assertTrue(answer(data::getMarkersList).toString().contains("Demo link sequence,2165432161234562"));
        MarkerSet online = (MarkerSet) answer(c -> data.getMarker("33216543216", c));
        assertEquals("5002", online.AppPlugMarkers[0].AppPlugMarkerID);
        // With cms_type set to S3AllMarkers, the marker is served from the loaded data, so no
        // request for its marker path reaches the server.
        helper.getSdkPrefs().edit().putString("cms_type", "" + SettingsHelper.CmsType.S3AllMarkers.ordinal()).apply();
        MarkerSet offline = (MarkerSet) answer(c -> data.getMarker("33654321456", c));
        assertEquals("33654321456", offline.AppPlugMarkers[0].MarkerID);
        assertTrue(run.server.requests().stream().noneMatch(r -> r.contains("/marker33654321456/")));
    }

    @Test
    public void aMarkerTheServerDoesNotHaveGivesNoAppPlugMarker() throws Exception {
        ScannerRun.open();
        // One flag per call, each set when its callback receives a null marker.
        boolean[] none = new boolean[2];
        DataManager.getInstance().getAppPlugMarker("33999999999", "5001", (marker, error) -> none[0] = marker == null);
        DataManager.getInstance().replaceAppPlugMarker("33999999999", "5001", new AppPlugMarker(), (marker, error) -> none[1] = marker == null);
        await(() -> none[0] && none[1]);
        assertTrue(none[0] && none[1]);
    }
}
