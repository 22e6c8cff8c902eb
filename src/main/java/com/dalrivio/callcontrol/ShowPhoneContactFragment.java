/*
 * Displays one device contact from the Android contacts provider: name, department, photo, and a
 * list of all its phone numbers. onActivityCreated builds the preferences sp and then calls
 * update_view, which loads the name first, because populatePhoneList uses sp and name.
 * populatePhoneList queries the contact's phone rows and fills mFavoriteCandidates, one entry per
 * row, in cursor order. It binds the same cursor to the list through a SimpleCursorAdapter whose
 * ViewBinder draws each row. Tapping a row calls the number or, in picker mode, returns it. The
 * per-row call and transfer buttons appear only during a call, and showFavoriteSelector sends a
 * chosen candidate to OCISession.
 */
package com.dalrivio.callcontrol;

import android.app.Activity;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.annotation.Nullable;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.SearchView;
import android.telephony.PhoneNumberUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Shows a device contact, entryId, with all its phone numbers. Any of those numbers can be added to
 * the personal phone list.
 */
public class ShowPhoneContactFragment extends Fragment {

    public static String TAG = "PhoneContact ";

    /**
     * Contact id, used with Contacts.CONTENT_URI, as Data.CONTACT_ID for the organization queries,
     * and as Phone.CONTACT_ID for the number query.
     */
    public long entryId;

    private ListView mPhoneList;
    View mView = null;
    ArrayList<PersonalDirectoryEntry> mFavoriteCandidates = null;  // used when user requests current row to become a fav
    SharedPreferences sp = null;
    DB db = null;

    /**
     * Set by update_view. name must be set before populatePhoneList runs, because each candidate's
     * entryName starts from it.
     */
    String name = null, department = null, title = null;

    boolean mIsVisibleToUser = false;

    /**
     * Set when shown in the contact picker: tapping a number hands it back instead of calling.
     */
    boolean mContactPickerMode = false;

    /**
     * Reruns the whole view on the UI thread, so the contacts are queried again and the list
     * adapter is replaced. The guard skips detached or hidden fragments.
     */
    public void callstate_changed(){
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

    void setVisibility(MenuItem item, boolean mode){
        if (item != null) {
            item.setVisible(mode);
        }
    }


    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        Log.d(TAG, "onCreateOptionsMenu()");
        
        if (menu != null) {
            setVisibility(menu.findItem(R.id.action_search), false);
            setVisibility(menu.findItem(R.id.action_refresh), false);
            setVisibility(menu.findItem(R.id.action_sortorder), false);

            // Besides hiding the search item, this hides its SearchView, in case the action view
            // is already expanded.
            MenuItem searchItem = menu.findItem(R.id.action_search);
            if (searchItem != null) {
                SearchView searchView = (SearchView) searchItem.getActionView();
                if (searchView != null) {
                    searchView.setVisibility( View.GONE );
                }
            };
        }
    };

