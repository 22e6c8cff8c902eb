/*
 * Receives broadcasts and only logs the context, the intent and whether the broadcast is ordered,
 * at error level under TAG.
 */
package com.dalrivio.callcontrol;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class DialerReceiver extends BroadcastReceiver {
    public static final String TAG = "callcontrolDialerReceiver";
	
	@Override
	public void onReceive(Context context, Intent intent) {
		debugOut("arg0: " + context.toString());
		debugOut("arg1: " + intent.toString());
		debugOut("isOrderedBroadcast = " + isOrderedBroadcast());
	}

	static private void debugOut(String text) {
		Log.e(TAG, text);
	}

}
