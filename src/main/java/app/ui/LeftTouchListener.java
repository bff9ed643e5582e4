/*
 * Starts the hidden settings-button gesture: a press on the left zone sets the shared touchCount
 * to 1, restarting any sequence in progress.
 */
package app.ui;

import android.view.MotionEvent;
import android.view.View;

import com.brilanex.app_sdk.loggers.Log;

public final class LeftTouchListener implements View.OnTouchListener {
  public final TouchZonesController settingsViewer;

  public LeftTouchListener(TouchZonesController settingsViewer){
    this.settingsViewer = settingsViewer;
  }

  @Override
  public final boolean onTouch(View view, MotionEvent motionEvent) {
    if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
      settingsViewer.touchCount = 1;
      Log.debug("ViewSettingsViewer", "Left touch. Counter = " + settingsViewer.touchCount);
    }

    // Returning false leaves the touch unconsumed, so other handlers still receive it.
    return false;
  }
}
