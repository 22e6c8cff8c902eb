/*
 * Lists the personal directory from DB in a ListView, lets the user filter it through a
 * SearchView, and on a tap opens ShowPersonalDirectoryEntryFragment for that row in a child
 * fragment container with a back stack entry. showDirectory pops that child entry and rebuilds the
 * list, and it runs from onActivityCreated, onResume, onPause, Up navigation and on becoming
 * visible. It relies on onCreateView having set mView and sp, and on onActivityCreated or onResume
 * having opened db. onCreateOptionsMenu must have set mSearchView before
 * launchDirectoryEntryViewer or the search and Up items read it. mQuery carries the search text
 * across opening and closing an entry.
 */
package com.dalrivio.callcontrol;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Message;
import android.provider.BaseColumns;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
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
import android.widget.FilterQueryProvider;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import java.util.ArrayList;

public class PersonalDirectory extends Fragment  {
	
	public static final String TAG="PersonalDirectory ";
	private ListView mDirectoryList; 
	private View mView;
	
	/**
	 * Context taken in onCreateView; populateDirectoryList builds the adapter with it.
	 */
	Context me;
	/**
	 * Replaced by a newly opened DB in onActivityCreated and again on every onResume.
	 */
	DB db = null;
	/**
	 * Cursor currently held by mAdapter; messageReceived treats null as "list not built yet".
	 */
	Cursor cursor;

	SimpleCursorAdapter mAdapter = null;
	private SearchView mSearchView;
	/**
	 * Search text saved when an entry is opened and re-applied when returning; set to empty when
	 * the page is hidden or search is closed, so nothing is restored then.
	 */
	private CharSequence mQuery = null;
	/**
	 * Position of the last tapped row; showDirectory scrolls back to it.
	 */
	private int selectedDirectoryEntry = 0;
	
	SharedPreferences sp = null;

