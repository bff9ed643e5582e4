/*
 * Inflates the camera controls layout without a parent, then attaches it as a child of the given
 * view group.
 */
package app.ui;

import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.brilanex.app_sdk.R;

public final class ControlsOverlay {
  public final ViewGroup root;

  public ControlsOverlay(ViewGroup parent) {
    root = (ViewGroup) LayoutInflater.from(parent.getContext()).inflate(R.layout.view_camera_brilanex_controls, null);
    parent.addView(root);
  }
}
