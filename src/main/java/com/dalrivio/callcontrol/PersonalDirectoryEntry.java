/*
 * Name and number of one personal list entry, both "" until set.
 */
package com.dalrivio.callcontrol;

/** An entry of the user's personal phone list. */
public class PersonalDirectoryEntry {
	public String entryName = "";
	public String phoneNumber = "";
}