	/**
	 * Dispatches on msg.what. A call update is forwarded to the entry fragment only while one is
	 * attached. A directory update rebuilds the list only after the first populateDirectoryList
	 * has set cursor and mAdapter, so an early message is ignored.
	 */
	void messageReceived(Message msg) {
		switch (msg.what) {
		case Messages.MSG_CAP_CALL_UPDATE:
			Log.d(TAG, "handleMessage - msg.what: CAPSession.MSG_CAP_CALL_UPDATE");
			// Found by the same tag launchDirectoryEntryViewer uses in its replace.
			ShowPersonalDirectoryEntryFragment entryFragment = (ShowPersonalDirectoryEntryFragment) getChildFragmentManager().findFragmentByTag(ShowPersonalDirectoryEntryFragment.TAG);
			if (entryFragment!=null) {
				entryFragment.callstate_changed();
			}
			break;
		case Messages.MSG_PERSONAL_DIRECTORY_UPDATED:
			if (cursor!=null && mAdapter!=null) {
				Log.d(TAG, "MSG_PERSONAL_DIRECTORY_UPDATED - " + cursor.getCount());
				populateDirectoryList();
			}
			break;
		default:
			Log.e(TAG, "handleMessage - msg.what: " + msg.what);
			break;
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.v(TAG, "onCreateView()");

	    // Kept in mView because showDirectory, onActivityCreated and onCreateOptionsMenu look up
	    // their views inside it.
	    mView = inflater.inflate(R.layout.enterprise_directory, container, false);
        me = this.getContext();
        // Wraps the app-wide private preferences file named after the package; showDirectory reads
        // the divider colour from it.
        sp = new ObscuredSharedPreferences(me, this.getActivity().getApplicationContext().getSharedPreferences(getActivity().getApplicationContext().getPackageName(), Context.MODE_PRIVATE));
        // Without this, onCreateOptionsMenu and onOptionsItemSelected are not called for this
        // fragment.
        setHasOptionsMenu(true);

	    return mView;
	}
	
	@Override
	public void onActivityCreated(@Nullable Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		Log.e(TAG, "onActivityCreated()");

		mDirectoryList = (ListView) mView.findViewById(R.id.directory_list); 
		mDirectoryList.setOnItemClickListener(mListClickedHandler);
		// Opened before showDirectory, because populateDirectoryList queries db.
		db = new DB(me);
		db.open();
		showDirectory();
	}
	
	/**
	 * Expects the view's tag to be an Integer; the number db.getNumberFromCallLog returns for it
	 * is dialled through CAPSession.
	 */
	public void directoryEntry(View v) {
		Integer direntry= (Integer) v.getTag();
		Log.v(TAG, "directoryEntry(" + v.getId() + ", " + direntry +")");
		String number = db.getNumberFromCallLog(direntry);
		CAPSession.call(number);
	}
	/**
	 * Here the view's tag is the phone number string itself, dialled unchanged.
	 */
	public void callDirectoryEntry(View v) {
		String number = (String) v.getTag();
		Log.v(TAG, "callDirectoryEntry(" + v.getId() + ", " + number +")");
		CAPSession.call(number);
	}
	public void showDirectory() {
		// popBackStack removes only the top child entry and runs later, not before the list is
		// rebuilt below.
		if (getChildFragmentManager().getBackStackEntryCount() != 0) {
			getChildFragmentManager().popBackStack();
		}

		mDirectoryList = (ListView) mView.findViewById(R.id.directory_list); 
		mDirectoryList.setOnItemClickListener(mListClickedHandler);
		
		// Builds a fresh cursor and adapter, so the list shows current DB contents.
		populateDirectoryList();
		
		mDirectoryList.setFocusable(true);
		mDirectoryList.setSelected(true);
        // Restores the row last tapped, so returning from an entry keeps the user's place.
        mDirectoryList.setSelection(selectedDirectoryEntry);

		mDirectoryList.requestFocus();
		mDirectoryList.setTextFilterEnabled(true);
		mDirectoryList.setFastScrollEnabled(true);
		
	    // Filtering is enabled, but any earlier filter text is cleared so the list starts
	    // unfiltered.
	    mDirectoryList.clearTextFilter();
	    mDirectoryList.setEmptyView(mView.findViewById(R.id.empty));		

		// Colour comes from SEPERATOR_COLOR, gray by default. The height is set afterwards because
		// setDivider replaces it with the drawable's own height.
		mDirectoryList.setDivider(new ColorDrawable(sp.getInt("SEPERATOR_COLOR", Color.GRAY)));
		mDirectoryList.setDividerHeight(1);

		mDirectoryList.setCacheColorHint(Color.TRANSPARENT);
	}

	/**
	 * Builds a new cursor and adapter on every call and attaches them to the list; the cursor of the
	 * adapter they replace is closed.
	 */
	private void populateDirectoryList() {
		if (mAdapter != null)
			mAdapter.changeCursor(null);
		// This cursor goes to the adapter; a second cursor is queried below and closed after it is
		// read.
		cursor= db.getPersonalDirectory();

		ArrayList<CharSequence> names = new ArrayList<CharSequence>();
		ArrayList<CharSequence> phones = new ArrayList<CharSequence>();
		// The second query is skipped when the directory count is zero.
		if (db.getPersonalDirectoryCount() > 0) {
			Cursor personalDirectory = null;
			personalDirectory = db.getPersonalDirectory();
			if (personalDirectory != null) {
				while (personalDirectory.moveToNext()) {
					String number = personalDirectory.getString(personalDirectory.getColumnIndex("phoneNumber"));
					StringBuilder builder = new StringBuilder();
					builder.append(personalDirectory.getString(personalDirectory.getColumnIndex("entryName")));
					// Builds "name (number)", e.g. entryName Desk and phoneNumber 100 give "Desk
					// (100)".
					builder.append(" (").append(number).append(")");
					String row = builder.toString();
					Log.v(TAG, "row:" + row);
					names.add(row);
					phones.add(number);
				}
				personalDirectory.close();
			}
		}
		Log.e(TAG, "populateDirectoryList() - cursor.getCount()=" + cursor.getCount());
		String[] columns = new String[] {"entryName", "phoneNumber", BaseColumns._ID} ;  
		// The to array has two views, so only entryName and phoneNumber are bound; flags 0
		// registers no content observer, so the list is refreshed by rebuilding the adapter.
		mAdapter= new SimpleCursorAdapter(me, R.layout.directory_row, cursor, columns, new int[] {R.id.directory_row_name, R.id.directory_row_numbers}, 0);
		mAdapter.setViewBinder(new SimpleCursorAdapter.ViewBinder() {
			// columnIndex is the column's position in the cursor, not in columns. The checks for 1
			// and 2 therefore depend on the column order of db.getPersonalDirectory. Returning
			// false leaves other columns to default binding.
			public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
				if (columnIndex==1) {
					TextView name = (TextView) view;
					name.setText(cursor.getString(cursor.getColumnIndex("entryName")));
					return true;
				}
				else if (columnIndex==2) {
					TextView number = (TextView) view;
					number.setText(cursor.getString(cursor.getColumnIndex("phoneNumber")));
					return true;
				}
				return false;
			}
		});
		mAdapter.setFilterQueryProvider(new FilterQueryProvider() {
			@Override
			public Cursor runQuery(CharSequence constraint) {
				
				String filter = constraint.toString();

				// Used when the adapter's filter runs; the constraint text becomes the DB search
				// term.
				return db.getPersonalDirectoryWith(filter);
			}
		});
        mDirectoryList.setAdapter(mAdapter);
        mDirectoryList.setFastScrollEnabled(true);
		Log.e(TAG, "populateDirectoryList() done");
	}
	@Override
	public void onDestroy() {
	    super.onDestroy();
	    Log.e(TAG, "onDestroy()");
	} 

