/*
 * Lists the call forwarding settings stored in DB as clickable rows and lets the user edit each
 * one in a dialog. onActivityCreated opens DB and calls showCallForwardingSettings, which asks
 * addSetting for one row per assigned setting. Each row's view id is one of the TAG constants, and
 * the row and help-button listeners switch on it to pick the setting. showCallForwardingDialog
 * edits the forwarding number and either saves it or toggles the setting, writing to DB, setting
 * "dirty" to "true" and calling OCISession.write(). A preset number can come from
 * showNumberHistory or from the ContactPicker activity via onActivityResult, and both reopen the
 * dialog with that number.
 */
package com.dalrivio.callcontrol;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.InputType;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

/**
 * Must be hosted as a child of a Settings fragment, because separators, row descriptions and help
 * texts are all fetched by casting getParentFragment() to Settings.
 */
public class ShowCallForwardingFragment extends Fragment {

    static final String TAG = "callcontrolCallForwardingFragment ";

    /**
     * These serve as the row view ids and as contact picker request codes, so they must stay
     * distinct from each other and from TAG_GROUP_NIGHT_FORWARDING.
     */
    public static final int TAG_CALL_FORWARDING_ALWAYS = 100002;
    public static final int TAG_CALL_FORWARDING_BUSY = 100003;
    public static final int TAG_CALL_FORWARDING_NOT_REACHABLE = 100005;
    public static final int TAG_CALL_FORWARDING_NO_ANSWER = 100004;

    Context mContext;
    /**
     * Index of the row chosen in the history list. It survives between history dialogs, so the
     * next one preselects the last choice, and it starts at 0, the first row.
     */
    private int mSelectedPhoneNumber = 0;
    /**
     * Root view inflated in onCreateView, so showCallForwardingSettings, which looks up the scroll
     * view inside it, must not run before onCreateView.
     */
    View mView = null;
    /**
     * Holds whichever dialog was shown last by either dialog method, so the history and contact
     * picker buttons can dismiss it before moving on.
     */
    AlertDialog alertDialog = null;

    SharedPreferences sp = null;
    /**
     * Opened in onActivityCreated; every read and write of a setting's attributes goes through it.
     */
    DB db = null;

    /**
     * Row id for the Group Night Forwarding row, which both click listeners treat as read-only.
     */
    private static final int TAG_GROUP_NIGHT_FORWARDING = 100016;

    /**
     * Any non-null message rebuilds all rows, whatever its what value; a null message only logs.
     * db and mView must already be set, so this only works after onActivityCreated.
     */
    public void messageReceived(final Message aMessage) {

        if (aMessage != null) {

            Log.d(TAG, "messageReceived(), mwg.what: " + aMessage.what);
            showCallForwardingSettings();

        } else {
            Log.d(TAG, "messageReceived(), but not related to anywhere ");
        }
    }

