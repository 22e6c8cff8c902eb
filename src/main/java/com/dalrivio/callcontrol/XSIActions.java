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
	 * Asks the server to call fromNumber and then connect it to number. Blocks until the server answers;
	 * returns true on a 2xx answer.
	 */
	public boolean callthroughTo(Context ctx, String number, String fromNumber) {
		SharedPreferences sp = new ObscuredSharedPreferences(ctx, ctx.getSharedPreferences(ctx.getPackageName(), Context.MODE_PRIVATE));
		String base = sp.getString("xsphostname", "");
		while (base.endsWith("/"))
			base = base.substring(0, base.length() - 1);
		String userId = OCISession.getBWUsername(ctx);
		String password = sp.getString("password", "");
		HttpURLConnection conn = null;
		try {
			URL url = new URL(base + "/com.broadsoft.xsi-actions/v2.0/user/" + userId + "/calls/callthrough"
					+ "?address=" + URLEncoder.encode(number == null ? "" : number, "UTF-8")
					+ "&fromNumber=" + URLEncoder.encode(fromNumber == null ? "" : fromNumber, "UTF-8"));
			conn = (HttpURLConnection) url.openConnection();
			conn.setConnectTimeout(OCISession.CONNECTION_TIMEOUT);
			conn.setReadTimeout(OCISession.CONNECTION_TIMEOUT);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Authorization", "Basic "
					+ Base64.encodeToString((userId + ":" + password).getBytes("UTF-8"), Base64.NO_WRAP));
			conn.setDoOutput(true);
			conn.setFixedLengthStreamingMode(0);
			conn.getOutputStream().close();
			int code = conn.getResponseCode();
			InputStream in = code < 400 ? conn.getInputStream() : conn.getErrorStream();
			if (in != null) {
				byte[] buffer = new byte[1024];
				while (in.read(buffer) != -1) {
				}
				in.close();
			}
			Log.d(TAG, "callthroughTo(" + number + ", " + fromNumber + "): HTTP " + code);
			return code >= 200 && code < 300;
		} catch (Exception e) {
			Log.e(TAG, "callthroughTo(" + number + ", " + fromNumber + ") failed: " + e);
			return false;
		} finally {
			if (conn != null)
				conn.disconnect();
		}
	}
}
