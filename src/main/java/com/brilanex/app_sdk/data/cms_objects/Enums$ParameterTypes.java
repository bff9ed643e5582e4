package com.brilanex.app_sdk.data.cms_objects;

public enum Enums$ParameterTypes {
	Unknown, Phone, URL, Address, CalendarEventTitle, CalendarAddress, ActionSetID;

	/**
	 * Ordinal lookup, e.g. 6 gives ActionSetID. Out-of-range values give Unknown.
	 */
	public static Enums$ParameterTypes get(int value) {
		final Enums$ParameterTypes[] types = Enums$ParameterTypes.values();
		if (value >= 0 && value < types.length)
			return types[value];

		return Enums$ParameterTypes.Unknown;
	}
}
