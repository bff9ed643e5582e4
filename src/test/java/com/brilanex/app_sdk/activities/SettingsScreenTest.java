/*
 * Covers the settings screen the scanner opens and the screens it starts: the info dialogs,
 * export, import and reset, the test-mode marker picker, the color matrix editor, and the file
 * scan screen with its folder picker. openSettings fills run, settings and helper. fragment,
 * summary, click and change all read settings, so each test calls openSettings first. Preferences
 * are driven by calling their click and change listeners directly and then settling. dialog and
 * pickFile act on whichever alert dialog was shown last. Some tests return to the scanner by
 * destroying the settings activity and resuming run.controller, then play a picture so the setting
 * takes effect.
 */
package com.brilanex.app_sdk.activities;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.*;
import android.graphics.drawable.*;
import android.opengl.GLSurfaceView;
import android.os.Environment;
import android.preference.*;
import android.view.*;
import android.widget.*;

import com.brilanex.analyzer.MarkerInfo;
import com.brilanex.analyzer.camera.CameraContainer;
import com.brilanex.analyzer.gpu.ImageRenderer;
import com.brilanex.app_sdk.R;
import com.brilanex.app_sdk.activities.SettingsActivity.SettingsFragment;
import com.brilanex.app_sdk.data.*;
import com.brilanex.app_sdk.data.cms_objects.AppPlugMarker;
import com.brilanex.sdk.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.*;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;

import app.gpu.ColorMatrixFilter;
import app.ui.FolderView;

