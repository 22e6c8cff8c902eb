/*
 * Shows and edits the mobility settings kept in the local DB under the section "BroadWorks
 * Mobility". Every change from a checkbox, the spinner or the number dialog stores the new value,
 * sets that section's "dirty" attribute to "true" and calls OCISession.write(). The fragment must
 * first inflate mView in onCreateView and open the DB in onActivityCreated; only then does
 * showMobility fill the widgets and attach their listeners. updateMobility later copies the DB
 * values back into the same widgets, both on any incoming message and when the number dialog
 * closes. The number dialog and the history dialog share the alertDialog field, and a number
 * chosen from history goes back into a new number dialog.
 */
package com.dalrivio.callcontrol;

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
import android.widget.Spinner;
import android.widget.TextView;

/**
 * Both showMobility and updateMobility look up their widgets in mView, so neither may run before
 * onCreateView has stored it.
 */
public class ShowMobilityFragment extends Fragment {
    /**
     * Log tag used by every log call in this class, inner listeners included.
     */
    static final String TAG = "callcontrolMobilityFragment ";
    Context mContext = null;
    View mView = null;
    /**
     * Holds the dialog most recently shown by either dialog method. The contact picker and history
     * buttons use it to dismiss the number dialog before opening something else.
     */
    AlertDialog alertDialog = null;
    SharedPreferences sp = null;
    DB db = null;

    /**
     * Row index into the personal history cursor. It starts at 0, so the first row is checked the
     * first time. Because it is a field, the history dialog preselects the last chosen row when it
     * opens again, and Save reads whatever index it holds even if no row was tapped this time.
     */
    int mSelectedPhoneNumber = 0;

    /**
     * Any non-null message refreshes every widget from the DB, whatever its what value is. A null
     * message is only logged.
     */
    public void messageReceived(@Nullable Message msg) {
        if (msg != null) {
            Log.d(TAG, "messageReceived(), msg.what: " + msg.what);
            updateMobility();
        } else {
            Log.d(TAG, "messageReceived(), but not related to anywhere ");
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        Log.d(TAG, "onCreateOptionsMenu()");
    }
    /**
     * The refresh item is consumed here with no further action. Every other item goes to the
     * superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        if (item.getItemId() == R.id.action_refresh) {
            Log.d(TAG, "onOptionsItemSelected: action_add");
            return true;
        }
        Log.d(TAG, "onOptionsItemSelected: " + item.getItemId());
        return super.onOptionsItemSelected(item);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(TAG, "onCreateView()");
        // Inflated without attaching to the container, and kept in mView for the later view
        // lookups.
        mView = inflater.inflate(R.layout.broadworks_mobility, container, false);
        return mView;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        Log.d(TAG, "onActivityCreated()");
        super.onActivityCreated(savedInstanceState);
        mContext = getContext();
        // Wraps the app-private preferences file that is named after the package.
        sp = new ObscuredSharedPreferences(
                /* context */               mContext,
                /* sharedPreferences */ mContext.getSharedPreferences(mContext.getPackageName(), Context.MODE_PRIVATE));
        db = new DB(getContext());
        // The DB has to be open before showMobility, because that method reads every attribute
        // from it straight away.
        db.open();

