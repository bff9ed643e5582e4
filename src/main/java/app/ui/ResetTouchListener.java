/*
 * Zeroes the controller's shared touch count when a press starts on the middle zone.
 */
package app.ui;

import android.view.MotionEvent;
import android.view.View;

public final class ResetTouchListener implements View.OnTouchListener {

	public final TouchZonesController controller;

	public ResetTouchListener(TouchZonesController controller) {
		this.controller = controller;
	}

	@Override
	public final boolean onTouch(View view, MotionEvent motionEvent) {
			if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
				controller.touchCount = 0;
			}
			// Returns false so the touch is not consumed and further handling still sees it.
			return false;
	}
}
