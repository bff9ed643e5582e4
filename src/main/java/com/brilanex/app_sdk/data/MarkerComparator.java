/*
 * Orders Markers case-insensitively by their toString() text, MarkerName then a comma then
 * MarkerValue, so names decide first.
 */
package com.brilanex.app_sdk.data;

import com.brilanex.app_sdk.data.cms_objects.Marker;

import java.util.Comparator;

public final class MarkerComparator implements Comparator<Marker> {

	@Override
	public final int compare(Marker lhs, Marker rhs) {
		// A null name prints as "null", so such markers sort among names starting with n.
		final String leftStr = lhs.toString();
		final String rightStr = rhs.toString();

		return leftStr.compareToIgnoreCase(rightStr);
	}
}
