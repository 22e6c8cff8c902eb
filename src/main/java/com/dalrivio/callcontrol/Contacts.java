/*
 * Shows the phone's contacts that have a phone number and are in a visible group, sorted by name,
 * and opens a detail fragment for the one the user taps. populateContactList queries the content
 * resolver when READ_CONTACTS is granted; otherwise it shows a button that requests the
 * permission, and onRequestPermissionsResult builds the list again once it is granted. A tap saves
 * the list position, the search text and the action bar title, then puts ShowPhoneContactFragment
 * on the child back stack. The home button, or the tab being hidden, pops that back stack, and the
 * saved query or title is then restored. Typed search text filters the adapter, and call-state
 * messages are passed on to the open detail fragment.
 */
package com.dalrivio.callcontrol;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.provider.ContactsContract;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SearchView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

public class Contacts extends Fragment {
	public final static String TAG = "Contacts";
	private int selectedContact=0;
    SharedPreferences sp=null;
    private ListView mContactList = null;
	private ContactListCursorAdapter mAdapter = null;
    private MenuItem mSearchItem;
	private SearchView mSearchView;
    private View mView;
	private CharSequence mTitle=null;
	private CharSequence mQuery=null;
    ArrayList<PersonalDirectoryEntry> favoriteCandidates=null;
	private static boolean contactPickerMode=false;

	void messageReceived(Message msg)
	{
		switch (msg.what)
		{
			case Messages.MSG_CAP_CALL_UPDATE:
				ShowPhoneContactFragment showphonecontact = (ShowPhoneContactFragment) getChildFragmentManager().findFragmentByTag(ShowPhoneContactFragment.TAG);
				// The detail fragment is found by the tag it was added under in
				// launchContactViewer, so it is told only while it is attached; the break below
				// runs whether or not it was found.
				if (showphonecontact != null)
					showphonecontact.callstate_changed();
					break;
		}
	}
	@Override
	public void setUserVisibleHint(boolean isVisibleToUser)
	{
		super.setUserVisibleHint(isVisibleToUser);
		Log.d(TAG,"setUserVisibleHint(), isVisibleToUser: "+isVisibleToUser);
		// The hint can arrive before the fragment is added, and the rest needs the child fragment
		// manager and the search view.
		if ((!isAdded())||(getChildFragmentManager() == null))
		{
			return;
		}
		Log.d(TAG,"setUserVisibleHint(), getBackStackEntryCount(): "+getChildFragmentManager().getBackStackEntryCount());
		// Leaving the tab closes an open contact detail, so the tab shows the list when it comes
		// back; popBackStackImmediate does this synchronously, before the tab switch goes on.
		if ((!isVisibleToUser)&&(getChildFragmentManager().getBackStackEntryCount() != 0))
		{
			getChildFragmentManager().popBackStackImmediate();
		}
		if (isVisibleToUser)
		{
			showContacts();
		}
		if (!isVisibleToUser)
		{
			if (mSearchView!=null) {
				// Clearing the saved query stops onCreateOptionsMenu and the home button from
				// restoring an old search later.
				mQuery = "";
				mSearchView.onActionViewCollapsed();
				mSearchView.setVisibility(View.GONE);
			}
		}

		return;
	}
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		Log.d(TAG,"onCreateOptionsMenu()");
		inflater.inflate(R.menu.contacts, menu);

