/*
 * Rule checks that need no running scanner. They cover how a settings file name scores against the
 * device, and how such files order in a ConfigFileComparator set. They also cover how analyzer
 * samples become marker cells and a marker ID, and how the Enums lookups map keys, including
 * unknown ones, to constants.
 */
package com.brilanex.app_sdk.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.brilanex.analyzer.MarkerInfo;
import com.brilanex.app_sdk.asyncTask.ConfigFileComparator;
import com.brilanex.app_sdk.asyncTask.SettingsUpdaterAsyncTask.ConfigFile;
import com.brilanex.app_sdk.data.cms_objects.Enums;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.TreeSet;

import app.marker.MarkerData;

@RunWith(RobolectricTestRunner.class)
public class MarkerRulesTest {

    @Test
    public void settingsFileMatchScoreAndOrder() {
        // An exact name match, in any letter case, scores Integer.MAX_VALUE, the near name
        // SM_G955F scores 13, and default scores 0.
        assertEquals(Integer.MAX_VALUE, ConfigFile.matchScore("SM_G950F", "samsung", "sm_g950f"));
        assertEquals(13, ConfigFile.matchScore("SM_G950F", "samsung", "SM_G955F"));
        assertEquals(0, ConfigFile.matchScore("default", "samsung", "SM_G955F"));

        TreeSet<ConfigFile> files = new TreeSet<>(new ConfigFileComparator());
        // Names have the form name$number$file and are split into nameParts. For a Pixel_7 device
        // the last, highest-ranked entry is Pixel_6, then default, with Other lowest.
        files.add(new ConfigFile("default$1$Brilanex_preferences.xml", "samsung", "Pixel_7"));
        files.add(new ConfigFile("Other$1$Brilanex_preferences.xml", "samsung", "Pixel_7"));
        files.add(new ConfigFile("Pixel_6$1$Brilanex_preferences.xml", "samsung", "Pixel_7"));
        assertEquals("Pixel_6", files.last().nameParts[0]);
        files.remove(files.last());
        assertEquals("default", files.last().nameParts[0]);
    }

    @Test
    public void markerIdFromTheAnalyzerSamples() {
        int[] cells = {1, 2, 3, 5, 4, 5, 3, 2, 6};
        // slots gives, for each of the nine cells in row order, the sample index where the cell is
        // placed. Each cell value is stored times 32, and index 32 is set to 4.
        int[] slots = {16, 18, 26, 0, 2, 10, 1, 3, 11};
        int[] samples = new int[33];
        for (int i = 0; i < 9; i++)
            samples[slots[i]] = cells[i] * 32;
        samples[32] = 4;
        MarkerInfo info = new MarkerInfo(samples, MarkerInfo.InputArrayType.Full4CVPs32bytes);
        assertTrue(Arrays.equals(cells, info.cells));

        MarkerData data = new MarkerData();
        data.markerInfo = info;
        // The marker ID is "33" followed by the nine cell values in row order.
        assertEquals("33123545326", data.getMarkerId());
    }

    @Test
    public void enumLookups() {
        assertEquals(Enums.ActionID.ReturnToCamera, Enums.ActionID.get("close"));
        assertEquals(Enums.ActionID.Phone, Enums.ActionID.get("1"));
        // A null key yields Unknown rather than an exception, and an unmapped number such as 9
        // does the same for ActionSetType.
        assertEquals(Enums.ActionID.Unknown, Enums.ActionID.get(null));
        assertEquals(Enums.ActionSetType.ActionMenu, Enums.ActionSetType.get(3));
        assertEquals(Enums.ActionSetType.Unknown, Enums.ActionSetType.get(9));
        assertEquals(Enums.BrilanexMeMarkerContentType.Photo, Enums.BrilanexMeMarkerContentType.get(-1));
        assertEquals(Enums.ParameterTypes.ActionSetID, Enums.ParameterTypes.get(6));
    }
}
