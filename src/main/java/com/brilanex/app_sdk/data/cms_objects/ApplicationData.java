/*
 * Serializable application record holding an ID, a token, a map of MarkerSets keyed by string, and
 * raw data that starts non-null.
 */
package com.brilanex.app_sdk.data.cms_objects;

import java.io.Serializable;
import java.util.HashMap;

public class ApplicationData implements Serializable {

	private static final long serialVersionUID = -1353632635909655385L;
	public String ApplicationID, ApplicationToken;
	public HashMap<String, MarkerSet> AppMarkersSet;
	
	public String RawData = "";
}
