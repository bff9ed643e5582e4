package com.brilanex.app_sdk.data.cms_objects;

/**
 * can be InteractiveAd/ActionsSequence/ActionMenu
 */
public enum Enums$ActionSetType {
	Unknown, InteractiveAd, ActionsSequence, ActionMenu;

	/**
	 * Maps by ordinal: 0 and out-of-range values give Unknown. Reordering constants changes the
	 * mapping.
	 */
	public static Enums$ActionSetType get(int value) {
		final Enums$ActionSetType[] types = Enums$ActionSetType.values();
		if (value >= 0 && value < types.length)
			return types[value];

		return Enums$ActionSetType.Unknown;
	}
}
