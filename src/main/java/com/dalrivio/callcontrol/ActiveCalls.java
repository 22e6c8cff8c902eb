package com.dalrivio.callcontrol;

import java.util.ArrayList;

public class ActiveCalls {
	
	public ArrayList<BroadWorksCall> calls = new ArrayList<BroadWorksCall>();
	public String action = "";
	public String status = "";
	public String bwConferenceState = "";
	public boolean offHook = false;

	/*
	 * Search for the CallId among all active calls
	 */
	public BroadWorksCall findCallId(String callId) {
		if (calls != null) {
			for (BroadWorksCall b: calls) {
				// Returns the first match. A null callId matches nothing.
				if (b.callid.equals(callId)) {
					return b;
				}
			}
		}
		return null;
	}

	
	/*
	 * Add a new call with the given CallId to the active calls
	 */
	public void addCallId(String callId) {
		BroadWorksCall newCall = new BroadWorksCall();
		newCall.callid = callId;
		calls.add(newCall);
	}

	
	/*
	 * Remove the call with the given CallId from the active calls
	 */
	public void removeCallId(String callId) {
		BroadWorksCall found = null;
		if (calls != null) {
			for (BroadWorksCall b: calls) {
				if (b.callid.equals(callId)) {
					found = b;
				}
			}
			// Removal waits until after the loop so the list is not changed while it is iterated.
			// With duplicate ids only the last match is removed.
			if (found != null)
				calls.remove(found);
		}
	}

	
	/* Replace a call - if it exists, call is removed first, and the call passed as parameter is added. */
	public void addReplaceCall(BroadWorksCall newCall) {
		// Removing first keeps a single entry for this callid.
		removeCallId(newCall.callid);
		calls.add(newCall);
	}
	

}
