package com.dalrivio.callcontrol;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.text.InputType;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;

/**
 * Fragment for the settings tab, and also the listener for the Call Method radio group; child
 * screens are pushed into R.id.fragment_container through its child fragment manager.
 */
public class Settings extends Fragment implements RadioGroup.OnCheckedChangeListener {

	public static final String TAG = "callcontrolSettings";

	/**
	 * Each TAG_ value becomes the view id of a setting row and of that row's help button, so both
	 * click handlers switch on v.getId(). TAG_REMOTE_OFFICE and TAG_BROADWORKS_MOBILITY also serve
	 * as activity request codes, after masking in showRemoteOfficeDialog and unmasking in
	 * onActivityResult.
	 */
	public static final int TAG_REMOTE_OFFICE = 100001;
	public static final int TAG_CALL_FORWARDING_ALWAYS = 100002;
	public static final int TAG_CALL_FORWARDING_BUSY = 100003;
	public static final int TAG_CALL_FORWARDING_NO_ANSWER = 100004;
	public static final int TAG_CALL_FORWARDING_NOT_REACHABLE = 100005;
	private static final int TAG_DO_NOT_DISTURB = 100006;
	private static final int TAG_BROADWORKS_ANYWHERE = 100007;
	private static final int TAG_COMMPILOT_EXPRESS = 100008;
	public static final int TAG_SIMULTANEOUS_RING_PERSONAL = 100009;
	private static final int TAG_CIDB = 100010;
	private static final int TAG_CALL_METHOD = 100012;
	private static final int TAG_ACCOUNT = 100013;
	public static final int TAG_BROADWORKS_MOBILITY = 100014;
 	private static final int TAG_VOICE_MESSAGING = 100015;	
 	private static final int TAG_GROUP_NIGHT_FORWARDING = 100016;
 	private static final int TAG_CALL_FORWARDING = 100017;
 	private static final int TAG_MEX = 100018;
 	private static final int TAG_CALL_RECORDING = 100020;
 	private static final int TAG_PROMOCODE = 100021;
 	private static final int TAG_ABOUT = 100019;
	private static final int TAG_CALL_CENTER = 300031;
 
	/**
	 * Last fallback number for the Remote Office dialog, used when no number is passed in and none
	 * is stored in the DB.
	 */
	static private String myPhoneNumber = "";

	
	// Constants
	static final private int MAX_CALL_CENTERS = 100; // this is a safeguard
	
	/**
	 * Indexes of the current choice in the single-choice dialogs. The item listeners update them
	 * and the Save listeners read them back. They are fields, so a value stays set from one dialog
	 * opening to the next unless the dialog resets it.
	 */
	private int selectedCommPilotProfile = 0;
	private int selectedRecordingOption = 0;
	private int selectedACDstate = 0;
	private int selectedPhoneNumber = 0;
	/**
	 * Set by setUserVisibleHint. messageReceived refreshes most row summaries only while this is
	 * true, and the list is rebuilt when the tab becomes visible again.
	 */
	private boolean mIsVisibleToUser = false;

	// for debugging
	private boolean beta = true;

	/**
	 * Static root view that reloadView fills and that updateSettingDescription and
	 * updateCallCenterDescriptions search by id and tag; it holds the latest mView.
	 */
	private static View settings_view;
	private static View cf_settings_view;
	public static Context settings_context;
	/**
	 * Color of the 1-pixel separators between rows, read from preferences in onActivityCreated
	 * with gray as the default.
	 */
	private int seperatorColor = Color.GRAY;
	/**
	 * View inflated in onCreateView; it holds the settings scroll view and the Call Method radio
	 * group that showCallMethods looks up.
	 */
	private	View	mView;
	/**
	 * Preferences opened in onActivityCreated; setUserVisibleHint treats a null value here as "not
	 * yet initialised" and skips the reload.
	 */
	SharedPreferences sp;
	Cursor cursor;
	/**
	 * Call center being edited in showCallCenterDialog; the Save listener toggles and writes this
	 * shared object.
	 */
	private static CallCenter selectedCallCenter;
    /**
     * Last dialog shown by most show* methods; the history and contact picker buttons dismiss it
     * before opening their follow-up screen.
     */
    private AlertDialog alertDialog = null;
	
	/**
	 * Context captured in onCreateView and passed to ObscuredSharedPreferences in
	 * onActivityCreated.
	 */
	public static Context me;
	
	/**
	 * Shared DB handle that every row builder, dialog and refresher reads and writes.
	 * onActivityCreated and onResume each assign a newly opened instance.
	 */
	private static DB db;
	/**
	 * MEX dialog kept so that a dial button in one of its rows can dismiss it after placing the
	 * call.
	 */
	private static AlertDialog mexDialog;

	/**
	 * Handles a status message only while the fragment is attached. It first forwards the message
	 * to each child fragment currently registered under its tag, then refreshes this list's
	 * summaries by message type. The tags must match the ones passed to showFragment exactly,
	 * including the trailing space on four of them.
	 */
	void messageReceived(Message msg) {
		if(isAdded()) {
			
			/*
			 * Let's dispatch this to our fragments
			 */
			ShowAnywhereLocationsFragment anywhereFragment = (ShowAnywhereLocationsFragment) getChildFragmentManager().findFragmentByTag("AnywhereFragment ");
            if (anywhereFragment != null)
            {
            	anywhereFragment.messageReceived(msg);
            }
			
            ShowVoiceMessagingFragment voiceMessagingFragment = (ShowVoiceMessagingFragment) getChildFragmentManager().findFragmentByTag("callcontrolVMFragment ");
            if (voiceMessagingFragment != null)
            {
            	voiceMessagingFragment.messageReceived(msg);
            }
			
            ShowSimRingNumbersFragment simRingFragment = (ShowSimRingNumbersFragment) getChildFragmentManager().findFragmentByTag("callcontrolSimRingFragment ");
            if (simRingFragment != null)
            {
            	simRingFragment.messageReceived(msg);
            }
			
            ShowCallForwardingFragment callForwardingFragment = (ShowCallForwardingFragment) getChildFragmentManager().findFragmentByTag("callcontrolCallForwardingFragment ");
            if (callForwardingFragment != null)
            {
            	callForwardingFragment.messageReceived(msg);
            }

            ShowMobilityFragment mobilityFragment = (ShowMobilityFragment) getChildFragmentManager().findFragmentByTag("callcontrolMobilityFragment ");
            if (mobilityFragment != null)
            {
            	mobilityFragment.messageReceived(msg);
            }

            AccountFragment accountFragment = (AccountFragment) getChildFragmentManager().findFragmentByTag("Account");
            if (accountFragment != null)
            {
            	accountFragment.messageReceived(msg);
            }
			
			/*
			 * Continue with rest of message received...
			 */
			
			switch (msg.what) {
			// Verification finished: rebuild the whole list, because the DB may now report a
			// different set of assigned settings.
			case Messages.MSG_OCI_VERIFY_DONE:
				Log.d(TAG, "handleMessage - msg.what: OCISession.MSG_OCI_VERIFY_DONE - doing a reloadView()");
				reloadView();
				break;

			// The three general update codes fall into one branch that refreshes every row summary
			// (null argument) and every call center row, after logging which code arrived.
			case Messages.MSG_PROFILE_UPDATE:
			case Messages.MSG_SETTINGS_UPDATED:
			case Messages.MSG_SETTINGS_SUCCESS:
				if (msg.what==Messages.MSG_PROFILE_UPDATE) {
					Log.d(TAG, "handleMessage - msg.what:  CAPSession.MSG_PROFILE_UPDATE");
				}				
				if (msg.what==Messages.MSG_SETTINGS_UPDATED) {
					Log.d(TAG, "handleMessage - msg.what: OCISession.MSG_SETTINGS_UPDATED");
				}				
				// A hidden tab skips the refresh; setUserVisibleHint rebuilds the list when the
				// tab becomes visible again, so nothing is lost.
				if (mIsVisibleToUser) {				
					updateSettingDescription(null);
					updateCallCenterDescriptions();
				}
				break;

			// A single-feature update refreshes only that feature's row, by its DB key.
			case Messages.MSG_ANYWHERE_UPDATED:
				Log.e(TAG, "handleMessage - msg.what: MSG_ANYWHERE_UPDATED");
				if (mIsVisibleToUser) {
					updateSettingDescription("BroadWorks Anywhere");
				}
				break;

			// The four forwarding codes all refresh the combined Call Forwarding summary row.
			case Messages.MSG_CFA_UPDATED:
			case Messages.MSG_CFB_UPDATED:
			case Messages.MSG_CFNA_UPDATED:
			case Messages.MSG_CFNR_UPDATED:
				if (mIsVisibleToUser) {
					updateSettingDescription("Call Forwarding");
				}
				break;
				
			default:
				Log.e(TAG, "handleMessage - (unknown) msg.what: "+msg.what);
				break;

			case Messages.MSG_DND_UPDATED:
				if (mIsVisibleToUser) {
					updateSettingDescription("Do Not Disturb");
				}
				break;

			case Messages.MSG_RO_UPDATED:
				if (mIsVisibleToUser) {
					updateSettingDescription("Remote Office");
				}
				break;

			// This branch refreshes the Call Recording row whether or not the tab is visible.
			case Messages.MSG_CR_UPDATED:
				updateSettingDescription("Call Recording");
				break;

			case Messages.MSG_CPE_UPDATED:
				if (mIsVisibleToUser) {
					updateSettingDescription("CommPilot Express");
				}
				break;

			// A call center change refreshes both the parent agent-state row and the
			// per-call-center child rows.
			case Messages.MSG_CC_UPDATED:
				if (mIsVisibleToUser) {
					updateSettingDescription("Call Center");
					updateCallCenterDescriptions();
				}
				break;
				
			case Messages.MSG_CIDB_UPDATED:
				if (mIsVisibleToUser) {
					updateSettingDescription("Calling Line ID Delivery Blocking");
				}
				break;

			case Messages.MSG_SR_UPDATED:
				if (mIsVisibleToUser) {
					updateSettingDescription("Simultaneous Ring Personal");
				}
				break;

			case Messages.MSG_MOBILITY_UPDATED:
				if (mIsVisibleToUser) {
					updateSettingDescription("BroadWorks Mobility");
				}
				break;
				
			case Messages.MSG_VOICEMESSAGING_UPDATED:
				if (mIsVisibleToUser) {
					updateSettingDescription("Voice Messaging User");
				}
				break;
				
				
			// Error messages carry a String in msg.obj, which is shown to the user as a long
			// toast.
			case Messages.MSG_SETTINGS_ERROR:
				Log.e(TAG, "handleMessage - msg.what: MSG_SETTINGS_ERROR: "+(String) msg.obj);
				Context ctx = getContext();
				Toast.makeText(ctx, (String) msg.obj ,Toast.LENGTH_LONG).show();
				break;
			}			
        }
	}
	
	void reloadView() {

		LayoutInflater mInflater=getLayoutInflater();
		settings_view = mView;
		Context ctx = getContext();

		// New rows go into a fresh vertical layout. The old rows stay on screen until the swap at
		// the end.
		LinearLayout linearLayout = new LinearLayout(ctx);
        linearLayout.setOrientation(LinearLayout.VERTICAL);

		LinearLayout s = (LinearLayout) settings_view.findViewById(R.id.settings);
		ScrollView sv = (ScrollView) s.findViewById(R.id.settingsScrollView);

		Cursor dbsetting = db.getAllSettingNames();
		while (dbsetting.moveToNext())
		{
			String dbname = dbsetting.getString(0);
			
			// Call Center with at least one stored call center is handled apart: an optional
			// parent row for the agent ACD state, followed by one row per call center. With zero
			// call centers it falls through to the ordinary isAssigned check below.
			if(db.showInSettings(dbname)){
				// Call Center is an exeption
				if (dbname.equals("Call Center") && db.getCallCenterCount()>0) {
					// add parent
					if (db.getAttributeValue("Call Center", "showAgentACDState").equals("true") && !db.getAttributeValue("Call Center", "agentACDState").equals("")) {
						// The parent row appears only when showAgentACDState is "true" and
						// agentACDState is non-empty. The child rows are added regardless.
						linearLayout.addView(addSetting(dbname));
						linearLayout.addView(addSeperator());
					}
					// add children
					addCallCenters(linearLayout); 
				}
				else if(db.isAssigned(dbname)) {
					linearLayout.addView(addSetting(dbname));
					linearLayout.addView(addSeperator());
				}
				}

			}
		dbsetting.close();

		// upgrade banner
		String promoCode = sp.getString("promoCode", "");
		// The upgrade row needs a signed-in user, a stored promo code of exactly 24 characters and
		// one specific provider value; otherwise the row is left out.
		if (sp.getBoolean("signedin", false) && promoCode!=null && !promoCode.isEmpty() && promoCode.length() == 24)
			if(sp.getString("provider", "").equals("winther")){
				Log.d(TAG, "showing upgrade offer, promoCode is "+promoCode);
				linearLayout.addView(addSetting("promoCode"));
				linearLayout.addView(addSeperator());
		}

		// add copyright
		String copyright = "";
		try {
			ApplicationInfo ai = getActivity().getPackageManager().getApplicationInfo(getActivity().getPackageName(), PackageManager.GET_META_DATA);
			Bundle aBundle = ai.metaData;
			copyright = aBundle.getString("copyright");
		} catch (PackageManager.NameNotFoundException e) {
			Log.e(TAG, "reloadView- Failed to load meta-data, NameNotFound: " + e.getMessage());
		} catch (NullPointerException e) {
			// A missing meta-data bundle makes aBundle null, and the catch here turns that into a
			// log entry and an empty footer.
			Log.e(TAG, "reloadView - Failed to load meta-data, NullPointer: " + e.getMessage());
		}


		if (copyright != null && copyright.length() > 0) {
			Log.d(TAG, "reloadView() - " + copyright);
			@SuppressLint("InflateParams") View v = mInflater.inflate(R.layout.copyright, null);

			String version = "";
			String appName = "";						
			int buildno = 1;
			// get app version and name/label
			try {
				version = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0).versionName;
				buildno = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0).versionCode;
				PackageManager packageManager = getActivity().getPackageManager();
				appName = packageManager.getApplicationLabel(getActivity().getApplicationInfo()).toString();
			} catch (PackageManager.NameNotFoundException e) {
				Log.e(TAG, "reloadView - NameNotFoundException e: " + e.getMessage());
			}

