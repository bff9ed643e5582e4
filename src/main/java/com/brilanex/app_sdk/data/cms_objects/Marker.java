/*
 * Serializable name/value pair. toString() joins the two with a comma, and MarkerComparator sorts
 * on that text.
 */
package com.brilanex.app_sdk.data.cms_objects;

import java.io.Serializable;

public class Marker implements Serializable 
{
	private static final long serialVersionUID = 5326201356633753057L;
	public String MarkerName;
	public String MarkerValue;
	
	@Override
	public String toString() {
		return MarkerName + "," + MarkerValue;
	}
}
