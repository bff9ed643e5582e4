package com.brilanex.app_sdk.data.cms_objects;

import java.io.Serializable;

/**
 * A marker entry with its action sets, raw data and optional contact info.
 */
public class AppPlugMarker implements Serializable {

	private static final String TAG = "AppPlugMarker";
	
	public String AppPlugMarkerID, MarkerID, MarkerName;
	public int AppPlugMarkerStatus, PlugID;
	public ActionSet[] ActionSets;
	public Marker marker;
	public String RawData;
	public String IsDemoMarker;
	public String VoucherCode;
	public PersonalInfo personalInfo;

	public AppPlugMarker() {
	}

	/**
	 * Shallow copy: marker and the ActionSets array are shared with other, not duplicated.
	 */
	public void copy(AppPlugMarker other) {
		this.AppPlugMarkerID = other.AppPlugMarkerID;
		this.AppPlugMarkerStatus = other.AppPlugMarkerStatus;
		this.PlugID = other.PlugID;
		this.MarkerID = other.MarkerID;
		this.MarkerName = other.MarkerName;
		this.marker = other.marker;
		this.ActionSets = other.ActionSets;
		this.VoucherCode = other.VoucherCode;
		this.IsDemoMarker = other.IsDemoMarker;
		this.RawData = other.RawData;
		this.personalInfo = other.personalInfo;
	}

	public boolean equals(AppPlugMarker other) {
		return this.AppPlugMarkerID.equals(other.AppPlugMarkerID);
	}

	/**
	 * A null ID or null sets return null. With duplicate IDs, the first set in array order wins.
	 */
	public ActionSet getActionSetByID(String actionSetID) {
		if (null != actionSetID && ActionSets != null) {
			for (ActionSet actionSet : ActionSets) {
				if (actionSet.ActionSetID.equals(actionSetID))
					return actionSet;
			}
		}
		return null;
	}
	
	/**
	 * Null or empty sets give null. With duplicate orders, the first match wins.
	 */
	public ActionSet getActionSetByOrder(int actionSetOrder) {
		
		if (ActionSets == null || ActionSets.length == 0) {
			return null;
		}
		
		for (ActionSet set : ActionSets) {
			if (set.ActionSetOrder == actionSetOrder) {
				return set;
			}
		}
		
		// no set with that order: fall back to the first one
		return ActionSets[0];
	}
	
	/**
	 * Falls back to sixteen zeros when the marker or its value is absent.
	 */
	public String getMarkerID16() {
		String markerID16 = "0000000000000000"; // temp val, in case the below is just not there.
		if (marker != null && marker.MarkerValue != null)
			markerID16 = marker.MarkerValue;
		return markerID16;
	}
	
	public boolean isBrilanexMeMarker() {
		// Case-insensitive prefix test: "Brilanex.me/x" and "BRILANEX.ME" both match.
		if ((MarkerName != null) && (MarkerName.toLowerCase().startsWith("brilanex.me"))) {
			return true;
		}
		return false;
	}
}