		// The search view comes from this fragment's own layout, not from the menu item. It is
		// only set while the fragment is visible and added, and the search branch of
		// onOptionsItemSelected and launchContactViewer rely on it having been set here.
		if (isVisible()&&isAdded()) {
			mSearchItem = menu.findItem(R.id.action_search);
			mSearchView = (SearchView) mView.findViewById(R.id.search);
			mSearchView.setQueryHint(getString(R.string.search_hint));
			mSearchView.setOnQueryTextListener(mSearchViewOnQueryTextListener);

			// setQuery with submit true also triggers onQueryTextChange, so the restored text
			// filters the list again.
			if ((mQuery!=null)&&(mQuery.length()>0)) {
				mSearchView.requestFocus();
				mSearchView.setQuery(mQuery, true);

			}
		}
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		 if ( item.getItemId() == android.R.id.home ) {
		 // A non-empty back stack means a contact detail is open. popBackStack runs
		 // asynchronously, and either the saved search is replayed, which re-filters the list, or
		 // the title saved in launchContactViewer is put back.
		 if (getChildFragmentManager().getBackStackEntryCount()!=0) {
			 Log.d(TAG,"onOptionsItemSelected: home/back - popping childFragment and setting  query to: "+mQuery);
			 getChildFragmentManager().popBackStack();
			 ((AppCompatActivity)getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(false);
			 ((AppCompatActivity)getActivity()).getSupportActionBar().setDisplayShowHomeEnabled(false);
			 if ((mQuery!=null)&&(mQuery.length()>0)) {
			 	mSearchView.requestFocus();
			 	mSearchView.setQuery(mQuery, true);
			 }
			 else
			 	((AppCompatActivity)getActivity()).getSupportActionBar().setTitle(mTitle);

		} else {
			 Log.d(TAG,"onOptionsItemSelected: home/back");
			}

		 // Home is consumed even when no detail is open.
		 return true;
		}
		if (item.getItemId()==R.id.action_refresh) {
			Log.d(TAG,"onOptionsItemSelected: action_refresh");
			showContacts();
			return true;
		}
		// Sort order is consumed without doing anything.
		if (item.getItemId()==R.id.action_sortorder) {
			Log.d(TAG, "onOptionsItemSelected: action_sortorder");
			return true;
		}
		
		if (item.getItemId()==R.id.action_search) {
			Log.d(TAG,"onOptionsItemSelected: action_search - ignored, returning true");
			Log.d(TAG,"onOptionsItemSelected: action_search - mSearchView.isActivated()"+mSearchView.isActivated());
			Log.d(TAG,"onOptionsItemSelected: action_search - mSearchView.isIconified()"+mSearchView.isIconified());

			// The same menu item toggles the search. Expanding only shows it. Collapsing first
			// sets an empty query, which clears the adapter filter through onQueryTextChange.
			if (mSearchView.isIconified()) {
				mSearchView.setVisibility(View.VISIBLE);
				mSearchView.onActionViewExpanded();
			} else {
				mQuery = "";
				mSearchView.setQuery(mQuery, true);
				mSearchView.onActionViewCollapsed();
				mSearchView.setVisibility(View.GONE);
			}
			return true;
		}

		
		Log.d(TAG,"onOptionsItemSelected: "+item.getItemId());
	    return super.onOptionsItemSelected(item);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		Log.v(TAG,"onCreateView()");
        // Inflate the layout for this fragment
	    mView = inflater.inflate(R.layout.contacts, container, false);
		setHasOptionsMenu(true);
			// The preferences are the app's private file named after the package, wrapped in
			// ObscuredSharedPreferences; onActivityCreated reads the list divider colour from
			// them, which runs after this in the fragment lifecycle.
			sp =new ObscuredSharedPreferences(
				this.getContext(), getActivity().getApplicationContext().getSharedPreferences(getActivity().getApplicationContext().getPackageName(),Context.MODE_PRIVATE));


	    return mView;
	}

	@Override
	public void onActivityCreated(@Nullable Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		Log.v(TAG,"onActivityCreated()");
		mContactList = (ListView) mView.findViewById(R.id.contactList);
		// This sets the adapter before the list settings below are applied; the adapter is null
		// when the permission is missing.
		populateContactList();

		mContactList.setTextFilterEnabled(true);
		mContactList.setOnItemClickListener(mListClickedHandler);
		mContactList.setFocusable(true);
        mContactList.setSelected(true);
        // selectedContact is the position tapped last, so a recreated view scrolls back to it.
        mContactList.setSelection(selectedContact);
        mContactList.requestFocus();
        mContactList.setFastScrollEnabled(true);
        mContactList.setDivider(new ColorDrawable(sp.getInt("SEPERATOR_COLOR", Color.GRAY)));
        mContactList.setDividerHeight(1);
        mContactList.setCacheColorHint(Color.TRANSPARENT);
        // The empty view shows both when there are no matching contacts and when the adapter is
        // null because permission was refused.
        mContactList.setEmptyView(mView.findViewById(R.id.empty));

		
	}