    /**
     * Only logs; returning super's result leaves all handling, home included, to the activity or
     * defaults.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() ==  android.R.id.home) {
            Log.d(TAG, "onOptionsItemSelected: home/back");
        } else {
            Log.d(TAG, "onOptionsItemSelected: " + item.getItemId());
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(TAG, "onCreateView()");

        mView = inflater.inflate(R.layout.contact_viewer, container, false);
        setHasOptionsMenu(true);
        return mView;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        Log.d(TAG, "onActivityCreated()");

        super.onActivityCreated(savedInstanceState);

        // Must come before update_view, since populatePhoneList reads the "provider" key from sp
        // to pick the row layout bindings.
        sp = new ObscuredSharedPreferences(
                getContext(), getActivity().getApplicationContext().getSharedPreferences(getActivity().getApplicationContext().getPackageName(), android.content.Context.MODE_PRIVATE));

        update_view();
    }

    @Override
    public void onResume() {
        Log.d(TAG, "onResume()");
        super.onResume();
        // mPhoneList is assigned in update_view, which onActivityCreated runs before onResume.
        mPhoneList.requestFocus();
    }




    @Override
    public void onAttach(Context context) {
        Log.d(TAG, "onAttach()");

        super.onAttach(context);
    }

    /**
     * Reads the first Organization data row of the contact and joins DATA4 (the title column) with
     * DATA (the company), in that order. Examples: title "Sales" and company "Acme" give "Sales,
     * Acme"; company only gives "Acme"; title only gives "Sales"; no row gives null. The else
     * belongs to the inner if, as indented.
     */
    private String getCompanyName(){
        // get company name
        String where = ContactsContract.Data.CONTACT_ID + " = ? AND " + ContactsContract.Data.MIMETYPE + " = ?";
        String[] whereParameters = new String[]{Long.toString(entryId), ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE};
        Cursor cursorOrg = getActivity().getContentResolver().query(ContactsContract.Data.CONTENT_URI, null, where, whereParameters, null);

        String department = null;
        if (cursorOrg.moveToFirst()) {
            String company = cursorOrg.getString(cursorOrg.getColumnIndex(ContactsContract.CommonDataKinds.Organization.DATA));
            String job = cursorOrg.getString(cursorOrg.getColumnIndex(ContactsContract.CommonDataKinds.Organization.DATA4));
            department = job;
            if (company != null && company.length() > 0)
                if (department != null && department.length() > 0)
                    department = department + ", " + company;
                else
                    department = company;
        }
        cursorOrg.close();
        return department;
    }

    /**
     * Returns DATA4 from the same first Organization row as getCompanyName, or null when the
     * contact has none.
     */
    private String getTitle(){
        // get the title stored with the organization
        String where = ContactsContract.Data.CONTACT_ID + " = ? AND " + ContactsContract.Data.MIMETYPE + " = ?";
        String[] whereParameters = new String[]{Long.toString(entryId), ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE};
        Cursor cursorOrg = getActivity().getContentResolver().query(ContactsContract.Data.CONTENT_URI, null, where, whereParameters, null);

        String title = null;
        if (cursorOrg.moveToFirst()) {
            title = cursorOrg.getString(cursorOrg.getColumnIndex(ContactsContract.CommonDataKinds.Organization.DATA4));
        }
        cursorOrg.close();
        return title;
    }

    /**
     * Rebuilds the whole view from the contacts provider each time it runs, and callstate_changed
     * runs it again.
     */
    void update_view(){

        mPhoneList = (ListView) mView.findViewById(R.id.contact_viewer_numbers);

        Uri uri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, entryId);

        Cursor cursor = getActivity().managedQuery(uri, null, null, null, null);

        // The per-contact URI gives at most one row. If none comes back, name keeps its previous
        // value, which is null the first time.
        while (cursor.moveToNext()) {
            name       = cursor.getString( cursor.getColumnIndex( ContactsContract.Contacts.DISPLAY_NAME ));
        }

        department = getCompanyName();
        title = getTitle();

        // Must follow the name lookup above, since candidate labels are built from name.
        populatePhoneList(entryId);
        mPhoneList.setTextFilterEnabled(false);
        mPhoneList.setOnItemClickListener(mRowClickedHandler);
        // Transparent drops the solid cache color, so the list background shows while scrolling.
        mPhoneList.setCacheColorHint(Color.TRANSPARENT);

        TextView nameInput = (TextView) mView.findViewById(R.id.contactname);
        nameInput.setText(name);

        TextView companyInput = (TextView) mView.findViewById(R.id.directory_department);
        // An empty or null department hides the view instead of showing blank text.
        if (companyInput != null)
            if (department != null && department.length() > 0)
                companyInput.setText(department);
            else
                companyInput.setVisibility(View.GONE);

        ImageView contactImage = (ImageView) mView.findViewById(R.id.contactimage);

