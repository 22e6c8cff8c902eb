/*
 * Shows and edits the "Simultaneous Ring Personal" settings: an active checkbox, a two-choice
 * radio group for incoming calls, and a list of numbers fed by a cursor from
 * db.getAllSimRingNumbers(). onCreateView inflates the layout and onActivityCreated then creates
 * and opens db before showSimRingNumbers binds the widgets, so every handler depends on both steps
 * having run. Every change the user saves stores the new value, sets the "dirty" attribute to
 * "true" and then calls OCISession.write(). Number dialogs add, change or delete entries and
 * requery the shared cursor, a contact picker activity can feed a number back through
 * onActivityResult, and messageReceived redraws all widgets from db through updateSimRingSettings.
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
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

/**
 * Implements the radio group listener itself so showSimRingNumbers can register this fragment
 * directly on the incoming-calls group.
 */
public class ShowSimRingNumbersFragment extends Fragment implements RadioGroup.OnCheckedChangeListener {
    static final String TAG = "callcontrolSimRingFragment ";
    Context mContext;
    View mView=null;
    AlertDialog alertDialog = null;
    private ListView mSimRingList;
    /**
     * Cursor behind the list, set by populateSimRingList; the dialog handlers requery it and
     * onDestroy closes it, and it stays null if db returned no cursor.
     */
    private Cursor cursor;
    /**
     * Null until populateSimRingList builds it, so the first setAdapter call in showSimRingNumbers
     * still passes null.
     */
    SimpleCursorAdapter simRingAdapter = null;
    SharedPreferences sp = null;
    DB db = null;

    public long entryId;

