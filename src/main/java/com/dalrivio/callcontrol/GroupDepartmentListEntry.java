/*
 * Plain holder of one department row, whose public string fields all start as "" so an unset value
 * is never null.
 */
package com.dalrivio.callcontrol;

/** A row of the group's department list. */
public class GroupDepartmentListEntry {
	public String IsEnterpriseDepartment = "";
	public String DepartmentName = "";
	public String FullPathName = "";
	public String callingLineIdName = "";
	public String callingLineIdPhoneNumber = "";
}