			copyright = appName.concat(" "+ version + "("+buildno+")\n" + copyright);
			aboutText = copyright;

			if (v != null) {
				TextView copyrightView = (TextView) v.findViewById(R.id.copyright);
				if (copyrightView != null) {
					copyrightView.setText(copyright);
					linearLayout.addView(v);	
				}
			}
		}
		else {
			Log.e(TAG, "reloadView() - no copyright value found");			
		}
		
		// Swaps in the new list; the ScrollView holds just this one child.
		sv.removeAllViews();
		sv.addView(linearLayout);
	}
	
	/**
	 * Logs only; neither overload sets any content.
	 */
	void setContentView(View view) {
		Log.e(TAG, "setContentView()");
	}

	void setContentView(int layoutResID) {
		Log.e(TAG, "setContentView()");
    }

	
	
	/**
	 * Inflates the settings layout, keeps it in mView and captures the context. It also enables
	 * the options menu, so onCreateOptionsMenu adds the refresh and home items.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Log.v(TAG, "onCreateView()");
		mView = inflater.inflate(R.layout.settings, container, false);		
		me=getContext();
		setHasOptionsMenu(true);
		return mView;
	}

	/**
	 * Opens the obscured preferences and the DB before the first reloadView, which needs both.
	 */
	@Override
	public void onActivityCreated(@Nullable Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		Log.v(TAG, "onActivityCreated()");

		sp = new ObscuredSharedPreferences(me,
				getActivity().getApplicationContext().getSharedPreferences(getActivity().getApplicationContext().getPackageName(), Context.MODE_PRIVATE));
		db = new DB(getContext());
		db.open();
		
		// After reading the separator color, Call Method is marked not assigned, so reloadView's
		// isAssigned check leaves its row out of the list.
		seperatorColor = sp.getInt("SEPERATOR_COLOR", Color.GRAY);
		
		// mark Call Method as not assigned
		db.setAttributeValue("Call Method", "isAssigned", "false");


		reloadView();
	}

	
	/**
	 * Adds one row and separator per stored call center, in cursor order.
	 */
	private void addCallCenters(LinearLayout linearLayout) {

		CallCenter localcc = new CallCenter();
		Cursor dbsetting = db.getAllCallCenters();
		Log.d(TAG,"call centers: "+dbsetting.getCount());
		int counter = 0;
		// Stops after MAX_CALL_CENTERS rows (100) even if the cursor holds more.
		while (dbsetting.moveToNext() && counter<MAX_CALL_CENTERS)
		{
			counter+=1;

			// debug dump
			Log.d(TAG, dbsetting.getString(0)+" "+dbsetting.getString(1)+" "+dbsetting.getString(2)+" "+dbsetting.getString(3)+" "+dbsetting.getString(4)+" "+dbsetting.getString(5)+" "+dbsetting.getString(6));
			
			// One CallCenter object is reused for every row. This works because addCallCenter
			// copies its fields into views straight away and its click listener uses the view id,
			// not this object.
			localcc.PhoneNumber = dbsetting.getString(dbsetting.getColumnIndex("PhoneNumber"));
			localcc.Available = dbsetting.getString(dbsetting.getColumnIndex("Available"));
			localcc.Extension = dbsetting.getString(dbsetting.getColumnIndex("Extension"));
			localcc.LogoffAllowed = dbsetting.getString(dbsetting.getColumnIndex("LogoffAllowed"));
			localcc.Name = dbsetting.getString(dbsetting.getColumnIndex("Name"));
			localcc.ServiceUserId = dbsetting.getString(dbsetting.getColumnIndex("ServiceUserId"));
			// The _id column is parsed as an int; it becomes the row's view id and the suffix of
			// its name and status tags.
			localcc.id = Integer.parseInt(dbsetting.getString(dbsetting.getColumnIndex("_id")));
			
			View setting = addCallCenter(localcc);
			linearLayout.addView(setting);
			linearLayout.addView(addSeperator());
		}
		dbsetting.close();
		
	}

	/**
	 * Creates a settings row for a call center
	 * 
	 * @param localcc
	 * 
	 * @return View - the row view
	 */
	private View addCallCenter(CallCenter localcc) {
		
		// define our row using the layout file and inflate it
		View non_cf_setting_header = getLayoutInflater().inflate(
				R.layout.setting_row, null);

		Resources resources = this.getResources();	
		ImageButton helpButton = (ImageButton) non_cf_setting_header
				.findViewById(R.id.setting_row_button);
		// The help button appears only when descriptions are enabled on the tab bar, and it always
		// shows the generic call center help.
		if (helpButton != null && callcontrolTabBar.showSettingDescriptions)
		{
			helpButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Log.d(TAG, "cc.setting_row_button.onClick()");
					Settings.this.showSettingHelpText(R.string.call_center, R.string.description_for_call_center);
				}
			});
		}
		else
			helpButton.setVisibility(View.GONE);
		TextView setting_row_name = (TextView) non_cf_setting_header
				.findViewById(R.id.setting_row_name);

		String formattedNumber;
		// Row title: the Name if non-empty, else "PhoneNumber (Extension)", else the Extension
		// alone. For example, Name empty, PhoneNumber "5550100", Extension "12" gives "5550100
		// (12)". updateCallCenterDescriptions uses the same rule.
		if (localcc.Name!=null && localcc.Name.length() > 0) {
			formattedNumber = ""+localcc.Name;
		}
		else if (localcc.PhoneNumber != null && localcc.PhoneNumber.length() > 0)
		{
			formattedNumber = localcc.PhoneNumber+" ("+localcc.Extension+")";
		} else {
			formattedNumber = ""+localcc.Extension;
		}
		setting_row_name.setText(formattedNumber);
		// The "ccName"+id and "ccStatus"+id tags let updateCallCenterDescriptions find these
		// TextViews later without rebuilding the list.
		setting_row_name.setTag("ccName"+localcc.id); // used by updateCallCenterDescriptions
		
		TextView setting_row_description = (TextView) non_cf_setting_header
				.findViewById(R.id.setting_row_description);
		setting_row_description.setTag("ccStatus"+localcc.id); // used by updateCallCenterDescriptions
		
		String stateString = resources.getString(R.string.callcenter_off);
		// Status reads "on" only when Available is the exact string "true"; null or any other
		// value reads "off".
		if(localcc.Available!=null && localcc.Available.equals("true"))
			stateString = resources.getString(R.string.callcenter_on);
		setting_row_description.setText(stateString);
		
		// Only call centers that allow logoff are clickable. Others have their row and texts
		// disabled so they show as read-only.
		if (localcc.LogoffAllowed!=null && localcc.LogoffAllowed.equals("true")) {
			non_cf_setting_header.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// a dialog lets the user join or leave the call center
						if(OCISession.connectionState == OCISession.ConnectionStates.OCIStateReady )
							showCallCenterDialog(view.getId());
						else
							Toast.makeText(Settings.this.getContext(), R.string.not_connected ,Toast.LENGTH_SHORT).show();

				}
			});
		}
		else {
			setting_row_name.setEnabled(false);
			setting_row_description.setEnabled(false);
			non_cf_setting_header.setEnabled(false);
		}

		non_cf_setting_header.setTag("cc"+localcc.id);
		// The row id is the call center's DB id, which the click listener passes to
		// showCallCenterDialog to reload the record.
		non_cf_setting_header.setId(localcc.id);

		return non_cf_setting_header;
	}


	/*
	 * 
	 * addSetting() adds settings to the UI
	 */
	@SuppressLint("InflateParams")
	public View addSetting(String settingTitle) {
		// Inflates a generic row for one DB setting name, wires the help and row click handlers,
		// and then, by matching the title, gives the row its TAG_ id, its current summary and its
		// help text. Titles that match none of the branches keep the layout's own id, and their
		// clicks reach the handlers' default branch.
		Log.d(TAG, "addSetting("+settingTitle+"), isAssigned:"+db.isAssigned(settingTitle));
		View non_cf_setting_header = getLayoutInflater().inflate( R.layout.setting_row, null);

		TextView setting_row_name = (TextView) non_cf_setting_header.findViewById(R.id.setting_row_name);
		// The visible name is localized from the DB key; a few branches below replace it with a
		// fixed string resource.
		setting_row_name.setText(AccountFragment.getLocalizedSettingName(getContext(), settingTitle));

		TextView setting_row_description = (TextView) non_cf_setting_header.findViewById(R.id.setting_row_description);
		// The summary TextView gets the setting's displayOrder id from the DB.
		// updateSettingDescription finds it by that same id, so the two must stay in step.
		setting_row_description.setId(db.getID(settingTitle, "displayOrder"));

		String description = "";
		ImageButton helpButton = (ImageButton) non_cf_setting_header.findViewById(R.id.setting_row_button);
		if (helpButton != null)
		{
			// The help handler switches on the button's own id, which is the row's TAG_ id copied
			// at the end of this method.
			if (callcontrolTabBar.showSettingDescriptions)
				helpButton.setOnClickListener(new View.OnClickListener() {
	
					@Override
					public void onClick(View v) {
						int settingID = v.getId();
						switch(settingID) {
						case TAG_DO_NOT_DISTURB:
							Log.d(TAG, "onClick v.getId():Do Not Disturb");
							Settings.this.showSettingHelpText(R.string.do_not_disturb, R.string.description_for_do_not_disturb);
							break;

						case TAG_BROADWORKS_ANYWHERE:
							Settings.this.showSettingHelpText(R.string.broadworks_anywhere, R.string.description_for_broadworks_anywhere);
							break;

						case TAG_BROADWORKS_MOBILITY:
							Settings.this.showSettingHelpText(R.string.broadworks_mobility, R.string.description_for_broadworks_mobility);
							break;

						case TAG_REMOTE_OFFICE:
							Log.d(TAG, "onClick v.getId():Remote Office");
							Settings.this.showSettingHelpText(R.string.remote_office, R.string.description_for_remote_office);
							break;

						case TAG_CALL_FORWARDING_ALWAYS:
							Log.d(TAG, "onClick v.getId():Call Forwarding Always");
							Settings.this.showSettingHelpText(R.string.callforwarding_always, R.string.description_for_callforwarding_always);
							break;

						case TAG_CALL_FORWARDING_BUSY:
							Log.d(TAG, "onClick v.getId():Call Forwarding Busy");
							Settings.this.showSettingHelpText(R.string.callforwarding_busy, R.string.description_for_callforwarding_busy);
							break;

						case TAG_CALL_FORWARDING_NO_ANSWER:
							Log.d(TAG, "onClick v.getId():Call Forwarding No Answer");
							Settings.this.showSettingHelpText(R.string.callforwarding_no_answer, R.string.description_for_callforwarding_no_answer);
							break;

						case TAG_CALL_FORWARDING_NOT_REACHABLE:
							Log.d(TAG, "onClick v.getId():Call Forwarding Not Reachable");
							Settings.this.showSettingHelpText(R.string.callforwarding_not_reachable, R.string.description_for_callforwarding_not_reachable);
							break;
							
						case TAG_CALL_CENTER:
							Log.d(TAG, "onClick v.getId():Call Center");
							Settings.this.showSettingHelpText(R.string.call_center, R.string.description_for_call_center);
							break;
							
						case TAG_CIDB:
							Log.d(TAG, "onClick v.getId():Calling Line ID Delivery Blocking");
							Settings.this.showSettingHelpText(R.string.CIDB, R.string.description_for_CIDB);
							break;

						case TAG_SIMULTANEOUS_RING_PERSONAL:
							Settings.this.showSettingHelpText(R.string.simultaneous_ring_personal, R.string.description_for_simultaneous_ring_personal);
							break;

						case TAG_COMMPILOT_EXPRESS:
							Log.d(TAG, "onClick v.getId():CommPilot Express");
							Settings.this.showSettingHelpText(R.string.commpilot_express, R.string.description_for_commpilot_express);
							break;

						case TAG_CALL_METHOD:
							Settings.this.showSettingHelpText(R.string.callMethod_header, R.string.description_for_call_method);
							break;
									
						case TAG_VOICE_MESSAGING:
							Settings.this.showSettingHelpText(R.string.voice_messaging, R.string.description_for_voice_messaging);
							break;

						case TAG_GROUP_NIGHT_FORWARDING:
							// Group Night Forwarding shows the forwarding-always title with a "not
							// available" text; its row is read-only.
							Settings.this.showSettingHelpText(R.string.callforwarding_always, R.string.description_not_available);
							Log.d(TAG, "onClick v.getId():Group Night Forwarding is readonly, so click ignored");
							break;

						case TAG_CALL_FORWARDING:
							Log.d(TAG, "onClick v.getId():Call Forwarding");
							Settings.this.showSettingHelpText(R.string.cf_settings, R.string.description_for_callforwarding);
							break;

						case TAG_CALL_RECORDING:
							Log.d(TAG, "onClick v.getId():Call Recording");
							Settings.this.showSettingHelpText(R.string.call_recording, R.string.description_for_call_recording);
							break;
							
						case TAG_MEX:
							Settings.this.showSettingHelpText(R.string.MEX, R.string.description_for_MEX);
							break;
							
						// Ids with no case here produce a "readonly" toast that includes the id.
						default:
							Log.d(TAG, "onClick v.getId():"+v.getId()+" is undefined");
							Toast.makeText(Settings.this.getContext(), "This setting is readonly at the moment ("+v.getId()+")" ,Toast.LENGTH_SHORT).show();
							break;							
						}
					}
				});
			else
				helpButton.setVisibility(View.GONE);
		}
		else
		{
			Log.d(TAG, "addSetting(),  setting_row_button not found");
		}

		// MAIN button - ENABLE/DISABLE or otherwise when row clicked
		non_cf_setting_header.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// need cloud connectivty unless selected setting does not need it
				if(OCISession.connectionState == OCISession.ConnectionStates.OCIStateReady || v.getId() ==  TAG_ACCOUNT || v.getId() ==  TAG_ABOUT) {
					int id = v.getId();
					
					switch(id) {
					case TAG_DO_NOT_DISTURB:
						Log.d(TAG, "onClick v.getId():Do Not Disturb");
						Settings.this.showDoNotDisturbDialog();
						break;

					case TAG_BROADWORKS_ANYWHERE:
						// Child screens are opened under fixed tags; messageReceived and
						// onActivityResult look them up by the same strings.
						Settings.this.showFragment(new ShowAnywhereLocationsFragment(), "AnywhereFragment ");
						break;

					case TAG_BROADWORKS_MOBILITY:
						Settings.this.showFragment(new ShowMobilityFragment(), "callcontrolMobilityFragment ");
						break;

					case TAG_REMOTE_OFFICE:
						Log.d(TAG, "onClick v.getId():Remote Office");
						// Passing null makes the dialog start from the stored Remote Office
						// number.
						Settings.this.showRemoteOfficeDialog(null); // null means we get the number from local DB
						break;
						
					case TAG_CALL_FORWARDING:
						Log.d(TAG, "onClick v.getId():Call Forwarding");
						Settings.this.showFragment(new ShowCallForwardingFragment(), "callcontrolCallForwardingFragment ");
						break;

					case TAG_CIDB:
						Log.d(TAG, "onClick v.getId():Calling Line ID Delivery Blocking");
						Settings.this.showCIDBDialog();
						break;

					case TAG_SIMULTANEOUS_RING_PERSONAL:
						Settings.this.showFragment(new ShowSimRingNumbersFragment(), "callcontrolSimRingFragment ");
						break;

					case TAG_COMMPILOT_EXPRESS:
						Log.d(TAG, "onClick v.getId():CommPilot Express");
						Settings.this.showCommPilotExpressDialog();
						break;

					case TAG_CALL_METHOD:
						Settings.this.showCallMethods();
						break;
						
						
					case TAG_VOICE_MESSAGING:
						Settings.this.showFragment(new ShowVoiceMessagingFragment(), "callcontrolVMFragment ");
						break;

					case TAG_CALL_CENTER:
						Log.d(TAG, "onClick v.getId():Call Center");
						Settings.this.showACDstateDialog();
						break;

					case TAG_CALL_RECORDING:
						Log.d(TAG, "onClick v.getId():Call Recording");
						Settings.this.showCallRecordingDialog();
						break;

					case TAG_PROMOCODE:
						Settings.this.showUpgradeNotice();
						break;

					case TAG_ACCOUNT:
						Settings.this.showAccountInformation();
						break;
						
					case TAG_MEX:
						Settings.this.showMEXDialog();
						break;
						
					case TAG_ABOUT:
						Settings.this.showAboutPage();
						break;
						
					case TAG_GROUP_NIGHT_FORWARDING:
						Log.d(TAG, "onClick v.getId():Group Night Forwarding is readonly, so click ignored");
						break;

					default:
						Log.e(TAG, "onClick v.getId():"+v.getId()+" is undefined");
						Toast.makeText(Settings.this.getContext(), "This setting is readonly at the moment ("+v.getId()+")" ,Toast.LENGTH_SHORT).show();
						break;
					}
				}
				else
					Toast.makeText(Settings.this.getContext(), R.string.not_connected,Toast.LENGTH_SHORT).show();
			}
		});

		// help text shown by the row button, 0 hides the button
		int descriptionId = 0;

		// Each branch sets the row id to the matching TAG_ and fills the summary from
		// updateSettingDescription. The row is not yet attached under settings_view, so the value
		// written here comes from that method's return value, not from its view lookup.
		if (settingTitle.equals("Call Recording")) {
			non_cf_setting_header.setId(TAG_CALL_RECORDING);
			description = updateSettingDescription("Call Recording");
			descriptionId = R.string.description_for_call_recording;
		}

		if (settingTitle.equals("MEX")) {
			non_cf_setting_header.setId(TAG_MEX);
			description = updateSettingDescription("MEX");
			descriptionId = R.string.description_for_MEX;
		}

		if (settingTitle.equals("Call Forwarding")) {
			non_cf_setting_header.setId(TAG_CALL_FORWARDING);
			description = updateSettingDescription("Call Forwarding");
			descriptionId = R.string.description_for_callforwarding;
		}

		// The parent Call Center row shows the agent ACD state under its own title rather than the
		// setting name.
		if (settingTitle.equals("Call Center")) { // this is the parent to all call centers
			setting_row_name.setText(R.string.agentACDstate);
			non_cf_setting_header.setId(TAG_CALL_CENTER);
			description = updateSettingDescription("Call Center");
			descriptionId = R.string.description_for_call_center;
		}

		if (settingTitle.equals("Calling Line ID Delivery Blocking")) {
			non_cf_setting_header.setId(TAG_CIDB);
			description = updateSettingDescription("Calling Line ID Delivery Blocking");
			descriptionId = R.string.description_for_CIDB;
		}

		if (settingTitle.equals("BroadWorks Anywhere")) {
			non_cf_setting_header.setId(TAG_BROADWORKS_ANYWHERE);
			descriptionId = R.string.description_for_broadworks_anywhere;
			description = updateSettingDescription("BroadWorks Anywhere");
		}

		if (settingTitle.equals("Remote Office")) {
			non_cf_setting_header.setId(TAG_REMOTE_OFFICE);
			description = updateSettingDescription("Remote Office");
			descriptionId = R.string.description_for_remote_office;
		}

		if (settingTitle.equals("Do Not Disturb")) {
			non_cf_setting_header.setId(TAG_DO_NOT_DISTURB);
			description = updateSettingDescription("Do Not Disturb");
			descriptionId = R.string.description_for_do_not_disturb;
		}

		if (settingTitle.equals("Call Forwarding Always")) {
			non_cf_setting_header.setId(TAG_CALL_FORWARDING_ALWAYS);
			description = updateSettingDescription("Call Forwarding Always");
			descriptionId = R.string.description_for_callforwarding_always;
		}

		if (settingTitle.equals("Call Forwarding Busy")) {
			non_cf_setting_header.setId(TAG_CALL_FORWARDING_BUSY);
			description = updateSettingDescription("Call Forwarding Busy");
			descriptionId = R.string.description_for_callforwarding_busy;
		}
		
		if (settingTitle.equals("Call Forwarding No Answer")) {
			non_cf_setting_header.setId(TAG_CALL_FORWARDING_NO_ANSWER);
			description = updateSettingDescription("Call Forwarding No Answer");
			descriptionId = R.string.description_for_callforwarding_no_answer;
		}
		
		if (settingTitle.equals("Call Forwarding Not Reachable")) {
			non_cf_setting_header.setId(TAG_CALL_FORWARDING_NOT_REACHABLE);
			description = updateSettingDescription("Call Forwarding Not Reachable");
			descriptionId = R.string.description_for_callforwarding_not_reachable;
		}

		if (settingTitle.equals("CommPilot Express")) {
			non_cf_setting_header.setId(TAG_COMMPILOT_EXPRESS);
			description = updateSettingDescription("CommPilot Express");
			descriptionId = R.string.description_for_commpilot_express;
		}
		
		if (settingTitle.equals("Simultaneous Ring Personal")) {
			non_cf_setting_header.setId(TAG_SIMULTANEOUS_RING_PERSONAL);
			description = updateSettingDescription("Simultaneous Ring Personal");
			descriptionId = R.string.description_for_simultaneous_ring_personal;
		}	

		if (settingTitle.equals("Call Method")) {
			non_cf_setting_header.setId(TAG_CALL_METHOD);
			description = updateSettingDescription("Call Method");
			descriptionId = R.string.description_for_call_method;
		}

		// The Account row's summary is the stored user name, read directly from preferences.
		if (settingTitle.equals("Account information")) {
			setting_row_name.setText(R.string.account);
			non_cf_setting_header.setId(TAG_ACCOUNT);
			description = sp.getString("username", "");
			if (helpButton != null)
				helpButton.setVisibility(View.GONE);
		}
		
		// The upgrade row's text comes from resources. It is exempt from the isAssigned hiding
		// below, since it is not a DB setting.
		if (settingTitle.equals("promoCode")) {
			setting_row_name.setText(R.string.upgrade_notice_title);
			non_cf_setting_header.setId(TAG_PROMOCODE);
			description = getString(R.string.upgrade_notice_subtitle);
			if (helpButton != null)
				helpButton.setVisibility(View.GONE);
		}

		
		if (settingTitle.equals("About")) {
			setting_row_name.setText(R.string.about);
			non_cf_setting_header.setId(TAG_ABOUT);
			description = "";
			if (helpButton != null)
				helpButton.setVisibility(View.GONE);
		}
		
		if (settingTitle.equals("BroadWorks Mobility")) {
			non_cf_setting_header.setId(TAG_BROADWORKS_MOBILITY);
			description = updateSettingDescription("BroadWorks Mobility");
			descriptionId = R.string.description_for_broadworks_mobility;
		}
		
		if (settingTitle.equals("Voice Messaging User")) {
			non_cf_setting_header.setId(TAG_VOICE_MESSAGING);
			description = updateSettingDescription("Voice Messaging User");
			descriptionId = R.string.description_for_voice_messaging;
		}

		// Group Night Forwarding is shown but disabled; updateSettingDescription also keeps it
		// disabled and unclickable.
		if (settingTitle.equals("Group Night Forwarding")) {
			non_cf_setting_header.setId(TAG_GROUP_NIGHT_FORWARDING);
			description = updateSettingDescription("Group Night Forwarding");
			if (helpButton != null)
				helpButton.setVisibility(View.GONE);
			setting_row_name.setEnabled(false);
			setting_row_description.setEnabled(false);			
		}

		setting_row_description.setText(description);

		// hide things not assigned, not applicable and not shown anyway as a setting
		if (!db.isAssigned(settingTitle) && !settingTitle.equals("promoCode"))
			non_cf_setting_header.setVisibility(View.GONE);
		
		// The row's tag is the DB key; updateSettingDescription finds the row by this tag to
		// toggle its visibility.
		non_cf_setting_header.setTag(settingTitle);
		
		// the help button shares the row id, and is hidden when there is no help text
		if (helpButton!=null) {
			// Copying the row id to the help button must happen after the title branches, because
			// they are what set the row id.
			helpButton.setId(non_cf_setting_header.getId());
			// The button is hidden when no help text was chosen or when the chosen string is
			// empty.
			if(descriptionId==0 || getResources().getString(descriptionId).length()==0)			
				helpButton.setVisibility(View.GONE);			
		}
		
		return non_cf_setting_header;
	}

	/**
	 * Offers the upgrade. Install Now opens an ACTION_VIEW on a redeem web address built from the
	 * URL-encoded promo code, and a missing handler or encoding failure is shown as a toast.
	 */
	void showUpgradeNotice() {
		AlertDialog.Builder alert = new AlertDialog.Builder(getContext());

		alert.setTitle(R.string.upgrade_notice_title);
		alert.setMessage(R.string.upgrade_notice_text1);

		alert.setPositiveButton(R.string.upgrade_notice_btn_install_now, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int whichButton) {
				Log.d(TAG, "upgrade_notice_btn_install_now");
				Intent intent;
            	try {
            		String url = "https://play.google.com/redeem?code="+URLEncoder.encode(sp.getString("promoCode", ""), "UTF-8");
            		intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            		startActivity(intent);
            	}
            	catch (ActivityNotFoundException e) {
            	    Log.e(TAG, "upgrade_notice_btn_install_now, ActivityNotFoundException: "+e.getMessage());
            	    Toast.makeText(Settings.this.getContext(), "ActivityNotFoundException: "+e.getLocalizedMessage(), Toast.LENGTH_LONG ).show();
            	} catch (UnsupportedEncodingException e) {
            	    Log.e(TAG, "upgrade_notice_btn_install_now, UnsupportedEncodingException: "+e.getMessage());
            	    Toast.makeText(Settings.this.getContext(), "UnsupportedEncodingException: "+e.getLocalizedMessage(), Toast.LENGTH_LONG ).show();
				}
			}
		});

		alert.setNegativeButton(R.string.upgrade_notice_btn_cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int whichButton) {
				Log.d(TAG, "upgrade_notice_btn_cancel");
				// user cancelled the dialog
			}
		});

		// The "notice shown" flag is stored as soon as the dialog is built, before the user picks
		// either button.
		sp.edit().putBoolean("CCBWUpgradeNoticeShown", true).commit();
		alert.show();
		
    }
	
	/**
	 * Shows a title and help text from string resources with a single OK button, and keeps the
	 * dialog in alertDialog.
	 */
	public void showSettingHelpText(int titleId,int descriptionId) {
		
		Log.d(TAG, "showSettingHelpText - trying to get id "+titleId);
		Resources resources = this.getResources();
		
		Log.d(TAG, "showSettingHelpText - "+resources.getString(titleId));
		AlertDialog.Builder alert = new AlertDialog.Builder(getContext());
		alert.setMessage(descriptionId);
		// define title of dialog
		alert.setTitle(titleId);
		// add default button
		alert.setPositiveButton(resources.getString(R.string.settings_helptext_ok_button_text),
					new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int whichButton) {
							Log.d(TAG, "showSettingHelpText - PositiveButton");
						}
					});

		alertDialog = alert.show();
	}

	/**
	 * Opens the account screen as a separate activity.
	 */
	private void showAccountInformation() {
		startActivity(new Intent(getContext(), AccountActivity.class));
	}

	/**
	 * Returns a new view with a minimum height of 1 pixel in the configured separator color,
	 * placed between rows.
	 */
	public View addSeperator() {
		View seperator = new View(getContext());
		seperator.setBackgroundColor(seperatorColor);
		seperator.setMinimumHeight(1);
		return seperator;
	}	
	
	/**
	 * Refreshes the title and on/off status of existing call center rows from the DB, finding them
	 * by their ccName/ccStatus tags. It creates no rows, so call centers added after the last
	 * reloadView are not shown until the next rebuild; a missing row is only logged.
	 */
	private void updateCallCenterDescriptions() {

		CallCenter localcc = new CallCenter();
		Resources resources = this.getResources();

		Cursor dbsetting = db.getAllCallCenters();
		Log.d(TAG,"updateCallCenterDescriptions() - call centers: "+dbsetting.getCount());
		int counter = 0;
		while (dbsetting.moveToNext() && counter<MAX_CALL_CENTERS)
		{
			counter+=1;

			// debug dump
			Log.d(TAG, "updateCallCenterDescriptions() "+dbsetting.getString(0)+" "+dbsetting.getString(1)+" "+dbsetting.getString(2)+" "+dbsetting.getString(3)+" "+dbsetting.getString(4)+" "+dbsetting.getString(5)+" "+dbsetting.getString(6));
			
			localcc.PhoneNumber = dbsetting.getString(dbsetting.getColumnIndex("PhoneNumber"));
			localcc.Available = dbsetting.getString(dbsetting.getColumnIndex("Available"));
			localcc.Extension = dbsetting.getString(dbsetting.getColumnIndex("Extension"));
			localcc.LogoffAllowed = dbsetting.getString(dbsetting.getColumnIndex("LogoffAllowed"));
			localcc.Name = dbsetting.getString(dbsetting.getColumnIndex("Name"));
			localcc.ServiceUserId = dbsetting.getString(dbsetting.getColumnIndex("ServiceUserId"));
			localcc.id = Integer.parseInt(dbsetting.getString(dbsetting.getColumnIndex("_id")));
			
			// The lookup runs from the static settings_view, so it reaches the rows most recently
			// swapped in by reloadView.
			TextView setting_row_name = (TextView) settings_view.findViewWithTag("ccName"+localcc.id);
			if (setting_row_name!=null) {
				String formattedNumber;
				if (localcc.Name !=null && localcc.Name.length() > 0) {
					formattedNumber = ""+localcc.Name;
				}
				else if (localcc.PhoneNumber != null && localcc.PhoneNumber.length() > 0)
				{
					formattedNumber = localcc.PhoneNumber+" ("+localcc.Extension+")";
				} else {
					formattedNumber = ""+localcc.Extension;
				}
				setting_row_name.setText(formattedNumber);
			}
			else
			{
				Log.e(TAG, "updateCallCenterDescriptions() - name "+"findViewWithTag(ccName"+localcc.id+") returned nada");				
			}
			TextView description = (TextView) settings_view.findViewWithTag("ccStatus"+localcc.id);
			if (description!=null) {
				String stateString = resources.getString(R.string.callcenter_off);
				if(localcc.Available!=null && localcc.Available.equals("true"))
					stateString = resources.getString(R.string.callcenter_on);
				description.setText(stateString);
			}
			else
			{
				Log.e(TAG, "updateCallCenterDescriptions() - description "+"findViewWithTag(ccStatus"+localcc.id+") returned nada");				
			}
		}
		dbsetting.close();

	}
	
	/**
	 * Updates the description of the setting in the UI
	 * 
	 * @param dbname - dbname of setting we are interested in.  NULL will update ALL fields...
	 * @return the last description that was computed
	 */	
	public String updateSettingDescription(String dbname)
	{
		// Recomputes the summary text for one DB setting, or for every one in this method when
		// dbname is null, and writes it into the row's summary view found by displayOrder id. Most
		// sections also show or hide the row by its DB-key tag according to isAssigned. The method
		// returns the text from the last section that ran, so with null it returns the Voice
		// Messaging text.
		String	description = "";

		Resources resources = this.getResources();
		// The lookups search the static root view, so a refresh reaches the rows reloadView last
		// installed.
		View settingLayoutView = Settings.settings_view;

		Log.d(TAG, "updateSettingDescription("+dbname+")");				

		///// CALL RECORDING /////
		if (dbname == null || dbname.equals("Call Recording"))
		{ 
			String recordingOption = db.getAttributeValue("Call Recording", "recordingOption");
			description = DB.getLocalizedRecordingOption(this.getContext(), recordingOption);
			TextView descriptionView = (TextView) settingLayoutView.findViewById(db.getID("Call Recording", "displayOrder"));
			if (descriptionView!=null) {
				descriptionView.setText(description);
			}
			else
			{
				Log.e(TAG, "updateSettingDescription(Call Recording), got nil from settingLayoutView.findViewById("+db.getID("Call Recording", "displayOrder")+")");				
			}
			View vie = settingLayoutView.findViewWithTag("Call Recording");
            if (vie != null) {
            	vie.setVisibility(db.isAssigned("Call Recording") ? View.VISIBLE : View.GONE);
            }
		}

		///// CALL CENTER (ACD) /////
		if (dbname == null || dbname.equals("Call Center"))
		{
			// parent call center entry
			String state = db.getAttributeValue("Call Center", "agentACDState");
			// The parent row shows the localized agent ACD state.
			description = DB.getLocalizedACDState(this.getContext(), state);
			TextView descriptionView = (TextView) settingLayoutView.findViewById(db.getID("Call Center", "displayOrder"));
			if (descriptionView!=null) {
				descriptionView.setText(description);
			}
			else
			{
				Log.e(TAG, "updateSettingDescription(Call Center), got nil from settingLayoutView.findViewById("+db.getID("Call Center", "displayOrder")+")");				
			}
			View vie = settingLayoutView.findViewWithTag("Call Center"); // parent always uses key value for tag
            if (vie != null) {
            	// The parent row is visible only when at least one call center exists and the ACD
            	// state is non-empty, matching reloadView's test, though here showAgentACDState is
            	// not checked.
            	vie.setVisibility((db.getCallCenterCount()>0)&&(!state.equals("")) ? View.VISIBLE : View.GONE);
            }
            else {
            	Log.e(TAG, "updateSettingDescription(Call Center), got nil from settingLayoutView.findViewWithTag(DB.KEY_CALL_CENTER)");				            	
            }
        /*
         * Children are dealt with in { updateCallCenterDescriptions() }             
		 */
		}

		///// BROADWORKS ANYWHERE /////
		if (dbname == null || dbname.equals("BroadWorks Anywhere"))
		{ 
			// The text depends on the alertAllLocationsForClickToDialCalls flag and takes two
			// counts. For example, 2 active of 3 locations fills the on- or off-format with 2 and
			// 3.
			if (db.getAttributeValue("BroadWorks Anywhere", "alertAllLocationsForClickToDialCalls").equals("true"))
				description = String.format(resources.getString(R.string.anywhere_on), db.getActiveAnywhereLocationCount(), db.getAnywhereLocationCount());			
			else
				description = String.format(resources.getString(R.string.anywhere_off), db.getActiveAnywhereLocationCount(), db.getAnywhereLocationCount());

			TextView descriptionView = (TextView) settingLayoutView.findViewById(db.getID("BroadWorks Anywhere", "displayOrder"));
			if (descriptionView!=null) {
				descriptionView.setText(description);
			}
			View vie = settingLayoutView.findViewWithTag("BroadWorks Anywhere");
            if (vie != null) {
            	vie.setVisibility(db.isAssigned("BroadWorks Anywhere") ? View.VISIBLE : View.GONE);
            }
		}

		///// REMOTE OFFICE /////
		if (dbname == null || dbname.equals("Remote Office"))
		{ 
			// When active, the summary includes the stored Remote Office number; otherwise it is
			// the plain "off" string.
			if (db.isActive("Remote Office"))
				description = String.format(resources.getString(R.string.ro_on), db.getAttributeValue("Remote Office", "remoteOfficePhoneNumber"));			
			else
				description = resources.getString(R.string.off);

			TextView descriptionView = (TextView) settingLayoutView.findViewById(db.getID("Remote Office", "displayOrder"));
			if (descriptionView!=null) {
				descriptionView.setText(description);
			}
			else
			{
				Log.e(TAG, "updateSettingDescription(Remote Office), got nil from settingLayoutView.findViewWithTag(DB.KEY_REMOTE_OFFICE)");				
			}
            View vie = settingLayoutView.findViewWithTag("Remote Office");
            if (vie != null) {
            	vie.setVisibility(db.isAssigned("Remote Office") ? View.VISIBLE : View.GONE);
            }
		}

		///// Calling Line Id Delevery Block /////
		if (dbname == null || dbname.equals("Calling Line ID Delivery Blocking"))
		{ 
			if (db.isActive("Calling Line ID Delivery Blocking"))
				description = resources.getString(R.string.on);			
			else
				description = resources.getString(R.string.off);

			TextView descriptionView = (TextView) settingLayoutView.findViewById(db.getID("Calling Line ID Delivery Blocking", "displayOrder"));
			if (descriptionView!=null) {
				descriptionView.setText(description);
			}
            View vie = settingLayoutView.findViewWithTag("Calling Line ID Delivery Blocking");
            if (vie != null) {
            	vie.setVisibility(db.isAssigned("Calling Line ID Delivery Blocking") ? View.VISIBLE : View.GONE);
            }
		}

		///// Do not disturb /////
		if (dbname == null || dbname.equals("Do Not Disturb"))
		{ 
			if (db.isActive("Do Not Disturb")) {

				boolean ringSplash = false;

				// Only the exact string "true" counts as ring splash on; the on/off word is then
				// placed into the DND format.
				if (db.getAttributeValue("Do Not Disturb", "ringSplash").equals("true"))
					ringSplash = true;

				description = String.format(resources.getString(R.string.dnd_on), resources.getString(ringSplash ? R.string.on : R.string.off));			
			}
			else
				description = resources.getString(R.string.off);

			TextView descriptionView = (TextView) settingLayoutView.findViewById(db.getID("Do Not Disturb", "displayOrder"));
			if (descriptionView!=null) {
				descriptionView.setText(description);
			}
            View vie = settingLayoutView.findViewWithTag("Do Not Disturb");
            if (vie != null) {
            	vie.setVisibility(db.isAssigned("Do Not Disturb") ? View.VISIBLE : View.GONE);
            }
		}

		///// CALL FORWARDING - ALWAYS /////
		if (dbname == null || dbname.equals("Call Forwarding Always"))
		{ 
			if (db.isActive("Call Forwarding Always")) {

				String phoneNumber = db.getAttributeValue("Call Forwarding Always", "forwardToPhoneNumber");

				boolean ringSplash = false;

				if (db.getAttributeValue("Call Forwarding Always", "isRingSplashActive").equals("true"))
					ringSplash = true;


				// Forward-always summary: the target number plus the ring splash on/off word in
				// the cfa_on format.
				description = String.format(resources.getString(R.string.cfa_on), phoneNumber, resources.getString(ringSplash ? R.string.on : R.string.off));			
			}
			else
				description = resources.getString(R.string.off);

			TextView descriptionView = (TextView) settingLayoutView.findViewById(db.getID("Call Forwarding Always", "displayOrder"));
			if (descriptionView!=null) {
				descriptionView.setText(description);
			}
			// hide container if not assigned
            View vie = settingLayoutView.findViewWithTag("Call Forwarding Always");
            if (vie != null) {
            	vie.setVisibility(db.isAssigned("Call Forwarding Always") ? View.VISIBLE : View.GONE);
            }
		}

		///// CALL FORWARDING - BUSY /////
		if (dbname == null || dbname.equals("Call Forwarding Busy"))
		{ 
			if (db.isActive("Call Forwarding Busy")) {
				String	phoneNumber = db.getAttributeValue("Call Forwarding Busy", "forwardToPhoneNumber");
				description = String.format(resources.getString(R.string.cfb_on), phoneNumber);			
			}
			else
				description = resources.getString(R.string.off);

			TextView descriptionView = (TextView) settingLayoutView.findViewById(db.getID("Call Forwarding Busy", "displayOrder"));
			if (descriptionView!=null) {
				descriptionView.setText(description);
			}
			// hide container if not assigned
            View vie = settingLayoutView.findViewWithTag("Call Forwarding Busy");
            if (vie != null) {
            	vie.setVisibility(db.isAssigned("Call Forwarding Busy") ? View.VISIBLE : View.GONE);
            }
		}

		///// CALL FORWARDING - NO ANSWER /////
		if (dbname == null || dbname.equals("Call Forwarding No Answer"))
		{ 
			if (db.isActive("Call Forwarding No Answer")) {

				String	phoneNumber = db.getAttributeValue("Call Forwarding No Answer", "forwardToPhoneNumber");
				// The number of rings is used as the raw stored string, not parsed.
				String	rings = db.getAttributeValue("Call Forwarding No Answer", "numberOfRings");

				description = String.format(resources.getString(R.string.cfna_on), phoneNumber, rings);			
			}
			else
				description = resources.getString(R.string.off);

			TextView descriptionView = (TextView) settingLayoutView.findViewById(db.getID("Call Forwarding No Answer", "displayOrder"));
			if (descriptionView!=null) {
				descriptionView.setText(description);
			}
			// hide container if not assigned
            View vie = settingLayoutView.findViewWithTag("Call Forwarding No Answer");
            if (vie != null) {
            	vie.setVisibility(db.isAssigned("Call Forwarding No Answer") ? View.VISIBLE : View.GONE);
            }
		}

		///// CALL FORWARDING - NOT REACHABLE /////
		if (dbname == null || dbname.equals("Call Forwarding Not Reachable"))
		{ 
			if (db.isActive("Call Forwarding Not Reachable")) {
				String	phoneNumber = db.getAttributeValue("Call Forwarding Not Reachable", "forwardToPhoneNumber");
				description = String.format(resources.getString(R.string.cfnr_on), phoneNumber);			
			}
			else
				description = resources.getString(R.string.off);

			TextView descriptionView = (TextView) settingLayoutView.findViewById(db.getID("Call Forwarding Not Reachable", "displayOrder"));
			if (descriptionView!=null) {
				descriptionView.setText(description);
			}
			// hide container if not assigned
            View vie = settingLayoutView.findViewWithTag("Call Forwarding Not Reachable");
            if (vie != null) {
            	vie.setVisibility(db.isAssigned("Call Forwarding Not Reachable") ? View.VISIBLE : View.GONE);
            }
		}
		
		///// GROUP NIGHT FORWARDING /////
		if (dbname == null || dbname.equals("Group Night Forwarding"))
		{ 
			String	atr;
			atr = db.getAttributeValue("Group Night Forwarding", "nightForwarding");

			// A user value of "Off" or "On" is shown directly. Any other value means the user
			// follows the group, and the group value "On", "Off" or anything else (automatic)
			// picks the text put into the use-group format.
			if(atr.equals("Off"))
			{
				description = resources.getString(R.string.off);
			}
			else if(atr.equals("On"))
			{
				description = resources.getString(R.string.on);
			}
			else // the user follows the group setting
			{
				String	groupStatus;
				atr = db.getAttributeValue("Group Night Forwarding", "groupNightForwarding");
				if(atr.equals("On"))
					groupStatus = resources.getString(R.string.groupNightForwardingOn);					
				else if(atr.equals("Off"))
					groupStatus = resources.getString(R.string.groupNightForwardingOff);
				else
					groupStatus = resources.getString(R.string.groupNightForwardingAutoOn);					

				description = String.format(resources.getString(R.string.nightForwardingUseGroup),groupStatus);					
			}

			TextView descriptionView = (TextView) settingLayoutView.findViewById(db.getID("Group Night Forwarding", "displayOrder"));
			if (descriptionView!=null) {
				descriptionView.setText(description);
			}
			
			View vie = settingLayoutView.findViewWithTag("Group Night Forwarding");
            if (vie != null) {
            	vie.setVisibility(db.isAssigned("Group Night Forwarding") ? View.VISIBLE : View.GONE);
            	
            	vie.setEnabled(false);
            	vie.setClickable(false);
            }
		}

		///// CALL FORWARDING /////
		if (dbname == null || dbname.equals("Call Forwarding"))
		{ 
			// Combined forwarding summary. When Always is active it alone is shown; otherwise the
			// active Busy, No Answer and Not Reachable titles are joined with ", ". For example,
			// Busy and Not Reachable active give "Busy, Not Reachable" in the localized titles,
			// and none active gives "".
			description = "";

			// Call Forwarding Always overrides the others, otherwise list all active ones comma separated
			if (db.isActive("Call Forwarding Always")) {
					description = resources.getString(R.string.callforwarding_always);
			} else {
				if (db.isActive("Call Forwarding Busy"))
				{
					description = description + resources.getString(R.string.callforwarding_busy);
				}
				if (db.isActive("Call Forwarding No Answer"))
				{
					if (description.length() > 0)
					{
						description = description+", ";
					}
					description = description + resources.getString(R.string.callforwarding_no_answer);
				}
				if (db.isActive("Call Forwarding Not Reachable"))
				{
					if (description.length() > 0)
					{
						description = description+", ";
					}
					description = description + resources.getString(R.string.callforwarding_not_reachable);
				}
			}

			TextView descriptionView = (TextView) settingLayoutView.findViewById(db.getID("Call Forwarding", "displayOrder"));
			if (descriptionView!=null) {
				descriptionView.setText(description);
			}
			// hide container if not assigned
            View vie = settingLayoutView.findViewWithTag("Call Forwarding");
            if (vie != null) {
            	vie.setVisibility(db.isAssigned("Call Forwarding") ? View.VISIBLE : View.GONE);
            }
		}

		///// COMMPILOT EXPRESS /////
		if (dbname == null || dbname.equals("CommPilot Express"))
		{ 
			String	atr;
			atr = db.getAttributeValue("CommPilot Express", "profile");
			String localizedProfileName = AccountFragment.getLocalizedSettingName(getContext(),atr);
			// The stored profile name is localized and placed into the CommPilot Express format.
			description = String.format(resources.getString(R.string.commpilot_express_description),localizedProfileName);
			Log.d(TAG, "updateSettingDescription("+dbname+"):"+localizedProfileName);

			TextView descriptionView = (TextView) settingLayoutView.findViewById(db.getID("CommPilot Express", "displayOrder"));
			if (descriptionView!=null) {
				descriptionView.setText(description);
			}
			View vie = settingLayoutView.findViewWithTag("CommPilot Express");
            if (vie != null) {
            	vie.setVisibility(db.isAssigned("CommPilot Express") ? View.VISIBLE : View.GONE);
            }
		}

		///// SIMULTANEOUS RING PERSONAL /////
		if (dbname == null || dbname.equals("Simultaneous Ring Personal"))
		{ 
			if (db.isActive("Simultaneous Ring Personal")) {
				int	numberCount = db.getSimRingNumberCount();
				// The plural format is used only for more than one number; a count of 0 or 1 uses
				// the singular format.
				if (numberCount > 1)
				{
					description = String.format(resources.getString(R.string.simultaneous_ring_on_plural), numberCount);
				}
				else
				{
					description = String.format(resources.getString(R.string.simultaneous_ring_on), numberCount);
				}
			} else { 
				description = resources.getString(R.string.simultaneous_ring_off);
			}

			TextView descriptionView = (TextView) settingLayoutView.findViewById(db.getID("Simultaneous Ring Personal", "displayOrder"));
			if (descriptionView!=null) {
				descriptionView.setText(description);
			}
			View vie = settingLayoutView.findViewWithTag("Simultaneous Ring Personal");
            if (vie != null) {
            	vie.setVisibility(db.isAssigned("Simultaneous Ring Personal") ? View.VISIBLE : View.GONE);
            }
		}

		///// CALL METHOD /////
		if (dbname == null || dbname.equals("Call Method"))
		{ 
			String	atr;
			atr = db.getAttributeValue("Call Method", "callMethod");

			String localizedProfileName = AccountFragment.getLocalizedSettingName(getContext(),atr);
			description = localizedProfileName;

			TextView descriptionView = (TextView) settingLayoutView.findViewById(db.getID("Call Method", "displayOrder"));
			if (descriptionView!=null) {
				descriptionView.setText(description);
			}
		}

		///// ACCOUNT INFORMATION /////
		if (dbname == null || dbname.equals("Account information"))
		{ 
			// get the account name and show it in here
			description = sp.getString("username", "");

			TextView descriptionView = (TextView) settingLayoutView.findViewById(db.getID("Account information", "displayOrder"));
			if (descriptionView!=null) {
				descriptionView.setText(description);
			}
		}

		///// BROADWORKS MOBILITY /////
		if (dbname == null || dbname.equals("BroadWorks Mobility"))
		{ 
			if (db.isActive("BroadWorks Mobility"))
				description = resources.getString(R.string.on);
			else
				description = resources.getString(R.string.off);				
			
			// --> add basic infor regarding what is active
			if (db.isActive("BroadWorks Mobility"))
			{					
				// When active, Mobility adds the localized phones-to-ring value, plus the mobile
				// number in parentheses unless that value is "Fixed". For example: "On, Mobile
				// (5550100)".
				description = description + ", " + AccountFragment.getLocalizedSettingName(getContext(), db.getAttributeValue("BroadWorks Mobility", "phonesToRing"));
				if (!db.getAttributeValue("BroadWorks Mobility", "phonesToRing").equals("Fixed")) {
					description = description + " (" + db.getAttributeValue("BroadWorks Mobility", "mobilePhoneNumber")+")";
				}					
			}

			TextView descriptionView = (TextView) settingLayoutView.findViewById(db.getID("BroadWorks Mobility", "displayOrder"));
			if (descriptionView!=null) {
				descriptionView.setText(description);
			}
		}
		
		///// VOICE MESSAGING /////
		if (dbname == null || dbname.equals("Voice Messaging User"))
		{ 
			// Voice Messaging adds the redirect text only when the feature is active and
			// alwaysRedirectToVoiceMail is "true".
			if (db.isActive("Voice Messaging User"))
				description = resources.getString(R.string.on);
			else
				description = resources.getString(R.string.off);				
			
			// --> add basic infor regarding what is active
			if (db.isActive("Voice Messaging User") && db.getAttributeValue("Voice Messaging User", "alwaysRedirectToVoiceMail").equals("true"))
			{					
				description = description + ", "+resources.getString(R.string.alwaysRedirectToVoiceMail);
			}

			TextView descriptionView = (TextView) settingLayoutView.findViewById(db.getID("Voice Messaging User", "displayOrder"));
			if (descriptionView!=null) {
				descriptionView.setText(description);
			}
		}
		
		return description;
	}

		
	/**
	 * Only logs and passes the call on to Fragment.
	 */
	@Override
	public void onDestroy() {
		Log.d(TAG, "onDestroy()");				

		super.onDestroy();
	}

	/**
	 * Opens a new DB handle, refreshes every summary on the rows already present and then, unless
	 * a picked number just came back, rebuilds the list. The dontReload flag is consumed here
	 * either way.
	 */
	@Override
	public void onResume() {
		super.onResume();
		Log.d(TAG, "onResume() ");				
		db = new DB(getContext());
		db.open();
		updateSettingDescription(null); // updates all settings
		if (beta)
			Log.d(TAG, "onResume() done");				
		// onActivityResult sets dontReload before this runs when a phone number came back, which
		// skips the rebuild once.
		if (!dontReload)
            reloadView();
		dontReload = false;
	}

	/**
	 * Only logs and passes the call on to Fragment.
	 */
	@Override
	public void onPause() {
		super.onPause();
		Log.d(TAG, "onPause()");				
	}
	
	/**
	 * Caller ID blocking dialog. The button label reflects the current state (Disable when active,
	 * Enable otherwise), and pressing it flips isActive in the DB.
	 */
	private void showCIDBDialog() {
		AlertDialog.Builder alert = new AlertDialog.Builder(getContext());
		alert.setTitle(AccountFragment.getLocalizedSettingName(getContext(),"Calling Line ID Delivery Blocking"));
		Resources resources = this.getResources();
		alert.setPositiveButton(resources.getString(db.getAttributeValue("Calling Line ID Delivery Blocking", "isActive").equals("true")?R.string.disable:R.string.enable),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {

						if(db.getAttributeValue("Calling Line ID Delivery Blocking", "isActive").equals("true"))
							db.setAttributeValue("Calling Line ID Delivery Blocking", "isActive", "false");				
						else
							db.setAttributeValue("Calling Line ID Delivery Blocking", "isActive", "true");

						// The setting is marked dirty before OCISession.write() is called, so the
						// flag is already in the DB when the write runs.
						db.setAttributeValue("Calling Line ID Delivery Blocking", "dirty", "true");				
						Log.d(TAG, "showCIDBDialog - Save - isActive:" + db.isActive("Calling Line ID Delivery Blocking"));
						OCISession.write();
						updateSettingDescription("Calling Line ID Delivery Blocking");
					}
				});
		alert.setNegativeButton(resources.getString(R.string.cancel), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				Log.d(TAG, "showCIDBDialog - cancel");				
				// user cancelled the dialog
				updateSettingDescription("Calling Line ID Delivery Blocking");
			}
		});

		// show the dialog for the user to see...
		alertDialog = alert.show();
	}
	
	/**
	 * Lets the agent pick one of five ACD states; the list order fixes the index each state string
	 * maps to, both when preselecting and when saving.
	 */
	private void showACDstateDialog() {
		Resources resources = this.getResources();
		AlertDialog.Builder alert = new AlertDialog.Builder(getContext());
		alert.setTitle(R.string.agentACDstate);
		CharSequence[] acdStates = {
				DB.getLocalizedACDState(this.getContext(),"Sign-In"),
				DB.getLocalizedACDState(this.getContext(),"Sign-Out"),
				DB.getLocalizedACDState(this.getContext(),"Available"),
				DB.getLocalizedACDState(this.getContext(),"Unavailable"),
				DB.getLocalizedACDState(this.getContext(),"Wrap-Up") };
		String acdState = db.getAttributeValue("Call Center", "agentACDState");
		// A stored state outside the five leaves selectedACDstate at whatever it last held.
		if(acdState.equals("Sign-In"))
			selectedACDstate=0;
		else if(acdState.equals("Sign-Out"))
			selectedACDstate=1;
		else if(acdState.equals("Available"))
			selectedACDstate=2;
		else if(acdState.equals("Unavailable"))
			selectedACDstate=3;
		else if(acdState.equals("Wrap-Up"))
			selectedACDstate=4;

		alert.setSingleChoiceItems(acdStates, selectedACDstate,
			new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int selection) {
					selectedACDstate = selection;
				}
			});
		alert.setPositiveButton(resources.getString(R.string.save), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				// Saves the chosen state string, marks Call Center dirty, refreshes the parent row
				// and then calls OCISession.write(); an index outside 0 to 4 changes no value.
				switch(selectedACDstate) {
				case 0:
					db.setAttributeValue("Call Center", "agentACDState", "Sign-In");
					break;
				case 1:
					db.setAttributeValue("Call Center", "agentACDState", "Sign-Out");
					break;
				case 2:
					db.setAttributeValue("Call Center", "agentACDState", "Available");
					break;
				case 3:
					db.setAttributeValue("Call Center", "agentACDState", "Unavailable");
					break;
				case 4:
					db.setAttributeValue("Call Center", "agentACDState", "Wrap-Up");
					break;
				}

				
				
				Log.d(TAG, "PositiveButton - selectedACDstate: " + db.getAttributeValue("Call Center", "agentACDState"));
				db.setAttributeValue("Call Center", "dirty", "true");
				updateSettingDescription("Call Center");
				
				OCISession.write();
			}
		});
		alert.setNegativeButton(resources.getString(R.string.cancel), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				Log.d(TAG, "onClick cancel whichButton:"+whichButton);				
				
				// user cancelled the dialog
			}
		});
		// show the dialog for the user to see...
		alertDialog = alert.show();
	}

	/**
	 * Recording option dialog: three options, or five when the stored server version starts with
	 * "2". The index order is shared by the preselection, the lists and the Save switch.
	 */
	private void showCallRecordingDialog() {
		Resources resources = this.getResources();
		AlertDialog.Builder alert = new AlertDialog.Builder(getContext());
		alert.setTitle(R.string.recordingOption);

		// basic options
		CharSequence[] recordingOptions = {
			resources.getString(R.string.recordingOption_Never),
			resources.getString(R.string.recordingOption_Always),
			resources.getString(R.string.recordingOption_OnDemand)
			};
		
		// extended options, offered when the server version starts with "2"
		CharSequence[] extendedRecordingOptions = {
				resources.getString(R.string.recordingOption_Never),
				resources.getString(R.string.recordingOption_Always),
				resources.getString(R.string.recordingOption_OnDemand),
				resources.getString(R.string.recordingOption_OnDemandwithUserInitatedStart),
				resources.getString(R.string.recordingOption_AlwayswithPausResume)
				};
		
		
		String recordingOption = db.getAttributeValue("Call Recording", "recordingOption");
		
		// default 
		selectedRecordingOption = 0;
		
		// The selection starts at 0 (Never) so that an unknown stored value preselects Never
		// rather than a leftover index.
		if(recordingOption.equals("Never"))
			selectedRecordingOption = 0;		
		else if(recordingOption.equals("Always"))
			selectedRecordingOption = 1;		
		else if(recordingOption.equals("On Demand"))
			selectedRecordingOption = 2;		
		else if(recordingOption.equals("On Demand with User Initiated Start"))
			selectedRecordingOption = 3;		
		else if(recordingOption.equals("Always with Pause/Resume"))
			selectedRecordingOption = 4;		

		
		// Both branches attach the same selection listener; only the list offered differs.
		if (db.getAttributeValue("Server version", "version").startsWith("2")) {
			
			alert.setSingleChoiceItems(extendedRecordingOptions, selectedRecordingOption,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int selection) {
							selectedRecordingOption = selection;
						}
					});			
		}
		else {
			alert.setSingleChoiceItems(recordingOptions, selectedRecordingOption,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int selection) {
							selectedRecordingOption = selection;
						}
					});
		}
		// Saves the option string for the chosen index, marks the setting dirty, refreshes the row
		// and then calls OCISession.write().
		alert.setPositiveButton(resources.getString(R.string.save), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				switch(selectedRecordingOption) {
				case 0:
					db.setAttributeValue("Call Recording", "recordingOption", "Never");
					break;
				case 1:
					db.setAttributeValue("Call Recording", "recordingOption", "Always");
					break;
				case 2:
					db.setAttributeValue("Call Recording", "recordingOption", "On Demand");
					break;
				case 3:
					db.setAttributeValue("Call Recording", "recordingOption", "On Demand with User Initiated Start");
					break;
				case 4:
					db.setAttributeValue("Call Recording", "recordingOption", "Always with Pause/Resume");
					break;
				}
				Log.d(TAG, "PositiveButton - selectedRecordingOption: " + db.getAttributeValue("Call Recording", "recordingOption"));
				
				db.setAttributeValue("Call Recording", "dirty", "true");
				updateSettingDescription("Call Recording");
				OCISession.write();
			}
		});
		
		alert.setNegativeButton(resources.getString(R.string.cancel), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				Log.d(TAG, "onClick cancel whichButton:"+whichButton);				
				// user cancelled the dialog
			}
		});
		// show the dialog for the user to see...
		alertDialog = alert.show();
	}

	/**
	 * CommPilot Express profile dialog; indexes 0 to 4 map to "none", "Available In Office",
	 * "Available Out Of Office", "Busy" and "Unavailable". An unknown stored profile keeps the
	 * previous index.
	 */
	private void showCommPilotExpressDialog() {
		Resources resources = this.getResources();
		AlertDialog.Builder alert = new AlertDialog.Builder(getContext());
		alert.setTitle(AccountFragment.getLocalizedSettingName(getContext(),"CommPilot Express"));
		CharSequence[] commpilotExpressProfiles = {
				AccountFragment.getLocalizedSettingName(getContext(),"none"),
				AccountFragment.getLocalizedSettingName(getContext(),"Available In Office"),
				AccountFragment.getLocalizedSettingName(getContext(),"Available Out Of Office"),
				AccountFragment.getLocalizedSettingName(getContext(),"Busy"),
				AccountFragment.getLocalizedSettingName(getContext(),"Unavailable")};
		String profile = db.getAttributeValue("CommPilot Express", "profile");
		
		if(profile.equals("none"))
			selectedCommPilotProfile=0;
		else if(profile.equals("Available In Office"))
			selectedCommPilotProfile=1;
		
		else if(profile.equals("Available Out Of Office"))
			selectedCommPilotProfile=2;
		
		else if(profile.equals("Busy"))
			selectedCommPilotProfile=3;
		
		else if(profile.equals("Unavailable"))
			selectedCommPilotProfile=4;

		alert.setSingleChoiceItems(commpilotExpressProfiles, selectedCommPilotProfile,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int selection) {
						selectedCommPilotProfile = selection;
					}
				});
		alert.setPositiveButton(resources.getString(R.string.save), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				switch(selectedCommPilotProfile) {
				case 0:
					db.setAttributeValue("CommPilot Express", "profile", "none");
					break;
					
				case 1:
					db.setAttributeValue("CommPilot Express", "profile", "Available In Office");
					break;
					
				case 2:
					db.setAttributeValue("CommPilot Express", "profile", "Available Out Of Office");
					break;
					
				case 3:
					db.setAttributeValue("CommPilot Express", "profile", "Busy");
					break;
					
				case 4:
					db.setAttributeValue("CommPilot Express", "profile", "Unavailable");
					break;
					
				}
				Log.d(TAG, "PositiveButton - selectedCommPilotProfile: " + db.getAttributeValue("CommPilot Express", "profile"));
				
				// After the profile is stored, the setting is marked dirty, the row refreshed and
				// OCISession.write() called, in the same order as the other dialogs.
				db.setAttributeValue("CommPilot Express", "dirty", "true");
				updateSettingDescription("CommPilot Express");
				OCISession.write();
			}
		});
		alert.setNegativeButton(resources.getString(R.string.cancel), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				Log.d(TAG, "onClick cancel whichButton:"+whichButton);				
				// user cancelled the dialog
			}
		});
		// show the dialog for the user to see...

		alertDialog = alert.show();
	}

	/**
	 * Lists the personal number history from a DB cursor as single-choice items. Save reads the
	 * number at the selected position and, for the Remote Office setting, reopens that dialog with
	 * it.
	 */
	public void showNumberHistory(final String setting, String number)
	{
		Resources resources = this.getResources();
		AlertDialog.Builder alert = new AlertDialog.Builder(getContext());
		alert.setTitle(R.string.history);
		final Cursor cursor;
		cursor = db.getPersonalHistory();					
		// Items are read from the cursor's phoneNumber column, and the preselected index is
		// whatever selectedPhoneNumber last held.
		alert.setSingleChoiceItems(cursor, selectedPhoneNumber, "phoneNumber",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int selection) {
						selectedPhoneNumber = selection;
					}
				});
		alert.setPositiveButton(resources.getString(R.string.save), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				// The cursor is still open here because it is closed only in the dismiss listener,
				// after the button handlers run.
				cursor.moveToPosition(selectedPhoneNumber);
				String number = cursor.getString(cursor.getColumnIndex("phoneNumber"));
				Log.d(TAG, "showNumberHistory - PositiveButton.onClick - selectedPhoneNumber: " + selectedPhoneNumber + " - "+number);
				if (setting.equals("Remote Office"))
					showRemoteOfficeDialog(number);
			}
		});
		alert.setNegativeButton(resources.getString(R.string.cancel), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				Log.d(TAG, "onClick cancel whichButton:"+whichButton);				
				// user cancelled the dialog
			}
		});

		// show the dialog for the user to see...
		alertDialog = alert.show();
		// Save and Cancel have read the cursor by the time the dialog is dismissed.
		alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			public void onDismiss(DialogInterface dialog) {
				cursor.close();
			}
		});
	}
	
	/**
	 * Show favorites from the personal directory, or else from starred contacts
	 * @param settingName
	 * @param number
	 */
	private void showFavorites(final String settingName, String number)
	{
		// Builds a pick list of favorite numbers: personal directory entries if the DB has any,
		// otherwise starred device contacts that have a phone number. Picking a non-empty number
		// for Remote Office opens that dialog with it, and an empty list gives a "no favorites"
		// toast.
		Uri uri = ContactsContract.Contacts.CONTENT_URI;
		Cursor cursor;
		Resources resources = this.getResources();
		String[] projection = new String[] { ContactsContract.Contacts.DISPLAY_NAME,
				ContactsContract.Contacts._ID };
		
		final ArrayList<CharSequence> list = new ArrayList<>();
		final ArrayList<CharSequence> numberList = new ArrayList<>();
		
		// Directory entries are shown as "name (number)", with the bare number kept at the same
		// index in numberList.
		if (db.getPersonalDirectoryCount()>0)
		{
			Cursor personalDirectory = db.getPersonalDirectory();
			if (personalDirectory!=null) {
				while (personalDirectory.moveToNext()) {
					String phoneNumber = personalDirectory.getString(personalDirectory.getColumnIndex("phoneNumber"));
					String	name = personalDirectory.getString(personalDirectory.getColumnIndex("entryName"));
					name = name+" ("+phoneNumber+")";
					Log.v(TAG,"row:"+name);
					list.add(name);
					numberList.add(phoneNumber);
				}
				personalDirectory.close();
			}
		}
		else {
			// Starred contacts with phone numbers, sorted by display name; each one's numbers are
			// then read by a second query on its contact id.
			@SuppressWarnings("deprecation")
			Cursor c = getActivity().managedQuery(uri, projection,
					"has_phone_number = 1 AND starred = 1", null,
					ContactsContract.Contacts.DISPLAY_NAME + " COLLATE LOCALIZED ASC");
			cursor = c;
			Log.v(TAG,"showFavorites() cursor.getCount():"+cursor.getCount());
			if (cursor != null && cursor.getCount()>0)
			{
				while (cursor.moveToNext()) {
					int nameIndex = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME);
				    int idIndex = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone._ID);
				    String name = cursor.getString(nameIndex);
				    long id = cursor.getLong(idIndex);
				    String[] projection2 = new String[] {Phone.DATA, Phone.TYPE, Phone.LABEL, Phone._ID};
				    @SuppressWarnings("deprecation")
					Cursor phones = getActivity().managedQuery(Phone.CONTENT_URI, projection2 ,Phone.CONTACT_ID +" = "+ id, null, null);
				    String phoneNumber;
					if (phones != null) {
						while (phones.moveToNext()) {
					    	Integer phoneType = phones.getInt(phones.getColumnIndex(Phone.TYPE));
							String phoneLabel = phones.getString(phones.getColumnIndex(Phone.LABEL));
							phoneNumber = phones.getString(phones.getColumnIndex(Phone.DATA));
							
							String favorite = name;
							
							favorite +=", "+Phone.getTypeLabel(getResources(), phoneType, phoneLabel).toString() +" ("+phoneNumber+")";
							// Fax and telex numbers are left out of the list.
							if (phoneType== Phone.TYPE_FAX_WORK || 
								phoneType== Phone.TYPE_FAX_HOME ||
								phoneType== Phone.TYPE_OTHER_FAX ||
								phoneType== Phone.TYPE_TELEX)
							{
								Log.v(TAG,"ignoring favorite: "+favorite);																
							} else {
								list.add(favorite);		
								numberList.add(phoneNumber);		
							}
					    }
					}
					else
					{
						Log.v(TAG,"contact_id = "+id+" returned nada");
					}			    
				    phones.close();
				}
				cursor.close();
			}
		}
				
		if (list.size()>0)
		{
			Log.d(TAG, "showFavorites() - list.size()="+list.size());
	
			// items and numberarray are filled index for index, so the clicked position picks the
			// matching number.
			CharSequence[] items = new CharSequence[list.size()];
			final CharSequence[] numberarray = new CharSequence[numberList.size()];
			
			for (int i = 0; i < list.size(); i++) {
				items[i] = list.get(i);
				numberarray[i] = numberList.get(i);
			}
			
			AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
			builder.setItems(items, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// The 'which' argument contains the index position
					// of the selected item
					String number = numberarray[which].toString();
					if (number.length()>0)
					{
						if (settingName.equals("Remote Office")) {
							Settings.this.showRemoteOfficeDialog(number);
						} // if settingName
					} // number>0
				} // onClick
			});
			// Create the alert dialog using builder class
			AlertDialog dialog2 = builder.create();
			// Display dialog
			Log.d(TAG, "showFavorites() - about to show()");				
			dialog2.show();
		} 
		else
		{
			Log.e(TAG, "showFavorites() - no favorites found");				
			Toast.makeText(getContext(), resources.getString(R.string.no_favorites_found),Toast.LENGTH_SHORT).show();
		}
	}
	
	/**
	 * Static flag that is set when a picked number returns and cleared in onResume; it stops
	 * onResume from rebuilding the list.
	 */
	private static boolean dontReload;

	/**
	 * Handles a number coming back from the contact picker. On RESULT_OK with a phoneNumber extra
	 * it sets dontReload and reopens the dialog belonging to the request code; any other result is
	 * only logged.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (resultCode == Activity.RESULT_OK ){
            Log.d(TAG, "onActivityResult, requestCode: " + requestCode + ", resultCode: RESULT_OK(" + resultCode+")");
        } else {
            Log.e(TAG, "onActivityResult, requestCode: " + requestCode + ", resultCode: " + resultCode );
        }
                	
        // A result without data, or one without a phoneNumber extra, changes nothing.
        if (resultCode == Activity.RESULT_OK && intent!=null) {
        	if (intent.hasExtra("phoneNumber")) {
        		// do not reload the view when returning with a phone number
        		dontReload = true;
    	        String number = intent.getStringExtra("phoneNumber");
    	        Log.d(TAG, "onActivityResult, number: "+number);
    	        // Request codes are the TAG_ values, less the upper bit the support library cannot
    	        // carry. TAG_REMOTE_OFFICE reopens the Remote Office dialog with the picked number;
    	        // TAG_BROADWORKS_MOBILITY reopens the Mobility screen's number dialog with it.
    	        switch (requestCode | 0x10000) {
    	            // The OR restores the bit removed when the request was sent. For example,
    	            // 100001 (0x186A1) is sent as 0x86A1 (34465), and 34465 | 0x10000 gives back
    	            // 0x186A1, which matches TAG_REMOTE_OFFICE. TAG_BROADWORKS_MOBILITY, 100014,
    	            // comes back the same way from 0x86AE.
    	            case TAG_REMOTE_OFFICE:
        	            showRemoteOfficeDialog(number);
    	            	break;
    	            		
    	            case TAG_BROADWORKS_MOBILITY:
    	            	((ShowMobilityFragment) getChildFragmentManager().findFragmentByTag("callcontrolMobilityFragment ")).showMobilityPhoneNumberDialog(number);
    	            	break;

    	        	default:
    	        		break;
    	        }
        	}
        }
    }

	/**
	 * Remote Office editor. It fills the number field and adds a history button or a contact
	 * picker button, depending on the tab bar flag. The positive button either saves a changed
	 * number while the feature stays active, or toggles the feature on or off with the entered
	 * number.
	 */
	private void showRemoteOfficeDialog(String number) {
		AlertDialog.Builder alert = new AlertDialog.Builder(getContext());
		
		// without a given number use the stored one, then our own
		if (number==null) {
			number = db.getAttributeValue("Remote Office", "remoteOfficePhoneNumber");
		}
		// Number order: the passed value, then the stored Remote Office number, then
		// myPhoneNumber.
		if (number==null || number.length()==0) {
			number = myPhoneNumber;
		}
		alert.setTitle(AccountFragment.getLocalizedSettingName(getContext(), "Remote Office"));
		LinearLayout ll = new LinearLayout(getContext());
		LayoutInflater inflater = getLayoutInflater();
		View dialog_number;
		// The contact picker layout is used when the tab bar enables it; otherwise the history
		// layout is used. Each button below is wired only if it exists in the inflated layout.
		if (callcontrolTabBar.showContactPicker)
			dialog_number = inflater.inflate(R.layout.dialog_row_edittext_with_contact_picker_button, null);
		else
			dialog_number = inflater.inflate(R.layout.dialog_row_edittext_with_historybutton, null);
 
		Button historyButton = (Button) dialog_number.findViewById(R.id.dialog_row_history_button);
		if (historyButton!=null) {
			// With no history the button is disabled. Otherwise it closes this dialog (held in
			// alertDialog) and opens the history list.
			if (db.getPersonalHistoryCount()==0){
				historyButton.setEnabled(false);			
			}
			else {
				historyButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Log.d(TAG, "history_button clicked - trying to dialog.show().cancel();");
						if(alertDialog!=null)
						{
							alertDialog.dismiss();
						}
						showNumberHistory("Remote Office", db.getAttributeValue("Remote Office", "remoteOfficePhoneNumber"));
					}
				});			
			}
		}
		else
		{
			Log.e(TAG, "could not find a history_button in view");
		}

		ImageButton contactPickerButton = (ImageButton) dialog_number.findViewById(R.id.dialog_row_contact_picker_button);
		if (contactPickerButton!=null) {
			contactPickerButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Log.d(TAG, "contact_picker_button clicked - trying startActivityForResult(intent, TAG_REMOTE_OFFICE);");
					// dismiss the previous dialog and ask the contact picker for a new number
					if(alertDialog!=null)
					{
						alertDialog.dismiss();
					}
					// Sets the tab bar's stayConnected flag before the contact picker activity
					// starts.
					callcontrolTabBar.stayConnected = true;
					Intent intent = new Intent(getContext(), ContactPicker.class);
					// The result comes back to onActivityResult under TAG_REMOTE_OFFICE; the support
					// library takes request codes of 16 bits only, so the upper bit is dropped here.
					intent.putExtra("requestCode", TAG_REMOTE_OFFICE);
					startActivityForResult(intent, TAG_REMOTE_OFFICE & 0xFFFF);
				}
			});			
		}
		else
		{
			Log.e(TAG, "could not find a favorite_button in view");
		}

		final EditText remoteOfficePhoneNumber = (EditText) dialog_number.findViewById(R.id.dialog_row_editnumber);
		Resources resources = this.getResources();
		remoteOfficePhoneNumber.setInputType(InputType.TYPE_CLASS_PHONE);
		remoteOfficePhoneNumber.setHint(R.string.number);
		remoteOfficePhoneNumber.setText(number);

		ll.addView(dialog_number);
		alert.setView(ll);

		// Save appears only when Remote Office is active and the number the dialog opened with
		// differs from the stored one; otherwise the button toggles. For example, active with
		// stored "100" and opened with "200" from the picker shows Save, and pressing it stores
		// what the field holds then, still active.
		if (db.getAttributeValue("Remote Office", "isActive").equals("true") && !number.equals(db.getAttributeValue("Remote Office", "remoteOfficePhoneNumber")))
		{
			// user has modified phone number, let them save it now (without disabling it 1st...)
			alert.setPositiveButton(resources.getString(R.string.save),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							String phoneNumber;
		
							phoneNumber = remoteOfficePhoneNumber.getEditableText().toString();
							db.setAttributeValue("Remote Office", "remoteOfficePhoneNumber",
									phoneNumber);				
		
							db.setAttributeValue("Remote Office", "dirty", "true");				
							Log.d(TAG, "Remote Office PositiveButton - isActive:"+db.isActive("Remote Office")+" dirty:"+db.isDirty("Remote Office"));
							OCISession.write();
							updateSettingDescription("Remote Office");
						}
					});			
		}
		else
		{
			alert.setPositiveButton(resources.getString(db.getAttributeValue("Remote Office", "isActive").equals("true")?R.string.disable:R.string.enable),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							String phoneNumber;
			
							phoneNumber = remoteOfficePhoneNumber.getEditableText().toString();
							if(db.getAttributeValue("Remote Office", "isActive").equals("true"))
										db.setAttributeValue("Remote Office", "isActive", "false");				
							else
										db.setAttributeValue("Remote Office", "isActive", "true");
			
							db.setAttributeValue("Remote Office", "remoteOfficePhoneNumber",
											phoneNumber);				
							// The toggle path also stores the entered number and adds it to the
							// personal history, which feeds the history button.
							db.addPersonalHistoryNumber(phoneNumber, phoneNumber);
							db.setAttributeValue("Remote Office", "dirty", "true");				
							Log.d(TAG, "Remote Office PositiveButton - isActive:"+db.isActive("Remote Office")+" dirty:"+db.isDirty("Remote Office"));
							OCISession.write();
							updateSettingDescription("Remote Office");
						}
					});
		}
		alert.setNegativeButton(resources.getString(R.string.cancel),new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				Log.d(TAG, "Remote Office onClick cancel whichButton:"+whichButton);				
				// user cancelled the dialog
			}
		});
		alertDialog = alert.show();
	}

	/**
	 * Do Not Disturb dialog with a ring splash checkbox and an enable/disable button that reflects
	 * the current state.
	 */
	private void showDoNotDisturbDialog() {
		AlertDialog.Builder alert = new AlertDialog.Builder(getContext());

		alert.setTitle(AccountFragment.getLocalizedSettingName(getContext(), "Do Not Disturb"));
		Resources resources = this.getResources();
		LinearLayout ll = new LinearLayout(getContext());
		View dialog_ringSplash = getLayoutInflater().inflate(R.layout.dialog_row_with_togglebutton, null);

		final CheckBox ringSplash = (CheckBox) dialog_ringSplash.findViewById(R.id.dialog_row_checkbox);
		ringSplash.setChecked(db.getAttributeValue("Do Not Disturb", "ringSplash").equals("true"));

		ll.addView(dialog_ringSplash);
		// A checkbox click stores ringSplash, marks DND dirty and calls OCISession.write() at
		// once, without waiting for the positive button.
		ringSplash.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				db.setAttributeValue("Do Not Disturb", "ringSplash", ringSplash.isChecked()?"true":"false");
				db.setAttributeValue("Do Not Disturb", "dirty", "true");															
				Log.d(TAG, "showDoNotDisturbDialog - Save - isActive:" + db.isActive("Do Not Disturb"));
				OCISession.write();
			}
		});
		// the ring splash option is not shown for the "tdca" provider
		if((sp.getString("provider", "").equals("tdca"))!=true)
			alert.setView(ll);

		alert.setPositiveButton(resources.getString(db.getAttributeValue("Do Not Disturb", "isActive").equals("true")?R.string.disable:R.string.enable),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {

						if(db.getAttributeValue("Do Not Disturb", "isActive").equals("true"))
							db.setAttributeValue("Do Not Disturb", "isActive", "false");				
						else
							db.setAttributeValue("Do Not Disturb", "isActive", "true");

						// The toggle also writes the checkbox state again before marking the
						// setting dirty and writing.
						db.setAttributeValue("Do Not Disturb", "ringSplash", ringSplash.isChecked()?"true":"false");
						db.setAttributeValue("Do Not Disturb", "dirty", "true");				
						Log.d(TAG, "showDoNotDisturbDialog - Save - isActive:" + db.isActive("Do Not Disturb"));
						OCISession.write();
						updateSettingDescription("Do Not Disturb");
					}
				});
		alert.setNegativeButton(resources.getString(R.string.cancel), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				Log.d(TAG, "showDoNotDisturbDialog - cancel");				
				// user cancelled the dialog
				updateSettingDescription("Do Not Disturb");
			}
		});

		// show the dialog for the user to see...
		alertDialog = alert.show();
	}

	/**
	 * Join/leave dialog for one call center. The id is the row's view id, which is the DB id set
	 * in addCallCenter, and the record is reloaded from the DB; an unknown id is only logged.
	 */
	private void showCallCenterDialog(int id) {
		AlertDialog.Builder alert = new AlertDialog.Builder(getContext());

		Resources resources = this.getResources();

		Log.d(TAG, "showCallCenterDialog - trying to get id "+id);
		// The loaded record is kept in the static field so that the button listener toggles and
		// saves the same object.
		selectedCallCenter = db.getCallCenter(id);		
		
		if (selectedCallCenter!=null) {
			Log.d(TAG, "showCallCenterDialog - "+selectedCallCenter.PhoneNumber+"/"+selectedCallCenter.Name+" Available="+selectedCallCenter.Available);		
			
			if (selectedCallCenter.Name !=null && selectedCallCenter.Name.length() > 0) {
				alert.setTitle(selectedCallCenter.Name);
			}
			else if (selectedCallCenter.PhoneNumber != null && selectedCallCenter.PhoneNumber.length() > 0)
			{
				alert.setTitle(selectedCallCenter.PhoneNumber+" ("+selectedCallCenter.Extension+")");
			} else {
				alert.setTitle(selectedCallCenter.Extension);
			}
	 		
	 		// The label is Unjoin when Available is "true" and Join otherwise; the press flips
	 		// Available, updates the DB row, marks Call Center dirty, writes and then refreshes
	 		// the call center rows.
	 		alert.setPositiveButton(resources.getString(selectedCallCenter.Available.equals("true")?R.string.callcenter_unjoin:R.string.callcenter_join),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {

							if(selectedCallCenter.Available.equals("true"))
								selectedCallCenter.Available = "false";				
							else
								selectedCallCenter.Available = "true";

							db.updateCallCenter(selectedCallCenter);
							
							db.setAttributeValue("Call Center", "dirty", "true");				
							Log.d(TAG, "showCallCenterDialog - PositiveButton - "+selectedCallCenter.PhoneNumber+"/"+selectedCallCenter.Name+" Available="+selectedCallCenter.Available);		
							OCISession.write();
							updateCallCenterDescriptions();
						}
					}
				);
			alert.setNegativeButton(resources.getString(R.string.cancel), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					Log.d(TAG, "onClick cancel whichButton:"+whichButton);				
					// user cancelled the dialog
					updateCallCenterDescriptions();
				}
			});

			
			// show the dialog for the user to see...
			alert.show();
	} else {
			Log.e(TAG, "showCallCenterDialog - id - "+id+" not found");				
						
		}
	}

	/**
	 * Builds one MEX dialog row. Both arguments are string resource ids, and the details string is
	 * also the code that the row's dial button calls.
	 */
	@SuppressLint("InflateParams")
	View mexRow(int description, int details) {		
		View dialog_mex = getLayoutInflater().inflate(R.layout.dialog_row_with_dialbutton, null);
		ImageView dialog_row_dial_button = (ImageView) dialog_mex.findViewById(R.id.dialog_row_button);
		if (dialog_row_dial_button!=null) {
			// The button's tag carries the resolved code string, so the click handler reads it
			// from the view.
			dialog_row_dial_button.setTag(getResources().getString(details));
			dialog_row_dial_button.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					String number = (String) v.getTag();
					Log.v(TAG,"mexRow, number: "+number);
					Toast.makeText(getContext(), String.format(Settings.this.getResources().getString(R.string.mex_dialing_fac),number),Toast.LENGTH_SHORT).show();
					// The code is dialed through CAPSession, then the MEX dialog is closed.
					CAPSession.call(number); // number is the FAC code
					if(mexDialog!=null)
	                    mexDialog.dismiss();
				}
			});
		}		
		TextView descriptionText = (TextView) dialog_mex.findViewById(R.id.dialog_row_description);
		if (descriptionText!=null) {
			descriptionText.setText(description);
		}
		TextView detailsText = (TextView) dialog_mex.findViewById(R.id.dialog_row_detail);
		if (detailsText!=null) {			
			detailsText.setText(details);
		}
		return dialog_mex;
	}
	
	/**
	 * Shows three MEX rows (business, private, interrogate), each with its own dial button, plus
	 * Cancel; the dialog is stored so that the rows can dismiss it.
	 */
	private void showMEXDialog() {
		AlertDialog.Builder alert = new AlertDialog.Builder(getContext());
		alert.setTitle(R.string.MEX);
		LinearLayout ll = new LinearLayout(getContext());
		ll.addView(mexRow(R.string.mex_business, R.string.mex_business_fac));
		ll.addView(mexRow(R.string.mex_private, R.string.mex_private_fac));
		ll.addView(mexRow(R.string.mex_interrogate, R.string.mex_interrogate_fac));
	    ll.setOrientation(LinearLayout.VERTICAL);
	    ll.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT));
	
	    alert.setView(ll);
	
		
		alert.setNegativeButton(getResources().getString(R.string.cancel),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						Log.d(TAG, "showMEXDialog onClick cancel whichButton:"+whichButton);				
						// user cancelled the dialog
					}
				});
		mexDialog = alert.create();
		mexDialog.show();
	}

	/**
	 * Replaces the child container with the given fragment under fragmentName as both its tag and
	 * its back stack name, then shows the Up arrow with no title. messageReceived and
	 * onActivityResult find child screens by this tag.
	 */
	private void showFragment(Fragment fragment, String fragmentName) {
		Log.d(TAG, "showFragment("+fragmentName+")");
	    FragmentTransaction fragmentTransaction = getChildFragmentManager().beginTransaction();
	    fragmentTransaction.replace(R.id.fragment_container, fragment, fragmentName);
	    // push fragmentName on the back stack
	    fragmentTransaction.addToBackStack(fragmentName);
	    // Only the "Account" tag is committed with state loss allowed; every other fragment uses a
	    // normal commit.
	    if(fragmentName.equals("Account")){
	    	fragmentTransaction.commitAllowingStateLoss();
	    } else {
	    	fragmentTransaction.commit();
	    }
	    
	    callcontrolTabBar.mActionBar.setDisplayHomeAsUpEnabled(true);
	    callcontrolTabBar.mActionBar.setTitle(null);
	}

	
	
	/*
	 * call methods...
	 */
	
	public void showCallMethods() {
		// Sets up the Call Method radio group in mView: it registers this fragment as the
		// listener, checks the stored method and hides the call-through option when the DB says
		// not to show it.
		Log.d(TAG, "showCallMethods");	

		RadioGroup rg = (RadioGroup) mView.findViewById(R.id.callMethod_radiogroup);
		// The listener is registered before setChecked, so if checking the button changes the
		// selection, onCheckedChanged stores that value in the DB.
		rg.setOnCheckedChangeListener(this);
				
		String callMethod = db.getAttributeValue("Call Method", "callMethod");
		if (callMethod==null)
			callMethod = "Callback";
		// A missing method, or call-through when that option is not offered, falls back to
		// Callback. If that changes the checked button, "Callback" is then stored through the
		// listener.
		if (callMethod.equals("Call through (IMRN)") && !db.showCallThroughDialingMehod())
			callMethod = "Callback";
		
		RadioButton b = (RadioButton) mView.findViewById(R.id.callMethod_Callback);
		
		if (callMethod.equals("Direct")) {
			b = (RadioButton) mView.findViewById(R.id.callMethod_Direct);
		} else if (callMethod.equals("Call through (IMRN)")) {
			b = (RadioButton) mView.findViewById(R.id.callMethod_CallThrough_IMRN);
		}
		b.setChecked(true);
		
		if (!db.showCallThroughDialingMehod()) {
			b = (RadioButton) mView.findViewById(R.id.callMethod_CallThrough_IMRN);
			b.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Maps the checked radio id to the stored Call Method string; other groups and unknown ids
	 * leave the DB unchanged. It updates only the local DB value, with no dirty flag or
	 * OCISession.write() call.
	 */
	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		if (group.getId()==R.id.callMethod_radiogroup) {
			if (checkedId == R.id.callMethod_Callback) {
				db.setAttributeValue("Call Method", "callMethod", "Callback");
			} else if (checkedId == R.id.callMethod_Direct) {
				db.setAttributeValue("Call Method", "callMethod", "Direct");
			} else if (checkedId == R.id.callMethod_CallThrough_IMRN) {
				db.setAttributeValue("Call Method", "callMethod", "Call through (IMRN)");
			}
			Log.v(TAG,"onCheckedChanged()  Call Method:"+db.getAttributeValue("Call Method", "callMethod")+" (portal number: "+db.getAttributeValue("Call Method", "portalNumber")+")");
		}
	}
	
	
	
	
	/*
	 * Menu and generic callbacks...
	 */ 
	


	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
	    // Adds the settings menu, which holds the refresh item handled below.
	    Log.d(TAG, "onCreateOptionsMenu()");
	    inflater.inflate(R.menu.settings, menu);
	}
	
	/**
	 * Up pops one child screen and rebuilds the list, or passes the item on when no child screen
	 * is open. Refresh reads from the OCI session if it is connected, or connects it if not, and
	 * connects the CAP session when it is down.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    // Handle item selection
		if (item.getItemId() == android.R.id.home)	    {
			Log.d(TAG, "onOptionsItemSelected: home/back");
	    	// The Up branch does not return; after popping it goes on to the final super call.
	    	if (getChildFragmentManager().getBackStackEntryCount() == 0)
	    	{
	    		return super.onOptionsItemSelected(item);
	    	}
	    	else
	    	{
	    		// After the pop, the action bar is reset to the app name without an Up arrow, and
	    		// the list is rebuilt to match the DB.
	    		getChildFragmentManager().popBackStack();
	    		((AppCompatActivity)getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(false);
				((AppCompatActivity)getActivity()).getSupportActionBar().setTitle(callcontrolTabBar.mAppName);
	    		reloadView();
	    	}		
		} 
	
		if (item.getItemId() == R.id.action_refresh) {
	    	Log.d(TAG, "onOptionsItemSelected: action_refresh");
	    	if (OCISession.connected)
	    		OCISession.read();
	    	else
	    		OCISession.connect();
	    	
	    	if (!CAPSession.connected)
	    		CAPSession.connect();
	    	
	        return true;	    
		}
	
		Log.d(TAG, "onOptionsItemSelected: "+item.getItemId());
		return super.onOptionsItemSelected(item);

	}

    /**
     * Records visibility for messageReceived. When the tab is hidden, one open child screen is
     * popped at once; when it is shown again after setup, the list is rebuilt so that summaries
     * skipped while hidden are current.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        
        mIsVisibleToUser = isVisibleToUser;
        Log.d(TAG, "setUserVisibleHint(), isVisibleToUser: " + isVisibleToUser);

        if(isAdded() && getChildFragmentManager() != null)
        {
            Log.d(TAG, "setUserVisibleHint(), getBackStackEntryCount(): " + getChildFragmentManager().getBackStackEntryCount());
        	if (!isVisibleToUser) {
        		FragmentManager fm = getChildFragmentManager();
        		if (fm.getBackStackEntryCount()!=0) {
        			fm.popBackStackImmediate();
        		}
        	}
        	// the summaries skipped while the tab was not visible are shown when it comes into view
        	else if (sp != null)
        		reloadView();
        }
    }

	/** The list footer's text: app name, version and copyright; showAboutPage shows it. */
	private String aboutText = "";

	/**
	 * Shows the footer text built in reloadView in a dialog with one OK button.
	 */
	private void showAboutPage() {
		AlertDialog.Builder alert = new AlertDialog.Builder(getContext());
		alert.setTitle(R.string.about);
		alert.setMessage(aboutText);
		alert.setPositiveButton(R.string.settings_helptext_ok_button_text, null);
		alertDialog = alert.show();
	}
}
