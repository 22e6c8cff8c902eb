/*
 * Lists alternate call locations from a local database, edits them, and pushes each change out
 * through OCISession.write(). onActivityCreated opens the database and preferences, then calls
 * updateView. updateView binds the ring-all checkbox and the dial-method spinner to stored
 * attributes and rebuilds the location list through populateAnywhereLocationList. Tapping a row,
 * or the add menu action, opens showAnywhereLocationDialog, whose save and delete buttons mark the
 * location dirty and write it back. messageReceived re-runs updateView, so db, sp and mView must
 * already be set when it is called.
 */
package com.dalrivio.callcontrol;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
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
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

public class ShowAnywhereLocationsFragment extends Fragment {
    static final String TAG = "AnywhereFragment ";
    Context mContext;
    public long entryId;
    View mView = null;
    AlertDialog alertDialog = null;
    /**
     * Stays null until populateAnywhereLocationList builds an adapter, and is replaced by a new
     * one on every refresh.
     */
    SimpleCursorAdapter anywhereAdapter = null;
    SharedPreferences sp = null;
    private ListView mAnywhereLocationList;
    /**
     * Owned by this fragment: populateAnywhereLocationList closes the previous cursor before
     * storing the next one.
     */
    private Cursor cursor;
    /**
     * Created and opened in onActivityCreated; every read and write of attributes and locations in
     * this class goes through it.
     */
    DB db = null;
    // Called when an item in the list of locations is clicked
    private AdapterView.OnItemClickListener mAnywhereListClickedHandler = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView parent, View itemView, int position, long id) {
            Log.v(TAG, "mAnywhereListClickedHandler.onItemClick()");
            // The id is the row's _id value from the list cursor; it is turned back into a phone
            // number because the dialog looks locations up by number.
            String number = db.getAnywhereLocationNumberById(id);

            showAnywhereLocationDialog(number, false);
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(TAG, "onCreateView()");
        mView = inflater.inflate(R.layout.anywhere, container, false);
        // Without this, onCreateOptionsMenu and onOptionsItemSelected are not called for this
        // fragment.
        setHasOptionsMenu(true);
        return mView;
    }

    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        Log.d(TAG, "onCreateOptionsMenu()");
        // Clearing first drops any items already in the shared menu, so only this fragment's menu
        // remains.
        menu.clear();
        inflater.inflate(R.menu.anywhere, menu);
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_add) {
            Log.d(TAG, "onOptionsItemSelected: action_add");

            // An empty number with isNew set opens a blank add dialog instead of looking up an
            // existing location.
            showAnywhereLocationDialog("", true);

            CheckBox ringAllCheckbox = (CheckBox) mView.findViewById(R.id.anywhere_ringall_checkbox);
            if (ringAllCheckbox != null) {
                // The attribute is stored as the text "true" or "false", so only an exact "true"
                // checks the box.
                ringAllCheckbox.setChecked(db.getAttributeValue("BroadWorks Anywhere", "alertAllLocationsForClickToDialCalls").equals("true"));
            }
            return true;
        } else {
            Log.d(TAG, "onOptionsItemSelected: " + item.getItemId());
        }
        return super.onOptionsItemSelected(item);
    }


    // Called when the host activity has been created.
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        Log.d(TAG, "onActivityCreated()");
        super.onActivityCreated(savedInstanceState);

        // The database is opened here rather than in onCreateView, and mView already exists by
        // now, so updateView can look up views and read attributes straight away.
        mContext = this.getContext();
        db = new DB(this.getContext());
        db.open();

        // sp is read only in updateView, to check whether the "xsphostname" preference is
        // non-empty.
        sp = new ObscuredSharedPreferences(
                mContext, mContext.getSharedPreferences(
                mContext.getPackageName(),
                Context.MODE_PRIVATE)
        );
        updateView();
    }

    public void messageReceived(Message msg) {
        // Any non-null message triggers a full refresh whatever its what value is; a null message
        // changes nothing.
        if (msg != null) {
            Log.d(TAG, "messageReceived(), msg.what: " + msg.what);
            updateView();
        } else {
            Log.d(TAG, "messageReceived(), but not related to anywhere ");
        }
    }

    /*
     * The view contents depend on user database values, and is updated via updateView().
     * This method is called when the fragment starts, and by messageReceived() in response
     * to changes elsewhere in the app.
     */
    private void updateView() {
        final CheckBox alertAllLocationsForClickToDialCalls = (CheckBox) mView.findViewById(R.id.anywhere_ringall_checkbox);
        // Re-reading the stored value on every refresh keeps the box in step with changes made
        // elsewhere.
        alertAllLocationsForClickToDialCalls.setChecked(db.getAttributeValue("BroadWorks Anywhere", "alertAllLocationsForClickToDialCalls").equals("true"));
        alertAllLocationsForClickToDialCalls.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                db.setAttributeValue("BroadWorks Anywhere", "alertAllLocationsForClickToDialCalls", alertAllLocationsForClickToDialCalls.isChecked() ? "true" : "false");
                // The dirty flag is set together with the value, so the write that follows sees
                // this attribute group as changed.
                db.setAttributeValue("BroadWorks Anywhere", "dirty", "true");
                Log.d(TAG, "alertAllLocationsForClickToDialCalls - Saved (" + db.getAttributeValue("BroadWorks Anywhere", "alertAllLocationsForClickToDialCalls") + ")");
                OCISession.write();
            }
        });

        final Spinner anywhere_dialmethod = (Spinner) mView.findViewById(R.id.anywhere_dialmethod);
        if (anywhere_dialmethod != null) {
            final String serverSWVersion = db.getAttributeValue("Server version", "version");
            // The spinner stays visible only when all three hold: the server version text starts
            // with "2", isHostedByRoutIT returns true, and xsphostname is non-empty. A version of
            // "19.0" or a blank hostname hides both the spinner and its header.
            if (serverSWVersion != null && serverSWVersion.startsWith("2") && OCISession.isHostedByRoutIT(getContext()) && !"".equals(sp.getString("xsphostname", ""))) {
                String anywhereAttributeValue = db.getAttributeValue("BroadWorks Anywhere", "A_anywhere_dialmethod");
                // Any stored value other than "Callback", including an empty one, selects position
                // 1.
                if (anywhereAttributeValue.equals("Callback")) {
                    anywhere_dialmethod.setSelection(0);
                } else {
                    anywhere_dialmethod.setSelection(1);
                }

            } else {
                // The Anywhere dial method can only be controlled on ROUTIT networks running 2.x server
                anywhere_dialmethod.setVisibility(View.GONE);
                TextView v = (TextView) mView.findViewById(R.id.anywhere_dialmethod_header);
                if (v != null) {
                    v.setVisibility(View.GONE);
                }
            }

            // The listener is attached even when the spinner has been hidden.
            anywhere_dialmethod.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> arg0, View v, int position, long id) {
                    Log.v(TAG, "AnywhereDialmethodOnItemSelectedListener().onItemSelected v.getId()=" + v.getId() + " tag=" + v.getTag() + " position=" + position);
                    // A position other than 0 or 1 leaves this empty, and the empty string is
                    // stored.
                    String dialMethod = "";
                    switch (position) {
                        case 0:
                            dialMethod = "Callback";
                            break;
                        case 1:
                            dialMethod = "Callthrough";
                            break;
                    }
                    db.setAttributeValue("BroadWorks Anywhere", "A_anywhere_dialmethod", dialMethod);
                    // Callthrough needs at least one active location. For example, choosing
                    // position 1 with getActiveAnywhereLocationCount() at 0 stores Callthrough,
                    // then resets the spinner to 0, stores Callback and shows a toast. If position
                    // 0 is reported again, that call stores Callback and does not revert anything.
                    if ((db.getAttributeValue("BroadWorks Anywhere", "A_anywhere_dialmethod").equals("Callthrough") && db.getActiveAnywhereLocationCount() < 1)) {

                        anywhere_dialmethod.setSelection(0);
                        db.setAttributeValue("BroadWorks Anywhere", "A_anywhere_dialmethod", "Callback");
                        Toast.makeText(getContext(), R.string.anywhere_callthrough_requires_location, Toast.LENGTH_SHORT).show();
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> arg0) {
                    Log.v(TAG, "AnywhereDialmethodOnItemSelectedListener.onNothingSelected()");
                }
            });
        }

        mAnywhereLocationList = (ListView) mView.findViewById(R.id.anywhereList);
        mAnywhereLocationList.setAdapter(anywhereAdapter);
        mAnywhereLocationList.setOnItemClickListener(mAnywhereListClickedHandler);
        // The adapter is rebuilt here, so each updateView also reloads the list from the database.
        populateAnywhereLocationList();
    }

    // Create and populate a ListView of Locations
    private void populateAnywhereLocationList() {
        // Each refresh closes the cursor field's old cursor, replaces it and builds a new adapter
        // over it.
        if (cursor != null) cursor.close();
        cursor = db.getAllAnywhereLocations();
        Log.v(TAG, "populateAnywhereLocationList() cursor.getCount():" + cursor.getCount());
        // Only seven names are given here, and three view ids follow. SimpleCursorAdapter pairs
        // them by position, so only _id, description and isActive are bound, to the description,
        // details and button views.
        String[] fromFieldNames = new String[]{"_id", "description", "isActive", "broadworksCallControl", "useDiversionInhibitor", "answerConfirmationRequired", "phoneNumber"};
        // The binder below tests columnIndex 0, 1 and 2, which match these three views only while
        // the cursor returns _id, description and isActive as its first three columns.
        int[] toViewIDs = new int[]{R.id.anywhere_location_description, R.id.anywhere_location_details, R.id.anywhere_location_row_button};

        anywhereAdapter = new SimpleCursorAdapter(
                this.getContext(), // The current context
                R.layout.anywhere_location_row, // The row layout defined in anywhere_location_row.xml
                cursor,                             // The cursor with all Locations
                fromFieldNames,                     // Database column names
                toViewIDs);                         // UI View IDs
        anywhereAdapter.setViewBinder(new SimpleCursorAdapter.ViewBinder() {
            @Override
            public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
                // Returning true tells the adapter the view is handled; returning false lets
                // SimpleCursorAdapter apply its default binding.
                boolean stringSet = false;
                Resources r = getResources();

                // Indexes are looked up by name, so the text shown does not depend on which column
                // the view was paired with.
                int descriptionColIndex = cursor.getColumnIndex("description");
                int isActiveColIndex = cursor.getColumnIndex("isActive");
                int phoneNumberColIndex = cursor.getColumnIndex("phoneNumber");

                if (columnIndex == 0) {
                    String s = cursor.getString(descriptionColIndex);

                    TextView descriptionView = (TextView) view;
                    // An empty or null description falls back to the phone number: a row with
                    // description "" and number "0201234" shows "0201234".
                    if (s != null && s.length() > 0) {
                        descriptionView.setText(s);
                    } else {
                        descriptionView.setText(cursor.getString(phoneNumberColIndex));
                    }
                    stringSet = true;
                } else if (columnIndex == 1) {
                    String s = cursor.getString(isActiveColIndex);
                    TextView detailView = (TextView) view;
                    // Only the exact text "false" selects the inactive wording; any other value is
                    // shown as active.
                    if (s.equals("false")) {
                        // The phone number fills the placeholder in the chosen format string.
                        detailView.setText(String.format(r.getString(R.string.anywhere_location_isnotactive), cursor.getString(phoneNumberColIndex)));
                    } else {
                        detailView.setText(String.format(r.getString(R.string.anywhere_location_isactive), cursor.getString(phoneNumberColIndex)));
                    }
                    stringSet = true;
                } else if (columnIndex == 2) {
                    // The row button needs no value; mark it as handled
                    stringSet = true;
                }

                return stringSet;
            }
        });

        // The list switches to the new adapter, and the click listener is attached again with it.
        mAnywhereLocationList.setAdapter(anywhereAdapter);
        mAnywhereLocationList.setOnItemClickListener(mAnywhereListClickedHandler);
    }

    /*
     * showAnywhereLocationDialog()
     * @param   String phoneNumber - phone number of Alt Loc
     * @param   boolean isNew - true to add a new Alt Loc
     *
     * If the Alt Loc is new or in the database, shows an AlertDialog with
     * check boxes, save button, delete button (existing only), cancel button.
     */
    private void showAnywhereLocationDialog(final String phoneNumber, final boolean isNew) {
        AnywhereLocation al;
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(
                getContext());

        // For a new location the object starts empty; otherwise it is loaded by phone number and
        // may come back null when no row matches.
        if (isNew) {
            dialogBuilder.setTitle(R.string.add_anywhere_location);
            al = new AnywhereLocation();
        } else {
            dialogBuilder.setTitle(R.string.anywhere_location);
            al = db.getAnywhereLocation(phoneNumber);
        }

        View dialogView;
        LayoutInflater inflater = getLayoutInflater();
        // Inflated without a parent because the dialog takes ownership of the view through
        // setView.
        dialogView = inflater.inflate(R.layout.anywhere_edit_location, null);

        if (al != null) {
            final EditText descriptionEditor = (EditText) dialogView.findViewById(R.id.anywhere_row_description);
            final EditText numberEditor = (EditText) dialogView.findViewById(R.id.anywhere_row_number);
            Resources r = getResources();

            numberEditor.setInputType(InputType.TYPE_CLASS_PHONE);
            descriptionEditor.setInputType(InputType.TYPE_CLASS_TEXT);

            // For an existing location the number field is disabled, because the number is the key
            // used to look the location up.
            numberEditor.setText(phoneNumber);
            if (!isNew) {
                numberEditor.setEnabled(false);
            }

            descriptionEditor.setText(al.description);

            final CheckBox isActive = (CheckBox) dialogView.findViewById(R.id.anywhere_row_active);
            isActive.setText(R.string.enable);
            // The flags are stored as "true"/"false" text, and each checkbox mirrors one of them.
            isActive.setChecked(al.isActive.equals("true"));

            final CheckBox answerConfirmationRequired = (CheckBox) dialogView.findViewById(R.id.anywhere_row_answerConfirmationRequired);
            answerConfirmationRequired.setText(R.string.answerConfirmationRequired);
            answerConfirmationRequired.setChecked(al.answerConfirmationRequired.equals("true"));

            final CheckBox useDiversionInhibitor = (CheckBox) dialogView.findViewById(R.id.anywhere_row_useDiversionInhibitor);
            useDiversionInhibitor.setText(R.string.useDiversionInhibitor);
            useDiversionInhibitor.setChecked(al.useDiversionInhibitor.equals("true"));

            final CheckBox broadworksCallControl = (CheckBox) dialogView.findViewById(R.id.anywhere_row_broadworksCallControl);
            broadworksCallControl.setText(R.string.broadworksCallControl);
            broadworksCallControl.setChecked(al.broadworksCallControl.equals("true"));

            dialogBuilder.setView(dialogView);

            // Setting callback for button labeled r.getString(R.string.save)
            final AnywhereLocation finalAl = al;
            dialogBuilder.setPositiveButton(r.getString(R.string.save), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    Resources r = getResources();
                    // The editors are read when the button is clicked, so these values include
                    // whatever the user typed in the dialog.
                    String phoneNumber = numberEditor.getEditableText().toString();
                    String description = descriptionEditor.getEditableText().toString();

                    Log.d(TAG, "onClick() save - number: " + phoneNumber + " description: " + description + " isActive: " + (isActive.isChecked() ? "true" : "false") + ", answerConfirmationRequired: " + (answerConfirmationRequired.isChecked() ? "true" : "false"));
                    // Both fields must be non-empty. A number with an empty description, for
                    // example, saves nothing and only shows a toast.
                    if (description.length() > 0 && phoneNumber.length() > 0) {
                        finalAl.description = description;
                        finalAl.phoneNumber = phoneNumber;
                        finalAl.isActive = isActive.isChecked() ? "true" : "false";
                        finalAl.answerConfirmationRequired = answerConfirmationRequired.isChecked() ? "true" : "false";
                        finalAl.useDiversionInhibitor = useDiversionInhibitor.isChecked() ? "true" : "false";
                        finalAl.broadworksCallControl = broadworksCallControl.isChecked() ? "true" : "false";
                        // Every save sets dirty to "true" before writing, whether the location is
                        // being added or updated.
                        finalAl.dirty = "true";

                        if (isNew) {
                            // Duplicates are detected by phone number. When a row already exists
                            // nothing is added, but OCISession.write() below still runs.
                            if (db.getAnywhereLocation(finalAl.phoneNumber) == null) {
                                // Doesn't exist, so add it
                                finalAl.action = "create";
                                db.addAnywhereLocation(finalAl);
                                Log.d(TAG, "db.addAnywhereLocation(" + finalAl.phoneNumber + ");");
                            } else {
                                Toast.makeText(getContext(), String.format(r.getString(R.string.anywhere_location_exists, finalAl.phoneNumber)), Toast.LENGTH_SHORT).show();
                            }
                        } else {
                            db.updateAnywhereLocation(finalAl);
                        }
                        // The list is not rebuilt here, so a saved location appears in it only
                        // when updateView runs again.
                        OCISession.write();
                    } else {
                        Toast.makeText(getContext(), R.string.anywhere_location_empty_description, Toast.LENGTH_SHORT).show();
                        Log.e(TAG, "onClick() save aborted - description cannot be blank");
                    }
                }
            });

            if (!isNew) {
                // Setting callback for button labeled r.getString(R.string.delete)
                dialogBuilder.setNeutralButton(r.getString(R.string.delete), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        Log.d(TAG, "onClick delete whichButton:" + whichButton);
                        // The row is not removed from the database: it is updated with action
                        // "delete" and marked dirty, and the list keeps it until the next refresh.
                        finalAl.dirty = "true";
                        finalAl.action = "delete";
                        db.updateAnywhereLocation(finalAl);
                        OCISession.write();
                    }
                });
            }
            // Setting callback for button labeled r.getString(R.string.cancel)
            dialogBuilder.setNegativeButton(r.getString(R.string.cancel), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    // Cancel only logs; the edits made in the dialog are dropped.
                    Log.d(TAG, "onClick cancel whichButton:" + whichButton);
                }
            });
            // alertDialog holds the last dialog shown; each call replaces the reference.
            alertDialog = dialogBuilder.show();
        } else {
            Resources r = getResources();
            // Reached only when an existing location lookup returns null; the toast reports the
            // number that was searched for.
            Toast.makeText(getContext(), String.format(r.getString(R.string.anywhere_location_notfound), phoneNumber), Toast.LENGTH_SHORT).show();
        }
    }
}
