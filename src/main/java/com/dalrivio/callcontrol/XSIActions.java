/*
 * Sends a call-through request for the signed-in user and returns at once, so the caller never
 * learns the outcome. The base URL, user id and password come from the preferences, read through
 * ObscuredSharedPreferences and OCISession. The request runs on its own thread as a POST with an
 * empty body and Basic authentication. The response body is read and dropped, and only the HTTP
 * status or the exception is logged.
 */
package com.dalrivio.callcontrol;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;
import android.util.Log;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/** Xsi-Actions requests to the pref "xsphostname" (a base URL with scheme). */
public class XSIActions {

	public static final String TAG = "XSIActions";

	public XSIActions() {
	}

	/**
	 * Asks the server to call fromNumber and then connect it to number. The request goes out from a
	 * background thread; its answer is only logged.
	 */
	public void callthroughTo(Context ctx, final String number, final String fromNumber) {
		SharedPreferences sp = new ObscuredSharedPreferences(ctx, ctx.getSharedPreferences(ctx.getPackageName(), Context.MODE_PRIVATE));
		String base = sp.getString("xsphostname", "");
		while (base.endsWith("/"))
			base = base.substring(0, base.length() - 1);
		final String userId = OCISession.getBWUsername(ctx);
		final String password = sp.getString("password", "");
		// base is reassigned in the loop above, so the thread needs a final copy of it.
		final String xsiBase = base;
		new Thread() {
			public void run() {
				HttpURLConnection conn = null;
				try {
					// A null number is sent as an empty parameter, and URLEncoder turns characters
					// such as "+" into "%2B" so they reach the server as typed.
					URL url = new URL(xsiBase + "/com.broadsoft.xsi-actions/v2.0/user/" + userId + "/calls/callthrough"
							+ "?address=" + URLEncoder.encode(number == null ? "" : number, "UTF-8")
							+ "&fromNumber=" + URLEncoder.encode(fromNumber == null ? "" : fromNumber, "UTF-8"));
					conn = (HttpURLConnection) url.openConnection();
					conn.setConnectTimeout(OCISession.CONNECTION_TIMEOUT);
					conn.setReadTimeout(OCISession.CONNECTION_TIMEOUT);
					conn.setRequestMethod("POST");
					conn.setRequestProperty("Authorization", "Basic "
							+ Base64.encodeToString((userId + ":" + password).getBytes("UTF-8"), Base64.NO_WRAP));
					conn.setDoOutput(true);
					// With a fixed length of zero, closing the output stream sends the empty POST
					// body.
					conn.setFixedLengthStreamingMode(0);
					conn.getOutputStream().close();
					int code = conn.getResponseCode();
					// Codes of 400 and above come with their body on the error stream, which can
					// be null, so the check below guards both cases.
					InputStream in = code < 400 ? conn.getInputStream() : conn.getErrorStream();
					if (in != null) {
						byte[] buffer = new byte[1024];
						while (in.read(buffer) != -1) {
						}
						in.close();
					}
					Log.d(TAG, "callthroughTo(" + number + ", " + fromNumber + "): HTTP " + code);
				} catch (Exception e) {
					Log.e(TAG, "callthroughTo(" + number + ", " + fromNumber + ") failed: " + e);
				} finally {
					if (conn != null)
						conn.disconnect();
				}
			}
		}.start();
	}
}