	 /**
	  * Only redraws from the cursor already held; it does not run the query again, so the refresh
	  * item does not pick up new contacts.
	  */
	 public void showContacts() {
		 Log.v(TAG,"showContacts()");
			if (mAdapter !=null)
				mAdapter.notifyDataSetChanged();
		}	

	/*
	 * Populate the Contact List by Performing a Query on the Content Resolver. The
	 * Cursor Returned From this Query is Used to Populate the ContactListCursorAdapter.
	 */
	private void populateContactList() {
		// Build adapter with contact entries
		if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED) {
            // The cursor is null if the query threw in getContacts.
            Cursor cursor = getContacts();
            Log.v(TAG, "populateContactList() cursor.getCount():" + (cursor != null ? cursor.getCount() : null));

            String[] fields = new String[]{ //
            		ContactsContract.Data.DISPLAY_NAME, //
            		ContactsContract.Contacts._ID //
            };
            if (mView.findViewById(R.id.empty_text)!=null)
                ((TextView)mView.findViewById(R.id.empty_text)).setText(R.string.contact_fragment_empty);
            Button permission_button = (Button) mView.findViewById(R.id.contact_permission_button);
            if (permission_button!=null)
			    permission_button.setVisibility(View.GONE);

            // A list made again (view recreated, permission granted) closes the one it replaces.
            if (mAdapter != null)
                mAdapter.changeCursor(null);
            mAdapter = new ContactListCursorAdapter(getContext(), //
            			R.layout.contacts_row, // row layout template
            			cursor, // cursor (contacts from the ContactResolver)
            			fields, // fields (columns) to be mapped
            			new int[] {R.id.contact_row_name}); // view IDs to put
            											// the fields in			    
        }
        else  {
            Log.v(TAG, "populateContactList(), checkSelfPermission() said nope");
            // A null adapter empties the list so the permission text in the empty view shows; the
            // search filter and showContacts skip a null adapter.
            mAdapter=null;
            ((TextView)mView.findViewById(R.id.empty_text)).setText(R.string.contact_fragment_phone_contacts_access_not_permitted);
            Button permission_button = (Button) mView.findViewById(R.id.contact_permission_button);
            if (permission_button!=null) {
                permission_button.setVisibility(View.VISIBLE);
                permission_button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Log.v(TAG,"contact_permission_button.onClick(), doing a requestPermissions(), for "+Manifest.permission.READ_CONTACTS);
                        // The answer comes back to onRequestPermissionsResult with this same
                        // request code.
                        requestPermissions(new String[]{Manifest.permission.READ_CONTACTS}, callcontrolTabBar.kRequestCode_read_contacts);
                    }
                });
            }
        }

       		// This runs in both branches, so the list always drops the adapter it had before.
       		mContactList.setAdapter(mAdapter);
			mContactList.setFastScrollEnabled(true);
		
	
	}
	// A callback received when a permissions request has been completed.
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode,permissions,grantResults);
        if (requestCode == callcontrolTabBar.kRequestCode_read_contacts) {
            // permissions and grantResults are read in parallel by index; if the request was
            // cancelled both are empty and nothing happens.
            for (int i=0;i<permissions.length;i++) {
                String permission = permissions[i];
                int grantResult = grantResults[i];
                if (permission.equals(Manifest.permission.READ_CONTACTS)) {
                    if (grantResult== PackageManager.PERMISSION_GRANTED) {
                        Log.v(TAG,"onRequestPermissionsResult(), PERMISSION_GRANTED==true");
                        // Only a granted READ_CONTACTS builds the list again; a refusal leaves the
                        // permission button in place.
                        populateContactList();
                        showContacts();
                    }
                    else {
                        Log.v(TAG,"onRequestPermissionsResult(), PERMISSION_GRANTED==false");
                    }
                }
            }
        }
    }
		/*
	 * Contact List Item Click Listener. When a Contact is Selected,
	 * Remember its Position and Show the Contact's Details.
	 */
	private AdapterView.OnItemClickListener mListClickedHandler = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView parent, // The ListView
				View v, // The TextView that was clicked
				int position, // The position of the view in the list
				long id) {
			Log.v(TAG,"onItemClick(), position: "+position);
			// Kept for setSelection when the view is recreated.
			selectedContact=position;
		
			// The row id is handed on as the contact id; it comes from the _ID column that
			// getContacts selects.
			launchContactViewer(id);
		}
	};	
	
	/*
	 * Query the ContentResolver and Return a Cursor Over All Visible Contacts
	 * having a Phone Number.
	 */
	private Cursor getContacts() {
		
		
			// Run query
			Uri uri = ContactsContract.Contacts.CONTENT_URI;
			String[] projection = new String[] { //
					ContactsContract.Contacts.DISPLAY_NAME, //
					ContactsContract.Contacts._ID //
			};

			// The selection uses fixed values and no arguments, so selectionArgs is null.
			String selection = ContactsContract.Contacts.HAS_PHONE_NUMBER
					+ " = 1 " + "AND "
					+ ContactsContract.Contacts.IN_VISIBLE_GROUP + " = 1 ";

			String[] selectionArgs = null;
			// COLLATE LOCALIZED sorts names by the device locale rather than by raw character
			// codes.
			String sortOrder = ContactsContract.Contacts.DISPLAY_NAME
					+ " COLLATE LOCALIZED ASC";

		Cursor c;
			// Any failure, including a missing activity, is logged and turned into a null cursor,
			// which populateContactList accepts.
			try {
				c = (getActivity().getContentResolver()).query(uri, projection, selection,
						selectionArgs, sortOrder);
			}
			catch (Exception e)
			{
				Log.e(TAG,"Exception e: "+e.getMessage());
				c=null;
			}


		return c;
	}
	
		private final SearchView.OnQueryTextListener mSearchViewOnQueryTextListener =new SearchView.OnQueryTextListener() {
		@Override
		public boolean onQueryTextSubmit(String text) {
			Log.d(TAG, "onQueryTextSubmit(), text: " + text);
			// Returning false leaves the submit to the SearchView's default handling; the
			// filtering is already done as the text changes.
			return false;		}

		@Override
		public boolean onQueryTextChange(final String text) {
			Log.d(TAG, "onQueryTextChange(), text: " + text);
			if (mAdapter!=null)
				mAdapter.getFilter().filter(text);

			return true;

		}
	};

	// launch contact viewer and pass contact id
	protected void launchContactViewer(long contactId) {
        // The current search text is saved so that going back can replay it.
        mSearchView.clearFocus();
        mQuery = mSearchView.getQuery();
		Log.d(TAG ,"launchContactViewer(), query: "+mQuery);
		final ShowPhoneContactFragment fragment = new ShowPhoneContactFragment();
		fragment.entryId=contactId;
		fragment.mContactPickerMode=contactPickerMode;
		FragmentTransaction ft = getChildFragmentManager().beginTransaction();
		// The tag lets messageReceived find this fragment later. The back stack entry added next
		// is what the home button and setUserVisibleHint pop.
		ft.replace(R.id.fragment_container, fragment, ShowPhoneContactFragment.TAG);

		ft.addToBackStack(null);
		ft.commit();

		((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		// The title is saved before it is cleared; the home button restores it after popping back.
		mTitle=((AppCompatActivity) getActivity()).getSupportActionBar().getTitle();
		((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(null);


	}


	@Override
	public void onResume() {
		Log.d(TAG,"onResume");
		// contact picker mode holds while the activity's intent carries "TAG" equal to ContactPicker.TAG
		contactPickerMode = ContactPicker.TAG.equals(getActivity().getIntent().getStringExtra("TAG"));

		showContacts();
		if (mAdapter!=null)
			mAdapter.notifyDataSetChanged();
		super.onResume();
	}
	@Override
	public void onPause() {
		Log.e(TAG,"onPause");
		// Clears the list's own text filter as the fragment pauses.
		mContactList.clearTextFilter();
		mContactList.setFilterText("");
		showContacts();
		super.onPause();
		Log.e(TAG, "onPause end");

		return;
	}
	@Override
		public void onAttach(Context context) {
			Log.d(TAG,"onAttach");
			super.onAttach(context);
		}

	@Override
		public void onDetach() {
			Log.d(TAG,"onAttach");
			super.onDetach();
		}

	
	
}
