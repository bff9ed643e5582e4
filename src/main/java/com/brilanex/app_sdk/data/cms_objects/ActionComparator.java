package com.brilanex.app_sdk.data.cms_objects;

import java.util.Comparator;

/**
 * comparator for sorting the ActionSetActions by their ActionOrder
 */
public final class ActionComparator implements Comparator<ActionSetAction> {
	/**
	 * Delegates to the natural order, so both orderings stay the same.
	 */
	@Override
	public final int compare(ActionSetAction lhs, ActionSetAction rhs) {
		return lhs.compareTo(rhs);
	}
}
