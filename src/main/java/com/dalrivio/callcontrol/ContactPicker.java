/*
 * Lets the user choose an entry from three tabs of support fragments in a FragmentTabHost:
 * Contacts, PersonalDirectory and EnterpriseDirectory. The title is picked by comparing the
 * "requestCode" extra with Settings option constants. The screen's own intent receives a "TAG"
 * extra that the tab fragments read. The third tab is selected at start, and when the stored
 * provider is "tdca" each tab change recolours the tab bar.
 */
package com.dalrivio.callcontrol;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.FragmentTabHost;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.widget.TabHost;

public class ContactPicker extends AppCompatActivity implements TabHost.OnTabChangeListener {
	/**
	 * Put on this screen's intent as the "TAG" extra, where the tab fragments look for it.
	 */
	public static String		TAG			= "callcontrolCP";
	/**
	 * Reference to this activity.
	 */
	public Context				me			= null;

	SharedPreferences			sp			= null;
	DB							db			= null;
	private static boolean		done		= false;
	
	/**
	 * Static, and reloaded from the "provider" preference on each onCreate; onTabChanged compares
	 * it with "tdca".
	 */
	private static String		providerName	= "";
	
	public Boolean				beta		= false;

	/**
	 * Only logs the request and result codes; nothing is passed back to the caller.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (resultCode == RESULT_OK) {
            Log.e(TAG, "onActivityResult, requestCode: " + requestCode + ", resultCode: RESULT_OK(" + resultCode + ")");
        }
        else {
            Log.e(TAG, "onActivityResult, requestCode: " + requestCode + ", resultCode: " + resultCode);
        }
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Log.e(TAG, "onCreate() - " + this.getPackageName());
		super.onCreate(savedInstanceState);
		
        db = new DB(this);
        db.open();

		me = this;

		// Read the global default preferences.
		sp = new ObscuredSharedPreferences(this, this.getSharedPreferences(this.getPackageName(), Context.MODE_PRIVATE));
		providerName = sp.getString("provider", "");
		
		// Set our layout.
		setContentView(R.layout.contact_picker);

		// The title depends on which option the contact is picked for.
		final Intent startIntent = getIntent();
		if (startIntent != null) {
			// getInt yields 0 when the key is absent; a code matching none of the constants below
			// leaves the default title.
			final int requestCode = startIntent.getExtras().getInt("requestCode");
			if (requestCode == Settings.TAG_REMOTE_OFFICE) {
				setTitle(getResources().getString(R.string.ContactPicker_title_remoteoffice));
			}
			else if (requestCode == Settings.TAG_CALL_FORWARDING_ALWAYS) {
				setTitle(getResources().getString(R.string.ContactPicker_title_cfa));
			}
			else if (requestCode == Settings.TAG_CALL_FORWARDING_BUSY) {
				setTitle(getResources().getString(R.string.ContactPicker_title_cfb));
			}
			else if (requestCode == Settings.TAG_CALL_FORWARDING_NO_ANSWER) {
				setTitle(getResources().getString(R.string.ContactPicker_title_cfna));
			}
			else if (requestCode == Settings.TAG_CALL_FORWARDING_NOT_REACHABLE) {
				setTitle(getResources().getString(R.string.ContactPicker_title_cfnr));
			}
			else if (requestCode == Settings.TAG_SIMULTANEOUS_RING_PERSONAL) {
				setTitle(getResources().getString(R.string.simultaneous_ring_personal));
			}
			else if (requestCode == Settings.TAG_BROADWORKS_MOBILITY) {
				setTitle(getResources().getString(R.string.broadworks_mobility));
			}
		}

		TabHost.TabSpec spec = null;
	    FragmentTabHost tabHost = (FragmentTabHost) findViewById(android.R.id.tabhost);
	    if (tabHost != null) {
	    	// the tabs are the support fragments; they find the "TAG" extra on this screen's intent
	    	tabHost.setup(this, getSupportFragmentManager(), android.R.id.tabcontent);
	    	startIntent.putExtra("TAG", TAG);

	    	spec = tabHost.newTabSpec("contacts");
	    	if (spec != null) {
		    	spec.setIndicator(getResources().getString(R.string.contacts));
		        tabHost.addTab(spec, Contacts.class, null);
	    	}
	    	else {
	    		Log.e(TAG, "onCreate() - contacts was null");
	    	}

	    	spec = tabHost.newTabSpec("favorites");
	    	if (spec != null) {
		    	spec.setIndicator(getResources().getString(R.string.favorites));
		        tabHost.addTab(spec, PersonalDirectory.class, null);
	    	}
	    	else {
	    		Log.e(TAG, "onCreate() - favorites was null");
	    	}

	    	spec = tabHost.newTabSpec("enterprise");
	    	if (spec != null) {
		    	spec.setIndicator(getResources().getString(R.string.directory));
		        tabHost.addTab(spec, EnterpriseDirectory.class, null);
	    	}
	    	else {
	    		Log.e(TAG, "onCreate() - enterprise was null");
	    	}

	        for(int i=0;i<tabHost.getTabWidget().getChildCount();i++){
	        }
	        
	        // The listener is registered before setCurrentTab(2), so switching away from the first
	        // tab fires onTabChanged. That applies the provider colouring when the screen first
	        // appears.
	        tabHost.setOnTabChangedListener(this);
	        
	        // Index 2 is the third tab added above, the enterprise directory.
	        tabHost.setCurrentTab(2);
	    }
	    else {
	    	Log.e(TAG, "onCreate() - cound not find contact_picker_tabhost");
	    }
	}

	@Override
	public void onTabChanged(String tabId) {
		TabHost tabHost = (TabHost) findViewById(android.R.id.tabhost);
		// For any other provider the tabs keep their default look.
		if (providerName.equals("tdca")) {
			setTabColor(tabHost);
		}
	}
	
	/**
	 * Paints every tab in the unselected colour, then repaints the current tab gray. Doing them in
	 * this order lets the selected tab's colour win.
	 */
	public static void setTabColor(TabHost tabhost) {
		for(int i=0;i<tabhost.getTabWidget().getChildCount();i++)
	    {
	        tabhost.getTabWidget().getChildAt(i).setBackgroundColor(Color.rgb(11,39,64)); // unselected
	    }
	    tabhost.getTabWidget().getChildAt(tabhost.getCurrentTab()).setBackgroundColor(Color.GRAY); // selected
	}

	@Override
	protected void onResume() {
		super.onResume();

        // Every resume opens a new DB, replacing the instance from onCreate.
        db = new DB(this);
        db.open();

		Log.e(TAG, "onResume()");
		done = false;
	}

	@Override
	protected void onPause() {
		super.onPause();
		Log.e(TAG, "onPause()");
	}

	@Override
	protected void onDestroy() {
		// Call the superclass method.
		Log.e(TAG, "onDestroy()");
		super.onDestroy();
	}
}
