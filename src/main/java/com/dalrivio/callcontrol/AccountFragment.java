/*
 * Shows the sign-in form, filled from the stored preferences or from the first configured host,
 * and on Sign in writes the form back with signedin false before asking OCISession to verify. The
 * answer comes back later through messageReceived. A successful verify marks the account signed
 * in, makes the pending service provider the active one and finishes the hosting activity. A
 * settings error shows the server's text and enables the button again. For a user with no stored
 * username, onCreateView also runs the activation check and refills the form if that check stores
 * one.
 */
package com.dalrivio.callcontrol;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

/**
 * The sign-in screen, hosted by AccountActivity: takes the account and server settings that
 * OCISession and CAPSession read, verifies them with OCISession.verify() and closes once the
 * server has accepted them, so the tabs show. From here the user reaches the service provider
 * list and the credentials request.
 */
public class AccountFragment extends Fragment {

	public static final String TAG = "callcontrolAccount";

	/**
	 * Set in onCreateView and read by every other instance method, so showSettings, signIn and
	 * messageReceived need the view to have been created first.
	 */
	private SharedPreferences sp;
	private EditText username, password, hostname, port, xsphostname;
	private CheckBox useSSL;
	private Button signIn;
	private TextView status;

	/**
	 * The name shown for a setting or value name of the server's (service names, CommPilot
	 * profiles, call methods, phones to ring, ...). Names without a text of their own are shown
	 * as they are.
	 */
	public static String getLocalizedSettingName(Context context, String name) {
		// 0 marks "no match". Generated resource ids are never 0, so any matched name gives a
		// nonzero id. name must not be null, because the first equals call is made on it.
		int id = 0;
		if (name.equals("Call Recording")) id = R.string.call_recording;
		else if (name.equals("MEX")) id = R.string.MEX;
		else if (name.equals("Call Forwarding")) id = R.string.cf_settings;
		else if (name.equals("Call Center")) id = R.string.call_center;
		else if (name.equals("Calling Line ID Delivery Blocking")) id = R.string.CIDB;
		else if (name.equals("BroadWorks Anywhere")) id = R.string.broadworks_anywhere;
		else if (name.equals("Remote Office")) id = R.string.remote_office;
		else if (name.equals("Do Not Disturb")) id = R.string.do_not_disturb;
		else if (name.equals("Call Forwarding Always")) id = R.string.callforwarding_always;
		else if (name.equals("Call Forwarding Busy")) id = R.string.callforwarding_busy;
		else if (name.equals("Call Forwarding No Answer")) id = R.string.callforwarding_no_answer;
		else if (name.equals("Call Forwarding Not Reachable")) id = R.string.callforwarding_not_reachable;
		else if (name.equals("Group Night Forwarding")) id = R.string.group_night_forwarding;
		else if (name.equals("CommPilot Express")) id = R.string.commpilot_express;
		else if (name.equals("Simultaneous Ring Personal")) id = R.string.simultaneous_ring_personal;
		else if (name.equals("Call Method")) id = R.string.callMethod_header;
		else if (name.equals("Account information")) id = R.string.account;
		else if (name.equals("promoCode")) id = R.string.upgrade_notice_title;
		else if (name.equals("About")) id = R.string.about;
		else if (name.equals("BroadWorks Mobility")) id = R.string.broadworks_mobility;
		else if (name.equals("Voice Messaging User")) id = R.string.voice_messaging;
		else if (name.equals("mobilePhoneNumber")) id = R.string.mobility_mobilePhoneNumber;
		else if (name.equals("none")) id = R.string.setting_none;
		else if (name.equals("other")) id = R.string.setting_other;
		// Example: "Do Not Disturb" gives the do_not_disturb text, while "Basic Call Logs" has no
		// branch and comes back unchanged.
		return id != 0 ? context.getString(id) : name;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// attachToRoot is false because the fragment manager adds the returned view to the
		// container itself.
		View v = inflater.inflate(R.layout.account, container, false);
		// This is the same private file, named after the package, that DB.username reads, so the
		// username saved here is the one DB.isOwner compares.
		sp = new ObscuredSharedPreferences(getContext(), getContext().getSharedPreferences(getContext().getPackageName(), Context.MODE_PRIVATE));
		username = (EditText) v.findViewById(R.id.account_username);
		password = (EditText) v.findViewById(R.id.account_password);
		hostname = (EditText) v.findViewById(R.id.account_hostname);
		port = (EditText) v.findViewById(R.id.account_port);
		useSSL = (CheckBox) v.findViewById(R.id.account_usessl);
		xsphostname = (EditText) v.findViewById(R.id.account_xsphostname);
		signIn = (Button) v.findViewById(R.id.account_sign_in);
		status = (TextView) v.findViewById(R.id.account_status);
		// Fills the fields before the listeners are set, so Sign in always starts from the stored
		// values.
		showSettings();

		signIn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				signIn();
			}
		});
		v.findViewById(R.id.account_service_provider).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				startActivity(new Intent(getContext(), ServiceProviders.class));
			}
		});
		v.findViewById(R.id.account_request_credentials).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				startActivity(new Intent(getContext(), RequestCredentialsPage.class));
			}
		});

		// a new user may get the account and server from the activation service
		if (sp.getString("username", "").length() == 0) {
			try {
				new CCActivation().checkActivationCode(getContext(), new Runnable() {
					public void run() {
						// the service's answer is stored only when it knows this device
						if (isAdded() && sp.getString("username", "").length() > 0)
							showSettings();
					}
				});
			} catch (SecurityException e) {
				// Only logged. The form keeps what showSettings filled in, and the user can still
				// type the settings.
				Log.e(TAG, "no device id for the activation check: " + e.getMessage());
			}
		}
		return v;
	}

	/** Fills the fields from the stored settings, or from the app's built-in server. */
	private void showSettings() {
		String host = sp.getString("hostname", "");
		// 2208 is used when no port has been stored yet.
		int hostPort = sp.getInt("port", 2208);
		boolean ssl = sp.getBoolean("useSSL", false);
		// With no stored host, the built-in hardcodedHostname is used, unless a hostnames list
		// exists. In that case host, port and SSL all come from its first entry.
		if (host == null || host.length() == 0) {
			host = sp.getString("hardcodedHostname", "");
			if (sp.getString("hostnames", "").length() > 0) {
				host = OCISession.getHostnameProperty(getContext(), OCISession.kFirstHostname, "hostname");
				// The first entry's port must be digits for parseInt.
				hostPort = Integer.parseInt(OCISession.getHostnameProperty(getContext(), OCISession.kFirstHostname, "port"));
				ssl = Boolean.parseBoolean(OCISession.getHostnameProperty(getContext(), OCISession.kFirstHostname, "useSSL"));
			}
		}
		username.setText(sp.getString("username", ""));
		password.setText(sp.getString("password", ""));
		hostname.setText(host);
		port.setText(String.valueOf(hostPort));
		useSSL.setChecked(ssl);
		xsphostname.setText(sp.getString("xsphostname", ""));
	}

	private void signIn() {
		// Any port text that is not an int, such as "" or "22o8", falls back to 2208 and is
		// logged.
		int hostPort = 2208;
		try {
			hostPort = Integer.parseInt(port.getText().toString().trim());
		} catch (NumberFormatException e) {
			Log.e(TAG, "port is not a number, using 2208");
		}
		// The password is saved untrimmed, so its spaces are kept. The other fields are trimmed.
		// signedin false keeps an earlier sign-in from counting until this verify succeeds.
		sp.edit().putString("username", username.getText().toString().trim())
				.putString("password", password.getText().toString())
				.putString("hostname", hostname.getText().toString().trim())
				.putInt("port", hostPort)
				.putBoolean("useSSL", useSSL.isChecked())
				.putString("xsphostname", xsphostname.getText().toString().trim())
				.putBoolean("signedin", false)
				.commit();
		// The disabled button also marks a pending sign-in. messageReceived reacts to an error
		// only while it is disabled.
		signIn.setEnabled(false);
		status.setText(R.string.account_signing_in);
		// Returns at once. The result arrives later as MSG_OCI_VERIFY_DONE or MSG_SETTINGS_ERROR.
		OCISession.verify();
	}

	/** Messages of OCISession, relayed by AccountActivity. */
	public void messageReceived(Message msg) {
		switch (msg.what) {
		case Messages.MSG_OCI_VERIFY_DONE:
			// The provider picked in the provider list becomes the active serviceprovider only
			// once the server has accepted the account.
			sp.edit().putBoolean("signedin", true)
					.putString("serviceprovider", sp.getString("newserviceprovider", ""))
					.commit();
			getActivity().finish();
			break;
		case Messages.MSG_SETTINGS_ERROR:
			// The null check covers a message that arrives before the view exists. The enabled
			// check ignores errors when no sign-in is pending.
			if (signIn != null && !signIn.isEnabled()) {
				// msg.obj is expected to be the error text as a String.
				status.setText((String) msg.obj);
				signIn.setEnabled(true);
			}
			break;
		default:
			break;
		}
	}
}