/** The scanner's settings screen and the screens it opens. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // one sandbox for all: the native analyzer loads once a JVM
public class SettingsScreenTest {
    /**
     * The test-mode marker entry as the marker list shows it: a name, a comma, then the marker ID.
     */
    static final String MARKER = "Demo interactive ad,6543214561234561";
    /** marker.png's cells row by row: red, green, yellow / magenta, blue, magenta / yellow, green, cyan. */
    static final int[] MARKER_CELLS = java.util.stream.IntStream.of(1, 2, 3, 5, 4, 5, 3, 2, 6).map(i -> MarkerInfo.COLOR_PALETTE[i]).toArray();
    /**
     * The 4x4 identity matrix, row by row, with 0.5 in the second diagonal entry (index 5);
     * green.csv imports to exactly this.
     */
    static final float[] GREEN = {1, 0, 0, 0, 0, 0.5f, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1};
    /**
     * Set by openSettings: the running scanner, the settings activity's controller and the
     * settings singleton.
     */
    ScannerRun run;
    ActivityController<SettingsActivity> settings;
    SettingsHelper helper;

    /** Opens the scanner, taps its settings button, opens the screen it starts. */
    SettingsFragment openSettings() throws Exception {
        run = ScannerRun.open();
        // The settings button starts the settings screen for a result. Pausing the scanner, as
        // leaving it would, and building SettingsActivity from that started intent gives it the
        // extras the scanner passed.
        run.view(R.id.settings_btn).performClick();
        settings = Robolectric.buildActivity(SettingsActivity.class,
                shadowOf(run.controller.pause().get()).getNextStartedActivityForResult().intent).setup();
        // Lets the work the settings screen queued on start finish before its fragment is read.
        ScannerRun.settle();
        helper = SettingsHelper.getInstance();
        return fragment();
    }

    CharSequence summary(String key) {
        return fragment().findPreference(key).getSummary();
    }

    /**
     * Files the tests create or pick are placed in the external storage root, where pickFile then
     * finds them by name.
     */
    static File storage(String name) {
        return new File(Environment.getExternalStorageDirectory(), name);
    }

    static AlertDialog latest() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /**
     * The fragment is looked up by its class name as tag, so after a recreate this returns the new
     * fragment instance.
     */
    SettingsFragment fragment() {
        return (SettingsFragment) settings.get().getFragmentManager().findFragmentByTag(SettingsFragment.class.getName());
    }

    /**
     * Calls the click listener as a tap would, settles, and peeks at the next activity the
     * settings screen started without removing it. The result is null when nothing was started. An
     * intent from an earlier click stays queued.
     */
    Intent click(String key) throws Exception {
        Preference pref = fragment().findPreference(key);
        pref.getOnPreferenceClickListener().onPreferenceClick(pref);
        ScannerRun.settle();
        return shadowOf(settings.get()).peekNextStartedActivity();
    }

    /** As the preference UI does: callChangeListener, then store. */
    void change(String key, String value) {
        Preference pref = fragment().findPreference(key);
        // The listener must accept the value; a rejection fails the test instead of leaving the
        // old value in place.
        assertTrue(pref.getOnPreferenceChangeListener().onPreferenceChange(pref, value));
        // Only list and text preferences are handled; any other preference type fails the cast.
        if (pref instanceof ListPreference) ((ListPreference) pref).setValue(value);
        else ((EditTextPreference) pref).setText(value);
    }

    /**
     * Joins the latest alert dialog's title and message with a colon, so checks can match a
     * "Title:Message" prefix.
     */
    static String dialog() {
        ShadowAlertDialog dialog = shadowOf(latest());
        return dialog.getTitle() + ":" + dialog.getMessage();
    }

    /**
     * The latest dialog's view is a FolderView. Tapping the row at name's index in its items opens
     * a folder (a name ending in "/") or picks a file. A name that is not in items gives index -1.
     */
    static void pickFile(String name) {
        FolderView folder = (FolderView) shadowOf(latest()).getView();
        ((ListView) folder.findViewById(R.id.list)).performItemClick(null, folder.items.indexOf(name), 0);
    }

    @Test
    public void settingsScreenShowsEditsAndMaintainsTheSettings() throws Exception {
        openSettings();
        // A recent scan is added so that forget_recent_scans has something to clear.
        RecentScansContainer.getInstance().add(new RecentScansContainer.RecentScansAppPlugMarker(new AppPlugMarker()));
        assertEquals("Current matrix: All device generic CM", summary("ColorMatrix"));
        change("AppUserID", "user-7");
        assertEquals("user-7", helper.getPersistentPrefs().getString("AppUserID", null));

        click("device_info");
        // The device info dialog is titled "Device Info", and its message starts with the Android
        // version and includes LEVEL_FULL.
        assertTrue(dialog().startsWith("Device Info:Android Version") && dialog().contains("LEVEL_FULL"));
        click("settings_update_info");
        assertTrue(dialog().contains("Last CMS database check"));
        click("engine_constants");
        assertTrue(dialog().startsWith("BrilanexConstants.h:/* BrilanexConstants.h"));
        click("forget_recent_scans");
        assertTrue(RecentScansContainer.getInstance().isEmpty());

        // Export writes to fragment().settingsFile. AppUserID is then changed, and importing that
        // file brings user-7 back into the summary.
        click("export_settings");
        assertTrue(new String(Files.readAllBytes(fragment().settingsFile.toPath())).contains("user-7"));
        change("AppUserID", "other");
        click("import_settings");
        assertEquals("user-7", summary("AppUserID"));
        click("reset");
        assertFalse(helper.getSdkPrefs().contains("AppUserID"));
        ((CheckBoxPreference) fragment().findPreference("c2_api_enabled")).setChecked(true);
        click("c2_api_enabled");
        assertEquals(CameraContainer.ApiType.Camera2, CameraContainer.apiType);

        // The app data is loaded here. After the Application_Context change, switching view_mode
        // to DeviceTester finishes the settings screen and reports the mode change to the host.
        // Once that screen is destroyed and work settles, the app data is empty.
        assertFalse(DataManager.getInstance().isEmpty());
        change("Application_Context", "1");
        change("view_mode", "DeviceTester");
        assertTrue(settings.get().isFinishing());
        assertTrue(run.host.calls.contains("mode:Normal->DeviceTester"));
        settings.pause().stop().destroy();
        ScannerRun.settle();
        assertTrue(DataManager.getInstance().isEmpty());
    }

    @Test
    public void settingsListStaysShownWhenTheScreenIsRecreated() throws Exception {
        openSettings();
        // Recreating goes through a full teardown and restore; the fragment found afterwards must
        // still have a shown view.
        settings.recreate();
        assertTrue(fragment().getView().isShown());
    }

    @Test
    public void testModeMarkerIsPickedFromTheAppDataAndReadByTheScanner() throws Exception {
        openSettings();
        click("test_mode_marker");
        // More than one dialog may be shown, so the marker list is taken as the first AlertDialog
        // that has a list view.
        AlertDialog list = (AlertDialog) ShadowDialog.getShownDialogs().stream()
                .filter(d -> d instanceof AlertDialog && ((AlertDialog) d).getListView() != null).findFirst().get();
        assertEquals(MARKER, list.getListView().getAdapter().getItem(0).toString());
        shadowOf(list).clickOnItem(0);
        assertEquals(MARKER, summary("test_mode_marker"));
        ((CheckBoxPreference) fragment().findPreference("Test_Mode_On_Off")).setChecked(true);
        // Destroying the settings screen and resuming the scanner hands control back; marker.png
        // is then played for four frames with test mode still on.
        settings.pause().stop().destroy();
        run.controller.resume();
        run.play("marker.png", 4);
        assertTrue(helper.getSdkPrefs().getBoolean("Test_Mode_On_Off", false));
    }

    @Test
    public void colorMatrixEditorAddsPicksDeletesAndImportsTheScannerFilter() throws Exception {
        openSettings();
        Intent intent = click("ColorMatrix");
        ActivityController<ColorMatrixSettingsActivity> editor = Robolectric.buildActivity(ColorMatrixSettingsActivity.class, intent).setup();
        ColorMatrixSettingsActivity screen = editor.get();
        // name and cell belong to the active matrix panel; cell is the first cell in the first row
        // of its matrix grid.
        TextView name = screen.activeMatrixView.findViewById(R.id.name);
        TextView cell = (TextView) ((ViewGroup) ((ViewGroup) screen.activeMatrixView.findViewById(R.id.matrix)).getChildAt(0)).getChildAt(0);
        ColorMatrixContainer matrices = helper.getColorMatrices();
        ListView list = screen.listView;
        assertEquals("All device generic CM", name.getText().toString());
        // Each round names a matrix and sets its first cell before adding it, which gives M0.9 and
        // then M0.8.
        for (String value : new String[]{"0.9", "0.8"}) {
            name.setText("M" + value);
            cell.setText(value);
            screen.findViewById(R.id.add_to_preconfigured).performClick();
        }
        // In the container the generic matrix stays at index 0 and M0.9 is at 1. In the list,
        // position 0 is M0.8, the one added last, and position 1 is M0.9.
        assertEquals(0.9f, matrices.get(1).getFloatMatrix()[0], 0f);
        list.performItemClick(null, 1, 0);
        assertEquals("M0.9", name.getText().toString());
        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
        assertEquals("Delete matrix M0.8?", shadowOf(latest()).getMessage().toString());
        // Confirming deletes M0.8; idling the main thread applies the deletion before the list is
        // counted, leaving two rows.
        latest().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestHost.idleMain();
        assertEquals(2, list.getAdapter().getCount());

        // Only three rows are written, and the third has three values. The import completes them
        // to GREEN, so row three becomes 0,0,1,0 and row four 0,0,0,1.
        Files.write(storage("green.csv").toPath(), "1,0,0,0\n0,0.5,0,0\n0,0,1\n".getBytes());
        screen.findViewById(R.id.import_btn).performClick();
        pickFile("green.csv");
        // The imported matrix is added as a third row and becomes the active one.
        assertEquals(3, list.getAdapter().getCount());
        assertArrayEquals(GREEN, matrices.getActiveColorMatrix().getFloatMatrix(), 0f);
        editor.pause().stop().destroy();
        // The editor was started for a result. Delivering RESULT_OK to the settings screen
        // refreshes the summary with the imported name "green".
        shadowOf(settings.get()).receiveResult(intent, Activity.RESULT_OK, null);
        assertEquals("Current matrix: green", summary("ColorMatrix"));

        settings.pause().stop().destroy();
        run.controller.resume();
        // The scanner's GLSurfaceView keeps its renderer in the private mRenderer field, read here
        // to reach the color filter it applies.
        Field renderer = GLSurfaceView.class.getDeclaredField("mRenderer");
        renderer.setAccessible(true);
        float[] filter = null;
        // Frames are played one at a time, at most ten, until index 5 of the filter holds 0.5;
        // filter is null before the first frame.
        for (int frame = 0; frame < 10 && (filter == null || filter[5] != 0.5f); frame++) {
            run.play("no_marker.png", 1);
            filter = ((ColorMatrixFilter) ((ImageRenderer) renderer.get(run.view(R.id.surfaceView))).filter).colorMatrix;
        }
        assertArrayEquals(GREEN, filter, 0f);
    }

    @Test
    public void fileScanCropsAnalyzesAndReloadsThePickedImage() throws Exception {
        openSettings();
        Files.copy(new File("stubs/pictures/marker.png").toPath(), storage("marker.png").toPath());
        // A frame percent of 0 together with a 400 by 400 request makes the picked image come out
        // 400 pixels wide, as checked below.
        change("REQ_FRAME_PERCENT", "0");
        change("REQ_WIDTH", "400");
        change("REQ_HEIGHT", "400");
        // click returns the intent the scan_image_file preference started, so FileScanActivity
        // gets the same extras it would in the app.
        FileScanActivity screen = Robolectric.buildActivity(FileScanActivity.class, click("scan_image_file")).setup().get();
        screen.findViewById(R.id.scan_processed_btn).performClick();
        pickFile("marker.png");
        ScannerRun.settle();
        assertEquals("marker.png", screen.filenameView.getText().toString());
        assertEquals(400, ((BitmapDrawable) screen.sourceImageView.getDrawable()).getBitmap().getWidth());
        // The nine cells read from marker.png are shown as colored views and must match
        // marker.png's colors in row order.
        assertArrayEquals(MARKER_CELLS, cells(screen));
        assertTrue(helper.getPersistentPrefs().getBoolean("last_scanned_image_processed", false));

        // A second FileScanActivity, started without an intent, shows the last picked file again:
        // its name and the same cells.
        screen = Robolectric.buildActivity(FileScanActivity.class).setup().get();
        ScannerRun.settle();
        assertEquals("marker.png", screen.filenameView.getText().toString());
        assertArrayEquals(MARKER_CELLS, cells(screen));
    }

    @Test
    public void folderPickerOpensTheTappedFolderBesideOneWhoseNameStartsIt() throws Exception {
        openSettings();
        // "scans" is a prefix of "scans 2"; tapping "scans 2/" must open that folder and list
        // marker.png, not the shorter-named folder.
        storage("scans").mkdir();
        storage("scans 2").mkdir();
        Files.copy(new File("stubs/pictures/marker.png").toPath(), storage("scans 2/marker.png").toPath());
        FileScanActivity screen = Robolectric.buildActivity(FileScanActivity.class, click("scan_image_file")).setup().get();
        screen.findViewById(R.id.scan_processed_btn).performClick();
        pickFile("scans 2/");
        pickFile("marker.png");
        ScannerRun.settle();
        assertEquals("marker.png", screen.filenameView.getText().toString());
    }

    /**
     * markerWrapper holds three rows of three cell views. Index i maps to row i/3 and column i%3,
     * so i = 5 is row 1, column 2. Each color is read from the cell's ColorDrawable background.
     */
    static int[] cells(FileScanActivity screen) {
        int[] colors = new int[9];
        for (int i = 0; i < 9; i++) {
            View cell = ((ViewGroup) screen.markerWrapper.getChildAt(i / 3)).getChildAt(i % 3);
            colors[i] = ((ColorDrawable) cell.getBackground()).getColor();
        }
        return colors;
    }
}
