/*
 * Serializable action set whose actions are sorted by ActionOrder, using ActionComparator, on the
 * first successful call to getActionSetActions(). Later calls return the same array without
 * sorting again.
 */
package com.brilanex.app_sdk.data.cms_objects;

import com.brilanex.app_sdk.loggers.Log;

import java.io.Serializable;
import java.util.Arrays;

public class ActionSet implements Serializable {
	private static final String TAG = "ActionSet";
	
	private static final long serialVersionUID = 3217545837804961927L;
	public String ActionSetID, ActionSetName;
	public String ActionSetImage;
	public int ActionSetType;
	public int ActionSetStatus, ActionSetOrder;
	private ActionSetAction[] ActionSetActions = null;
	
	/**
	 * Set only after a sort succeeds, so while the array is null every call logs the error again.
	 */
	private boolean mIsSortedActionSetAction = false;
	
	public ActionSetAction[] getActionSetActions() {
		// lazy initial sort
		if (!mIsSortedActionSetAction) {
			
			if (ActionSetActions==null) {
				Log.error(TAG, "getActionSetActions() Error: ActionSetActions == null");
			} else {
				// Sorts the stored array in place, so holders of that reference see the new order.
				Arrays.sort(ActionSetActions, new ActionComparator());
				mIsSortedActionSetAction = true;
			}
		}
		
		return ActionSetActions;
	}
}
