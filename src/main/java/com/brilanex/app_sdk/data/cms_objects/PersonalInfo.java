/*
 * Serializable contact record holding an ID, first and last name, company, phone, email and
 * website as strings.
 */
package com.brilanex.app_sdk.data.cms_objects;

import java.io.Serializable;

public class PersonalInfo implements Serializable {

	public String PersonalInfoID;
	public String FirstName;
	public String LastName;
	public String Company;
	public String Phone;
	public String EMail;
	public String Website;
	
}
