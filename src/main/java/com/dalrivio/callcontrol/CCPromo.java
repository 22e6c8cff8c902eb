/*
 * Fetches a promotional code for the stored account and keeps it under the "promoCode" preference.
 * requestCode builds a query identifying the user by a hash of the stored username and adding the
 * stored hostname and service provider, then starts a background thread that reads the whole reply
 * into mAnswer. The reply is then handled by codeReceived, which replaces any earlier code and
 * runs the caller's callback. The thread is a single field, so each instance can only make one
 * request; a second start throws, and that exception is caught and only logged.
 */
package com.dalrivio.callcontrol;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.SocketException;
import java.net.URL;
import java.net.URLConnection;

import org.apache.http.util.ByteArrayBuffer;

public class CCPromo {
	private static final String AMPERSAND = "&";
	private static final String EQUAL = "=";

	public static final String TAG = "callcontrolCCPromo";
	private String mAnswer = "";
	private Handler mHandler = new Handler();

	URL mCodeURL = null;
	Runnable mCheckCompletedCallback = null;
	Context mContext = null;

	public void requestCode(Context me, Runnable callback) {

		mContext = me;
		mCheckCompletedCallback = callback;
		try {
			ObscuredSharedPreferences	appPrefs = new ObscuredSharedPreferences(mContext,
					mContext.getSharedPreferences(mContext.getPackageName(), Activity.MODE_PRIVATE));
			String username = appPrefs.getString("username", "");
			String url = "https://" + "cc" + "." + "vendor" + "." + "example" + "/" 
						+ "p" + "." + "php"
						+ "?token=" + OCIClientUtil.sha512MessageDigest(OCIClientUtil.md5MessageDigest(username));
			url	= url	+ "&oci="	+ appPrefs.getString("hostname", "");
			url	= url	+ "&sp="	+ appPrefs.getString("serviceprovider", "");

			mCodeURL = new URL(url);
			Log.e(TAG, "requestCode(), mCodeURL: " + mCodeURL.toString());
			// Everything the thread needs (mContext, mCheckCompletedCallback, mCodeURL) is
			// assigned above, before start.
			requestCodeInBackground.start();
		} catch (MalformedURLException e) {
			Log.e(TAG, "requestCode() MalformedURLException: " + e.getMessage());
		} catch (Exception e) {
			Log.e(TAG, "requestCode() exception: " + e.getMessage());
		}
	}

	private Thread requestCodeInBackground = new Thread() {
		public void run() {
			Log.e(TAG, "requestCodeInBackground().run");
			try {
				URLConnection ucon = mCodeURL.openConnection();
				InputStream is = ucon.getInputStream();
				BufferedInputStream bis = new BufferedInputStream(is);
				
				ByteArrayBuffer baf = new ByteArrayBuffer(50);
				int current = 0;
				// Reads byte by byte until end of stream; the buffer grows beyond 50 bytes as
				// needed.
				while ((current = bis.read()) != -1) {
					baf.append((byte)current);
				}
				bis.close();

				mAnswer = new String(baf.toByteArray());
				// Posting back puts the preference update and the callback on the handler's
				// thread. On any exception only the callback is posted: the stored code stays.
				mHandler.post(codeReceived);
			} catch (SocketException e) {
				Log.e(TAG, "requestCodeInBackground SocketException: " + e.getMessage());
				if (mCheckCompletedCallback != null) mHandler.post(mCheckCompletedCallback);
			} catch (IOException e) {
				Log.e(TAG, "requestCodeInBackground IOException: " + e.getMessage());
				Log.e(TAG, "requestCodeInBackground IOException: " + e.getLocalizedMessage());
				if (mCheckCompletedCallback != null) mHandler.post(mCheckCompletedCallback);
			} catch (Exception e) {
				Log.e(TAG, "requestCodeInBackground exception: " + e.getLocalizedMessage());
				if (mCheckCompletedCallback != null) mHandler.post(mCheckCompletedCallback);
			}

		}
	};

	private Runnable codeReceived = new Runnable() {
		public void run() {
			ObscuredSharedPreferences	appPrefs = new ObscuredSharedPreferences(mContext,
					mContext.getSharedPreferences(mContext.getPackageName(), Activity.MODE_PRIVATE));
			// Removing first means any reply that fails the checks below leaves no promoCode at
			// all, rather than the previous one.
			appPrefs.edit().remove("promoCode").commit();
			// Only replies of 1 to 59 characters count: an 8-character code is stored, while a
			// reply of 60 or more characters, such as a full HTML page, is treated as no answer.
			if (mAnswer.length() > 0 && mAnswer.length() < 60) {
				// The match is case-sensitive, so "not found" or "Error" would be stored as a
				// code.
				if (mAnswer.contains("Not Found") || mAnswer.contains("error")) {
					Log.e(TAG, "codeReceived - answer contained Not Found or error: " + mAnswer);
				} else {
					Log.e(TAG, "requestCodeInBackground - answer is: " + mAnswer);
					appPrefs.edit().putString("promoCode", mAnswer).commit();
				}
			} else {
				Log.e(TAG, "codeReceived() - no answer (bad bad bad).");
			}

			// Runs on the Handler's thread after the preference commits, so the callback can read
			// the new promoCode.
			if (mCheckCompletedCallback != null) {
				mCheckCompletedCallback.run();
			}
		}
	};
}
