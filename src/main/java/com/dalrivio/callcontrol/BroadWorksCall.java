/*
 * Holds one call, starting as an idle originator call with empty text and zero times. The code
 * that handles callUpdate fills it from the server's fields.
 */
package com.dalrivio.callcontrol;

/**
 * One call as the CAP server reports it in a callUpdate. The enums' ordinals are the
 * numbers the server sends for state and personality (and index R.array.callStates).
 */
public class BroadWorksCall {

	/**
	 * Reordering these constants would change which server number and which callStates text each
	 * one maps to.
	 */
	public enum bwStates { idle, alerting, active, held, released, detached }

	public enum bwPersonalities { originator, destination, broadWorksOriginator }

	public String callid = "";
	public String remoteName = "";
	public String remoteNumber = "";
	public String bwRedirectFromName = "";
	public String bwRedirectFromNumber = "";
	public String bwRedirectFromReason = "";
	public int bwReleaseCause = 0;
	public long callStartTime = 0;
	public long callAnswerTime = 0;
	public bwStates bwState = bwStates.idle;
	public bwPersonalities bwPersonality = bwPersonalities.originator;
}
