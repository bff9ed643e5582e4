/*
 * Advances the hidden settings-button gesture started by LeftTouchListener: one left press
 * followed by three right presses toggles the show_settings_button preference and the button's
 * visibility.
 */
package app.ui;

import android.view.MotionEvent;
import android.view.View;

import com.brilanex.app_sdk.loggers.Log;

public final class RightTouchListener implements View.OnTouchListener {
  public final TouchZonesController settingsViewer;

  public RightTouchListener(TouchZonesController settingsViewer) {
    this.settingsViewer = settingsViewer;
  }

  @Override
  public final boolean onTouch(View view, MotionEvent motionEvent) {
    // Right presses count only after a left press has set touchCount above zero.
    if (motionEvent.getAction() == MotionEvent.ACTION_DOWN && settingsViewer.touchCount > 0) {
      settingsViewer.touchCount++;
      Log.debug("ViewSettingsViewer", "Right touch. Counter = " + settingsViewer.touchCount);

      if (settingsViewer.touchCount == 4) {
        settingsViewer.settings.setShowSettingsButton(!settingsViewer.settings.getBooleanPref(false, "show_settings_button"));
        // Resetting to zero means a new left press is needed before another toggle.
        settingsViewer.touchCount = 0;
        settingsViewer.settingsButton.setVisibility(settingsViewer.settings.getBooleanPref(false, "show_settings_button") ? View.VISIBLE : View.INVISIBLE);
      }
    }

    return false;
  }
}
