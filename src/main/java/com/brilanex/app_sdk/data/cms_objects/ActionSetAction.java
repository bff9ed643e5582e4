/*
 * Serializable action inside an action set that stores its order and button geometry as strings
 * behind int getters and setters. Each getter parses its string. When parsing fails, the getter
 * returns 0 and rewrites the field to "0". compareTo orders actions by the parsed ActionOrder, and
 * ActionComparator depends on it.
 */
package com.brilanex.app_sdk.data.cms_objects;

import java.io.Serializable;
import java.util.Map;

public class ActionSetAction implements Serializable, Comparable<ActionSetAction> {
	private static final long serialVersionUID = -4376608860462389516L;

	public String ActionID, ActionSetID, ActionName;
	public Map<String, Object> paramsValues;
	
	/**
	 * A default of "0" makes the getters return 0 when no value was ever set.
	 */
	private String ActionOrder = "0";
	private String ActionButtonPosX = "0";
	private String ActionButtonPosY = "0";
	private String ActionButtonWidth = "0";
	private String ActionButtonHeight = "0";
	
	int ActionStatus;

	public int getActionOrder() {
		int order = 0;
		try {
			// parseInt rejects text such as "3.5" or " 2", and it throws on null, so all of these
			// land in the catch.
			order = Integer.parseInt(ActionOrder);
		} catch (Exception e) {
			// Rewrites bad text to "0" so that later parses succeed. The order stays at its
			// initial 0.
			ActionOrder = String.valueOf(0);
		}
		return order;
	}
	public void setActionOrder(int val) {
		this.ActionOrder = String.valueOf(val);
	}

	public int getActionButtonPosX() {
		int posX = 0;
		try {
			// Uses the same parse-or-reset pattern as getActionOrder, as do the Y, width and
			// height getters below.
			posX = Integer.parseInt(ActionButtonPosX);
		} catch (Exception e) {
			ActionButtonPosX = String.valueOf(0);
		}
		return posX;
	}
	public void setActionButtonPosX(int val) {
		this.ActionButtonPosX = String.valueOf(val);
	}

	public int getActionButtonPosY() {
		int posY = 0;
		try {
			posY = Integer.parseInt(ActionButtonPosY);
		} catch (Exception e) {
			ActionButtonPosY = String.valueOf(0);
		}
		return posY;
	}
	public void setActionButtonPosY(int val) {
		this.ActionButtonPosY = String.valueOf(val);
	}

	public int getActionButtonWidth() {
		int width = 0;
		try {
			width = Integer.parseInt(ActionButtonWidth);
		} catch (Exception e) {
			ActionButtonWidth = String.valueOf(0);
		}
		return width;
	}
	public void setActionButtonWidth(int val) {
		this.ActionButtonWidth = String.valueOf(val);
	}
	
	public int getActionButtonHeight() {
		int height = 0;
		try {
			height = Integer.parseInt(ActionButtonHeight);
		} catch (Exception e) {
			ActionButtonHeight = String.valueOf(0);
		}
		return height;
	}
	public void setActionButtonHeight(int val) {
		this.ActionButtonHeight = String.valueOf(val);
	}

	@Override
	public int compareTo(ActionSetAction another) {
		// Integer comparison cannot overflow, unlike subtraction. For orders 2 and 5 the result is
		// negative, so 2 sorts first.
		return Integer.valueOf(getActionOrder()).compareTo(
				Integer.valueOf(another.getActionOrder()));
	}

}
