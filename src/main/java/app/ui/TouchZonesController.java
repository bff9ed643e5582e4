/*
 * Finds the settings button and the left, right and middle zones in a layout. It gives each zone a
 * touch listener that holds this controller and so reaches its shared state.
 */
package app.ui;

import android.view.View;
import android.view.ViewGroup;

import com.brilanex.app_sdk.R;
import com.brilanex.app_sdk.data.SettingsHelper;

/**
 * sets up the left, right and middle touch zones of a layout.
 */
public final class TouchZonesController {

    /**
     * Shared with the zone listeners; it is reset to 0 when a press begins on the middle zone.
     */
    public int touchCount = 0;

    public final SettingsHelper settings = SettingsHelper.getInstance();
    public final View settingsButton;

    public TouchZonesController(ViewGroup layout) {
        settingsButton = layout.findViewById(R.id.settings_btn);
        // All three zone ids must exist in the layout, or setting their listeners fails on a null
        // view.
        View left = layout.findViewById(R.id.left);
        View right = layout.findViewById(R.id.right);
        View middle = layout.findViewById(R.id.middle);

        //setup listeners
        left.setOnTouchListener(new LeftTouchListener(this));
        right.setOnTouchListener(new RightTouchListener(this));
        middle.setOnTouchListener(new ResetTouchListener(this));
    }

}
