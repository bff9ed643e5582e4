/*
 * Abstract camera front end with one shared instance chosen by the static apiType. getInstance
 * returns the singleton for that API and closes a current instance of the other kind when the type
 * changes. Subclasses supply the camera queries and controls declared abstract here. chooseSize
 * builds on getPreviewSizes to pick a preview resolution, and applySettingsFocus passes the stored
 * focus setting to setFocusMode. Set apiType before calling getInstance, because switching it
 * later closes the old instance.
 */
package com.brilanex.analyzer.camera;

import android.view.MotionEvent;
import android.view.View;

import com.brilanex.analyzer.gpu.GPUImage;
import com.brilanex.app_sdk.data.SettingsHelper;
import com.brilanex.app_sdk.loggers.Log;
import com.brilanex.app_sdk.utils.Size;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@SuppressWarnings({"SameParameterValue"})
public abstract class CameraContainer {

	public enum ApiType {
		Camera1,
		Camera2,
	};

	public enum FocusMode {
		auto,
		infinity,
	}
	public enum WhiteBalanceMode {
		auto,
		daylight,
		cloudy_daylight,
		fluorescent,
		warm_fluorescent,
		incandescent,
		shade,
		twilight
	};

	public static ApiType apiType = ApiType.Camera1;

	// Each subclass keeps its own singleton, so switching apiType back and forth reuses the
	// earlier object instead of building a new one.
	public static CameraContainer getInstance() {
		switch (apiType) {
			case Camera1:
				if((instance == null) || !(instance instanceof Camera1Container)) {
					if(instance != null) {
						instance.close();
						instance = null;
					}
					if(instance == null) {
						if(Camera1Container.singleton == null) {
							Camera1Container camera1 = Camera1Container.singleton = new Camera1Container();
							// The new Camera1 singleton gets its focus handler and is then opened
							// and closed once right away. A failure is logged, and the singleton
							// is still kept and returned.
							try {
								camera1.focusController = new AutoFocusHandler();
								Camera1Container.singleton.openCamera();
								Camera1Container.singleton.close();
							} catch(Exception e) {
								Log.errorWithThrowable("Camera1Container", "Camera failed to open", e);
							}
						}
						instance = Camera1Container.singleton;
					}
				}
				break;
			case Camera2:
				if((instance == null) || !(instance instanceof Camera2Container)) {
					if(instance != null) {
						instance.close();
						instance = null;
					}
					if(instance == null) {
						if(Camera2Container.singleton == null) {
							Camera2Container.singleton = new Camera2Container();
						}
						instance = Camera2Container.singleton;
					}
				}
		}
		return instance;
	}

	public static CameraContainer instance;
	public abstract Size[] getPreviewSizes();
	public abstract boolean isZoomSupported();
	public abstract int getMinExposureCompensation();
	public abstract void startPreview(GPUImage image);
	public abstract boolean isAutoFocusSupported();
	public abstract boolean isCameraSelected();
	public abstract boolean updateCameraParamsFromSettings();
	public abstract void setExposureCompensation(int value);
	public abstract int getExposureCompensation();
	public abstract void onTouchFocus(final View v, MotionEvent event);
	public abstract int getMaxExposureCompensation();
	public abstract void setFocusMode(FocusMode focusMode);
	public abstract float getMaxZoom();
	public abstract WhiteBalanceMode getWhiteBalance();
	public abstract void close();

	// Prefers the first entry of sizes, in the caller's order, that equals any supported preview
	// size; a null or non-matching list falls back to the resolution from settings.
	public final Size chooseSize(Size [] sizes){
		Size rs = null;
		Size [] previewSizes = getPreviewSizes();
		if(sizes != null) {
			for(Size s : sizes) {
				for(Size ps : previewSizes) {
					if(s.equals(ps)) {
						rs = s;
						break;
					}
				}
				if(rs != null) {
					break;
				}
			}
		}
		if (rs == null) {
			//noinspection DanglingJavadoc
			/**
			 * Here chooses for image processing a size which will be close to the request resolution
			 */
			int requestWidth = SettingsHelper.getInstance().getRequestWidth();
			int requestHeight = SettingsHelper.getInstance().getRequestHeight();
			// With a 0 by 0 ratio aspectWidth is 0, so the aspect check below passes every preview
			// size.
			Size sizeAspectRatio = new Size(0,0);
			List<Size> equalOrBiggerSizes = new ArrayList<>();
			List<Size> smallerSizes = new ArrayList<>();
			int aspectWidth = sizeAspectRatio.mWidth;
			int aspectHeight = sizeAspectRatio.mHeight;
			for (Size o : previewSizes) // Remove the sizes that are too large and don't fit the aspect ratio.
				if (o.mWidth <= Integer.MAX_VALUE
						&& o.mHeight <= Integer.MAX_VALUE
						&& ((0 == aspectWidth)
						|| (o.mHeight == o.mWidth * aspectHeight / aspectWidth))) {
					// A size counts as large enough only when its width reaches the requested
					// height and its height reaches the requested width. E.g. with a request 720
					// wide and 1280 high, 1920x1080 passes both tests and goes to
					// equalOrBiggerSizes.
					if (o.mWidth < requestHeight || o.mHeight < requestWidth) {
						smallerSizes.add(o);
					} else {
						equalOrBiggerSizes.add(o);
					}
				}
			// Takes the largest area that meets the request, or else the largest smaller size;
			// when both lists are empty, the first supported preview size is used.
			if (equalOrBiggerSizes.size() > 0) {
				rs = Collections.max(equalOrBiggerSizes, new Size.CompareSizesByArea());
			} else if (smallerSizes.size() > 0) {
				rs = Collections.max(smallerSizes, new Size.CompareSizesByArea());
			} else {
				Log.error("CameraContainer", "Couldn't find any suitable preview size");
				rs = previewSizes[0];
			}
		}
		// The temp label is chosen only when the caller passed the very array returned by
		// getPreviewSizes, compared by reference.
		Log.debug("CameraContainer", ((previewSizes == sizes) ? "Temp preview size chosen: " : "Camera preview size chosen: ") +
		 "width=" + rs.mWidth +
		 " height=" + rs.mHeight);
		return rs;
	}

	public final void applySettingsFocus() {
		setFocusMode(SettingsHelper.getInstance().getFocusMode());
	}
}
