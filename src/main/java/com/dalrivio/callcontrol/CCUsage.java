/*
 * Builds a usage report URL from package metadata, device build fields, preferences and DB
 * attributes, then fetches that URL on a background thread. reportUsage gathers and URL-encodes
 * the values, stores the finished URL in usageURL and starts reportUsageInBackground. That thread
 * reads the whole response into html and posts usageResponseReceived to mHandler, so the answer is
 * logged on the thread that created the CCUsage. Values that fail to load keep their empty or
 * default starting values, so a report is still sent with blanks. Each instance can send only one
 * report, because its thread object can be started only once.
 */
package com.dalrivio.callcontrol;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;

import org.apache.http.util.ByteArrayBuffer;

public class CCUsage {
	public static final String TAG = "callcontrolCCUsage";
	
	private static final String EQUAL = "=";
	private static final String AMPERSAND = "&";
	/**
	 * Static, so all CCUsage instances share it; each reportUsage call replaces it with a newly
	 * opened DB.
	 */
	private static DB db;
	private String html = "";
    /**
     * Created when the CCUsage is constructed, so it binds to that thread's Looper; constructing a
     * CCUsage on a thread without a Looper throws.
     */
    private Handler mHandler = new Handler(); 
    /**
     * Set by reportUsage just before the thread starts; run() depends on it being non-null.
     */
    URL usageURL = null;
	
