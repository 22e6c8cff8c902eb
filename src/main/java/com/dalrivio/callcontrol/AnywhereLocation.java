/*
 * Holds one location's fields as strings, all defaulting to empty or "false", that DB writes to
 * and reads from the anywhere table keyed by phoneNumber.
 */
package com.dalrivio.callcontrol;

/**
 * A BroadWorks Anywhere location. action is "create", "delete" or "" and dirty "true" while
 * the change still has to be written to the server.
 */
public class AnywhereLocation {
	public String phoneNumber = "";
	public String description = "";
	public String isActive = "false";
	public String broadworksCallControl = "false";
	public String useDiversionInhibitor = "false";
	public String answerConfirmationRequired = "false";
	public String dirty = "false";
	public String action = "";
}
