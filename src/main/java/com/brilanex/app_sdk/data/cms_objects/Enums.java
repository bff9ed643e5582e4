/*
 * Turns codes from CMS data into enum constants: ActionID matches a string against each constant's
 * aliases ignoring case, and the other three enums pick a constant by int position with a default
 * for out-of-range ints.
 */
package com.brilanex.app_sdk.data.cms_objects;

public final class Enums {
	public static enum ActionID {
		/**
		 * Unknown has no aliases, so get never matches it and returns it only as the fallback.
		 */
		Unknown(), 
		Phone("1", "PHONE"), WWW_Link("2", "URL"), NavigateToAddress("3","NAVIGATE"), AddToCalendar("4","ADD_TO_CALENDAR"), LoadActionSet("5"),
		GoBackToPreviousInteractiveAd("6"), PushPage("PUSH_PAGE"), PopPage("POP_PAGE"), ReturnToCamera("7","CLOSE_AD", "CLOSE"),
	    ConditionalIAD("8"), mediaURL("9"), AddContact("10","SAVE_CONTACT"), Data("DATA"), CONTENT_LOAD("CONTENT_LOAD");

		private String[] mActionStringArr;
		ActionID(String... actionStrings) {
			mActionStringArr = actionStrings;
		}

		public static ActionID get(String value) {
			final ActionID[] types = ActionID.values();
			// Constants are tried in declaration order and the first alias match wins, e.g.
			// "close" gives ReturnToCamera; a null value matches nothing and gives Unknown.
			for (ActionID type : types) {
				for (String actionStr : type.mActionStringArr) {
					if (actionStr.equalsIgnoreCase(value))
						return type;
				}
			}

			return ActionID.Unknown;
		}
	}

	/**
	 * can be InteractiveAd/ActionsSequence/ActionMenu
	 */
	public static enum ActionSetType {
		Unknown, InteractiveAd, ActionsSequence, ActionMenu;

		public static ActionSetType get(int value) {
			final ActionSetType[] types = ActionSetType.values();
			// The int is the constant's position: 2 gives ActionsSequence, while 4 or -1 gives
			// Unknown.
			if (value >= 0 && value < types.length)
				return types[value];

			return ActionSetType.Unknown;
		}
	}

	public static enum BrilanexMeMarkerContentType {
		Link, Photo, iAd, BusinessCard;

		public static BrilanexMeMarkerContentType get(int value) {
			final BrilanexMeMarkerContentType[] types = BrilanexMeMarkerContentType
					.values();
			if (value >= 0 && value < types.length)
				return types[value];

			// Here the fallback is Photo rather than the first constant.
			return BrilanexMeMarkerContentType.Photo;
		}
	}

	public static enum ParameterTypes {
		Unknown, Phone, URL, Address, CalendarEventTitle, CalendarAddress, ActionSetID;

		public static ParameterTypes get(int value) {
			final ParameterTypes[] types = ParameterTypes.values();
			if (value >= 0 && value < types.length)
				return types[value];

			return ParameterTypes.Unknown;
		}
	}
}
