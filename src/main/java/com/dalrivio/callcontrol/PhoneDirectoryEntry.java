/*
 * One directory row held as plain public strings, each starting as "" so an unset field reads
 * empty rather than null.
 */
package com.dalrivio.callcontrol;

/** A row of the group (enterprise) phone directory; the field names are the DB column names. */
public class PhoneDirectoryEntry {
	public String Name = "";
	public String Number = "";
	public String Extension = "";
	public String Mobile = "";
	public String EmailAddress = "";
	public String Department = "";
	public String FirstName = "";
	public String LastName = "";
	public String UserId = "";
	public String Title = "";
	public String DisplayName = "";
	public String SortName = "";
}
