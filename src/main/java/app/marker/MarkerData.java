package app.marker;

import app.state.FrameState;

import com.brilanex.analyzer.MarkerInfo;
import com.brilanex.app_sdk.data.cms_objects.WebAdPage;

/**
 * Data for a detected marker: marker info, timing, marker id,
 * web ad page and its raw content (json).
 * <p>
 * webAdPage and rawJson are filled in by WebAdTask.
 */
public final class MarkerData {

  public MarkerInfo markerInfo;

  public FrameState timing;
  public boolean replay = false;

  public String markerId;
  public WebAdPage webAdPage;
  /**
   * contains the content json of the marker as loaded by WebAdTask.
   */
  public String rawJson;

  public MarkerData() {}

  /**
   * Computes the id on first call and caches it; returns null while both markerId and markerInfo
   * are null.
   */
  public String getMarkerId() {
    if (markerId == null && markerInfo != null) {
      // Reorder the marker values, then pick the id digits behind the "33" prefix
      int[] values = new int[16];
      for (int i = 0; i < 16; i++) {
        values[i] = markerInfo.cells[MarkerInfo.INDEX_PAIRS[i]];
      }
      StringBuilder builder = new StringBuilder(16);
      // Values are appended in decimal, so a value above 9 adds more than one character and shifts
      // the positions that follow.
      for (int i = 0; i < 16; i++) {
        builder.append(values[i]);
      }
      String digits = builder.toString();
      int[] idPositions = MarkerInfo.MARKER_CELLS;
      // The id is always 11 characters: "33" plus the nine characters taken at idPositions.
      StringBuilder idBuilder = new StringBuilder(11);
      idBuilder.append("33");
      for (int i = 0; i < 9; i++) {
        idBuilder.append(digits.charAt(idPositions[i]));
      }
      markerId = idBuilder.toString();
    }
    return markerId;
  }
}
