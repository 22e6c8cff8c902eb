/*
 * Displays one personal directory entry from the local DB and lets the user call it, transfer to
 * it, delete it, or return its number to a picker. onCreateView inflates mView, and
 * onActivityCreated reads the row for entryId, fills the name and number views and stores the
 * number as the number view's tag. update_view reads that tag and moves it onto the call and
 * transfer buttons while a call is active; otherwise it makes the number itself clickable.
 * callstate_changed reruns update_view on the UI thread. A single click listener handles every
 * tap, choosing what to do from mContactPickerMode and the view id.
 */
package com.dalrivio.callcontrol;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

/**
 * Shows one personal directory entry, selected by entryId. During a call it offers call and transfer
 * buttons; otherwise tapping the number places a call.
 */
public class ShowPersonalDirectoryEntryFragment extends Fragment {

    public static String TAG = "PersonalDirectoryEntry";

    /**
     * Row id passed to db.getPersonalDirectoryEntry in onActivityCreated. Nothing here reads it
     * from arguments, so it must be assigned before that callback runs.
     */
    public long entryId;

    Context mContext = null;

    View mView = null;

    SharedPreferences sp = null;

    DB db = null;

    boolean mIsVisibleToUser = false;

    /**
     * Set when shown in the contact picker: tapping the number hands it back instead of calling.
     */
    boolean mContactPickerMode = false;

