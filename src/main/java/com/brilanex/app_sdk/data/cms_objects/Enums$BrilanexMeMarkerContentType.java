package com.brilanex.app_sdk.data.cms_objects;

public enum Enums$BrilanexMeMarkerContentType {
	Link, Photo, iAd, BusinessCard;

	/**
	 * 0 gives Link, but out-of-range values give Photo, e.g. 4 or -1.
	 */
	public static Enums$BrilanexMeMarkerContentType get(int value) {
		final Enums$BrilanexMeMarkerContentType[] types = Enums$BrilanexMeMarkerContentType
				.values();
		if (value >= 0 && value < types.length)
			return types[value];

		return Enums$BrilanexMeMarkerContentType.Photo;
	}
}