        showMobility();
    }

    /**
     * Reads each stored value into its widget, then attaches the listener that writes it back. The
     * six checkboxes have no null check, so the layout must contain all of them; the spinner and
     * the number view are checked for null.
     */
    public void showMobility() {
        final CheckBox mobilityActive = (CheckBox) mView.findViewById(R.id.mobility_active_checkbox);

        // The box is checked only when the stored text is exactly "true". Any other text, such as
        // "false" or "", leaves it unchecked.
        mobilityActive.setChecked(db.getAttributeValue("BroadWorks Mobility", "isActive").equals("true"));

        mobilityActive.setOnClickListener(
                new View.OnClickListener() {
                    public void onClick(View v) {
                        // Stores the box's new state as "true" or "false". The next line marks the
                        // section dirty before OCISession.write() runs.
                        db.setAttributeValue("BroadWorks Mobility", "isActive", String.valueOf(mobilityActive.isChecked()));
                        db.setAttributeValue("BroadWorks Mobility", "dirty", "true");
                        Log.d(TAG, "mobilityActive - Saved (" + db.getAttributeValue("BroadWorks Mobility", "isActive") + ")");

                        OCISession.write();
                    }
                });

        Spinner spinner  = ((Spinner) mView.findViewById(R.id.mobility_phonesToRing));
        if (spinner != null) {
            String value = db.getAttributeValue("BroadWorks Mobility", "phonesToRing");

            // Maps the stored text to a spinner position: "Fixed" gives 0 and "Mobile" gives 1.
            // Anything else, including "Both" or an empty value, gives 2.
            if (value.equals("Fixed")) {
                spinner.setSelection(0, false);
            } else {
                if (value.equals("Mobile")) {
                    spinner.setSelection(1, false);
                } else {
                    spinner.setSelection(2, false);
                }
            }

            // The listener is attached after setSelection(position, false), which lays the
            // selection out at once, so the spinner reports it before there is a listener: drawing
            // the screen writes nothing, even when the stored text shows position 2.
            spinner.setOnItemSelectedListener(new CustomOnItemSelectedListener());
        }

        final TextView mobilityMobilePhoneNumber = (TextView) mView.findViewById(R.id.mobility_mobilePhoneNumber_view);
        if (mobilityMobilePhoneNumber != null) {
            mobilityMobilePhoneNumber.setText(db.getAttributeValue("BroadWorks Mobility", "mobilePhoneNumber"));
            mobilityMobilePhoneNumber.setHint(R.string.mobility_mobilePhoneNumber);
            // The number cannot be edited here when isVamoAssigned() is true, or when the stored
            // server version starts with "2". For example, a version text "21" disables the field
            // and "19" does not. A disabled field gets no click listener.
            if (db.isVamoAssigned() || db.getAttributeValue("Server version", "version").startsWith("2")) {
                mobilityMobilePhoneNumber.setEnabled(false);
            } else {
            mobilityMobilePhoneNumber.setOnClickListener(
                    new View.OnClickListener() {
                        public void onClick(View v) {
                            // The number is read again at click time, so a value saved since the
                            // screen was drawn is the one shown in the dialog.
                            String mobilePhoneNumberInDB  = db.getAttributeValue("BroadWorks Mobility", "mobilePhoneNumber");
                            showMobilityPhoneNumberDialog(mobilePhoneNumberInDB);
                        }
                    });
            }
        }

        // This checkbox and the four after it follow the same pattern as the active checkbox, each
        // under its own attribute name.
        final CheckBox alertClickToDialCalls = (CheckBox) mView.findViewById(R.id.mobility_alertClickToDialCalls_checkbox);
        alertClickToDialCalls.setChecked(db.getAttributeValue("BroadWorks Mobility", "alertClickToDialCalls").equals("true"));
        alertClickToDialCalls.setOnClickListener(
                new View.OnClickListener() {
                    public void onClick(View v) {
                        db.setAttributeValue("BroadWorks Mobility", "alertClickToDialCalls", String.valueOf(alertClickToDialCalls.isChecked()));
                        db.setAttributeValue("BroadWorks Mobility", "dirty", "true");
                        Log.d(TAG, "mobility alertClickToDialCalls - Saved (" + db.getAttributeValue("BroadWorks Mobility", "alertClickToDialCalls") + ")");

                        OCISession.write();
                    }
                });

        final CheckBox alertGroupPagingCalls = (CheckBox) mView.findViewById(R.id.mobility_alertGroupPagingCalls_checkbox);
        alertGroupPagingCalls.setChecked(db.getAttributeValue("BroadWorks Mobility", "alertGroupPagingCalls").equals("true"));
        alertGroupPagingCalls.setOnClickListener(
                new View.OnClickListener() {
                    public void onClick(View v) {
                        db.setAttributeValue("BroadWorks Mobility", "alertGroupPagingCalls", String.valueOf(alertGroupPagingCalls.isChecked()));
                        db.setAttributeValue("BroadWorks Mobility", "dirty", "true");
                        Log.d(TAG, "mobility alertGroupPagingCalls - Saved (" + db.getAttributeValue("BroadWorks Mobility", "alertGroupPagingCalls") + ")");

                        OCISession.write();
                    }
                });

        final CheckBox enableDiversionInhibitor = (CheckBox) mView.findViewById(R.id.mobility_enableDiversionInhibitor_checkbox);
        enableDiversionInhibitor.setChecked(db.getAttributeValue("BroadWorks Mobility", "enableDiversionInhibitor").equals("true"));
        enableDiversionInhibitor.setOnClickListener(
                new View.OnClickListener() {
                    public void onClick(View v) {
                        db.setAttributeValue("BroadWorks Mobility", "enableDiversionInhibitor", String.valueOf(enableDiversionInhibitor.isChecked()));
                        db.setAttributeValue("BroadWorks Mobility", "dirty", "true");
                        Log.d(TAG, "mobility enableDiversionInhibitor - Saved (" + db.getAttributeValue("BroadWorks Mobility", "enableDiversionInhibitor") + ")");

                        OCISession.write();
                    }
                });

        final CheckBox requireAnswerConfirmation = (CheckBox) mView.findViewById(R.id.mobility_requireAnswerConfirmation_checkbox);
        requireAnswerConfirmation.setChecked(db.getAttributeValue("BroadWorks Mobility", "requireAnswerConfirmation").equals("true"));
        requireAnswerConfirmation.setOnClickListener(
                new View.OnClickListener() {
                    public void onClick(View v) {
                        db.setAttributeValue("BroadWorks Mobility", "requireAnswerConfirmation", String.valueOf(requireAnswerConfirmation.isChecked()));
                        db.setAttributeValue("BroadWorks Mobility", "dirty", "true");
                        Log.d(TAG, "mobility requireAnswerConfirmation - Saved (" + db.getAttributeValue("BroadWorks Mobility", "requireAnswerConfirmation") + ")");

                        OCISession.write();
                    }
                });

        final CheckBox broadworksCallControl = (CheckBox) mView.findViewById(R.id.mobility_broadworksCallControl_checkbox);
        broadworksCallControl.setChecked(db.getAttributeValue("BroadWorks Mobility", "broadworksCallControl").equals("true"));
        broadworksCallControl.setOnClickListener(
                new View.OnClickListener() {
                    public void onClick(View v) {
                        db.setAttributeValue("BroadWorks Mobility", "broadworksCallControl", String.valueOf(broadworksCallControl.isChecked()));
                        db.setAttributeValue("BroadWorks Mobility", "dirty", "true");
                        Log.d(TAG, "mobility broadworksCallControl - Saved (" + db.getAttributeValue("BroadWorks Mobility", "broadworksCallControl") + ")");

                        OCISession.write();
                    }
                });
    }

    /**
     * Builds and shows the dialog for editing the mobile number. A null argument falls back to the
     * stored number. The history Save passes the picked row instead, so the dialog opens prefilled
     * with that number rather than the stored one.
     */
    void showMobilityPhoneNumberDialog(String mobilePhoneNumberInDB) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());

        if (mobilePhoneNumberInDB == null) {
            mobilePhoneNumberInDB = db.getAttributeValue("BroadWorks Mobility", "mobilePhoneNumber");
        }
        builder.setTitle(AccountFragment.getLocalizedSettingName(getContext(), "mobilePhoneNumber"));

        // The inflated row is wrapped in this container, and the container is what the builder
        // takes as its view.
        LinearLayout linearLayoutContainer =  new LinearLayout(getContext());

        LayoutInflater inflater =  getLayoutInflater();
        View view;
        // As in the other number dialogs, the layout depends on showContactPicker.
        if (callcontrolTabBar.showContactPicker)
            view = inflater.inflate(R.layout.dialog_row_edittext_with_contact_picker_button, null);
        else
            view = inflater.inflate(R.layout.dialog_row_edittext_with_historybutton, null);

        // Only one of the two row layouts is expected to carry this button. When findViewById
        // finds none, no picker listener is attached.
        ImageButton contactPickerButton = (ImageButton) view.findViewById(R.id.dialog_row_contact_picker_button);
        if (contactPickerButton != null) {
            contactPickerButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    if (alertDialog != null) {
                        alertDialog.dismiss();
                    }
                    callcontrolTabBar.stayConnected = true;
                    Intent intent = new Intent(getContext(), ContactPicker.class);
                    intent.putExtra("requestCode", Settings.TAG_BROADWORKS_MOBILITY);
                    // Settings.onActivityResult reopens this dialog with the picked number; the
                    // support library carries request codes of 16 bits only.
                    getParentFragment().startActivityForResult(intent, Settings.TAG_BROADWORKS_MOBILITY & 0xFFFF);
                }
            });
        }

        // Likewise, the history button may be missing from the layout. In that case an error is
        // logged and the dialog still shows.
        final Button historyButton = (Button) view.findViewById(R.id.dialog_row_history_button);
        if (historyButton != null) {
            // With no history rows the button is disabled. Otherwise a click dismisses the
            // dialog held in alertDialog and offers the history numbers.
            if (db.getPersonalHistoryCount() == 0) {
                historyButton.setEnabled(false);
            } else {
                historyButton.setOnClickListener(
                        new View.OnClickListener() {
                            public void onClick(View v) {
                                Log.d(TAG, "historyButton clicked - trying to dialog.show().cancel();");
                                if (alertDialog != null) {
                                    alertDialog.dismiss();
                                }
                                showNumberHistory("BroadWorks Mobility", db.getAttributeValue("BroadWorks Mobility", "mobilePhoneNumber"));
                            }
                        });
            }
        } else {
            Log.e(TAG, "could not find a historyButton in view");
        }

        // The edit field is looked up without a null check, so both row layouts must contain
        // dialog_row_editnumber.
        final EditText mobilePhoneNumber = (EditText) view.findViewById(R.id.dialog_row_editnumber);
        Resources resources = getResources();

        mobilePhoneNumber.setInputType(InputType.TYPE_CLASS_PHONE); /* phone number keypad */
        mobilePhoneNumber.setHint(R.string.number);
        // Prefilled with the argument, or with the stored number when the argument was null.
        mobilePhoneNumber.setText(mobilePhoneNumberInDB);

        linearLayoutContainer.addView(view);
        builder.setView(linearLayoutContainer);
        builder.setPositiveButton(resources.getString(R.string.save),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // The text is stored exactly as typed, with no checks, so an empty field
                        // stores an empty number.
                        String number = mobilePhoneNumber.getEditableText().toString();
                        db.setAttributeValue("BroadWorks Mobility", "mobilePhoneNumber", number);
                        db.setAttributeValue("BroadWorks Mobility", "dirty", "true");
                        Log.d(TAG, "BroadWorks Mobility PositiveButton - isActive:" + db.isActive("BroadWorks Mobility") + " dirty:" + db.isDirty("BroadWorks Mobility"));

                        // The screen is refreshed from the DB before OCISession.write() runs, so
                        // the main view shows the new number.
                        updateMobility();
                        OCISession.write();
                    }
                }
        );

        // Cancel stores nothing. It only refreshes the screen from the DB.
        builder.setNegativeButton(resources.getString(R.string.cancel),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        Log.d(TAG, "BroadWorks Mobility onClick cancel whichButton:" + whichButton);
                        updateMobility();
                    }
                });
        // show() returns the dialog, which is kept in alertDialog so the picker and history
        // buttons can dismiss it.
        alertDialog = builder.show();
    }

    /**
     * Turns a spinner position into the stored phonesToRing text and writes it only when it
     * differs from what the DB holds.
     */
    public class CustomOnItemSelectedListener implements AdapterView.OnItemSelectedListener {

        @Override
        public void onItemSelected(AdapterView<?> view, View v, int position, long id) {
            Log.v(TAG, "onPhonesToRingSelected() v.getId()=" + v.getId() + " tag=" + v.getTag() + " position=" + position);
            // Stays empty for any position outside 0 to 2, and the length check below then skips
            // the write.
            String value = "";
            switch (position) {
                case 0: {
                    value = "Fixed"; break;
                }
                case 1: {
                    value = "Mobile"; break;
                }
                case 2: {
                    value = "Both"; break;
                }
            }

            if (value.length() > 0) {
                // Comparing with the stored value stops a selection that already matches from
                // marking the section dirty. For example, when updateMobility sets position 1
                // while "Mobile" is stored, nothing is written.
                if (!value.equals(db.getAttributeValue("BroadWorks Mobility", "phonesToRing"))) {
                    db.setAttributeValue("BroadWorks Mobility", "phonesToRing", value);
                    db.setAttributeValue("BroadWorks Mobility", "dirty", "true");
                    Log.v(TAG, "onPhonesToRingSelected() - " + db.getAttributeValue("BroadWorks Mobility", "phonesToRing"));

                    OCISession.write();
                }
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> view) {
            Log.v(TAG, "onNothingSelected()");
        }
    }

    /**
     * Copies the DB values back into the existing widgets without attaching listeners. Each lookup
     * is null-checked, but mView itself must already be set.
     */
    public void updateMobility() {
        final CheckBox mobilityActive = (CheckBox) mView.findViewById(R.id.mobility_active_checkbox);
        if (mobilityActive != null) {
            mobilityActive.setChecked(db.getAttributeValue("BroadWorks Mobility", "isActive").equals("true"));
        }

        Spinner spinner = ((Spinner) mView.findViewById(R.id.mobility_phonesToRing));
        if (spinner != null) {
            String value = db.getAttributeValue("BroadWorks Mobility", "phonesToRing");

            // Uses the same text-to-position mapping as showMobility. Here setSelection is called
            // without the false argument, so the attached listener may be told of a change, and
            // the equality check there stops a redundant write.
            if (value.equals("Fixed")) {
                spinner.setSelection(0);
            } else {
                if (value.equals("Mobile")) {
                    spinner.setSelection(1);
                } else {
                    spinner.setSelection(2);
                }
            }
        }

        final TextView mobilityMobilePhoneNumber = (TextView) mView.findViewById(R.id.mobility_mobilePhoneNumber_view);
        if (mobilityMobilePhoneNumber != null) {
            mobilityMobilePhoneNumber.setText(db.getAttributeValue("BroadWorks Mobility", "mobilePhoneNumber"));
            // On this path only the server version decides the state. The method can disable the
            // field but never enables it again.
            if (db.getAttributeValue("Server version", "version").startsWith("2")) {
            mobilityMobilePhoneNumber.setEnabled(false);
        }
        }

        final CheckBox alertClickToDialCalls = (CheckBox) mView.findViewById(R.id.mobility_alertClickToDialCalls_checkbox);
        if (alertClickToDialCalls != null) {
            alertClickToDialCalls.setChecked(db.getAttributeValue("BroadWorks Mobility", "alertClickToDialCalls").equals("true"));
        }

        final CheckBox alertGroupPagingCalls = (CheckBox) mView.findViewById(R.id.mobility_alertGroupPagingCalls_checkbox);
        if (alertGroupPagingCalls != null) {
            alertGroupPagingCalls.setChecked(db.getAttributeValue("BroadWorks Mobility", "alertGroupPagingCalls").equals("true"));
        }

        final CheckBox enableDiversionInhibitor = (CheckBox) mView.findViewById(R.id.mobility_enableDiversionInhibitor_checkbox);
        if (enableDiversionInhibitor != null) {
            enableDiversionInhibitor.setChecked(db.getAttributeValue("BroadWorks Mobility", "enableDiversionInhibitor").equals("true"));
        }

        final CheckBox requireAnswerConfirmation = (CheckBox) mView.findViewById(R.id.mobility_requireAnswerConfirmation_checkbox);
        if (requireAnswerConfirmation != null) {
            requireAnswerConfirmation.setChecked(db.getAttributeValue("BroadWorks Mobility", "requireAnswerConfirmation").equals("true"));
        }

        final CheckBox broadworksCallControl = (CheckBox) mView.findViewById(R.id.mobility_broadworksCallControl_checkbox);
        if (broadworksCallControl != null) {
            broadworksCallControl.setChecked(db.getAttributeValue("BroadWorks Mobility", "broadworksCallControl").equals("true"));
        }
    }

    /**
     * Lists the phoneNumber column of the personal history as a single-choice list. Save reopens
     * the number dialog with the chosen number, and the cursor is closed once this dialog is
     * dismissed.
     */
    public void showNumberHistory(String settingName, String currentNumber) {
        Resources resources = getResources();
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle(R.string.history);

        // The cursor feeds the list directly and stays open while the dialog is shown, because
        // Save reads from it.
        final Cursor cursor = db.getPersonalHistory();

        // The three middle arguments are the cursor, the preselected row index and the column
        // whose text each row shows.
        builder.setSingleChoiceItems(cursor, mSelectedPhoneNumber, "phoneNumber", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int item) {
                // Records the tapped row only. Nothing is stored until Save is pressed.
                mSelectedPhoneNumber = item;
            }
        });

        builder.setPositiveButton(resources.getString(R.string.save),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // Moves to the recorded row and reads its phoneNumber. For example, with
                        // index 2 the third history row is the one passed to the number dialog.
                        cursor.moveToPosition(mSelectedPhoneNumber);
                        String number  = cursor.getString(cursor.getColumnIndex("phoneNumber"));
                        Log.d(TAG, "showNumberHistory - PositiveButton.onClick - mSelectedPhoneNumber: " + mSelectedPhoneNumber + " - " + number);
                        showMobilityPhoneNumberDialog(number);
                    }
                });

        builder.setNegativeButton(resources.getString(R.string.cancel),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        Log.d(TAG, "onClick cancel whichButton:" + whichButton);
                    }
                });
        // From here on alertDialog refers to this history dialog in place of the number dialog it
        // replaced.
        alertDialog = builder.show();
        // Save and Cancel have read the cursor by the time the dialog is dismissed.
        alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            public void onDismiss(DialogInterface dialog) {
                cursor.close();
            }
        });
    }
}
