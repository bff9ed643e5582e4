package com.brilanex.app_sdk.activities;

import android.widget.ImageView;

/**
 * The screen an interactive ad plugin draws into: the action set's image and its buttons.
 */
public interface AdContainer extends ActivityInterface
{
	ImageView getImageView();

	boolean isEmpty();
}