    /**
     * Adds no menu items, only logs.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        Log.d(TAG, "onCreateOptionsMenu()");
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // The refresh item is consumed here with nothing but a log line; every other item goes to
        // the superclass.
        if (item.getItemId() == R.id.action_refresh) {
            Log.d(TAG, "onOptionsItemSelected: action_add");
            return true;
        }

        Log.d(TAG, "onOptionsItemSelected: " + item.getItemId());
        return super.onOptionsItemSelected(item);
    }

    public View onCreateView(final LayoutInflater aLayoutInflater, final ViewGroup aContainer, final Bundle aSavedInstanceState) {

        Log.d(TAG, "onCreateView()");
        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself.
        mView = aLayoutInflater.inflate(R.layout.cf_settings, aContainer, false);

        return mView;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        Log.d(TAG, "onActivityCreated()");
        super.onActivityCreated(savedInstanceState);
        mContext = getContext();

        // DB is opened before showCallForwardingSettings because building the rows queries it.
        db = new DB(getContext());
        db.open();

        showCallForwardingSettings();
    }

    public void showCallForwardingSettings() {
        // A fresh container is built on every call, so repeated calls never stack old rows.
        LinearLayout content = new LinearLayout(getContext());
        content.setOrientation(LinearLayout.VERTICAL);

        LinearLayout settingsLayout = (LinearLayout) mView.findViewById(R.id.cf_settings);
        ScrollView settingsRows = (ScrollView) settingsLayout.findViewById(R.id.settingsScrollView);

        // Column 0 of each row holds the setting name used as key for all later DB calls.
        Cursor cursor = db.getAllCallForwardingSettings();
        int nbSettings = 0;
        while (cursor.moveToNext()) {
            String settingName = cursor.getString(0);
            // The "Call Forwarding" entry itself never gets a row, and every other setting gets
            // one only when DB reports it as assigned.
            if (!settingName.equals("Call Forwarding")
                ) {
                if (db.isAssigned(settingName)) {
                    // a separator only between two shown rows
                    if (nbSettings>0)
                        content.addView(((Settings)this.getParentFragment()).addSeperator());
                    content.addView(addSetting(settingName));
                    nbSettings++;
                }
            }
        }
        cursor.close();
        // A ScrollView holds a single direct child, so the old content is removed before the new
        // container is added.
        settingsRows.removeAllViews();
        settingsRows.addView(content);
    }

    /**
     * Opens the edit dialog for one setting. number is the value to prefill: null means the stored
     * forwardToPhoneNumber, and a non-null value comes from the history list or the contact
     * picker, which also decides which positive button is offered.
     */
    private void showCallForwardingDialog(final String setting, String number) {

        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        Resources resources = getResources();
        builder.setTitle(AccountFragment.getLocalizedSettingName(getContext(), setting));

        // without a given number, the stored forwarding number is used
        if (number == null)
            number = db.getAttributeValue(setting, "forwardToPhoneNumber");

        LinearLayout layout = new LinearLayout(getContext());
        View view;
        LayoutInflater inflater = getLayoutInflater();
        // The flag chooses between a layout with a contact picker button and one with a history
        // button, which is why each view looked up below is null-checked.
        if (callcontrolTabBar.showContactPicker){
            view = inflater.inflate(R.layout.dialog_row_edittext_with_contact_picker_button, null);
        }
        else {
            view = inflater.inflate(R.layout.dialog_row_edittext_with_historybutton, null);
        }

        // The ring splash checkbox appears only for Call Forwarding Always. Its click writes to DB
        // at once, so the change stays even if the dialog is cancelled.
        final CheckBox ringSplash = (CheckBox) view.findViewById(R.id.dialog_row_checkbox);
        if (ringSplash != null) {
            if (setting.equals("Call Forwarding Always")) {
                ringSplash.setVisibility(View.VISIBLE);
                // Booleans are stored as the strings "true" and "false", so only an exact "true"
                // checks the box.
                ringSplash.setChecked(db.getAttributeValue("Call Forwarding Always", "isRingSplashActive").equals("true"));
                ringSplash.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        db.setAttributeValue("Call Forwarding Always", "isRingSplashActive",
                                ringSplash.isChecked()? "true": "false");
                        db.setAttributeValue("Call Forwarding Always", "dirty", "true");
                        Log.d(TAG, "onClick() for Call Forwarding Always.isRingSplashActive:" + db.getAttributeValue("Call Forwarding Always", "isRingSplashActive"));
                        OCISession.write();
                    }
                });
                RelativeLayout checkBoxRow = (RelativeLayout) view.findViewById(R.id.checkbox_row);
                if (checkBoxRow != null) {
                    checkBoxRow.setVisibility(View.VISIBLE);
                }
            } else {
                Log.e(TAG, "could not find CheckBox ringSplash in view");
            }
        } else {
            Log.e(TAG, "could not find CheckBox ringSplash in view");
        }


        // The field is prefilled here but read only when the positive button is pressed, so the
        // saved number is whatever text it holds then.
        final EditText editNumber = (EditText) view.findViewById(R.id.dialog_row_editnumber);
        editNumber.setInputType(InputType.TYPE_CLASS_PHONE);
        editNumber.setText(number);
        editNumber.setHint(R.string.number);

        Button historyButton = (Button) view.findViewById(R.id.dialog_row_history_button);
        if (historyButton != null) {
            // With no personal history entries the button is disabled, so showNumberHistory is
            // never opened over an empty list.
            if (db.getPersonalHistoryCount() == 0) {
                historyButton.setEnabled(false);
            } else {
                historyButton.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        Log.d(TAG, "historyButton clicked - trying to dialog.dismiss();");
                        // alertDialog already refers to this dialog by the time of a click,
                        // because it is assigned right after builder.show() below.
                        if (alertDialog != null)
                            alertDialog.dismiss();
                        // The history dialog receives the stored number, so any text typed into
                        // the field is not carried over.
                        showNumberHistory(setting, db.getAttributeValue(setting, "forwardToPhoneNumber"));
                    }
                });
            }
        } else {
            Log.e(TAG, "could not find dialog_row_history_button in view");
        }

        ImageButton contactPickerButton = (ImageButton) view.findViewById(R.id.dialog_row_contact_picker_button);
        if (contactPickerButton != null) {
            contactPickerButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    Log.d(TAG, "favorite_button clicked - trying to dialog.show().cancel();");
                    if (alertDialog != null)
                        alertDialog.dismiss();

                    int requestCode = TAG_CALL_FORWARDING_ALWAYS;
                    if (setting.equals("Call Forwarding Busy"))
                        requestCode = TAG_CALL_FORWARDING_BUSY;
                    else if (setting.equals("Call Forwarding No Answer"))
                        requestCode = TAG_CALL_FORWARDING_NO_ANSWER;
                    else if (setting.equals("Call Forwarding Not Reachable"))
                        requestCode = TAG_CALL_FORWARDING_NOT_REACHABLE;

                    // The flag on the tab bar is set before this fragment starts the picker
                    // activity.
                    callcontrolTabBar.stayConnected = true;
                    Intent contactPickerIntent = new Intent(getContext(), ContactPicker.class);
                    contactPickerIntent.putExtra("requestCode", requestCode);
                    // The request code tells the result which forwarding setting the picked
                    // contact belongs to. Any setting name other than the three checked above maps
                    // to TAG_CALL_FORWARDING_ALWAYS. The support library carries 16 bits only.
                    startActivityForResult(contactPickerIntent, requestCode & 0xFFFF);
                }
            });
        } else {
            Log.e(TAG, "could not find dialog_row_contact_picker_button in view");
        }



        final Spinner numberOfRings_spinner = (Spinner) view.findViewById(R.id.cfna_numberOfRings_spinner);
        if (numberOfRings_spinner != null) {
            // The ring count spinner and its row and header are shown only for Call Forwarding No
            // Answer.
            if (setting.equals("Call Forwarding No Answer")) {
                numberOfRings_spinner.setVisibility(View.VISIBLE);
                String currentvalue = db.getAttributeValue("Call Forwarding No Answer", "numberOfRings");
                // Item 1 is the fallback selection when no item equals the stored value.
                int position = 1;
                // Items are compared with the stored string. The loop does not stop early, so with
                // duplicates the last match wins.
                for (int i = 0; i < numberOfRings_spinner.getCount(); i++) {
                    if (numberOfRings_spinner.getItemAtPosition(i).equals(currentvalue)) {
                        position = i;
                    }
                }
                // The selection is set before the listener, but a Spinner still reports it once
                // laid out. The listener's equality check keeps that first report from writing. If the
                // stored value matches no item, item 1 is preselected and that report stores it
                // and marks it dirty, e.g. stored "7" not in the list becomes item 1.
                numberOfRings_spinner.setSelection(position);
                numberOfRings_spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                        String value = numberOfRings_spinner.getSelectedItem().toString();
                        Log.d(TAG, "numberOfRings_spinner.getSelectedItem() : " + value);
                        // An empty value or one equal to the stored value writes nothing, so a
                        // repeated report of the same selection causes no DB write and no
                        // OCISession.write().
                        if (value.length()>0 && !value.equals(db.getAttributeValue("Call Forwarding No Answer", "numberOfRings"))) {
                            db.setAttributeValue("Call Forwarding No Answer", "numberOfRings", value);
                            db.setAttributeValue("Call Forwarding No Answer", "dirty", "true");
                            Log.v(TAG, "numberOfRings_spinner.setOnItemSelectedListener() - db.getAttributeValue(DB.KEY_CALL_FORWARDING_NO_ANSWER, DB.A_numberOfRings): " + db.getAttributeValue("Call Forwarding No Answer", "numberOfRings"));
                            OCISession.write();
                        }
                    }
                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {
                        Log.d(TAG, "numberOfRings_spinner.onNothingSelected()");
                        // Do nothing.
                    }
                });
                RelativeLayout numberOfRings_spinner_row = (RelativeLayout) view.findViewById(R.id.cfna_numberOfRings_spinner_row);
                if (numberOfRings_spinner_row != null) {
                    numberOfRings_spinner_row.setVisibility(View.VISIBLE);
                } else {
                    Log.e(TAG, "could not find cfna_numberOfRings_spinner_row in view");
                }
                TextView numberOfRings_spinner_header = (TextView) view.findViewById(R.id.cfna_numberOfRings_spinner_header);
                if (numberOfRings_spinner_header != null) {
                    numberOfRings_spinner_header.setVisibility(View.VISIBLE);
                } else {
                    Log.e(TAG, "could not find cfna_numberOfRings_spinner_header in view");
                }
            } else {
                Log.e(TAG, "could not find cfna_numberOfRings_spinner in view");
            }
        } else {
            Log.e(TAG, "could not find cfna_numberOfRings_spinner in view");
        }


        // The inflated row is wrapped in a LinearLayout that becomes the dialog's content.
        layout.addView(view);
        builder.setView(layout);

        // an active forwarding with a changed number offers "save", otherwise enable/disable
        if (db.getAttributeValue(setting, "isActive").equals("true") &&
            !number.equals(db.getAttributeValue(setting, "forwardToPhoneNumber"))) {
                // Example: the setting is active with stored "111" and the history list reopens
                // the dialog with "222", so Save is offered. Opening from the row passes null, the
                // stored "111" is used, and the button becomes Disable.
                builder.setPositiveButton(resources.getString(R.string.save), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // Save keeps the current isActive value and stores only the number, which
                        // is also added to personal history as both arguments.
                        String number = editNumber.getEditableText().toString();
                        db.setAttributeValue(setting, "forwardToPhoneNumber", number);
                        db.addPersonalHistoryNumber(number, number);
                        db.setAttributeValue(setting, "dirty", "true");

                        Log.d(TAG, setting + " PositiveButton - isActive:" + db.isActive(setting) + " dirty:" + db.isDirty(setting) + " number: " + number);
                        ((Settings) (ShowCallForwardingFragment.this.getParentFragment())).updateSettingDescription(setting);
                        OCISession.write();
                    }
                });
        } else {
            // The label reflects the state before the click: Disable when isActive is "true",
            // otherwise Enable.
            builder.setPositiveButton(resources.getString(db.getAttributeValue(setting, "isActive").equals("true") ? R.string.disable : R.string.enable), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    String number = editNumber.getEditableText().toString();
                    // Flips isActive and stores the field's text as the number as well, so
                    // enabling with an edited number activates it with that number. No history
                    // entry is added here.
                    if (db.getAttributeValue(setting, "isActive").equals("true"))
                        db.setAttributeValue(setting, "isActive", "false");
                    else
                        db.setAttributeValue(setting, "isActive", "true");
                    db.setAttributeValue(setting, "forwardToPhoneNumber", number);
                    db.setAttributeValue(setting, "dirty", "true");

                    Log.d(TAG, "PositiveButton - " + setting + ".isActive:" + db.isActive(setting));
                    OCISession.write();
                    ((Settings) (ShowCallForwardingFragment.this.getParentFragment())).updateSettingDescription(setting);
                }
            });
        }

        // Cancel writes nothing and only refreshes the row description, but ring splash and ring
        // count changes made in the dialog are already stored.
        builder.setNegativeButton(resources.getString(R.string.cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                Log.d(TAG, "onClick cancel whichButton:" + whichButton);
                ((Settings)(ShowCallForwardingFragment.this.getParentFragment())).updateSettingDescription(setting);
            }
        });

        // The shown dialog is kept so its own buttons can dismiss it later.
        alertDialog = builder.show();
        return;
    }

    /**
     * A number picked in the contact picker reopens the forwarding dialog it was picked for, which
     * the request code tells (less the upper bit the support library drops).
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        Log.d(TAG, "onActivityResult, requestCode: " + requestCode + ", resultCode: " + resultCode);
        // A cancelled picker or a result without a phoneNumber extra does nothing, so the
        // dismissed dialog is not reopened.
        if (resultCode == Activity.RESULT_OK && intent != null && intent.hasExtra("phoneNumber")) {
            // Example: the Always code 100002 was sent as 100002 & 0xFFFF = 34466, and 34466 |
            // 0x10000 gives back 100002. This only works because all four TAG values lie between
            // 65536 and 131071.
            int tag = requestCode | 0x10000;
            // A code matching none of the three checks below falls back to Call Forwarding Always.
            String setting = "Call Forwarding Always";
            if (tag == TAG_CALL_FORWARDING_BUSY)
                setting = "Call Forwarding Busy";
            else if (tag == TAG_CALL_FORWARDING_NO_ANSWER)
                setting = "Call Forwarding No Answer";
            else if (tag == TAG_CALL_FORWARDING_NOT_REACHABLE)
                setting = "Call Forwarding Not Reachable";
            // The picked number is passed as preset, so an active setting with a different stored
            // number gets a Save button.
            showCallForwardingDialog(setting, intent.getStringExtra("phoneNumber"));
        }
    }

    /**
     * Builds one row for a setting. The row's id is set to the TAG constant matching its name, and
     * both click listeners switch on that id at click time, so it can be assigned after they are
     * attached.
     */
    public View addSetting(final String setting) {

        Log.d(TAG, "addSetting(" + setting + "), isAssigned:" + db.isAssigned(setting));

        View settingRow = getLayoutInflater().inflate(R.layout.setting_row, null);

        TextView textName = (TextView) settingRow.findViewById(R.id.setting_row_name);
        textName.setText(AccountFragment.getLocalizedSettingName(getContext(), setting));

        TextView textDescription = (TextView) settingRow.findViewById(R.id.setting_row_description);
        // The description view gets a per-setting id taken from DB's displayOrder attribute,
        // separate from the row id.
        textDescription.setId(db.getID(setting, "displayOrder"));

        String description = "";

        // 0 means no help text resource, and that hides the help button at the end.
        int helpTextDescriptionIndex = 0;

        ImageButton setting_row_button = (ImageButton) settingRow.findViewById(R.id.setting_row_button);
        if (setting_row_button != null) {
            // When descriptions are turned off, the help button gets no listener and is hidden.
            if (callcontrolTabBar.showSettingDescriptions) {
                setting_row_button.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {

                        // v is the help button, whose id is copied from the row further down, so
                        // these cases match the row constants.
                        switch (v.getId()) {
                            case TAG_CALL_FORWARDING_ALWAYS:
                                Log.d(TAG, "onClick v.getId():Call Forwarding Always");
                                ((Settings) (ShowCallForwardingFragment.this.getParentFragment())).showSettingHelpText(R.string.callforwarding_always, R.string.description_for_callforwarding_always);
                                break;
                            case TAG_CALL_FORWARDING_BUSY:
                                Log.d(TAG, "onClick v.getId():Call Forwarding Busy");
                                ((Settings) (ShowCallForwardingFragment.this.getParentFragment())).showSettingHelpText(R.string.callforwarding_busy, R.string.description_for_callforwarding_busy);
                                break;
                            case TAG_CALL_FORWARDING_NO_ANSWER:
                                Log.d(TAG, "onClick v.getId():Call Forwarding No Answer");
                                ((Settings) (ShowCallForwardingFragment.this.getParentFragment())).showSettingHelpText(R.string.callforwarding_no_answer, R.string.description_for_callforwarding_no_answer);
                                break;
                            case TAG_CALL_FORWARDING_NOT_REACHABLE:
                                Log.d(TAG, "onClick v.getId():Call Forwarding Not Reachable");
                                ((Settings) (ShowCallForwardingFragment.this.getParentFragment())).showSettingHelpText(R.string.callforwarding_not_reachable, R.string.description_for_callforwarding_not_reachable);
                                break;
                            case TAG_GROUP_NIGHT_FORWARDING:
                                ((Settings) (ShowCallForwardingFragment.this.getParentFragment())).showSettingHelpText(R.string.callforwarding_always, R.string.description_not_available);
                                Log.d(TAG, "onClick v.getId():Group Night Forwarding is readonly, so click ignored");
                                break;
                            default:
                                Log.d(TAG, "onClick v.getId():" + v.getId() + " is undefined");
                                Toast.makeText(getContext(), "This setting is readonly at the moment (" + v.getId() + ")", Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            } else {
                setting_row_button.setVisibility(View.GONE);
            }
        } else
            Log.d(TAG, "addSetting(),  setting_row_button not found");

        settingRow.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Dialogs open only while the OCISession connection is ready; otherwise a
                // not-connected toast is shown and nothing opens.
                if (OCISession.connectionState == OCISession.ConnectionStates.OCIStateReady) {

                    switch (v.getId()) {
                        case TAG_CALL_FORWARDING_ALWAYS:
                            Log.d(TAG, "onClick v.getId():Call Forwarding Always");
                            showCallForwardingDialog("Call Forwarding Always", null);
                            break;
                        case TAG_CALL_FORWARDING_BUSY:
                            Log.d(TAG, "onClick v.getId():Call Forwarding Busy");
                            showCallForwardingDialog("Call Forwarding Busy", null);
                            break;
                        case TAG_CALL_FORWARDING_NO_ANSWER:
                            Log.d(TAG, "onClick v.getId():Call Forwarding No Answer");
                            showCallForwardingDialog("Call Forwarding No Answer", null);
                            break;
                        case TAG_CALL_FORWARDING_NOT_REACHABLE:
                            Log.d(TAG, "onClick v.getId():Call Forwarding Not Reachable");
                            showCallForwardingDialog("Call Forwarding Not Reachable", null);
                            break;
                        case TAG_GROUP_NIGHT_FORWARDING:
                            Log.d(TAG, "onClick v.getId():Group Night Forwarding is readonly, so click ignored");
                            break;
                        // A setting whose name matches none of the checks below keeps the layout's
                        // own row id and ends up here.
                        default:
                            Log.e(TAG, "onClick v.getId():" + v.getId() + " is undefined");
                            Toast.makeText(getContext(), "This setting is readonly at the moment (" + v.getId() + ")", Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toast.makeText(getContext(), R.string.not_connected, Toast.LENGTH_SHORT).show();
                }
            }
        });


        // Group Night Forwarding is shown read-only: its help button is hidden, its texts are
        // disabled, and a click on the row only logs.
        if (setting.equals("Group Night Forwarding")) {
            settingRow.setId(TAG_GROUP_NIGHT_FORWARDING);
            description = ((Settings) (this.getParentFragment())).updateSettingDescription("Group Night Forwarding");
            if (setting_row_button != null) {
                setting_row_button.setVisibility(View.GONE);
            }

            textName.setEnabled(false);
            textDescription.setEnabled(false);
        }

        if (setting.equals("Call Forwarding Always")) {
            settingRow.setId(TAG_CALL_FORWARDING_ALWAYS);
            // updateSettingDescription returns the text shown under the row name.
            description = ((Settings) (this.getParentFragment())).updateSettingDescription("Call Forwarding Always");
            helpTextDescriptionIndex = R.string.description_for_callforwarding_always;
        }
        if (setting.equals("Call Forwarding Busy")) {
            settingRow.setId(TAG_CALL_FORWARDING_BUSY);
            description = ((Settings) (this.getParentFragment())).updateSettingDescription("Call Forwarding Busy");
            helpTextDescriptionIndex = R.string.description_for_callforwarding_busy;
        }
        if (setting.equals("Call Forwarding No Answer")) {
            settingRow.setId(TAG_CALL_FORWARDING_NO_ANSWER);
            description = ((Settings) (this.getParentFragment())).updateSettingDescription("Call Forwarding No Answer");
            helpTextDescriptionIndex = R.string.description_for_callforwarding_no_answer;
        }
        if (setting.equals("Call Forwarding Not Reachable")) {
            settingRow.setId(TAG_CALL_FORWARDING_NOT_REACHABLE);
            description = ((Settings) (this.getParentFragment())).updateSettingDescription("Call Forwarding Not Reachable");
            helpTextDescriptionIndex = R.string.description_for_callforwarding_not_reachable;
        }

        // A setting matching no name check gets the empty description.
        textDescription.setText(description);

        // hide setting row if this is not assigned to user

        if (!db.isAssigned(setting)
                && !setting.equals("promoCode")
            )
            settingRow.setVisibility(View.GONE);


        // The setting name is kept as the row's tag.
        settingRow.setTag(setting);

        if (setting_row_button != null) {
            // The button takes the row's id, which is what its click switch relies on.
            setting_row_button.setId(settingRow.getId());

            // The button is hidden when no help string is set or the string is empty, for example
            // for Group Night Forwarding, whose index stays 0.
            if (helpTextDescriptionIndex == 0 || getResources().getString(helpTextDescriptionIndex).length() == 0) {
                setting_row_button.setVisibility(View.GONE);
            }
        }

        return settingRow;
    }

    /**
     * Shows the personal history numbers as a single-choice list. Save reopens the forwarding
     * dialog for the same setting with the chosen number preset.
     */
    public void showNumberHistory(final String setting, final String currentNumber) {
        Resources resources = getResources();
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle(R.string.history);

        // The cursor stays open while the dialog is up, because both the list and the Save handler
        // read from it.
        final Cursor cursor = db.getPersonalHistory();

        // The list shows the phoneNumber column and preselects the index chosen last time.
        builder.setSingleChoiceItems(cursor, mSelectedPhoneNumber, "phoneNumber",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // A tap only records the index; nothing is stored until Save.
                        mSelectedPhoneNumber = which;
                    }
                }
        );

        builder.setPositiveButton(resources.getString(R.string.save), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // The cursor is moved to the recorded row before its phoneNumber is read.
                cursor.moveToPosition(mSelectedPhoneNumber);
                String number = cursor.getString(cursor.getColumnIndex("phoneNumber"));
                Log.d(TAG, "showNumberHistory - PositiveButton.onClick - mSelectedPhoneNumber: " + mSelectedPhoneNumber + " - " + number);
                // Passing a non-null number makes the reopened dialog offer Save when the setting
                // is active and the number differs.
                showCallForwardingDialog(setting, number);
            }
        });

        builder.setNegativeButton(resources.getString(R.string.cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                Log.d(TAG, "onClick cancel whichButton:" + whichButton);
            }
        });

        // alertDialog now points at the history dialog and replaces the forwarding dialog
        // dismissed before it opened.
        alertDialog = builder.show();
        // Save and Cancel have read the cursor by the time the dialog is dismissed.
        alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            public void onDismiss(DialogInterface dialog) {
                cursor.close();
            }
        });
    }
}