    /**
     * Opens a new DB and rebuilds the list, which also pops any open entry, each time the fragment
     * resumes.
     */
    @Override
    public void onResume() {
        super.onResume();

        Log.e(TAG, "onResume()");
		db = new DB(getContext());
		db.open();
	    showDirectory();
    }
    
    @Override
    public void onPause() {
	    super.onPause();
	    Log.e(TAG, "onPause()");
		// Filter text is cleared before the rebuild, so the list comes back unfiltered.
		mDirectoryList.clearTextFilter();
		mDirectoryList.setFilterText("");

	    showDirectory();
	}
    
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
      super.setUserVisibleHint(isVisibleToUser);
      
      Log.d(TAG, "setUserVisibleHint(), isVisibleToUser: " + isVisibleToUser);
  
      if (isAdded() && getChildFragmentManager()!=null) {
    	  Log.d(TAG, "setUserVisibleHint(), getBackStackEntryCount(): " + getChildFragmentManager().getBackStackEntryCount());
    	  if (!isVisibleToUser && getChildFragmentManager().getBackStackEntryCount()!=0) {
    		  // The immediate pop removes the entry before the search state is reset below.
    		  getChildFragmentManager().popBackStackImmediate();
    	  }
    	  if (isVisibleToUser) {
    		  showDirectory();
    	  }
    	  if (!isVisibleToUser) {
    		  if (mSearchView!=null) {
    			  mQuery = "";
    			  mSearchView.onActionViewCollapsed();
    			  mSearchView.setVisibility(View.GONE);
    		  }
    	  }
      }
    }
    
    private final SearchView.OnQueryTextListener 
    			mSearchViewOnQueryTextListener = new SearchView.OnQueryTextListener() {
		@Override
		public boolean onQueryTextSubmit(String text) {
			Log.d(TAG, "onQueryTextSubmit(), text: " + text);

			return false;
		}

		@Override
		public boolean onQueryTextChange(String text) {
			Log.d(TAG, "onQueryTextSubmit(), text: " + text);

			// Each keystroke swaps in a cursor filtered by the text; changeCursor closes the
			// previous one, e.g. typing "ab" queries for "a" then "ab".
			mAdapter.changeCursor(db.getPersonalDirectoryWith(text));
			return true;
		}
	};
	
    private AdapterView.OnItemClickListener mListClickedHandler = new AdapterView.OnItemClickListener() {
        public void onItemClick(AdapterView parent, View v, int position, long id) {

    		Log.v(TAG, "onItemClick()");
        	// Saved so showDirectory can scroll back here; id is the row's _ID, passed on as the
        	// entry id.
        	selectedDirectoryEntry = position;
        	launchDirectoryEntryViewer(id);
        }
    };

    protected void launchDirectoryEntryViewer(long id) {
    	
    	// Saved so that Up navigation can re-run this search after the entry is closed.
    	mQuery = mSearchView.getQuery();
    	Log.v(TAG, "launchDirectoryEntryViewer(), id: " + id + ", query: " + mQuery);
    	ShowPersonalDirectoryEntryFragment fragment = new ShowPersonalDirectoryEntryFragment();
    	fragment.entryId = id;
    	// Picker mode is on when the hosting activity's intent carries a "TAG" extra equal to
    	// ContactPicker.TAG.
    	fragment.mContactPickerMode = ContactPicker.TAG.equals(getActivity().getIntent().getStringExtra("TAG"));

		FragmentTransaction ft = getChildFragmentManager().beginTransaction();
    	ft.replace(R.id.fragment_container, fragment, ShowPersonalDirectoryEntryFragment.TAG);
    	// The back stack entry is what Up, showDirectory and setUserVisibleHint pop to return to
    	// the list.
    	ft.addToBackStack(ShowPersonalDirectoryEntryFragment.TAG);
		ft.commit();
		((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);		
		((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(null);
    }
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    
		Log.d(TAG, "onCreateOptionsMenu()");
    	
    	inflater.inflate(R.menu.personal_directory, menu);
    	
    	// The search view is part of this fragment's layout, so it is wired even while the fragment
    	// is not yet visible; launchDirectoryEntryViewer and the search item read it.
    	if (isAdded()) {
	    	mSearchView = (SearchView) mView.findViewById(R.id.search);
	    	mSearchView.setQueryHint(getString(R.string.search_hint));
			mSearchView.setOnQueryTextListener(mSearchViewOnQueryTextListener);
			
			if (mQuery!=null && mQuery.length()>0) {
				mSearchView.requestFocus();
				// Setting the query fires onQueryTextChange, which refilters the list with the
				// saved text.
				mSearchView.setQuery(mQuery,true);
			}
    	}
		
    }

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
        if (item.getItemId() == android.R.id.home) {
			Log.d(TAG, "onOptionsItemSelected: home/back");
        	if (getChildFragmentManager().getBackStackEntryCount()==0) {
    			return super.onOptionsItemSelected(item);
        	}
    		
    		getChildFragmentManager().popBackStack();
	   		((AppCompatActivity)getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(false);
	   		((AppCompatActivity)getActivity()).getSupportActionBar().setTitle(callcontrolTabBar.mAppName);

    		// A saved search is re-applied; without one the whole list is rebuilt.
    		if (mQuery!=null && mQuery.length()>0) {
        	    mSearchView.requestFocus();
    			mSearchView.setQuery(mQuery, true);
    		}
    		else {
    			showDirectory();
    		}
        }
        
		if (item.getItemId() == R.id.action_refresh) {
			Log.d(TAG, "onOptionsItemSelected: action_refresh");
		    
			// Only starts the read; the list is not rebuilt here.
			OCISession.readDirectory();
			return true;
		}
		
		if (item.getItemId() == R.id.action_sortorder) {
			Log.d(TAG, "onOptionsItemSelected: action_sortorder");
		    return true;
    	}

		if (item.getItemId() == R.id.action_search) {
			Log.d(TAG, "onOptionsItemSelected: action_search - ignored, returning true");
			
			Log.d(TAG, "onOptionsItemSelected: action_search - mSearchView.isActivated()" + mSearchView.isActivated());
			Log.d(TAG, "onOptionsItemSelected: action_search - mSearchView.isIconified()" + mSearchView.isIconified());
    		
			// Toggles search: an iconified view is shown and expanded. An open one has its query
			// emptied, which refilters to all rows through onQueryTextChange, and is then
			// collapsed and hidden.
			if (mSearchView.isIconified()) {
   				mSearchView.setVisibility(View.VISIBLE);
    			mSearchView.onActionViewExpanded();
			}
			else {
				mQuery = "";
				mSearchView.setQuery(mQuery, true);
    			mSearchView.onActionViewCollapsed();
			    mSearchView.setVisibility(View.GONE);
			}
		    return true;
    	}
		
		Log.d(TAG, "onOptionsItemSelected: " + item.getItemId());
		return super.onOptionsItemSelected(item);
	}
}
