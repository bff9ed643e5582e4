package com.brilanex.app_sdk.data.cms_objects;

public  enum Enums$ActionID {
	Unknown(), 
	Phone("1", "PHONE"), WWW_Link("2", "URL"), NavigateToAddress("3","NAVIGATE"), AddToCalendar("4","ADD_TO_CALENDAR"), LoadActionSet("5"),
	GoBackToPreviousInteractiveAd("6"), PushPage("PUSH_PAGE"), PopPage("POP_PAGE"), ReturnToCamera("7","CLOSE_AD", "CLOSE"),
    ConditionalIAD("8"), mediaURL("9"), AddContact("10","SAVE_CONTACT"), Data("DATA"), CONTENT_LOAD("CONTENT_LOAD");

	private String[] mActionStringArr;
	/**
	 * Unknown gets an empty array, so get() never matches it and uses it only as the fallback.
	 */
	Enums$ActionID(String... mSt) {
		mActionStringArr = mSt;
	}
	
	/**
	 * Case-insensitive match on any code, e.g. "close" or "7" gives ReturnToCamera. Null gives
	 * Unknown.
	 */
	public static Enums$ActionID get(String value) {
		final Enums$ActionID[] types = Enums$ActionID.values();
		for (Enums$ActionID type : types) {
			for (String actionStr : type.mActionStringArr) {
				if (actionStr.equalsIgnoreCase(value))
					return type;
			}
		}

		return Enums$ActionID.Unknown;
	}
}
