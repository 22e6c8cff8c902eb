/*
 * Settings page for the caller's outgoing identity and call acceptance: it reads attribute values
 * from DB, shows them, and writes the user's changes back to DB before calling OCISession.write().
 * Lifecycle callbacks, visibility changes, the refresh and home menu actions and incoming messages
 * all lead to update_page_from_bg(), which runs updatePage() on the UI thread to refresh the radio
 * buttons, checkboxes and button from the stored values. updatePage() works in one of two modes.
 * When the user's own configurable CLID is in force, it offers mobile, business and group numbers,
 * and onCheckedChanged() stores the chosen one as callingLineIdPhoneNumber. Otherwise it offers
 * only mobile or a fixed number derived from the effective CLID policy, and the choice sets
 * useMobilityCallingLineID. The mode is recomputed on each refresh and kept in a field that
 * onCheckedChanged() reads, and the DND exceptions list is pushed as a child fragment onto a back
 * stack that the home action pops.
 */
package com.dalrivio.callcontrol;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

/**
 * Registers itself as the identity radio group's listener at the end of each updatePage() run, and
 * only then, so user picks reach onCheckedChanged().
 */
public class VAMOPage extends Fragment implements RadioGroup.OnCheckedChangeListener {
    /**
     * Gates messageReceived(): messages that arrive while this flag is false are dropped rather
     * than queued.
     */
    boolean mIsVisibleToUser = false;
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        mIsVisibleToUser = isVisibleToUser;
        Log.d(TAG, "setUserVisibleHint(), isVisibleToUser: " + isVisibleToUser);
        // isAdded() is required because update_page_from_bg() goes through getActivity(), which is
        // null while the fragment is detached; the hint can arrive before attachment.
        if (mIsVisibleToUser && isAdded()) {
            update_page_from_bg();
        }
    }


    public static final String TAG = "callcontrolVAMO";
    SharedPreferences sp = null;
    /**
     * Opened in onActivityCreated() and opened again as a new instance in onResume(); updatePage()
     * and the click listeners it installs all read and write through whichever instance is
     * current.
     */
    DB db = null;
    Cursor cursor;
    View  mView = null;
    public Boolean beta = false;

    private Boolean mIsBound = false;
    private String status_message = "";

    @Override
    public void onCreateOptionsMenu (Menu menu, MenuInflater inflater) {
        Log.d(TAG, "onCreateOptionsMenu()");
        // Supplies the action_refresh item handled in onOptionsItemSelected(); this is only called
        // because onCreateView() calls setHasOptionsMenu(true).
        inflater.inflate(R.menu.vamo, menu);
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            Log.d(TAG, "onOptionsItemSelected: home/back ");
            // A non-empty child back stack means showFragment() has put the DND exceptions list in
            // front, so home returns to the main page instead of going up in the activity.
            if (getChildFragmentManager().getBackStackEntryCount() != 0) {
                // Undoes what showFragment() did to the action bar: it hides the up arrow and
                // restores the app name as the title. The refresh that follows covers changes made
                // while the list was showing.
                getChildFragmentManager().popBackStack();
                ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(false);
                ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(callcontrolTabBar.mAppName);
                update_page_from_bg();
                return true;
            } else {
                // Nothing is stacked, so the activity or other fragments get to handle home.
                return super.onOptionsItemSelected(item);
            }
        }

        if (item.getItemId() == R.id.action_refresh) {
            // The OCI session is re-read when already connected and connected otherwise. The CAP
            // session is only connected when down and is never re-read here.
            if (OCISession.connected) {
                OCISession.read();
            } else {
                OCISession.connect();
            }
            if (!CAPSession.connected) {
                CAPSession.connect();
            }
            return true;
        }


        return super.onOptionsItemSelected(item);
    }

    public enum VAMODisplayStates {VAMOPageVisible, DNDExceptionsVisible}
    /**
     * Static, so its value is shared by every instance of the page. messageReceived() consults it
     * to decide whether a mobility update refreshes the screen.
     */
    private static VAMODisplayStates vamoPageState = VAMODisplayStates.VAMOPageVisible;

    /**
     * Messages are ignored while the page is hidden. setUserVisibleHint() refreshes the page when
     * it becomes visible again, so missed updates are caught then. MSG_MOBILITY_UPDATED refreshes
     * only while the main page, not the DND exceptions list, is showing.
     */
    public void messageReceived(Message msg) {
        if (mIsVisibleToUser) {
            if (msg.what == Messages.MSG_SETTINGS_ERROR) {
                Log.e(TAG, "MSG_SETTINGS_ERROR: " + (String) msg.obj);
                // msg.obj is cast to String, so a settings-error message carrying any other object
                // type fails here with a ClassCastException.
                Toast.makeText(getContext(), (String) msg.obj, Toast.LENGTH_LONG).show();

            } else if (msg.what == Messages.MSG_MOBILITY_UPDATED) {
                Log.e(TAG, "MSG_MOBILITY_UPDATED");
                if (vamoPageState == VAMOPage.VAMODisplayStates.VAMOPageVisible) {
                    update_page_from_bg();
                }
            } else if (msg.what == Messages.MSG_SCA_UPDATED) {
                Log.e(TAG, "MSG_SCA_UPDATED");
                // Unlike the mobility update, a call-acceptance update refreshes regardless of
                // vamoPageState.
                update_page_from_bg();
            }

        }
    }

    /**
     * Messages and visibility hints may arrive off the UI thread, so the refresh is posted to it;
     * the fragment must be attached, because getActivity() is dereferenced immediately.
     */
    void update_page_from_bg() {
        getActivity().runOnUiThread(new Runnable() {
            public void run() {
                Log.d(TAG, "update_page_from_bg/runOnUiThread.run(), doing the updatePage()now ");
                updatePage();
            }
        });
    }
    Context me;

    /**
     * Android recreates fragments through a public no-argument constructor, so one is required
     * even though it adds nothing.
     */
    public VAMOPage() {
        super();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(TAG, "onCreateView()");
        // attachToRoot is false because the framework itself adds the returned view to container.
        mView = inflater.inflate(R.layout.vamo, container, false);
        // Without this, onCreateOptionsMenu() and onOptionsItemSelected() would not be called for
        // this fragment.
        setHasOptionsMenu(true);
        return mView;
    }


    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        Log.d(TAG, "onActivityCreated()");
        super.onActivityCreated(savedInstanceState);
        me = this.getContext();

        // The database is opened before any refresh can run. updatePage() dereferences db without
        // a null check.
        db = new DB(this.getContext());
        db.open();
    }

    // Show DND Exceptions Fragment
    private void showFragment(Fragment new_fragment, String fragmentTag) {
        Log.d(TAG, "showFragment(" + fragmentTag + ")");

        FragmentManager fragmentManager = getChildFragmentManager();
        FragmentTransaction ft = fragmentManager.beginTransaction();
        // The list goes into this page's own fragment_container through the child manager. The
        // back-stack entry is what onOptionsItemSelected() counts to know the list is showing.
        ft.replace(R.id.fragment_container, new_fragment,fragmentTag);
        ft.addToBackStack("back");
        ft.commit();

        // update the action bar
        callcontrolTabBar.mActionBar.setDisplayHomeAsUpEnabled(true);
        // The title is cleared here and set back to the app name when the home action pops the
        // list.
        callcontrolTabBar.mActionBar.setTitle(null);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Each resume opens a fresh DB instance and then refreshes, so the page reflects values
        // written while it was paused.
        db = new DB(this.getContext());
        db.open();
        Log.e(TAG, "onResume()");
        update_page_from_bg();
    }
    @Override
    public void onPause() {
        super.onPause();
        Log.d(TAG, "onPause()");
    }
    @Override
    public void onDestroy() {
        Log.d(TAG, "onDestroy()");
        super.onDestroy();
    }


    private void hideHeader(int resId) {
        TextView text = (TextView) mView.findViewById(resId);
        // A layout without this header id is tolerated: the lookup returns null and nothing
        // happens.
        if(text!= null) text.setVisibility(View.GONE);
    }
    private void showHeader(int resId) {
        TextView text = (TextView) mView.findViewById(resId);
        if(text!= null) text.setVisibility(View.VISIBLE);
    }

    /**
     * Recomputed at the start of every updatePage() run and read later by onCheckedChanged(), so a
     * user pick is interpreted with the mode of the most recent refresh.
     */
    private Boolean oldVAMOMode = false;

    private boolean isNullOrEmpty(String str) {
        if(str == null || str.length() == 0)
            return true;
        return false;
    }

    /**
     * Returns true when phonenumber, once normalised, is a suffix of the normalised
     * OCIPhoneNumber. For example, "012345" and "+99 12-345": the first loses its leading zero to
     * become "12345", the second becomes "9912345", which ends with "12345", so the result is
     * true. A null or empty argument gives false.
     */
    private boolean isNumberPartOf(String phonenumber, String OCIPhoneNumber) {

        if (isNullOrEmpty(phonenumber) || isNullOrEmpty(OCIPhoneNumber)) {
            return false;
        }
        // Only one leading zero is dropped, and only when it is the very first character; this
        // happens before punctuation is stripped, so "(0)12" keeps its zero and becomes "012".
        if (phonenumber.startsWith("0")) phonenumber = phonenumber.substring(1);
        if (OCIPhoneNumber.startsWith("0")) OCIPhoneNumber = OCIPhoneNumber.substring(1);

        // replaceAll() takes a regular expression, so parentheses, plus and dot are escaped, while
        // hyphen and space are matched literally.
        phonenumber = phonenumber.replaceAll("\\(","");
        phonenumber = phonenumber.replaceAll("\\)","");
        phonenumber = phonenumber.replaceAll("\\+","");
        phonenumber = phonenumber.replaceAll("-","");
        phonenumber = phonenumber.replaceAll(" ","");
        phonenumber = phonenumber.replaceAll("\\.","");

        OCIPhoneNumber = OCIPhoneNumber.replaceAll("\\(","");
        OCIPhoneNumber = OCIPhoneNumber.replaceAll("\\)","");
        OCIPhoneNumber = OCIPhoneNumber.replaceAll("\\+","");
        OCIPhoneNumber = OCIPhoneNumber.replaceAll("-","");
        OCIPhoneNumber = OCIPhoneNumber.replaceAll(" ","");
        OCIPhoneNumber = OCIPhoneNumber.replaceAll("\\.","");

        Log.e(TAG, "matchNumber, is " + phonenumber + " part of " + OCIPhoneNumber + ", returning " + OCIPhoneNumber.endsWith(phonenumber));

        return OCIPhoneNumber.endsWith(phonenumber);
    }

    private void updatePage() {
        // The old mode holds only when the user's own CLID setting is in use and its policy is
        // "Use Configurable CLID". Any other combination selects the mobile-or-fixed mode.
        oldVAMOMode = (db.getAttributeValue("User Information", "useUserCLIDSetting").equals("true") && db.getAttributeValue("User Information", "clidPolicy").equals("Use Configurable CLID"));
        Log.e(TAG, "updatePage(), oldVAMOMode:" + oldVAMOMode);

        final RadioGroup group = (RadioGroup) mView.findViewById(R.id.vamo_identity_radiogroup);
        // The listener is detached while the buttons are set programmatically, so that
        // setChecked() and check() below do not reach onCheckedChanged() and write the displayed
        // state straight back.
        if (group != null) group.setOnCheckedChangeListener(null);

        Log.e(TAG, "updatePage(), getCheckedRadioButtonId:" + group.getCheckedRadioButtonId());

        // Refresh the cursor, if any
        if (cursor != null) cursor.requery();

        // Calling Line ID Delivery Blocking
        final CheckBox anonymous_checkbox = (CheckBox) mView.findViewById(R.id.vamo_anonymous_checkbox);
         if (anonymous_checkbox != null) {
            // When the service is not assigned, the checkbox and its header are hidden rather than
            // shown disabled.
            if (db.isAssigned("Calling Line ID Delivery Blocking")) {
                anonymous_checkbox.setChecked(db.getAttributeValue("Calling Line ID Delivery Blocking", "isActive").equals("true"));
                // A click listener, not a check-change listener, so the setChecked() above does
                // not trigger a write. Each refresh replaces the previous listener.
                anonymous_checkbox.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        db.setAttributeValue("Calling Line ID Delivery Blocking","isActive", anonymous_checkbox.isChecked() ? "true": "false");
                        // The dirty flag is set together with the new value, before
                        // OCISession.write() is called, in the same order that onCheckedChanged()
                        // uses.
                        db.setAttributeValue("Calling Line ID Delivery Blocking","dirty", "true");
                        Log.e(TAG, "anonymous_checkbox - Saved (" + db.getAttributeValue("Calling Line ID Delivery Blocking","isActive") + ")");
                        OCISession.write();
                    }
                });
                anonymous_checkbox.setVisibility(View.VISIBLE);
                showHeader(R.id.vamo_anonymous_header);
            } else {
                anonymous_checkbox.setVisibility(View.GONE);
                hideHeader(R.id.vamo_anonymous_header);
            }
        }

        String callingLineIdPhoneNumber = db.getAttributeValue("User Information", "callingLineIdPhoneNumber");
        String mobilePhoneNumber = db.getAttributeValue("BroadWorks Mobility","mobilePhoneNumber");
        String businessPhoneNumber = db.getAttributeValue("User Information", "phoneNumber");
        String departmentPhoneNumber = db.getAttributeValue("User Information", "A_UI_departmentNumber");
        String groupPhoneNumber = db.getAttributeValue("Group Information", "callingLineIdDisplayPhoneNumber");

        // The department number is the fixed number unless the effective policy below picks
        // another. A policy that matches none of the branches keeps it.
        String fixedPhoneNumber = departmentPhoneNumber;

        Boolean useMobilityCallingLineID = (db.getAttributeValue("BroadWorks Mobility","useMobilityCallingLineID").equals("true"));
        String clidPolicy = db.getAttributeValue("User Information", "clidPolicy");
        // Resolves the effective policy. The user's own policy applies unless useUserCLIDSetting
        // is "false"; then the group's policy applies if useGroupCLIDSetting is "true", and
        // otherwise the system's. For example, if the user setting is "false" and the group
        // setting is "false", the system policy is used.
        if (db.getAttributeValue("User Information", "useUserCLIDSetting").equals("false")) {
            if (db.getAttributeValue("Group Information", "useGroupCLIDSetting").equals("true")) {
                clidPolicy = db.getAttributeValue("Group Information", "clidPolicy");
            } else {
                clidPolicy = db.getAttributeValue("System Information", "clidPolicy");
            }
        }

        if (clidPolicy.equals("Use Group CLID")) {
            // For the group policy, a non-empty department number still takes precedence over the
            // group's display number.
            if (departmentPhoneNumber.length() > 0) {
                fixedPhoneNumber = departmentPhoneNumber;
            } else {
                fixedPhoneNumber = groupPhoneNumber;
            }
        }

        // The "Use DN" policy yields the business number and "Use Configurable CLID" yields the
        // stored calling line ID number; these branches cannot follow the group branch above
        // because the policy holds one value.
        if (clidPolicy.equals("Use DN")) {
            fixedPhoneNumber = businessPhoneNumber;
        } else if (clidPolicy.equals("Use Configurable CLID")) {
            fixedPhoneNumber = callingLineIdPhoneNumber;
        }

        // force it to match the national PSTN number
        fixedPhoneNumber = fixedPhoneNumber.replace("+31","0");

        Log.v(TAG, "updatePage(), useUserCLIDSetting: " + db.getAttributeValue("User Information", "useUserCLIDSetting"));
        Log.v(TAG, "updatePage(), clidPolicy: " + clidPolicy);
        Log.v(TAG, "updatePage(), useGroupCLIDSetting: " + db.getAttributeValue("Group Information", "useGroupCLIDSetting"));
        Log.v(TAG, "updatePage(), group clidPolicy: " + db.getAttributeValue("Group Information", "clidPolicy"));
        Log.v(TAG, "updatePage(), system clidPolicy: " + db.getAttributeValue("System Information", "clidPolicy"));
        Log.v(TAG, "updatePage(), callingLineIdPhoneNumber: " + callingLineIdPhoneNumber);
        Log.v(TAG, "updatePage(), mobilePhoneNumber: " + mobilePhoneNumber);
        Log.v(TAG, "updatePage(), businessPhoneNumber: " + businessPhoneNumber);
        Log.v(TAG, "updatePage(), departmentPhoneNumber: " + departmentPhoneNumber);
        Log.v(TAG, "updatePage(), groupPhoneNumber: " + groupPhoneNumber);
        Log.v(TAG, "updatePage(), fixedPhoneNumber: " + fixedPhoneNumber);
        Log.e(TAG, "updatePage(), useMobilityCallingLineID: " + useMobilityCallingLineID);
        Log.v(TAG, "updatePage(), oldVAMOMode: " + oldVAMOMode);

        RadioButton radio_identity_mobile = ((RadioButton) mView.findViewById(R.id.vamo_identity_mobile));
        if (radio_identity_mobile != null) {
            radio_identity_mobile.setText(String.format(getResources().getString(R.string.vamo_mobile), mobilePhoneNumber));

            // In the old mode, mobile is selected when the mobile number suffix-matches the stored
            // calling line ID number. In the other mode, mobile is selected when
            // useMobilityCallingLineID is "true".
            if ((oldVAMOMode && isNumberPartOf(mobilePhoneNumber, callingLineIdPhoneNumber)) || (!oldVAMOMode && useMobilityCallingLineID)) {
                radio_identity_mobile.setChecked(true);
                // RadioGroup.check() unchecks whichever button was checked before. When several
                // numbers match, the last one checked wins, in the order mobile, business, group,
                // fixed; for example, if both the business and group numbers match, group ends up
                // selected.
                group.check(R.id.vamo_identity_mobile);
            } else {
                radio_identity_mobile.setChecked(false);
            }
            Log.v(TAG, "updatePage(), vamo_identity_mobile.isChecked(): " + radio_identity_mobile.isChecked());

            if (mobilePhoneNumber == null || mobilePhoneNumber.length() == 0) {
                radio_identity_mobile.setVisibility(View.GONE);
            } else {
                radio_identity_mobile.setVisibility(View.VISIBLE);
            }

        } else {
            Log.v(TAG, "updatePage(), cound not findViewById(R.id.vamo_identity_mobile)");
        }
        RadioButton radio_identity_business = ((RadioButton) mView.findViewById(R.id.vamo_identity_business));
        if (radio_identity_business != null) {
            radio_identity_business.setText(String.format(getResources().getString(R.string.vamo_business), businessPhoneNumber));

            // Business is offered only in the old mode and only when a business number exists.
            if ((businessPhoneNumber != null && businessPhoneNumber.length() != 0) && oldVAMOMode) {
                radio_identity_business.setVisibility(View.VISIBLE);

                if (oldVAMOMode && isNumberPartOf(businessPhoneNumber, callingLineIdPhoneNumber)) {
                    radio_identity_business.setChecked(true);
                    group.check(R.id.vamo_identity_business);
                } else {
                    radio_identity_business.setChecked(false);
                }
            } else {
                radio_identity_business.setVisibility(View.GONE);
            }
        } else {
            Log.v(TAG, "updatePage(), cound not findViewById(R.id.vamo_identity_business)");
        }
        RadioButton radio_identity_department = ((RadioButton) mView.findViewById(R.id.vamo_identity_department));
        if (radio_identity_department != null) {
            // The department choice is always hidden, so onCheckedChanged() never sees it from a
            // user pick.
            radio_identity_department.setVisibility(View.GONE);
        } else {
            Log.e(TAG, "updatePage(), cound not findViewById(R.id.vamo_identity_department)");
        }
        RadioButton radio_identity_group= ((RadioButton) mView.findViewById(R.id.vamo_identity_group));
        if (radio_identity_group != null) {
            radio_identity_group.setText(String.format(getResources().getString(R.string.vamo_group), groupPhoneNumber));


            // Same rule as business: shown only in the old mode with a non-empty number, and
            // checked when it suffix-matches the stored calling line ID number.
            if ((groupPhoneNumber != null && groupPhoneNumber.length() != 0) && oldVAMOMode) {
                radio_identity_group.setVisibility(View.VISIBLE);
                if (isNumberPartOf(groupPhoneNumber, callingLineIdPhoneNumber)) {
                    radio_identity_group.setChecked(true);
                    group.check(R.id.vamo_identity_group);
                    Log.e(TAG, "updatePage(), radio_identity_group.setChecked(true);");
                } else {
                    radio_identity_group.setChecked(false);
                }
            } else {
                radio_identity_group.setVisibility(View.GONE);
            }
        } else {
            Log.e(TAG, "updatePage(), cound not findViewById(R.id.vamo_identity_group)");
        }

        RadioButton radio_identity_fixed = ((RadioButton) mView.findViewById(R.id.vamo_identity_fixed));
        if (radio_identity_fixed != null) {
            // Fixed is the counterpart of mobile in the newer mode: it is checked exactly when
            // useMobilityCallingLineID is not "true", so one of the two is always selected
            // whenever fixed is shown.
            if ((fixedPhoneNumber != null && fixedPhoneNumber.length() != 0) && !oldVAMOMode) {
                radio_identity_fixed.setVisibility(View.VISIBLE);
                radio_identity_fixed.setText(String.format(getResources().getString(R.string.vamo_fixed), fixedPhoneNumber));

                if (useMobilityCallingLineID) {
                    radio_identity_fixed.setChecked(false);
                } else {
                    radio_identity_fixed.setChecked(true);
                    group.check(R.id.vamo_identity_fixed);
                }
            } else {
                radio_identity_fixed.setVisibility(View.GONE);
            }
            Log.v(TAG, "updatePage(), vamo_identity_fixed.isChecked(): " + radio_identity_fixed.isChecked());
        } else {
            Log.e(TAG, "updatePage(), cound not findViewById(R.id.vamo_identity_fixed)");
        }

        // Reattached only after every button has its final state, so only later user picks are
        // written.
        if (group != null) group.setOnCheckedChangeListener(this);

        //Selective Call Acceptance
        final CheckBox availability_checkbox = (CheckBox) mView.findViewById(R.id.vamo_availability_checkbox);
        if (availability_checkbox != null) {
            // The availability checkbox, its header and the exceptions-list header all follow
            // whether Selective Call Acceptance is assigned.
            if (db.isAssigned("Selective Call Acceptance")) {
                availability_checkbox.setChecked(db.getAttributeValue("Selective Call Acceptance", "isActive").equals("true"));
                // Same pattern as the anonymous checkbox: a click writes isActive and the dirty
                // flag, then calls OCISession.write().
                availability_checkbox.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        db.setAttributeValue("Selective Call Acceptance","isActive", availability_checkbox.isChecked() ? "true": "false");
                        db.setAttributeValue("Selective Call Acceptance","dirty", "true");
                        Log.v(TAG, "availability_checkbox - Saved (" + db.getAttributeValue("Selective Call Acceptance","isActive") + ")");

                        OCISession.write();
                    }
                });
                availability_checkbox.setVisibility(View.VISIBLE);
                showHeader(R.id.vamo_availability_header);
                showHeader(R.id.vamo_exceptions_list_header);
            } else {
                availability_checkbox.setVisibility(View.GONE);
                hideHeader(R.id.vamo_availability_header);
                hideHeader(R.id.vamo_exceptions_list_header);
            }
        }

        // DND Exceptions Button
        final Button dnd_button = ((Button) mView.findViewById(R.id.vamo_dnd_exceptions_button));
        if (dnd_button != null) {
            // Shown under the same assignment condition as the availability checkbox, because the
            // exceptions belong to that service.
            if (db.isAssigned("Selective Call Acceptance")) {
                dnd_button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Log.d(TAG, "vamo_dnd_exceptions_button_onClick");
                        // Opening the list pushes a back-stack entry; the home action in
                        // onOptionsItemSelected() pops it and refreshes this page.
                        showFragment(new ShowDNDExceptionsFragment(), "callcontrolDNDExceptionsFragment ");
                    }
                });
                int scanumbers = db.getSCANumberCount();
                Log.v(TAG, "updatePage(), db.getSCANumberCount() returned " + scanumbers) ;
                // The label depends on the count: 0 uses the "none" text, 1 uses the singular
                // text, and any larger count is formatted into vamo_dnd_numbers; for example, 3
                // yields that string with 3 filled in.
                if (scanumbers == 0) {
                    dnd_button.setText(R.string.vamo_dnd_none);
                } else if (scanumbers == 1) {
                    dnd_button.setText(R.string.vamo_dnd_one);
                } else {
                    dnd_button.setText(String.format(getResources().getString(R.string.vamo_dnd_numbers), scanumbers));
                }
                dnd_button.setVisibility(View.VISIBLE);
            } else {
                dnd_button.setVisibility(View.GONE);
            }
        } else {
            Log.e(TAG, "updatePage(), cound not findViewById(R.id.vamo_dnd_exceptions_button)");
        }

        // Diagnostic only: logs which identity ended up selected after all the check() calls
        // above.
        int checkedId = group.getCheckedRadioButtonId();
        if (checkedId == R.id.vamo_identity_fixed) {
            Log.e(TAG, "updatePage(), getCheckedRadioButtonId: vamo_identity_fixed - " + group.getCheckedRadioButtonId());
        } else if (checkedId == R.id.vamo_identity_group) {
            Log.e(TAG, "updatePage(), getCheckedRadioButtonId: vamo_identity_group - " + group.getCheckedRadioButtonId());
        } else if (checkedId == R.id.vamo_identity_business) {
            Log.e(TAG, "updatePage(), getCheckedRadioButtonId: vamo_identity_business - " + group.getCheckedRadioButtonId());
        } else if (checkedId == R.id.vamo_identity_mobile) {
            Log.e(TAG, "updatePage(), getCheckedRadioButtonId: vamo_identity_mobile - " + group.getCheckedRadioButtonId());
        } else if (checkedId == R.id.vamo_identity_department) {
            Log.e(TAG, "updatePage(), getCheckedRadioButtonId: vamo_identity_department - " + group.getCheckedRadioButtonId());
        } else {
            Log.e(TAG, "updatePage(), getCheckedRadioButtonId:" + group.getCheckedRadioButtonId());
        }
    }

    @Override
    public void onCheckedChanged(RadioGroup group, final int checkedId) {
        String callingLineIdPhoneNumber = db.getAttributeValue("User Information", "callingLineIdPhoneNumber");
        String newCallingLineIdPhoneNumber = "";

        // In the old mode the chosen button maps to a number that is stored as
        // callingLineIdPhoneNumber. Department and fixed map to no number, so picking them leaves
        // newCallingLineIdPhoneNumber empty.
        if (oldVAMOMode) {
            if (checkedId == R.id.vamo_identity_mobile) {
                Log.v(TAG, "onCheckedChanged() checkedId:" + checkedId + " (vamo_identity_mobile)");
                newCallingLineIdPhoneNumber = db.getAttributeValue("BroadWorks Mobility", "mobilePhoneNumber");
            } else if (checkedId == R.id.vamo_identity_business) {
                Log.v(TAG, "onCheckedChanged() checkedId:" + checkedId + " (vamo_identity_business)");
                newCallingLineIdPhoneNumber = db.getAttributeValue("User Information", "phoneNumber");
            }  else if (checkedId == R.id.vamo_identity_group) {
                Log.v(TAG, "onCheckedChanged() checkedId:" + checkedId + " (vamo_identity_group=" + R.id.vamo_identity_group + ")");
                newCallingLineIdPhoneNumber = db.getAttributeValue("Group Information", "callingLineIdDisplayPhoneNumber");
            } else if (checkedId == R.id.vamo_identity_department) {
                Log.v(TAG, "onCheckedChanged() checkedId:" + checkedId + " (vamo_identity_department=" + R.id.vamo_identity_department + ")");
            } else if (checkedId == R.id.vamo_identity_fixed) {
                Log.v(TAG, "onCheckedChanged() checkedId:" + checkedId + " (vamo_identity_fixed=" + R.id.vamo_identity_fixed + ")");
            }
            // Writes only a non-empty number that differs from the stored one. For example, if the
            // stored number is "012345" and the business number is also "012345", choosing
            // business leaves everything unchanged and sends nothing.
            if ((newCallingLineIdPhoneNumber.length() > 0) && !newCallingLineIdPhoneNumber.equals(callingLineIdPhoneNumber)) {
                db.setAttributeValue("User Information", "callingLineIdPhoneNumber", newCallingLineIdPhoneNumber);
                Log.v(TAG, "onCheckedChanged() - callingLineIdPhoneNumber = " + db.getAttributeValue("User Information", "callingLineIdPhoneNumber"));
                // The change is marked dirty before OCISession.write() is called.
                db.setAttributeValue("User Information", "dirty", "true");

                OCISession.write();
            } else {
                Log.v(TAG, "onCheckedChanged() - callingLineIdPhoneNumber = \'" + callingLineIdPhoneNumber + "\', newCallingLineIdPhoneNumber=\'" + newCallingLineIdPhoneNumber + "\', so change not comitted");
            }
        } else {
            String useMobilityCallingLineID = "";
            // In the newer mode only mobile and fixed are visible, and they map to "true" and
            // "false" for useMobilityCallingLineID.
            if (checkedId == R.id.vamo_identity_mobile) {
                Log.v(TAG, "onCheckedChanged() checkedId:" + checkedId + " (vamo_identity_mobile)");
                useMobilityCallingLineID ="true";
            } else if (checkedId == R.id.vamo_identity_fixed) {
                Log.v(TAG, "onCheckedChanged() checkedId:" + checkedId + " (vamo_identity_fixed)");
                useMobilityCallingLineID ="false";
            } else {
                Log.v(TAG, "onCheckedChanged() checkedId:" + checkedId + " (unknown)");
            }

            // Only a value that differs from the stored one is saved and sent, so re-selecting the
            // current choice costs no write.
            if (!useMobilityCallingLineID.equals(db.getAttributeValue("BroadWorks Mobility","useMobilityCallingLineID"))) {
                db.setAttributeValue("BroadWorks Mobility", "useMobilityCallingLineID", useMobilityCallingLineID);
                db.setAttributeValue("User Information", "dirty", "true");

                OCISession.write();
            }
        }

    }

}
