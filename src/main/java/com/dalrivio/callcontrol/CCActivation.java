/*
 * Asks a remote activation service which account settings belong to this device, then saves the
 * answer into obscured preferences. checkActivationCode builds a query from the stored username,
 * an empty carrier and the device ID, and starts a background thread that reads the whole response
 * into html. The thread posts checkActivationCodeResponseReceived to the Handler, which parses the
 * lines, stores the user ID as "username" and the server address as "hostname", commits, and runs
 * the caller's callback. The thread is a single field started once, so a second
 * checkActivationCode call on the same instance throws in start(); that exception is caught and
 * only logged.
 */
package com.dalrivio.callcontrol;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;

import org.apache.http.util.ByteArrayBuffer;

public class CCActivation {
	public static final String TAG = "callcontrolCCActivation";
	private String html = "";
	/**
	 * Created with the constructing thread's Looper, so the response runnable and the caller's
	 * callback run on that thread; the object must be built on a thread that has a Looper.
	 */
	private Handler mHandler = new Handler();

	URL checkURL = null;
	Runnable checkCompletedCallback = null;

	SharedPreferences sp = null;
	SharedPreferences.Editor pe = null;

	public void checkActivationCode(Context me, Runnable completed) {
		// carrier is never assigned afterwards, so the c parameter is always sent empty.
		String username = "", carrier = "";

		sp = new ObscuredSharedPreferences(me, me.getSharedPreferences(me.getPackageName(), Activity.MODE_PRIVATE));
		checkCompletedCallback = completed;

		pe = sp.edit();
		pe.commit();
		
		try {
			username = this.sp.getString("username", "");
			// Encoding keeps characters such as '&', '=' or spaces in the username from splitting
			// the query string.
			username = URLEncoder.encode(username, "UTF-8");
		} catch (UnsupportedEncodingException e2) {
			e2.printStackTrace();
		}
		
		TelephonyManager tm = (TelephonyManager) me.getSystemService(Context.TELEPHONY_SERVICE);
		String deviceId = tm.getDeviceId();

		try {
			String url = "https://" + "activation" + "." + "example" + "/" + "partner/ccisactivated.php?" + 
					"u=" + username + "&c=" + carrier + "&udid=" + deviceId;
			checkURL = new URL(url);
			Log.e(TAG, "checking " + carrier + " with " + "activation" + "." + "example");
			checkActivationCodeInBackground.start();
		} catch (Exception e) {
			Log.e(TAG, "reportUsage exception: " + e.getLocalizedMessage());
		}
	}

	private Thread checkActivationCodeInBackground = new Thread() {
		public void run() {
			try {
				URLConnection ucon = checkURL.openConnection();
				InputStream is = ucon.getInputStream();
				BufferedInputStream bis = new BufferedInputStream(is);
				ByteArrayBuffer baf = new ByteArrayBuffer(50);
				int current = 0;
				// Reads one byte at a time until end of stream; ByteArrayBuffer grows past its
				// initial 50-byte capacity as needed.
				while ((current = bis.read()) != -1) {
					baf.append((byte) current);
				}
				bis.close();

				// Decodes with the platform default charset.
				html = new String(baf.toByteArray());

				// A failure posts it too, with no answer, so that the completion callback still runs.
				mHandler.post(checkActivationCodeResponseReceived);
				
			} catch (Exception e) {
				Log.e(TAG, "checkActivationCodeInBackground exception: " + e.getLocalizedMessage());
				mHandler.post(checkActivationCodeResponseReceived);
			}

		}
	};

	private Runnable checkActivationCodeResponseReceived = new Runnable() {
		public void run() {
			pe = sp.edit();
			// An empty html, from a failed request or an empty body, skips parsing, but the empty
			// commit and the callback below still happen.
			if (html.length() > 0) {
				Log.e(TAG, "checkActivationCodeInBackground completed with answer: " + html);
				String[] activationLine = null;
				// Any occurrence of "error=" anywhere in the body rejects the whole answer.
				if (html.indexOf("error=") == -1) {
				
					Log.e(TAG, "checkActivationCodeInBackground - answer is OK : " + "OK");
					activationLine = html.split("\n");
					/* Assume the answer to be
					 * <html>
					 * parameter=value
					 * parameter2=value2
					 * </html>
					 * where <html> and </html> can be missing.
					 */
					if (activationLine != null && (activationLine.length == 4 || activationLine.length == 5)) {
						for (String l : activationLine) {
							// each line is parameter=value
							String[] elements = l.split("=");
							if (elements.length == 2) {
								String parameter = elements[0];
								String value = elements[1];
								if (parameter.equals("BWUserID")) {
									pe.putString("username", value);
								}
								if (parameter.equals("BWEWSURL")) {
									pe.putString("hostname", value);
								}
								// "allowedit" is not used
								if (parameter.equals("allowedit")) {
								}
							}
						}
					} else {
						Log.e(TAG, "checkActivationCodeInBackground - lines.length : " + activationLine.length);
					}

				} else { // server reported an error
					// For an answer of "error=denied" this logs "denied"; for "error=" it logs nothing after the colon.
					Log.e(TAG, "checkActivationCodeInBackground - answer is not OK : " + html.split("=", 2)[1]);
				}
			} else {
				Log.e(TAG, "checkActivationCodeInBackground completed with no answer (bad bad bad).");
			}
			// Writes both preference updates together, or nothing when no recognised line was
			// found.
			pe.commit();

			if (checkCompletedCallback != null) {
				checkCompletedCallback.run();
			}
		}
	};
}