    /**
     * Can be called from any thread, so it posts update_view to the UI thread. The
     * isAdded/isVisible guard skips fragments that are detached or hidden, where getActivity() or
     * the views would not be usable.
     */
    public void callstate_changed(){

        Log.d(TAG, "callstate_changed(), mIsVisibleToUser: " + mIsVisibleToUser + ", isAdded(): " + isAdded());
        if (isAdded() && isVisible()) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    update_view();
                }
            });
        }
    }

    @Override
    public void setUserVisibleHint (boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        mIsVisibleToUser = isVisibleToUser;
        Log.d(TAG, "setUserVisibleHint(), isVisibleToUser: " + isVisibleToUser);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        Log.d(TAG, "onCreateView()");

        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        mView = inflater.inflate(R.layout.personal_directory_entry, container, false);
        // Without this, onCreateOptionsMenu below would not be called and the host's search,
        // refresh and sort items would stay visible.
        setHasOptionsMenu(true);
        return mView;
    }

    /**
     * Takes null so it can be used with menus that lack one of the items.
     */
    void setVisibility(MenuItem item, boolean mode){
        if (item != null) {
            item.setVisible(mode);
        }
    }

    @Override
    public void onResume() {
        Log.d(TAG, "onResume()");
        super.onResume();
        mView.requestFocus();
    }

    @Override
    public void onAttach(Context context) {
        Log.d(TAG, "onAttach()");

        super.onAttach(context);
    }


    void update_view(){
        // Out of contact-picker mode the hosting activity must be a callcontrolTabBar, or the cast throws.
        Log.d(TAG, "update_view(), contactPickerMode: " + mContactPickerMode);

        // Buttons that have not been set up keep whatever visibility the layout gives them.
        ImageButton ic_call = (ImageButton) mView.findViewById(R.id.ic_call);
        ImageButton ic_transfer = (ImageButton) mView.findViewById(R.id.ic_transfer);
        TextView contact_number = (TextView) mView.findViewById(R.id.contactnumber);

        // If the layout lacks any of the three views, nothing is rewired and the view stays as it
        // was.
        if (ic_call != null && ic_transfer != null && contact_number != null) {
            // When mContactPickerMode is true, && stops the test before the cast, so picker mode
            // works in any host activity.
            if (!mContactPickerMode && ((callcontrolTabBar) getActivity()).inACall()) {
                ic_call.setVisibility(View.VISIBLE);
                // The tag is the number stored in onActivityCreated. Before that it is null, and a
                // tap only logs "could not find number".
                ic_call.setTag(contact_number.getTag());
                ic_call.setOnClickListener(button_click_handler);
                ic_transfer.setVisibility(View.VISIBLE);
                ic_transfer.setTag(contact_number.getTag());
                ic_transfer.setOnClickListener(button_click_handler);
                // While in a call, tapping the number does nothing, so the user must pick between
                // call and transfer.
                contact_number.setOnClickListener(null);
            } else {
                ic_call.setVisibility(View.GONE);
                ic_call.setOnClickListener(null);
                ic_transfer.setVisibility(View.GONE);
                ic_transfer.setOnClickListener(null);
                contact_number.setOnClickListener(button_click_handler);
            }
        } else {
          Log.d (TAG, "update_view() ic_call/ic_transfer not found");
        }

    }

    /**
     * Only hides items that the activity put in the menu; this fragment adds none.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        Log.d(TAG, "onCreateOptionsMenu()");
        if (menu != null) {
            setVisibility(menu.findItem(R.id.action_search), false);
            setVisibility(menu.findItem(R.id.action_refresh), false);
            setVisibility(menu.findItem(R.id.action_sortorder), false);
        }
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        Log.d(TAG, "onActivityCreated()");

        super.onActivityCreated(savedInstanceState);

        mContext = getContext();

        db = new DB(getContext());
        db.open();

        Cursor cursor = db.getPersonalDirectoryEntry(entryId);

        // A null cursor leaves the view empty and logs; the delete button and click handlers are
        // never wired.
        if (cursor != null) {
            cursor.moveToFirst();

            // Final because the delete listener captures it. Deletion is keyed by this name, not
            // by entryId.
            final String name = cursor.getString(cursor.getColumnIndex("entryName"));

            String phoneNumber = cursor.getString(cursor.getColumnIndex("phoneNumber"));

            TextView nameInput = (TextView) mView.findViewById(R.id.contactname);

            if (nameInput != null) {
                nameInput.setText(cursor.getString(cursor.getColumnIndex("entryName")));
            }
            // The cursor is closed once both strings are copied out; everything after this uses
            // only the locals.
            cursor.close();
            TextView phoneInput = (TextView) mView.findViewById(R.id.contactnumber);
            if (phoneInput != null) {
                phoneInput.setText(phoneNumber);
                // The tag carries the number to update_view and to button_click_handler.
                phoneInput.setTag(phoneNumber);
            }

            Button b = (Button) mView.findViewById(R.id.delete_favorites_button);
            if (b != null) {
                b.setTag(String.valueOf(entryId));
                // A static switch on callcontrolTabBar decides whether deleting is offered at all;
                // when off, the button is hidden.
                if (callcontrolTabBar.showAddDeletePersonalDirectoryEntries) {
                    b.setVisibility(View.VISIBLE);
                    registerForContextMenu(b);
                    b.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Log.e(TAG, "b.onClick() on delete_favorites_button, deleting entry for " + name);
                            // Deletes by name with OCISession, then leaves this screen. The local
                            // DB row is not changed here.
                            OCISession.deletePersonalPhoneListEntry(name);
                            go_back();
                        }
                    });
                } else {
                    b.setVisibility(View.GONE);
                }
            } else {
                Log.e(TAG, "launchDirectoryEntryViewer(), did not find findViewById(R.id.delete_favorites_button)");
            }

            // Must run after the number tag is set, or the call and transfer buttons get a null
            // tag.
            update_view();
        } else {
            Log.e(TAG, "launchDirectoryEntryViewer(), db.getPersonalDirectoryEntry(" + entryId + ") returned nada");
        }
    }

    /**
     * Leaves the entry screen through the activity's normal back handling.
     */
    void go_back() {
        Log.d(TAG, "go_back()");

        getActivity().runOnUiThread(new Runnable()  {
            @Override
            public void run() {    }
        });

        getActivity().onBackPressed();
    }


    /**
     * The recipient is always the tapped view's tag. In picker mode every tapped view returns the
     * number as the "phoneNumber" extra with RESULT_OK and finishes the activity. Otherwise the
     * view id decides: ic_transfer transfers the current call, while ic_call and the number row
     * both place a new call through CAPSession.
     */
    private View.OnClickListener button_click_handler = new View.OnClickListener() {
        public void onClick(View v) {
            String recipient = (String) v.getTag();

            if (recipient != null && recipient.length() > 0) {
                if (mContactPickerMode) {
                    Log.v(TAG, "button_click_handler(), contactPickerMode, returning " + recipient);
                    getActivity().setResult(Activity.RESULT_OK, new Intent().putExtra("phoneNumber", recipient));
                    getActivity().finish();
                } else if (v.getId() == R.id.ic_transfer) {
                    Log.v(TAG, "button_click_handler(), ic_transfer to " + recipient);
                    Snackbar.make(mView, String.format(ShowPersonalDirectoryEntryFragment.this.getString(R.string.transferring_to),
                            recipient), Snackbar.LENGTH_LONG).show();
                    CAPSession.transfer(recipient);
                } else if (v.getId() == R.id.ic_call) {
                    Log.v(TAG, "button_click_handler(), ic_call to " + recipient);
                    Snackbar.make(mView, String.format(ShowPersonalDirectoryEntryFragment.this.getString(R.string.calling),
                            recipient), Snackbar.LENGTH_LONG).show();
                    CAPSession.call(recipient);
                } else if (v.getId() == R.id.contactnumber) {
                    Log.v(TAG, "button_click_handler(), row - calling " + recipient);
                    Snackbar.make(mView, String.format(ShowPersonalDirectoryEntryFragment.this.getString(R.string.calling),
                            recipient), Snackbar.LENGTH_LONG).show();
                    CAPSession.call(recipient);
                } else {
                    Log.v(TAG, "button_click_handler(), unkown (" + v.getId() + ") to " + recipient);
                }
            } else {
                Log.v(TAG, "button_click_handler(), could not find number");
            }
        }
    };

}
