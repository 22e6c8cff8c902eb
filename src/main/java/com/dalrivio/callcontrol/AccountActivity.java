/*
 * Shows the account screen by placing an AccountFragment in the layout container, and connects it
 * to the OCISession service for as long as the activity sits between onResume and onPause. On
 * resume it binds the service. When the binder arrives, it sends a register message that carries
 * this activity's Messenger, so the service can push messages back. IncomingHandler passes those
 * messages on to the fragment. On pause it first sends an unregister message and then unbinds. The
 * back key checks a stored signed-in flag to choose between finishing and sending the task to the
 * background.
 */
package com.dalrivio.callcontrol;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.WindowManager;

public class AccountActivity extends AppCompatActivity {

	String TAG = "AccountActivity";
	/**
	 * Null until onServiceConnected supplies the binder and again after a disconnect, which is why
	 * doUnbindBWServices checks it before sending.
	 */
	private Messenger	mBoundService;		// Useful if we want to communicate back to the Services
	/**
	 * Set as soon as binding is requested, not when the connection completes, so onPause still
	 * unbinds if the connection callback never came.
	 */
	private Boolean	mIsBound = false;
	/**
	 * Handed to the service as replyTo, and replies arrive on IncomingHandler. A Handler built
	 * with no Looper uses the constructing thread's Looper, here the main thread that creates the
	 * activity.
	 */
	final Messenger	mMessenger = new Messenger(new IncomingHandler());

	
	/* Service connection interface */
	private ServiceConnection mConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected (ComponentName className, IBinder service) {
			// This is called when the connection with the service has been
			// established. We talk to the service through a Messenger
			// wrapping the raw binder.
			Log.e(TAG, "onServiceConnected()");
			
			mBoundService = new Messenger(service);

			// Give our service a reference of our Messenger
			try {
				Message msg;
				// Without replyTo the service would have no Messenger to answer through, and
				// IncomingHandler would receive nothing.
				msg = Message.obtain(null, OCISession.MSG_REGISTER_CLIENT);
				msg.replyTo = mMessenger;
				mBoundService.send(msg);
			} catch (RemoteException e) {
				Log.e(TAG, "RemoteException e: " + e.getMessage());
			}
		}
		
		@Override
		public void onServiceDisconnected (ComponentName className) {
			Log.e(TAG, "onServiceDisconnected()");
			mBoundService = null;
		}
	};

	
	public int getStatusBarHeight() {
		int result = 0;
		// Looks up the platform dimension by name; getIdentifier returns 0 when it is absent, so
		// the method then returns 0 pixels.
		int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
		if (resourceId > 0) {
			result = getResources().getDimensionPixelSize(resourceId);
		}
		return result;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Log.d(TAG, "onCreate()");

		setContentView(R.layout.account_activity);

		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(false);
			actionBar.setTitle(callcontrolTabBar.mAppName);
		}
		
		AccountFragment fragment = new AccountFragment();
		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		ft.addToBackStack("");
		// The "Account" tag is the key IncomingHandler uses to find this fragment when relaying
		// service messages.
		ft.replace(R.id.account__container, fragment, "Account").commit();
	}
	
	
	@Override
	protected void onResume() {
		super.onResume();
		// Binding on each resume pairs with the unbind in onPause, so the bind count stays
		// balanced across repeated pause and resume cycles.
		doBindBWServices();
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		Log.d(TAG, "onResume()");
	}

	
	@Override
	protected void onPause() {
		super.onPause();
		doUnbindBWServices();
	}
	
	
	@Override
	public void onBackPressed() {
		Log.v(TAG, "onBackPressed()");
		
		ObscuredSharedPreferences appPrefs = new ObscuredSharedPreferences(this,
				this.getApplicationContext().getSharedPreferences(this.getApplicationContext().getPackageName(), Activity.MODE_PRIVATE));
		// A missing key reads as false, so a fresh install treats the user as not signed in and
		// keeps the activity alive behind other apps.
		Boolean signedin = appPrefs.getBoolean("signedin", false);

		if (signedin) {
			finish();
		} else {
			// Not signed in yet: send the app to the background instead of leaving the account page
			moveTaskToBack(true);
		}
	}

	
	

	private void doBindBWServices() {
		Log.e(TAG, "doBindBWServices()");
		// Bound through the application context so that the unbindService call in
		// doUnbindBWServices, made on the same context, matches this connection; BIND_AUTO_CREATE
		// starts the service if it is not running.
		getApplicationContext().bindService(new Intent(this, OCISession.class), mConnection, Context.BIND_AUTO_CREATE);
		mIsBound = true;
	}

	
	private void doUnbindBWServices() {
		Log.e(TAG, "doUnbindBWServices()");
		if (mIsBound) {
			// Deregister ourselves from the ServiceBW
			if (mBoundService != null) {
				// Sent before unbinding so the service can drop this Messenger from its clients
				// before the connection goes away.
				Message msg = Message.obtain(null, OCISession.MSG_UNREGISTER_CLIENT);
				msg.replyTo = mMessenger;
				try {
					mBoundService.send(msg);
				} catch (RemoteException e) {
					Log.e(TAG, "doUnbindBWServices - RemoteException e: " + e.getMessage());
				} 
			}

			// Detach our existing connection.
			getApplicationContext().unbindService(mConnection);
			mIsBound = false;
		}
	}

	

// Our handler for received Messages from the OCISessionServices

class IncomingHandler extends Handler {
@Override
public void handleMessage(Message msg) {
// Looks the fragment up at delivery time rather than holding a reference, so a fragment replaced
// since onCreate still gets the message.
Fragment fragment = getSupportFragmentManager().findFragmentByTag("Account");
if (fragment != null) {
Log.d(TAG, "handleMessage(), relaying");
((AccountFragment) fragment).messageReceived(msg);
} else {
Log.d(TAG, "handleMessage(), findFragmentByTag() did not produce fragment, so signalling all children");
// Fallback when the tag lookup fails: every AccountFragment currently in the manager gets the
// message, and other fragment types are skipped.
for (Fragment f : getSupportFragmentManager().getFragments()) {
if (f instanceof AccountFragment)
((AccountFragment) f).messageReceived(msg);
}
}
super.handleMessage(msg);
}
}

}