    /**
     * Any non-null message triggers a full refresh, whatever msg.what holds; mView and db must
     * already be set, which happens in onCreateView and onActivityCreated.
     */
    public void messageReceived(Message msg){
        if (msg!=null)
            {
                //Message not empty
                Log.d(TAG,"messageReceived(), msg.what: " + msg.what);
                updateSimRingSettings();
            }
        else
            {
                Log.d(TAG,"messageReceived(), but not related to anywhere ");
            }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        Log.d(TAG,"onCreateOptionsMenu()");
        // Clearing first drops whatever items the menu already holds, so only the items from
        // R.menu.anywhere remain.
        menu.clear();
        inflater.inflate(R.menu.anywhere, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The add action opens the number dialog with an empty field and isNew true; every other
        // item goes to the superclass.
        if(item.getItemId()== R.id.action_add) {
            Log.d(TAG, "onOptionsItemSelected: action_add");
            showSimRingDialog("", true);
            return true;
        }
        Log.d(TAG,"onOptionsItemSelected: " + item.getItemId());
        return super.onOptionsItemSelected(item);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(TAG,"onCreateView()");
        mView= inflater.inflate(R.layout.simring, container, false);

        // Without this call the fragment's onCreateOptionsMenu and onOptionsItemSelected would not
        // be invoked.
        setHasOptionsMenu(true);
        return mView;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        Log.d(TAG,"onActivityCreated()");
        super.onActivityCreated(savedInstanceState);
        this.mContext = getContext();
        // db is created here rather than in onCreateView, so showSimRingNumbers, which needs both
        // mView and db, runs only after this line.
        this.db = new DB(getContext());
        db.open();
        showSimRingNumbers();
    }

    @Override
    public void onDestroy() {
        // the list's cursor goes with the screen; the shared database stays open
        if (cursor != null) cursor.close();
        super.onDestroy();
    }

    public void showSimRingNumbers() {
        Log.d(TAG,"showSimRingNumbers()");
        final CheckBox simRingActive = ((CheckBox)mView.findViewById(R.id.simring_active_checkbox));
        // The box is checked only when the stored value is exactly "true"; "True" or any other
        // string leaves it unchecked.
        simRingActive.setChecked((db.getAttributeValue("Simultaneous Ring Personal", "isActive").equals("true")));
        simRingActive.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // By the time onClick runs the checkbox has already toggled, so isChecked() gives
                // the new state to store.
                db.setAttributeValue("Simultaneous Ring Personal", "isActive", simRingActive.isChecked() ? "true" : "false");
                db.setAttributeValue("Simultaneous Ring Personal", "dirty", "true");
                Log.d(TAG, "simRingActive - Saved (" + db.getAttributeValue("Simultaneous Ring Personal", "isActive") + ")");
                OCISession.write();
            }
        });

        final RadioGroup simRingRadioGroup = ((RadioGroup) mView.findViewById(R.id.simring_incomingCalls_radiogroup));
        // The listener is attached before the setChecked calls below, so those calls can reach
        // onCheckedChanged; it stores nothing when the chosen value equals the stored one, so
        // setting the buttons from db causes no write.
        simRingRadioGroup.setOnCheckedChangeListener(this);
        RadioButton simRing_incomingCalls_DonotRingifonaCall = (RadioButton) mView.findViewById(R.id.simring_incomingCalls_DonotRingifonaCall);
        RadioButton simRing_incomingCalls_RingforallIncomingCalls = (RadioButton) mView.findViewById(R.id.simring_incomingCalls_RingforallIncomingCalls);
        // Each button is compared separately, so a stored value matching neither string leaves
        // both buttons unchecked.
        if (db.getAttributeValue("Simultaneous Ring Personal", "incomingCalls").equals("Do not Ring if on a Call"))
            simRing_incomingCalls_DonotRingifonaCall.setChecked(true);
        else
            simRing_incomingCalls_DonotRingifonaCall.setChecked(false);
        if (db.getAttributeValue("Simultaneous Ring Personal", "incomingCalls").equals("Ring for all Incoming Calls"))
            simRing_incomingCalls_RingforallIncomingCalls.setChecked(true);
        else
            simRing_incomingCalls_RingforallIncomingCalls.setChecked(false);

        this.mSimRingList = (ListView) mView.findViewById(R.id.simring_list);
        // simRingAdapter is still null on the first call; populateSimRingList sets the real
        // adapter once it has a cursor, and with no cursor the list keeps this null adapter.
        mSimRingList.setAdapter(simRingAdapter);
        mSimRingList.setOnItemClickListener(mSimRingListClickedHandler);
        populateSimRingList();
        // Shows a focus rectangle around the first item, even if not in touch mode
        mSimRingList.setFocusable(true);
        // Sets the item that is selected
        mSimRingList.setSelected(true);
        // Ensures that the current item is highlighted
        mSimRingList.setSelection(0);
        mSimRingList.requestFocus();
    }


    /**
     * With a cursor adapter the id passed to onItemClick is the row's "_id"; it is turned into the
     * phone number, because the dialog changes and deletes entries by number.
     */
    private AdapterView.OnItemClickListener mSimRingListClickedHandler = new AdapterView.OnItemClickListener() {
        public void onItemClick(AdapterView parent, View v, int position, long id) {
            Log.v(TAG, "mSimRingListClickedHandler.onItemClick()");
            showSimRingDialog(db.getSimRingNumberById(id), false);
        }
    };

    /**
     * number fills the field and, for an existing entry, is also the key passed to
     * changeSimRingNumber and deleteSimRingNumber; isNew picks the Add or Save label, adds the
     * Delete button only when false, and allows the contact picker layout.
     */
    private void showSimRingDialog(final String number, final boolean isNew) {
        Log.v(TAG,"showSimRingDialog() number: " + number + ", isNew: " + isNew);
        android.app.AlertDialog.Builder alert = new android.app.AlertDialog.Builder(getContext());

        alert.setTitle(R.string.number);

        LinearLayout layout = new LinearLayout(getContext());
        LayoutInflater factory  = getLayoutInflater();
        View dialogView;

        // The picker layout is used only when callcontrolTabBar.showContactPicker is set and the
        // entry is new; editing an existing number never shows the picker button.
        if (callcontrolTabBar.showContactPicker && isNew)
        {
            dialogView = factory.inflate(R.layout.dialog_row_edittext_with_contact_picker_button, null);
        } else
        {
            dialogView = factory.inflate(R.layout.dialog_row_edittext, null);
        }

        // the contact picker button only exists in the contact picker layout
        ImageButton contact_picker_button = (ImageButton) dialogView.findViewById(R.id.dialog_row_contact_picker_button);
        if (contact_picker_button != null)
        {
            contact_picker_button.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v)
                {
                    Log.d(TAG,"contact_picker_button clicked - trying startActivityForResult(intent, TAG_SIMULTANEOUS_RING_PERSONAL);");

                    // first dismiss ourselves
                    if (alertDialog != null)
                        alertDialog.dismiss();

                    callcontrolTabBar.stayConnected = true;
                    Intent intent = new Intent(getContext(), ContactPicker.class);
                    intent.putExtra("requestCode", Settings.TAG_SIMULTANEOUS_RING_PERSONAL);
                    // the support library carries request codes of 16 bits only
                    startActivityForResult(intent, Settings.TAG_SIMULTANEOUS_RING_PERSONAL & 0xFFFF);
                }
            });
        } else
        { Log.e(TAG,"showSimRingDialog(), could not find a favorite_button in view");}

        // now find the phone number EditText box
        final EditText phoneNumber = (EditText) dialogView.findViewById(R.id.dialog_row_editnumber);

        Resources res = getResources();
        phoneNumber.setInputType(InputType.TYPE_CLASS_PHONE);
        // For a new entry number is "", so the field starts empty and shows the hint.
        phoneNumber.setText(number);
        phoneNumber.setHint(R.string.number);
        layout.addView(dialogView);

        alert.setView(layout);

        alert.setPositiveButton(res.getString(isNew? R.string.add:R.string.save), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                String input = phoneNumber.getEditableText().toString();

                // With empty input nothing is stored and OCISession.write() is not called; the
                // dialog just closes, and removing an entry happens only through the Delete
                // button.
                if (input.length() > 0) {

                    if (isNew){
                        Log.d(TAG, "PositiveButton - adding number: " + input);
                        // New numbers are added with an empty second argument.
                        db.addSimRingNumber(input, "");
                    }
                    else {
                        Log.d(TAG, "PositiveButton - changing number: " + number + " to " + input);
                        db.changeSimRingNumber(number, input);
                    }
                    db.setAttributeValue("Simultaneous Ring Personal", "dirty", "true");
                    // Assumes populateSimRingList produced a cursor; requery reloads the rows and
                    // notifyDataSetChanged then redraws the list.
                    cursor.requery();
                    simRingAdapter.notifyDataSetChanged();
                    OCISession.write();
                }
                else {
                    Log.d(TAG, "PositiveButton - deleting number: " + number);
                }
            }
        });

        // Delete is offered only when editing, since a new entry has no stored number to remove.
        if (!isNew) {
            alert.setNeutralButton(res.getString(R.string.delete), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    Log.d(TAG, "onClick delete whichButton:" + whichButton);
                    db.deleteSimRingNumber(number);
                    db.setAttributeValue("Simultaneous Ring Personal", "dirty", "true");
                    // The requery tells the adapter, so the deleted number leaves the list.
                    cursor.requery();
                    OCISession.write();
                }
            });
        }

        alert.setNegativeButton(res.getString(R.string.cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                Log.d(TAG,"onClick cancel whichButton:" + whichButton);
            }
        });

        // The shown dialog is kept so the contact picker button can dismiss it; each call replaces
        // the previous reference.
        alertDialog = alert.show();
    }

    /**
     * A number picked in the contact picker reopens the add dialog with it.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        Log.d(TAG, "onActivityResult, requestCode: " + requestCode + ", resultCode: " + resultCode);
        // requestCode is not checked here: any OK result with a "phoneNumber" extra reopens the
        // add dialog prefilled with that number, while a cancelled result or one lacking the extra
        // does nothing.
        if (resultCode == Activity.RESULT_OK && intent != null && intent.hasExtra("phoneNumber"))
            showSimRingDialog(intent.getStringExtra("phoneNumber"), true);
    }

    private void populateSimRingList() {
        // Each call replaces the cursor field and builds a new adapter around it.
        cursor = db.getAllSimRingNumbers();

        // pass it to the adapter to populate the view
        if (cursor !=null) {
            Log.v(TAG,"populateSimRingList() cursor.getCount():" + cursor.getCount());
            // The "_id" column is mapped to the number TextView and "phoneNumber" to the row
            // button; the ViewBinder below overrides both bindings.
            String[] from = new String[] { "_id", "phoneNumber" };
            int[] to = new int[] { R.id.simring_row_number, R.id.simring_row_button };

            simRingAdapter = new SimpleCursorAdapter(getContext(),
                    R.layout.simring_row, cursor, from, to);

            simRingAdapter.setViewBinder(new SimpleCursorAdapter.ViewBinder() {
                public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
                    // columnIndex is the position in the cursor, so case 0 assumes "_id" is the
                    // first column and case 1 the second; for a row with _id 3 and phoneNumber
                    // "12345", the TextView gets "12345" and the button is left as inflated.
                    switch (columnIndex) {
                        case 0:
                            TextView number = (TextView) view;
                            int phoneNumberIdx = cursor.getColumnIndex("phoneNumber");
                            number.setText(cursor.getString(phoneNumberIdx));
                            return true;
                        case 1:
                            return true;
                    }
                    // Returning false leaves any other column to the adapter's default binding.
                    return false;
                }
            });

            mSimRingList.setAdapter(simRingAdapter);
        } else {
            Log.v(TAG,"populateSimRingList() cursor is null - no numbers");
        }
    }


    /**
     * Maps the checked button to the stored string: only the "Do not Ring" button gives "Do not
     * Ring if on a Call", and any other id, such as -1 when the group is cleared, gives "Ring for
     * all Incoming Calls".
     */
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        if (group.getId() == R.id.simring_incomingCalls_radiogroup)
        {
            String simRing_incomingCalls = "Ring for all Incoming Calls";
            if (checkedId == R.id.simring_incomingCalls_RingforallIncomingCalls) simRing_incomingCalls = "Ring for all Incoming Calls";
            if (checkedId == R.id.simring_incomingCalls_DonotRingifonaCall) simRing_incomingCalls = "Do not Ring if on a Call";

            // Writing only on a real difference keeps the programmatic setChecked calls in
            // showSimRingNumbers and updateSimRingSettings from marking the settings dirty.
            if (simRing_incomingCalls.equals(db.getAttributeValue("Simultaneous Ring Personal", "incomingCalls")))
            {
                // no change here
                Log.v(TAG,"onCheckedChanged() - incomingCalls, no change (" + simRing_incomingCalls + ")");
            } else {
                Log.v(TAG,"onCheckedChanged() - incomingCalls, changing from" + db.getAttributeValue("Simultaneous Ring Personal", "incomingCalls") + " to " + simRing_incomingCalls);
                db.setAttributeValue("Simultaneous Ring Personal", "incomingCalls", simRing_incomingCalls);
                db.setAttributeValue("Simultaneous Ring Personal", "dirty", "true");
                OCISession.write();
            }
        }

    }

    /**
     * Re-reads every widget from db without re-attaching listeners; the null checks cover a
     * message that arrives before populateSimRingList has built the cursor and adapter.
     */
    private void updateSimRingSettings() {
        //update adapter
        if (null != this.cursor){
            this.cursor.requery();
        }
        if (null != this.simRingAdapter){
            this.simRingAdapter.notifyDataSetChanged();
        }

        //update checkbox
        CheckBox simRingActive = ((CheckBox)mView.findViewById(R.id.simring_active_checkbox));
        if (simRingActive != null) {
            // setChecked does not fire the checkbox's OnClickListener, so this refresh stores
            // nothing.
            simRingActive.setChecked((db.getAttributeValue("Simultaneous Ring Personal", "isActive").equals("true")));
        }

        //update radio buttons
        RadioButton simRing_incomingCalls_DonotRingifonaCall = (RadioButton) mView.findViewById(R.id.simring_incomingCalls_DonotRingifonaCall);
        RadioButton simRing_incomingCalls_RingforallIncomingCalls = (RadioButton) mView.findViewById(R.id.simring_incomingCalls_RingforallIncomingCalls);
        // As in showSimRingNumbers, the radio changes pass through onCheckedChanged, which finds
        // the value unchanged and stores nothing.
        if (simRing_incomingCalls_DonotRingifonaCall != null) {
            if (db.getAttributeValue("Simultaneous Ring Personal", "incomingCalls").equals("Do not Ring if on a Call"))
                simRing_incomingCalls_DonotRingifonaCall.setChecked(true);
            else
                simRing_incomingCalls_DonotRingifonaCall.setChecked(false);
        }
        if (simRing_incomingCalls_RingforallIncomingCalls != null) {
            if (db.getAttributeValue("Simultaneous Ring Personal", "incomingCalls").equals("Ring for all Incoming Calls"))
                simRing_incomingCalls_RingforallIncomingCalls.setChecked(true);
            else
                simRing_incomingCalls_RingforallIncomingCalls.setChecked(false);
        }

    }
}