	// collects app, device and account data and sends it to the usage server in the background
	public void reportUsage(Context ctx) {
		PackageManager pm = ctx.getPackageManager();
		String hostname = "", model = "", version = "", appversion = "", provider = "", appname = "", userName = "";
		boolean useSSL = true, beta = true;
		int appBuild = 1;
		
		try {
			// If the application has no meta-data bundle, the next line throws
			// NullPointerException, which the second catch logs, leaving provider empty and the
			// version fields unset.
			ApplicationInfo ai = ctx.getPackageManager().getApplicationInfo(ctx.getPackageName(), PackageManager.GET_META_DATA);  
		    provider = ai.metaData.getString("provider", "");
		    appversion = pm.getPackageInfo(ctx.getPackageName(), 0).versionName;
		    appBuild = pm.getPackageInfo(ctx.getPackageName(), 0).versionCode;
		    
		    if (provider != null && (provider.equals("swisscom") || provider.equals("vodafone")))
		    	appname = ctx.getString(R.string.app_name);
		    else
		    	appname = ctx.getPackageManager().getApplicationLabel(ctx.getApplicationInfo()).toString();
		} catch (PackageManager.NameNotFoundException e) {
		    Log.e(TAG, "NameNotFoundException e: "+e.getMessage());   
		} catch (NullPointerException e) {
		    Log.e(TAG, "Failed to load meta-data, NullPointer: "+e.getMessage());
		} 
		
		// For versionName "2.1" and versionCode 34 this gives "2.1(34)"; if the lookup failed it
		// gives "(1)".
		appversion = appversion.concat("("+appBuild+")");
		
		db = new DB(ctx);
		db.open();
		
		SharedPreferences generalPrefs = new ObscuredSharedPreferences(ctx,
				ctx.getSharedPreferences(ctx.getPackageName(), Context.MODE_PRIVATE));
		
		String bwVer = db.getAttributeValue("Server version", "version");
		
		// If an encoding call below throws, the rest of the try is skipped, so useSSL stays false
		// and beta stays true.
		useSSL = false;
	    try {
			userName = URLEncoder.encode(generalPrefs.getString("username", ""), "UTF-8");  	    
			hostname = URLEncoder.encode(generalPrefs.getString("hostname", ""), "UTF-8");  
			model = URLEncoder.encode(""+android.os.Build.MODEL, "UTF-8");
			version = URLEncoder.encode(""+android.os.Build.VERSION.RELEASE, "UTF-8");
			appname = URLEncoder.encode(appname, "UTF-8");
			useSSL = generalPrefs.getBoolean("useSSL", false);
			beta = generalPrefs.getBoolean("beta", true);
	    } catch (UnsupportedEncodingException e1) {
	      	Log.e(TAG, "UnsupportedEncodingException e1: "+e1.getMessage());  
	    }
        
		// The unencoded username is the input for the d parameter digest.
		String u = generalPrefs.getString("username", "");
		
		try {
	        String usageUrl = "https://";

	        usageUrl = usageUrl.concat("cc");
	        usageUrl = usageUrl.concat(".");
	        usageUrl = usageUrl.concat("usage");
	        usageUrl = usageUrl.concat(".");
	        usageUrl = usageUrl.concat("example");
	        
			usageUrl = usageUrl.concat("/");
	        usageUrl = usageUrl.concat("cc");
	        usageUrl = usageUrl.concat(".");
	        usageUrl = usageUrl.concat("php");
			
			usageUrl = usageUrl.concat("?d="+OCIClientUtil.md5MessageDigest(u));

			usageUrl = usageUrl.concat("&h="+hostname);
			usageUrl = usageUrl.concat("&bwversion="+bwVer);
			usageUrl = usageUrl.concat("&model="+model);
			usageUrl = usageUrl.concat("&version="+version);
			usageUrl = usageUrl.concat("&appname="+appname);
			usageUrl = usageUrl.concat("&appversion="+appversion);
			usageUrl = usageUrl.concat("&ssl="+useSSL);
			// The username is added unencoded only if encoding failed, in which case userName is
			// still empty.
			if (beta) { // beta users also report their user name
				usageUrl = usageUrl.concat("&u="+userName).concat("&beta=1");
			}
			
			// provider starts as "" and its lookup defaults to "", so these equals calls run on a
			// non-null value unless getString returns null.
			if (provider.equals("tdc"))
				usageUrl = usageUrl.concat("&Mobilenabling="+db.isAssigned("Mobilenabling"));
			if (provider.equals("routit"))
				usageUrl = usageUrl.concat("&CallControl_Basic_V1="+db.isAssigned("CallControl_Basic_V1")).concat("&CallControl_Advance_V1="+db.isAssigned("CallControl_Advance_V1"));
			usageUrl = usageUrl.concat("&ccc="+db.isAssigned("Client Call Control")).concat("&cl3="+db.isAssigned("Client License 3"));
			
			// licence check state, not reported for BlackBerry devices
			if (provider.equals("winther") && !Build.MODEL.contains("Z10") && !Build.MODEL.contains("Q10") && !Build.MODEL.contains("BlackBerry")) {
				usageUrl = usageUrl.concat("&l="+generalPrefs.getBoolean("lvl", false)).concat("&le="+generalPrefs.getInt("errorCode", 0));
			}
			
			usageUrl = usageUrl.concat("&on="+System.getProperty("os.name"));

			// A malformed URL throws here, and the catch below logs it without starting the
			// thread.
			usageURL = new URL(usageUrl);
			Log.e(TAG, "reportUsageInBackground.start()");
			// A second reportUsage call on the same instance throws IllegalThreadStateException
			// here, which the catch logs.
			reportUsageInBackground.start();

		} catch (Exception e) {
	      	Log.e(TAG, "reportUsage exception: "+e.getLocalizedMessage());  
		}
	}

	public Thread reportUsageInBackground = new Thread() {
		public void run() {  
			try {
				final URLConnection con = usageURL.openConnection();
				final InputStream in = con.getInputStream();
				final BufferedInputStream bin = new BufferedInputStream(in);  
				final ByteArrayBuffer baf = new ByteArrayBuffer(50);  
				  
				int read = 0;  
				// Reads one byte per call through the buffered stream until end of stream; the
				// buffer grows from its initial 50 bytes as needed.
				while ((read = bin.read()) != -1) {  
					baf.append((byte) read);  
				} 
				bin.close();
				  
				// Decoded with the platform default charset.
				html = new String(baf.toByteArray());  
				// Hands the logging step to mHandler's thread instead of running it on this worker
				// thread.
				mHandler.post(usageResponseReceived);  
		  
				} catch (Exception e) {  
			      	Log.e(TAG, "reportUsageInBackground exception: "+e.getLocalizedMessage());  
				}
			  }  
	};

	private Runnable usageResponseReceived = new Runnable() {
		public void run() {
			if (html.length() > 0)
		      	Log.e(TAG, "reportUsageInBackground completed with answer: "+html);  
			else
		      	Log.e(TAG, "reportUsageInBackground completed.");  
		}
	};

}
