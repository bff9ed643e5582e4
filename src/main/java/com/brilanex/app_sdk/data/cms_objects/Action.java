/*
 * Serializable action record with ID, identifier and name strings, plus an integer status.
 */
package com.brilanex.app_sdk.data.cms_objects;

import java.io.Serializable;

public class Action implements Serializable {

	private static final long serialVersionUID = -1779354021636896466L;

	public String ActionID, ActionIdentifier,  ActionName;

	public int ActionStatus;
}
