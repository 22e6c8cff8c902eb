/*
 * Downloads the list of service providers for this app's name and version and uses it to replace
 * the service provider table in the local DB. updateServiceProviders reads the app label, version
 * name and version code, URL-encodes them into the query, and starts a background thread that
 * reads the whole reply into html. Whether or not the download succeeds,
 * updateServiceProvidersResponseReceived is posted to the Handler. It checks the reply, and only
 * when it is acceptable empties the table, adds one row per well-formed line plus a final "other"
 * row, and then runs the caller's callback. The thread is a single field, so each instance can
 * fetch only once.
 */
package com.dalrivio.callcontrol;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.SocketException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;

import org.apache.http.util.ByteArrayBuffer;

public class CCServiceProviders {
	public static final String TAG = "callcontrolCCServiceProviders";
	private static final String AMPERSAND = "&";
	private static final String EQUAL = "=";

	private String html = "";
	private Handler mHandler = new Handler();

	URL checkURL = null;
	Runnable checkCompletedCallback = null;
	Context me = null;

	public void updateServiceProviders(Context c, Runnable callback) {
		String appversion, appname;
		// Stays 1 and appversion stays empty if the package lookup fails, so the query then
		// carries "(1)" as the version.
		int versionCode = 1;

		me = c;
		appversion = "";
		appname = "";
		try {
			appversion = me.getPackageManager().getPackageInfo(me.getPackageName(), 0).versionName;
			versionCode = me.getPackageManager().getPackageInfo(me.getPackageName(), 0).versionCode;
			appname = me.getPackageManager().getApplicationLabel(me.getApplicationInfo()).toString();
		} catch (PackageManager.NameNotFoundException e) {
			Log.e(TAG, "NameNotFoundException e: " + e.getMessage());
		} catch (NullPointerException e) {
			Log.e(TAG, "Failed to load meta-data, NullPointer: " + e.getMessage());
		}
		// For example, versionName "1.0" and versionCode 5 give "1.0(5)", which the encoding below
		// turns into "1.0%285%29".
		appversion = appversion.concat("(" + versionCode + ")");
		try {
			// URLEncoder turns spaces in the label into '+' and escapes other reserved characters.
			appname = URLEncoder.encode(appname, "utf-8");
			appversion = URLEncoder.encode(appversion, "utf-8");
		} catch (UnsupportedEncodingException e1) {
			Log.e(TAG, "UnsupportedEncodingException: " + e1.getMessage());
		}

		checkCompletedCallback = callback;

		try {
			String url = "https://" + "cc" + "." + "vendor" + "." + "example" + "/" 
						+ "sp2" + "." + "php" + "?"
						+ "appname=" + appname + AMPERSAND
						+ "appversion=" + appversion;
			checkURL = new URL(url);
			Log.e(TAG, "updating list of service providers from vendor");
			// Starting the same Thread a second time throws; the catch below would only log it.
			updateServiceProvidersInBackground.start();
		} catch (MalformedURLException e) {
			Log.e(TAG, "updateServiceProviders MalformedURLException: " + e.getMessage());
		} catch (Exception e) {
			Log.e(TAG, "updateServiceProviders exception: " + e.getMessage());
		}
	}

	private Thread updateServiceProvidersInBackground = new Thread() {
		public void run() {
			try {
				URLConnection ucon = checkURL.openConnection();
				InputStream is = ucon.getInputStream();
				BufferedInputStream bis = new BufferedInputStream(is);
				ByteArrayBuffer baf = new ByteArrayBuffer(50);
				int current = 0;
				// Reads one byte at a time until end of stream; the 50-byte initial buffer grows
				// as needed.
				while ((current = bis.read()) != -1) {
					baf.append((byte) current);
				}
				bis.close();

				html = new String(baf.toByteArray());
				
			} catch (SocketException e) {
				Log.e(TAG, "updateServiceProviders SocketException: " + e.getMessage());
			} catch (IOException e) {
				Log.e(TAG, "updateServiceProviders IOException: " + e.getMessage());
				Log.e(TAG, "updateServiceProviders IOException: " + e.getLocalizedMessage());
			} catch (Exception e) {
				Log.e(TAG, "updateServiceProvidersInBackground exception: " + e.getLocalizedMessage());
			} finally {
				// Success and failure alike post it; a failure leaves no answer, and the callback still runs.
				mHandler.post(updateServiceProvidersResponseReceived);
			}
		}
	};

	private Runnable updateServiceProvidersResponseReceived = new Runnable() {
		public void run() {
			if (html.length() > 0) {
				Log.e(TAG, "updateServiceProvidersInBackground completed");
				// Any occurrence of "Not Found" in the body rejects the whole reply and leaves the
				// stored list untouched.
				if (html.indexOf("Not Found") == -1) {
					Log.e(TAG, "updateServiceProvidersInBackground - answer is OK");
					String[] lines = html.split("\n");
					// Only 1 to 249 lines are accepted; outside that range nothing in the DB is
					// touched.
					if (lines != null && lines.length > 0 && lines.length < 250) {
						DB db = new DB(me);
						db.open();
						// The old list is cleared before parsing, so if every line is malformed
						// the table ends up with only the "other" row.
						db.emptyServiceProviderList();
						for (String l : lines) {
							// answer is SProvider;oriprefix;transto;banner
							String[] elements = l.split(";");
							// Each line must have exactly four ';'-separated fields. For example,
							// "sp1;12;34;1" stores banner "true", and any last field other than
							// "1" stores "false".
							if (elements.length == 4) {
								String spname = elements[0];
								String oriprefix = elements[1];
								String transto = elements[2];
								String banner = elements[3].equals("1")?"true":"false";
								db.addServiceProvider(spname, oriprefix, transto, banner);
							} else { // malformed line
								Log.e(TAG, "updateServiceProvidersInBackground - error in line: " + l +
										" - elements.length : " + elements.length);
							}
						}
						// Added after the server rows with empty prefix and transfer fields, so
						// the list always ends with a catch-all entry when the reply is accepted.
						db.addServiceProvider("other", "", "", "false");
					} else {
						Log.e(TAG, "updateServiceProvidersInBackground - malformed answer, lines.length : " + lines.length);
					}

				} else { // error in receiving the service providers from server
					Log.e(TAG, "updateServiceProvidersInBackground - answer contained Not Found");
				}
			} else {
				Log.e(TAG, "updateServiceProvidersInBackground completed with no answer (bad bad bad).");
			}

			// Runs after the DB update, or straight away when the reply was rejected, so the
			// caller is told the fetch is finished either way.
			if (checkCompletedCallback != null) {
				checkCompletedCallback.run();
			}
		}
	};
}
