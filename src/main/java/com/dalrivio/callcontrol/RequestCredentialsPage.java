/*
 * Screen with two buttons, each opening an SMS compose screen to a fixed number with the body
 * "username" or "password" filled in. The user still sends the message themselves. On creation it
 * also opens DB and reads the beta flag and the provider name from the obscured preferences.
 */
package com.dalrivio.callcontrol;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;

public class RequestCredentialsPage extends Activity {

	public final static String TAG = "callcontrolRequestCredentialsPage";

	private Button request_username; 
	private Button request_password; 
	/**
	 * Static, so it is shared by all instances and overwritten on each onCreate.
	 */
	private static String providerName = "";

	DB db = null;
	Context me;
	SharedPreferences sp = null;
	public Boolean beta = false;	

	
	@Override	
	protected void onCreate(Bundle savedInstanceState) {
		Log.e(TAG, "onCreate() - " + getPackageName());
		super.onCreate(savedInstanceState);
		
		db = new DB(this);
		db.open();
		me = this;
		
		sp = new ObscuredSharedPreferences(this, this.getSharedPreferences(this.getPackageName(), Context.MODE_PRIVATE));
		setTitle(R.string.request_sms_with_credentials_title);

		// Both values come from the package-named private preferences file through
		// ObscuredSharedPreferences.
		beta = sp.getBoolean("beta", false); 
		providerName = sp.getString("provider","");
		
		setContentView(R.layout.request_credentials);

		findViewById(R.id.request_credentials);
	    request_username = (Button) findViewById(R.id.request_username);
	    request_username.setOnClickListener(new View.OnClickListener() {	      
	    	@Override	
			public void onClick(View v) {
				Log.e(TAG, "request_username, clicked;");
				// ACTION_SENDTO with an sms: URI opens a compose screen for that number, and the
				// sms_body extra pre-fills the text.
				Intent sendIntent = new Intent(Intent.ACTION_SENDTO);
				sendIntent.setData(Uri.parse("sms:+15550100"));
				sendIntent.putExtra("sms_body", "username");
				// Starts the messaging activity in a task of its own.
				sendIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(sendIntent);
			}
	    });
	    request_password = (Button) findViewById(R.id.request_password);
	    request_password.setOnClickListener(new View.OnClickListener() {	      
	    	@Override	
			public void onClick(View v) {
				Log.e(TAG, "request_password, clicked;");
				Intent sendIntent = new Intent(Intent.ACTION_SENDTO);
				sendIntent.setData(Uri.parse("sms:+15550100"));
				sendIntent.putExtra("sms_body", "password");
				sendIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(sendIntent);
			}
	    });
	} 

	@Override
	protected void onResume() {
		super.onResume();
	
		// Replaces the DB opened in onCreate with a newly opened one on every resume.
		db = new DB(this);
		db.open();
		Log.e(TAG, "onResume()");
	}	
	@Override
	protected void onPause() {
		super.onPause();
		Log.e(TAG, "onPause()");
	}	
	@Override
	protected void onDestroy() {
		Log.e(TAG, "onDestroy()");
		super.onDestroy();
	}
}
