/*
 * Lets the user view and edit a list of phone numbers that DB stores under Selective Call
 * Acceptance. Once onCreateView has built the layout and onActivityCreated has opened the
 * database, updateView loads every number into a ListView through a cursor and a
 * SimpleCursorAdapter, and messageReceived repeats that load. Tapping a row or the add menu item
 * opens one dialog that adds, changes or deletes a number. Each stored change marks the Selective
 * Call Acceptance attribute dirty, calls OCISession.write() and requeries the shared cursor so the
 * list refreshes.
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
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

public class ShowDNDExceptionsFragment extends Fragment {
    static final String TAG = "callcontrolDNDExceptionsFragment ";
    Context mContext;

    View mView = null;
    AlertDialog alertDialog = null;
    /**
     * Rebuilt on every populateExceptionsList call, and null until the first query returns a
     * non-null cursor.
     */
    SimpleCursorAdapter exceptionListAdapter = null;

    private ListView mExceptionsList;

    SharedPreferences sp = null;
    /**
     * Opened in onActivityCreated; every list load and dialog button goes through it, so all of
     * them need that callback to have run first.
     */
    DB db = null;

    /**
     * Any non-null message triggers a full reload of the list; its what value only goes to the
     * log.
     */
    public void messageReceived(Message msg) {
    	// new message received 
    	if (msg != null) {
            Log.d(TAG,"messageReceived(), msg.what: " + msg.what);	
    		updateView();
    	}
    	else {
            Log.d(TAG,"messageReceived(), but not related to anywhere ");	
    	}
    }

    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        Log.d(TAG,"onCreateOptionsMenu()");
        // Clearing first drops items that other components already added, so the menu holds just
        // the items from vamo_dnd_exception.
        menu.clear();
        inflater.inflate(R.menu.vamo_dnd_exception, menu);
    }

    public boolean onOptionsItemSelected (MenuItem item) {
        if (item.getItemId() == R.id.action_add) {
            Log.d(TAG, "onOptionsItemSelected: action_add");
            // An empty number with isNew true makes the dialog show the add label and leave out
            // the delete button.
            showDNDExceptionDialog("", true);
        } else {
            Log.d(TAG, "onOptionsItemSelected: " + item.getItemId());
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        Log.d(TAG,"onCreateView()");
        mView = inflater.inflate(R.layout.vamo_dnd_exceptions, parent, false);
    	// Without this call, onCreateOptionsMenu and onOptionsItemSelected are never invoked for
    	// this fragment.
    	setHasOptionsMenu(true);
        return mView;
    }


    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        Log.d(TAG,"onActivityCreated()");
        super.onActivityCreated(savedInstanceState);

        mContext = getContext();
        db = new DB(getContext());
        db.open();
        sp = new ObscuredSharedPreferences(
                mContext, mContext.getSharedPreferences(mContext.getPackageName(), Context.MODE_PRIVATE));

        // mView was set in onCreateView, which runs before this callback, so updateView can find
        // the list inside it.
        updateView();
    }

    //--------------------------------------------------------------------------------------------
    private void updateView() {
        Log.d(TAG,"updateView()");
        mExceptionsList = (ListView) mView.findViewById(R.id.vamo_exceptions_list);
        // Binds the previous adapter, or null on the first call; populateExceptionsList then swaps
        // in a fresh adapter when the query returns a cursor.
        mExceptionsList.setAdapter(exceptionListAdapter);
        mExceptionsList.setOnItemClickListener(mExceptionsListClickedHandler);
        populateExceptionsList();
        mExceptionsList.setFocusable(true);
        mExceptionsList.setSelected(true);
        // Moves the selection and focus to the first row after each reload.
        mExceptionsList.setSelection(0);
        mExceptionsList.requestFocus();
    }

    // List handler
    private AdapterView.OnItemClickListener mExceptionsListClickedHandler = new AdapterView.OnItemClickListener() {
        // The id is the row's _id value, which getSCANumberById maps back to the stored number;
        // that number is what the dialog then changes or deletes.
        public void onItemClick(AdapterView parent, View v, int position, long id) {
            Log.v(TAG, "mExceptionsListClickedHandler.onItemClick(), id:" + id + " number: " + db.getSCANumberById(id));
            showDNDExceptionDialog(db.getSCANumberById(id), false);
        }
    };

    /**
     * isNew picks the positive button label, add or save, and decides whether a delete button
     * appears; number is the existing value being edited and is empty when adding.
     */
    private void showDNDExceptionDialog(String number, boolean isNew) {
        AlertDialog.Builder alert = new AlertDialog.Builder(this.getContext());
        alert.setTitle(R.string.number);

        LinearLayout layout = new LinearLayout(this.getContext());
        LayoutInflater inflater = this.getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.dialog_row_edittext, null);
        final EditText dndExceptionPhoneNumber = (EditText) dialogView.findViewById(R.id.dialog_row_editnumber);
        final Resources res = getResources();

        dndExceptionPhoneNumber.setInputType(InputType.TYPE_CLASS_PHONE);
        dndExceptionPhoneNumber.setText(number);
        dndExceptionPhoneNumber.setHint(R.string.number);
        alert.setView(dialogView);

        alert.setPositiveButton(res.getString(isNew? R.string.add:R.string.save), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog,int whichButton) {
                String input = dndExceptionPhoneNumber.getEditableText().toString();
                // For example, editing 555 to 556 calls changeSCANumber with 555 and 556, then
                // marks the attribute dirty and writes the session.
                if (input.length() > 0) {
                    if (isNew) {
                        Log.e(TAG, "PositiveButton - adding number: " + input);
                        db.addSCANumber(input);
                    }
                    else {
                        Log.e(TAG, "PositiveButton - changing number: " + number + " to " + input);
                        db.changeSCANumber(number, input);
                    }
                    // This dirty flag and the OCISession.write() call follow every stored change,
                    // both here and in the delete button.
                    db.setAttributeValue("Selective Call Acceptance","dirty","true");
                    OCISession.write();
                    updateExceptionsList();
                }
                else {
                    Log.e(TAG, "PositiveButton - deleting number: " + number);
                }

                updateExceptionsList();
            }
        });

        // Only an existing entry can be deleted, so the neutral button is added just when editing.
        if (!isNew) {
            alert.setNeutralButton(res.getString(R.string.delete), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    Log.e(TAG, "onClick delete whichButton:" + whichButton);
                    db.deleteSCANumber(number);
                    db.setAttributeValue("Selective Call Acceptance","dirty","true");
                    OCISession.write();
                    updateExceptionsList();
                }
            });
        }

        // Cancel only logs the click; the dialog closes and nothing is stored.
        alert.setNegativeButton(res.getString(R.string.cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                Log.e(TAG, "onClick cancel whichButton:" + whichButton);
            }
        });

        alert.show();
    }

    private Cursor cursor;
    /**
     * Refreshes in place instead of rebuilding: requery reloads the current cursor, the adapter
     * stays bound to that cursor and shows the new rows, and the notify call redraws the list.
     */
    private void updateExceptionsList () {
        if (cursor != null) {
            cursor.requery();
        }

        if (exceptionListAdapter != null) {
            exceptionListAdapter.notifyDataSetChanged();
        }
    }

    private void populateExceptionsList () {
        // the old adapter's cursor is closed; the new adapter below replaces that adapter
        if (cursor != null) cursor.close();
        // The new cursor replaces the old one in the field, so a later updateExceptionsList
        // requeries this one; a null result leaves the list with whatever adapter it already had.
        cursor = db.getAllSCANumbers();

        if (cursor != null) {
            Log.v(TAG, "populateExceptionsList() cursor.getCount():" + cursor.getCount());

            // Only one view id is given, so just the first field, _id, maps to the row's number
            // view, and the binder below writes the phoneNumber text into that view instead.
            String fieldnames[] = {"_id", "phoneNumber"};
            int viewIds[] = {R.id.vamo_dnd_exception_row_number};

            exceptionListAdapter = new SimpleCursorAdapter(this.getContext(), R.layout.vamo_dnd_exception_row, cursor, fieldnames, viewIds);

            exceptionListAdapter.setViewBinder(new SimpleCursorAdapter.ViewBinder() {
                public boolean setViewValue(View aView, Cursor aCursor, int aColumnIndex) {
                    boolean result = false;
                    // aColumnIndex is the cursor index of the mapped column; returning false for
                    // other columns leaves them to the adapter's default text binding.
                    if (aColumnIndex == 0) {
                        // Show the phone number in the row
                        String number = aCursor.getString(aCursor.getColumnIndex("phoneNumber"));
                        TextView numberView = (TextView) aView;
                        numberView.setText(number);
                        result = true;
                    }
                    return result;
                }
            });
            // Needed because updateView set the previous adapter before this method built the new
            // one.
            mExceptionsList.setAdapter(exceptionListAdapter);
        }
        else {
            Log.v(TAG, "populateExceptionsList() cursor is null - no numbers");
        }
    }
}
