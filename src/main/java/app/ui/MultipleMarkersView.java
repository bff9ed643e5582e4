/*
 * Parses newline-separated detection rows into markers and shows them in a grid of marker views
 * found under the root, hiding unused views and displaying the detection count.
 */
package app.ui;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.brilanex.analyzer.MarkerInfo;
import com.brilanex.app_sdk.R;
import com.brilanex.app_sdk.loggers.Log;

import java.util.ArrayList;

public final class MultipleMarkersView {

  public final ArrayList<ViewGroup> markerViews;
  public final TextView             countText;
  public final ViewGroup            root;

  public MultipleMarkersView(ViewGroup root) {
    this.root = root;
    markerViews = new ArrayList<ViewGroup>(9);

    // Marker views are the ViewGroup grandchildren of ViewGroup rows, collected row by row and
    // then by column, which is the order markers fill them.
    for (int i =0; i < root.getChildCount() ; i++) {
      if (root.getChildAt(i) instanceof ViewGroup) {
        ViewGroup rowLayout = (ViewGroup)root.getChildAt(i);
        for (int j =0 ; j < rowLayout.getChildCount() ; j++) {
          if (rowLayout.getChildAt(j) instanceof ViewGroup)
            markerViews.add((ViewGroup)rowLayout.getChildAt(j));
        }
      }
    }

    countText = (TextView)root.findViewById(R.id.num_of_detections_textview);
  }

  public final void showMarkers(String allDataRows){
    String[] vDataRows = allDataRows.split("\n");
    ArrayList<MarkerInfo>  markers = new ArrayList<MarkerInfo>(vDataRows.length);

    for (int i = 0; i < vDataRows.length; ++i) {
      try {
        int indexStart = vDataRows[i].indexOf("ID-");
        int indexEnd = vDataRows[i].lastIndexOf(",");

        // A row without "ID-" or without a comma past its first character is skipped.
        if (indexStart < 0 || indexEnd <= 0 ) continue;
        // The row must end with the character 0.
        if( vDataRows[i].lastIndexOf("0") != vDataRows[i].length()-1 ) continue;

        // Fields lie between "ID-" and the last comma, so the final field is dropped: "ID-1,2,3,0"
        // gives "1,2,3".
        String idList = vDataRows[i].substring(indexStart + 3, indexEnd);

        String [] parts = idList.split(",");

        int [] markerFields = new int[parts.length];
        for (int j =0 ; j<parts.length ; j++) {
          markerFields[j] = Integer.parseInt(parts[j]);
        }

        MarkerInfo m = MarkerInfo.create(markerFields, MarkerInfo.InputArrayType.Short3x3Marker);
        markers.add(m);

        Log.debug("ViewMultipleMarkers", "");

      } catch (Exception e) {
        // A non-numeric field or a failure in MarkerInfo.create skips only that row.
        Log.errorWithThrowable("ViewMultipleMarkers", "Failed to parse row: " + vDataRows[i], e);
      }
    }

    int viewIndex = 0;
    // Markers beyond the number of views are not shown, but they are still counted in the
    // detection text.
    for (; viewIndex < markers.size() && viewIndex < markerViews.size() ; viewIndex++ ) {
      ViewGroup markerView = markerViews.get(viewIndex);
      MarkerInfo m = markers.get(viewIndex);
      m.applyColors(markerView);
      markerView.setVisibility(View.VISIBLE);
    }

    for(; viewIndex < markerViews.size() ; viewIndex++)
    {
      ViewGroup markerView = markerViews.get(viewIndex);
      markerView.setVisibility(View.INVISIBLE);
    }


    countText.setText("Detections: " + markers.size());
  }
}
