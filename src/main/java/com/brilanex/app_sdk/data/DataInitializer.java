/*
 * Constructing a DataInitializer calls getInstance() on DataManager and then on SettingsHelper.
 * Nothing is kept in fields.
 */
package com.brilanex.app_sdk.data;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ImageSize;

public final class DataInitializer {

	public DataInitializer() {
		
		@SuppressWarnings("unused")
		ImageSize mImgSize = new ImageSize(5, 5);

		@SuppressWarnings("unused")
		DisplayImageOptions mDefaultImageOptions = new DisplayImageOptions.Builder()
				.cacheOnDisk(true).cacheInMemory(false)
				.considerExifParams(true).resetViewBeforeLoading(false).build();

		// initialize data-manager
		DataManager.getInstance();

		// initialize settings helper
		SettingsHelper.getInstance();
	}
}
