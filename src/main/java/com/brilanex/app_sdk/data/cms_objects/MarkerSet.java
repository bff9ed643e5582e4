/*
 * Serializable holder for an array of AppPlugMarker entries, with no behavior.
 */
package com.brilanex.app_sdk.data.cms_objects;

import java.io.Serializable;

public class MarkerSet implements Serializable 
{
	public AppPlugMarker[] AppPlugMarkers;
}
