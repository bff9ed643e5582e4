package com.brilanex.app_sdk.data;

import com.brilanex.app_sdk.data.cms_objects.MarkerSet;

/**
 * Runnable that fetches one marker set by ID and reports the result twice: to the data manager,
 * then to the caller's callback.
 */
public final class MarkerFetchTask implements Runnable {

	public final OfflineMarkerCallback request;

	public MarkerFetchTask(OfflineMarkerCallback request) {
		this.request = request;
	}

	@Override
	public final void run() {

		// Final so the posted Runnable can capture it. Null means the fetch failed and is passed
		// to the callback unchanged.
		final MarkerSet markerSet = request.dataManager
				.fetchMarkerFromServer(request.markerId);

		// notify data manager
		if (markerSet != null) {
			request.dataManager.sendDataUpdateStatus("Unknown marker success");
			request.dataManager.checkServerForDataUpdate(true);
		} else {
			request.dataManager.sendDataUpdateStatus("Unknown marker failed");
		}

		// notify caller (on main thread)
		GlobalData.getInstance().handler.post(new Runnable() {
			@Override
			public final void run() {
				request.resultCallback.onResult(markerSet, null);
			}

		});
	}
}
