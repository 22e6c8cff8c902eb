/*
 * Name and value both start as empty strings.
 */
package com.dalrivio.callcontrol;

/** A custom tag of the user's access device (name and value). */
public class BroadWorksDeviceTag {
	public String name = "";
	public String value = "";
}
