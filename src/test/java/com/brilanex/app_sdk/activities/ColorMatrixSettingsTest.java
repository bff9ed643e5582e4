package com.brilanex.app_sdk.activities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.opengl.GLSurfaceView;
import android.os.Environment;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.brilanex.analyzer.gpu.ImageRenderer;
import com.brilanex.app_sdk.R;
import com.brilanex.app_sdk.data.ColorMatrixContainer;
import com.brilanex.app_sdk.data.SettingsHelper;
import com.brilanex.sdk.ScannerRun;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;

import app.gpu.ColorMatrixFilter;
import app.ui.FolderView;

@RunWith(RobolectricTestRunner.class)
public class ColorMatrixSettingsTest {

    private static void edit(ViewGroup matrixView, String name, String firstCell) {
        ((TextView) matrixView.findViewById(R.id.name)).setText(name);
        ((TextView) ((ViewGroup) ((ViewGroup) matrixView.findViewById(R.id.matrix)).getChildAt(0)).getChildAt(0)).setText(firstCell);
    }

    @Test
    public void editorAddsPicksDeletesAndImportsMatricesForTheScannerFilter() throws Exception {
        ScannerRun run = ScannerRun.open();
        ActivityController<SettingsActivity> settings = SettingsScreenTest.openSettings(run);
        SettingsActivity.SettingsFragment fragment = SettingsScreenTest.fragment(settings);
        SettingsScreenTest.click(fragment, "ColorMatrix");
        Intent intent = shadowOf(settings.get()).getNextStartedActivityForResult().intent;
        ActivityController<ColorMatrixSettingsActivity> editor = Robolectric.buildActivity(ColorMatrixSettingsActivity.class, intent).setup();
        ColorMatrixSettingsActivity screen = editor.get();
        ColorMatrixContainer matrices = SettingsHelper.getInstance().getColorMatrices();
        ListView list = screen.listView;
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("All device generic CM", ((TextView) screen.activeMatrixView.findViewById(R.id.name)).getText().toString());

        // Add two: each keeps its own cells
        edit(screen.activeMatrixView, "Warm", "0.9");
        screen.findViewById(R.id.add_to_preconfigured).performClick();
        edit(screen.activeMatrixView, "Cool", "0.8");
        screen.findViewById(R.id.add_to_preconfigured).performClick();
        assertEquals(3, list.getAdapter().getCount());
        assertEquals("Warm", matrices.get(1).getName());
        assertEquals(0.9f, matrices.get(1).getFloatMatrix()[0], 0f);

        // Pick one into the active view
        list.performItemClick(null, 1, 0);
        assertEquals("Warm", ((TextView) screen.activeMatrixView.findViewById(R.id.name)).getText().toString());

        // Delete one after Yes
        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Delete matrix Cool?", shadowOf(confirm).getMessage().toString());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ScannerRun.settle();
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("Warm", matrices.get(0).getName());

        // Import a .csv through the folder dialog
        File csv = new File(Environment.getExternalStorageDirectory(), "green.csv");
        Files.write(csv.toPath(), "1,0,0,0\n0,0.5,0,0\n0,0,1\n".getBytes());
        screen.findViewById(R.id.import_btn).performClick();
        FolderView folder = (FolderView) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
        ((ListView) folder.findViewById(R.id.list)).performItemClick(null, folder.items.indexOf("green.csv"), 0);
        ScannerRun.settle();
        assertEquals(3, list.getAdapter().getCount());
        assertEquals("green", matrices.getActiveColorMatrix().getName());
        assertArrayEquals(new float[]{1, 0, 0, 0, 0, 0.5f, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1}, matrices.getActiveColorMatrix().getFloatMatrix(), 0f);

        // Back on the settings screen, then the scanner: its filter gets the active matrix
        editor.pause().stop().destroy();
        shadowOf(settings.get()).receiveResult(intent, Activity.RESULT_OK, null);
        assertEquals("Current matrix: green", fragment.findPreference("ColorMatrix").getSummary());
        settings.pause().stop().destroy();
        run.controller.resume();
        Field renderer = GLSurfaceView.class.getDeclaredField("mRenderer");
        renderer.setAccessible(true);
        ColorMatrixFilter filter = null;
        for (int frame = 0; frame < 10 && (filter == null || filter.colorMatrix[5] != 0.5f); frame++) {
            run.play("no_marker.png", 1);
            filter = (ColorMatrixFilter) ((ImageRenderer) renderer.get(run.view(R.id.surfaceView))).filter;
        }
        assertArrayEquals(matrices.getActiveColorMatrix().getFloatMatrix(), filter.colorMatrix, 0f);
    }
}
