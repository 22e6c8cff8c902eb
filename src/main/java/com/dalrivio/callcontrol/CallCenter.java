/*
 * Its id is the row's _id, which getCallCenter sets and updateCallCenter uses to find the row.
 */
package com.dalrivio.callcontrol;

/** A call center the user is an agent of; the field names are the DB column names. */
public class CallCenter {
	public int id;
	public String ServiceUserId = "";
	public String Name = "";
	public String PhoneNumber = "";
	public String Extension = "";
	public String Available = "";
	public String LogoffAllowed = "";
}