        Uri photo_uri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, entryId);
        // With no photo the stream is null and decodeStream returns null, so the image view is
        // hidden below.
        InputStream photo_stream = ContactsContract.Contacts.openContactPhotoInputStream(getContext().getContentResolver(), photo_uri);
        Bitmap photo = BitmapFactory.decodeStream(photo_stream);
        if (photo_stream != null)
            try {
                photo_stream.close();
            } catch (IOException e) {
                // the photo is decoded already
            }
        if (photo != null) {
            contactImage.setVisibility(View.VISIBLE);
            contactImage.setImageBitmap(photo);
        } else {
            contactImage.setVisibility(View.GONE);
        }

        Button b=(Button) mView.findViewById(R.id.contact_viewer_add_to_favorites_button);
        if (b!=null) {

            b.setTag(String.valueOf(entryId));

            // The same static switch as the delete button elsewhere. When it is off, numbers
            // cannot be added to the personal list from here.
            if (callcontrolTabBar.showAddDeletePersonalDirectoryEntries) {
                b.setVisibility(View.VISIBLE);
                registerForContextMenu(b);
                b.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Log.d(TAG, "b.onClick(), calling openContextMenu(v);");
                        showFavoriteSelector();
                    }
                });
            } else {
                b.setVisibility(View.GONE);
            }
        } else {
            Log.e(TAG, "launchContactViewer(), did not find findViewById(R.id.contact_viewer_add_to_favorites_button)");
        }

    }

    /**
     * Lists one line per candidate, as "name (type), number", in mFavoriteCandidates order. The
     * dialog's which index therefore picks the matching candidate; for example, which 1 adds the
     * second phone row. Requires populatePhoneList to have run, or the loop throws on a null list.
     */
    void showFavoriteSelector(){
        List<String> strings = new ArrayList<String>();
        for (PersonalDirectoryEntry c : mFavoriteCandidates) {
            strings.add(c.entryName + ", " + c.phoneNumber);
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.directory_entry_add_to_favorites_button);
        builder.setItems(strings.toArray(new String[strings.size()]), new DialogInterface.OnClickListener()  {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Log.v(TAG, "favoriteCandicates - onClick() which():" + which + ", mFavoriteCandidates().entryName=" + mFavoriteCandidates.get(which).entryName);
                OCISession.addToPersonalPhoneList(mFavoriteCandidates.get(which).entryName, mFavoriteCandidates.get(which).phoneNumber);
            }
        });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Strips separators, then checks each remaining character with PhoneNumberUtils.isDialable. It
     * stops at the first one rejected and returns false; an empty result returns true.
     */
    boolean isDialable(String number){

        boolean dialable = true;
        String strippedNumber = PhoneNumberUtils.stripSeparators(number);
        for (int i = 0; i < strippedNumber.length() && dialable; i++) {
            char c = strippedNumber.charAt(i);
            dialable = PhoneNumberUtils.isDialable(c);
        }
        return dialable;
    }

    /**
     * Runs the phone query and makes one candidate per row. It then builds an adapter over the
     * same cursor and swaps it into mPhoneList, closing the old cursor, so repeated update_view
     * calls do not pile up cursors.
     */
    private void populatePhoneList(long contactId) {
        String[] from;

        Cursor cursor = getPhoneList(contactId);
        // this is kind of stupid - the query cursor has the columns already
         from = new String[]{ ContactsContract.CommonDataKinds.Phone.NUMBER, ContactsContract.CommonDataKinds.Phone.TYPE, ContactsContract.CommonDataKinds.Phone.LABEL, ContactsContract.Data._ID };

        Log.v(TAG, "populatePhoneList() cursor.getCount():" + String.valueOf(cursor.getCount()));

        // A new list on every call, so candidate indices always match the current rows.
        mFavoriteCandidates = new ArrayList<PersonalDirectoryEntry>();

        cursor.moveToFirst();
        if (cursor!=null && cursor.moveToFirst()) {
            do {
                PersonalDirectoryEntry candidate = new PersonalDirectoryEntry();
                Integer phoneType = cursor.getInt(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE));
                String phoneLabel = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.LABEL));
                String type = null;
                // A custom type uses the stored LABEL text; any other type uses the platform's
                // label for it. A mobile number of "Ann Lee" gives the entryName "Ann Lee
                // (Mobile)", while an empty type leaves just the name.
                if (phoneType == ContactsContract.CommonDataKinds.Phone.TYPE_CUSTOM)
                    type = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.LABEL));
                else
                    type = ContactsContract.CommonDataKinds.Phone.getTypeLabel(getResources(), phoneType, "").toString();

                    candidate.entryName = name;
                if (type != null && type.length() > 0)
                    candidate.entryName += " (" + type + ")";
                String phoneNumber = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                candidate.phoneNumber = phoneNumber;
                Log.v(TAG, "populatePhoneList() entry: " + candidate.entryName + ", " + candidate.phoneNumber);
                mFavoriteCandidates.add(candidate);
            } while (cursor.moveToNext());
        }
        // Positional pairing with from: NUMBER to contactnumber, TYPE to contactlabel, LABEL to
        // ic_call, _ID to ic_transfer. The column pairing only decides which views get bound; the
        // ViewBinder chooses what to show by view id.
        int[] to = {R.id.contactnumber, R.id.contactlabel, R.id.ic_call, R.id.ic_transfer};

        Log.d(TAG, "populatePhoneList() - providerName: " + sp.getString("provider",""));

        SimpleCursorAdapter cursorAdapter;
        // The "tdca" provider binds R.id.icon in place of the call and transfer buttons, so its
        // rows never get the in-call buttons from the binder. It also uses the constructor without
        // a flags argument.
        if (sp.getString("provider","").equals("tdca")) {
            cursorAdapter= new SimpleCursorAdapter(
                    getContext(),
                    R.layout.contact_viewer_phonerow,
                    cursor,
                    from,
                    new int[]{R.id.contactnumber, R.id.contactlabel, R.id.icon});
        } else {
            cursorAdapter = new SimpleCursorAdapter(
                    getContext(),
                    R.layout.contact_viewer_phonerow,
                    cursor,
                    from,
                    to,
                    0);
        }

        // Each update_view makes a new list: close the cursor of the one it replaces.
        if (mPhoneList.getAdapter() != null)
            ((SimpleCursorAdapter) mPhoneList.getAdapter()).changeCursor(null);
        mPhoneList.setAdapter(cursorAdapter);
        // Called for each bound view in each row. Returning true stops the adapter's default text
        // binding for that view, and returning false lets it bind normally.
        cursorAdapter.setViewBinder(new SimpleCursorAdapter.ViewBinder() {

            @Override
            public boolean setViewValue(View view, Cursor cursor, int columnIndex) {

                boolean handled = false;

                // Read the number and type of this row
                Integer phoneType = cursor.getInt(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE));
                String phoneNumber = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));

                if (view.getId() == R.id.ic_call || view.getId() == R.id.ic_transfer) {
                    handled = true;
                    ImageView ib =((ImageView) view);
                    // Same in-call rule as the entry screen. Picker mode short-circuits before the
                    // cast, so the buttons stay hidden there.
                    if (!mContactPickerMode && ((callcontrolTabBar)getActivity()).inACall()){
                        ib.setVisibility(View.VISIBLE);
                        ib.setTag(phoneNumber);
                        ib.setOnClickListener(button_click_handler);
                    } else {
                        ib.setVisibility(View.GONE);
                    }
                }

                if (view.getId() == R.id.ic_sms) {
                    handled = true;
                    ImageView ib = ((ImageView) view);
                    // SMS button only for TYPE_MOBILE rows, and only when the static switch allows
                    // it.
                    if (callcontrolTabBar.showSMSButtonForMobileEntries && phoneType == ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE) {
                        ib.setBackgroundResource(R.drawable.sms);
                        ib.setVisibility(View.VISIBLE);
                        ib.setTag(phoneNumber);
                        ib.setOnClickListener(button_click_handler);
                    } else {
                        ib.setVisibility(View.GONE);
                    }
                }

                // show the phone number
                if (view.getId() == R.id.contactnumber) {

                    ((TextView) view).setText(phoneNumber);
                    handled=true;
                }

                // show the type label, falling back to the custom label
                if (view.getId() == R.id.contactlabel) {
                    handled=true;
                    String phoneLabel = (cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.LABEL)));
                    // A null LABEL falls back to "Phone". A positive type shows its standard
                    // label, such as "Work". Type 0 (custom) shows the stored LABEL text, or
                    // "Phone" when it is null.
                    if (phoneLabel==null)
                        phoneLabel = "Phone";
                    if (phoneType > 0)
                        ((TextView) view).setText(ContactsContract.CommonDataKinds.Phone.getTypeLabel(getResources(), phoneType, phoneLabel).toString());
                    else
                        ((TextView) view).setText(phoneLabel);
                }

                return handled;
            }
        });

        Log.v(TAG, "mPhoneList.setAdapter(adapter); done");

    }

    /**
     * Run a query to retrieve the list of phone numbers for the selected contact
     *
     * @param contactId - the id of the contact to search for telephone number details
     */
    private Cursor getPhoneList(long contactId) {

        // Same four columns as the adapter's from array. _ID is needed because CursorAdapter
        // requires an _id column.
        String[] from = { ContactsContract.CommonDataKinds.Phone.NUMBER, ContactsContract.CommonDataKinds.Phone.TYPE, ContactsContract.CommonDataKinds.Phone.LABEL, ContactsContract.Data._ID };

        Uri uri;
        uri = ContactsContract.CommonDataKinds.Phone.CONTENT_URI;

       // contactId is a long, so the concatenated selection holds only digits, for example
       // "contact_id = 42".
       String specification = ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = " + contactId;
        Log.v(TAG, "specification: " + specification);

         return getActivity().getContentResolver().query(
                uri,
                from,
                // Note: Must be ContactsContract.CommonDataKinds.Phone.CONTACT_ID, not ContactsContract.CommonDataKinds.Phone._ID
                specification,
                null,
                null);
    }

    /**
     * Listener to handle the user clicking on a phone number in the list
     */
    private AdapterView.OnItemClickListener mRowClickedHandler = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView parent, View v, int position, long id) {
            // Takes the number from the row's displayed text, not from the cursor or candidates,
            // so it is exactly what the binder showed.
            String number = ((TextView) v.findViewById(R.id.contactnumber)).getText().toString();

            if (mContactPickerMode) {
                Log.v(TAG, "onItemClick() - contactPickerMode, returning " + number);
                getActivity().setResult(Activity.RESULT_OK, new Intent().putExtra("phoneNumber", number));
                getActivity().finish();
                return;
            }
            Log.v(TAG, "onItemClick() - signalling CAP to call " + number);
            Snackbar.make(mView, String.format(ShowPhoneContactFragment.this.getString(R.string.calling),
                    number), Snackbar.LENGTH_LONG).show();
            CAPSession.call(number);

        }

    };

    /**
     * Only ic_transfer and ic_call act. Any other tagged view, ic_sms included, just logs the
     * unknown id. Unlike the row handler, it has no picker-mode branch, because those buttons are
     * hidden in picker mode.
     */
    private View.OnClickListener button_click_handler = new View.OnClickListener() {
        public void onClick(View v) {

            String recipient = (String) v.getTag();

            if (recipient != null && recipient.length() > 0) {
                if (v.getId() == R.id.ic_transfer) {
                    Log.v(TAG, "button_click_handler(), ic_transfer to " + recipient);
                    Snackbar.make(mView, String.format(ShowPhoneContactFragment.this.getString(R.string.transferring_to),
                            recipient), Snackbar.LENGTH_LONG).show();
                    CAPSession.transfer(recipient);
                } else if (v.getId() == R.id.ic_call) {
                    Log.v(TAG, "button_click_handler(), ic_call to " + recipient);
                    Snackbar.make(mView, String.format(ShowPhoneContactFragment.this.getString(R.string.calling),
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
