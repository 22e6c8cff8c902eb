/*
 * Shows a searchable list of directory entries read from the local DB and opens a child fragment
 * for the entry the user taps. Rows come from a DB cursor through a SimpleCursorAdapter whose
 * ViewBinder builds each row's name and number text. Typing in the SearchView swaps that cursor
 * for a filtered one. messageReceived re-runs the cursor when the directory changes and forwards
 * call updates to an open entry fragment. A display-options dialog tracks radio choices in two int
 * fields, saves them to preferences and calls OCISession.readDirectory(). onCreateView must open
 * the DB and find the list before onActivityCreated fills it, and onResume reopens the DB and
 * rebuilds the list.
 */
package com.dalrivio.callcontrol;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Message;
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
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

/**
 * Implements the radio-group listener so that both groups in the display-options dialog report
 * their changes to onCheckedChanged.
 */
public class EnterpriseDirectory extends Fragment implements RadioGroup.OnCheckedChangeListener {
    public static final String TAG = "EnterpriseDirectory ";
    /**
     * Context captured in onCreateView and used for the DB, the adapter and the dialog, so those
     * calls need onCreateView to have run first.
     */
    Context me;
    private View mView;
    /**
     * Opened in onCreateView and replaced by a newly opened DB in each onResume; every cursor
     * shown in the list comes from it.
     */
    DB db = null;
    SimpleCursorAdapter mAdapter = null;
    private SearchView mSearchView;
    /**
     * Cursor most recently given to the adapter; messageReceived reloads it from the adapter,
     * since a search may have replaced it.
     */
    Cursor cursor;
    private ListView mDirectoryList;
    /**
     * Position of the last tapped row, so that showDirectory can scroll back to it after the entry
     * viewer closes; 0 means the top.
     */
    private int selectedDirectoryEntry = 0;
    /**
     * 0 means first name first and 1 means last name first; loaded from preferences when the
     * dialog opens, changed by onCheckedChanged and written on Save.
     */
    private int selectedSortOrder = 0;
    /**
     * Uses the same 0/1 coding as selectedSortOrder, but for the display-order radio group.
     */
    private int selectedDisplayOrder = 0;
    /**
     * Action bar title saved when an entry opens, restored when home pops the entry.
     */
    private CharSequence mTitle = null;
    private CharSequence mQuery = null;
    /**
     * Worked out again on each onResume from the activity intent and copied into each entry
     * fragment when it is launched.
     */
    boolean mContactPickerMode = false;


    /**
     * Filters the list as the user types, replacing the adapter's cursor each time.
     */
    private final SearchView.OnQueryTextListener mSearchViewOnQueryTextListener
            = new SearchView.OnQueryTextListener() {
        @Override
        public boolean onQueryTextSubmit(String text) {
            Log.d(TAG, "onQueryTextSubmit(), text: " + text);

            // Returning false leaves submit to the SearchView's default handling; the filtering
            // has already happened in onQueryTextChange.
            return false;
        }

        @Override
        public boolean onQueryTextChange(String text) {
            Log.d(TAG, "onQueryTextSubmit(), text: " + text);
            // One DB query runs per text change, and changeCursor closes the cursor it replaces,
            // so only the newest result stays open.
            mAdapter.changeCursor(db.getPhoneDirectoryWith(text));

            return true;
        }
    };
    SharedPreferences sp = null;

    /**
     * Opens the entry that was tapped; id is the row's _id column, which the adapter needs and
     * passes on as the entry id.
     */
    private AdapterView.OnItemClickListener mListClickedHandler = new AdapterView.OnItemClickListener() {
        public void onItemClick(AdapterView parent, View v, int position, long id) {
            Log.v(TAG, "onItemClick()");
            // Stored before launching so the list can come back to this row later.
            EnterpriseDirectory.this.selectedDirectoryEntry = position;
            launchDirectoryEntryViewer(id);
        }
    };


    /**
     * Builds the display-options dialog from the saved preferences, lets the radio buttons update
     * the two order fields, and only writes them when Save is clicked.
     */
    private void showDisplayOptionsDialog() {
        Resources r = getResources();
        AlertDialog.Builder builder = new AlertDialog.Builder(me);

        builder.setTitle(R.string.display_options);

        sp = new ObscuredSharedPreferences(me, this.getActivity().getSharedPreferences(getActivity().getPackageName(), Context.MODE_PRIVATE));
        // If nothing has been saved yet, both defaults give first name first (0).
        String sort_order = sp.getString("Sort order", "Firstname, LastName");
        String display_order = sp.getString("Display order", "Firstname, LastName");

        // A stored value that matches neither string leaves the field as it was, for example the
        // choice left over from the last dialog.
        if (sort_order.equals("Firstname, LastName"))
            selectedSortOrder = 0;
        else if (sort_order.equals("LastName, FirstName"))
            selectedSortOrder = 1;

        if (display_order.equals("Firstname, LastName"))
            selectedDisplayOrder = 0;
        else if (display_order.equals("LastName, FirstName"))
            selectedDisplayOrder = 1;


        LinearLayout layout = new LinearLayout(me);
        LayoutInflater inflater = getLayoutInflater();
        View v = inflater.inflate(R.layout.display_options, null);

        RadioGroup rg = v.findViewById(R.id.sort_order);
        if (rg != null) {
            // Registered before the buttons are checked, so setChecked below also passes through
            // onCheckedChanged, which writes the same value back.
            rg.setOnCheckedChangeListener(this);
        } else {
            Log.e(TAG, "rg==null");
        }
        RadioButton b_sort_by_first = v.findViewById(R.id.sort_rb_firstnamefirst);
        RadioButton b_sort_by_last = v.findViewById(R.id.sort_rb_lastnamefirst);
        if (b_sort_by_last != null && b_sort_by_first != null) {
            if (selectedSortOrder == 0)
                b_sort_by_first.setChecked(true);
            else
                b_sort_by_last.setChecked(true);
        } else {
            Log.e(TAG, "sort_radioButton_lastnamefirst==null || sort_radioButton_firstnamefirst==null");
        }

        rg = v.findViewById(R.id.display_order);
        rg.setOnCheckedChangeListener(this);

        // The two RadioButton variables are reused for the display-order group's buttons.
        b_sort_by_first = v.findViewById(R.id.display_rb_firstnamefirst);
        b_sort_by_last = v.findViewById(R.id.display_rb_lastnamefirst);

        if (selectedDisplayOrder == 0)
            b_sort_by_first.setChecked(true);
        else
            b_sort_by_last.setChecked(true);

        layout.addView(v);
        builder.setView(layout);
        builder.setPositiveButton(r.getString(R.string.save),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dlg, int whichButton) {
                        // Reads the fields when Save is clicked, so any radio changes made while
                        // the dialog was open are included.
                        Log.e(TAG, "PositiveButton - selectedSortOrder: " + selectedSortOrder+" selectedDisplayOrder: "+selectedDisplayOrder);
                        SharedPreferences.Editor editor = sp.edit();
                        if (selectedDisplayOrder == 0)
                            editor.putString("Display order", "Firstname, LastName");
                        else
                            editor.putString("Display order", "LastName, FirstName");

                        if (selectedSortOrder == 0)
                            editor.putString("Sort order", "Firstname, LastName");
                        else
                            editor.putString("Sort order", "LastName, FirstName");

                        // commit() writes synchronously, so the new orders are stored before
                        // readDirectory is called.
                        editor.commit();

                        OCISession.readDirectory();
                    }
                });
        // Cancel saves nothing; the two fields keep the radio values until the next dialog reloads
        // them from preferences.
        builder.setNegativeButton(r.getString(R.string.cancel),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dlg, int whichButton) {
                        Log.d(TAG, "onClick cancel whichButton:" + whichButton);
                    }
                });
        builder.show();
    }


    /**
     * Maps each radio ID to a 0/1 value in the matching field. Both groups report here, and an
     * unknown ID only gets logged.
     */
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        if (checkedId == R.id.sort_rb_firstnamefirst) {
            Log.v(TAG, "onCheckedChanged() R.id.sort_rb_firstnamefirst");
            selectedSortOrder = 0;
        } else if (checkedId == R.id.sort_rb_lastnamefirst) {
            Log.v(TAG, "onCheckedChanged() R.id.sort_rb_lastnamefirst");
            selectedSortOrder = 1;
        } else if (checkedId == R.id.display_rb_firstnamefirst) {
            Log.v(TAG, "onCheckedChanged() R.id.display_rb_firstnamefirst");
            selectedDisplayOrder = 0;
        } else if (checkedId == R.id.display_rb_lastnamefirst) {
            selectedDisplayOrder = 1;
            Log.v(TAG, "onCheckedChanged() R.id.display_rb_lastnamefirst");
        }
        Log.v(TAG, "onCheckedChanged() -  checkedId:" + checkedId);
    }

    /**
     * Handles two message codes and ignores all the others: a directory update reloads the visible
     * rows, and a call update is passed to the open entry fragment.
     */
    void messageReceived(Message msg) {
        if (msg.what == Messages.MSG_DIRECTORY_UPDATED) {
            cursor = mAdapter.getCursor(); // a search swaps the adapter's cursor and closes this one
            Log.d(TAG, "MSG_DIRECTORY_UPDATED - " + cursor.getCount());
            // requery() runs the cursor's query again in place, and notifyDataSetChanged then
            // redraws the rows; the two logged counts show the row total before and after.
            cursor.requery();
            mAdapter.notifyDataSetChanged();
            Log.d(TAG, "MSG_DIRECTORY_UPDATED - " + cursor.getCount());
        }
        if (msg.what == Messages.MSG_CAP_CALL_UPDATE) {
            Log.e(TAG, "handleMessage - msg.what: CAPSession.MSG_CAP_CALL_UPDATE");
            // Looked up by the tag that launchDirectoryEntryViewer uses; it is null when no entry
            // is open, and then nothing is forwarded.
            ShowEnterpriseDirectoryEntryFragment f = (ShowEnterpriseDirectoryEntryFragment) getChildFragmentManager().findFragmentByTag(ShowEnterpriseDirectoryEntryFragment.TAG);
            if (f!=null)
                f.callstate_changed();
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.v(TAG, "onCreateView()");
        mView = inflater.inflate(R.layout.enterprise_directory, container, false);
        me = getContext();
        // Uses the same preferences name, the package name, as the dialog and showDirectory.
        sp = new ObscuredSharedPreferences(me, this.getActivity().getApplicationContext().getSharedPreferences(getActivity().getApplicationContext().getPackageName(), Context.MODE_PRIVATE));

        mDirectoryList = mView.findViewById(R.id.directory_list);
        mDirectoryList.setOnItemClickListener(mListClickedHandler);
        db = new DB(me);
        // The DB has to be open here, because onActivityCreated runs next and queries it through
        // populateDirectoryList.
        db.open();

        setHasOptionsMenu(true); // any fragment using onOptionsItemSelected() must call this
        return mView;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Log.e(TAG, "onActivityCreated()");
        // First fill of the list, once the view and the DB exist.
        populateDirectoryList();
    }

    /**
     * Returns to the list: it pops an open entry viewer, rebuilds the adapter, scrolls back to the
     * last tapped row and sets up focus, filtering and the empty view.
     */
    public void showDirectory() {
        if (getChildFragmentManager().getBackStackEntryCount()!=0) {
            // popBackStack is asynchronous, so the entry fragment is removed after this method
            // returns.
            getChildFragmentManager().popBackStack();
        }
        sp = new ObscuredSharedPreferences(me, this.getActivity().getSharedPreferences(getActivity().getPackageName(), Context.MODE_PRIVATE));
        mDirectoryList = mView.findViewById(R.id.directory_list);
        mDirectoryList.setOnItemClickListener(mListClickedHandler);
        populateDirectoryList();
        mDirectoryList.setFocusable(true);

        mDirectoryList.setSelected(true);
        mDirectoryList.setSelection(selectedDirectoryEntry);

        mDirectoryList.requestFocus();
        mDirectoryList.setTextFilterEnabled(true);
        mDirectoryList.setFastScrollEnabled(true);
        // Clears any list text filter; filtering through the list goes to the adapter's
        // FilterQueryProvider.
        mDirectoryList.clearTextFilter();
        // Shown instead of the list when the adapter has no rows.
        mDirectoryList.setEmptyView(mView.findViewById(R.id.empty));
        mDirectoryList.setDividerHeight(0);
        mDirectoryList.setCacheColorHint(Color.TRANSPARENT);
    }

    /**
     * A new adapter and cursor are built on every call; the cursor of the adapter they replace is
     * closed.
     */
    private void populateDirectoryList() {
        // On the first call mAdapter is null and there is nothing to detach.
        if (mAdapter != null)
            mAdapter.changeCursor(null);
        cursor = db.getPhoneDirectory();
        Log.e(TAG, "populateDirectoryList() - cursor.getCount()="+cursor.getCount());

        // The adapter pairs from[i] with to[i] for i less than to.length, so only "Name" and
        // "DisplayName" are bound to views; the binder reads the other columns by name.
        String[] from = new String[]{"Name", "DisplayName", "Number", "Extension", "Mobile",
                "EmailAddress", "Department", "FirstName", "LastName", "UserId", "Title", "_id"};

        int[] to = new int[]{R.id.directory_row_name, R.id.directory_row_numbers};


        mAdapter = new SimpleCursorAdapter(me, R.layout.directory_row, cursor, from, to, 0);

        mAdapter.setViewBinder(new SimpleCursorAdapter.ViewBinder() {
            @Override
            public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
                // getString needs an attached fragment; when it isn't attached, returning false
                // lets the adapter put in the raw column text.
                if (isAdded()) {
                    if (columnIndex == 1) {
                        TextView rowTextView = (TextView) view;
                        String nametobeused = cursor.getString(cursor.getColumnIndex("DisplayName"));
                        // A blank DisplayName, or one that trims to ",", such as " , ", falls back
                        // to Name.
                        if (nametobeused.trim().equals("") || nametobeused.trim().equals(",")) {
                            nametobeused = cursor.getString(cursor.getColumnIndex("Name"));
                        }
                        rowTextView.setText(nametobeused);
                        return true;
                    } else if (columnIndex == 2) {
                        TextView rowTextView = (TextView) view;
                        String numbers = "";
                        String number = "";
                        // Extension and Mobile are joined with ", ", for example "Extension: 12,
                        // Mobile: 555"; Number is used only when both are empty, and UserId only
                        // when all three are.
                        number = cursor.getString(cursor.getColumnIndex("Extension"));
                        if (number != null && number.length() > 0)
                            numbers = getString(R.string.extension) + ": " + number;

                        number = cursor.getString(cursor.getColumnIndex("Mobile"));
                        if (number != null && number.length() > 0) {
                            if (numbers.length() > 0)
                                numbers += ", " + getString(R.string.mobile) + ": " + number;
                            else
                                numbers = getString(R.string.mobile) + ": " + number;
                        }
                        number = cursor.getString(cursor.getColumnIndex("Number"));
                        if (numbers.trim().equals("") && (number != null && !number.equals("")))
                            numbers = getString(R.string.number) + ": " + cursor.getString(cursor.getColumnIndex("Number"));

                        if (numbers.trim().equals("")) {
                            numbers = cursor.getString(cursor.getColumnIndex("UserId"));
                        }
                        rowTextView.setText(numbers);
                        return true;
                    }
                }
                // For all other cases, return false to allow the adapter
                // to set the value
                return false;
            }

        });

        // Used by the adapter's Filter, which runs the query off the main thread, for text
        // filtering of the list.
        mAdapter.setFilterQueryProvider(new FilterQueryProvider() {
            @Override
            public Cursor runQuery(CharSequence constraint) {
                String filterString = constraint.toString();
                Log.d(TAG, "setFilterQueryProvider().runQuery(), constraint: " + filterString);
                return db.getPhoneDirectoryWith(filterString);
            }
        });

        // The list now uses the new adapter; the old one has no cursor left attached.
        mDirectoryList.setAdapter(mAdapter);
        mDirectoryList.setFastScrollEnabled(true);
        Log.d(TAG, "populateDirectoryList() done");
    }


    /**
     * Opens a new DB and rebuilds the list on each resume, so the rows show the DB as it is when
     * the fragment returns.
     */
    @Override
    public void onResume() {
        super.onResume();
        Log.e(TAG, "onResume()");
        db = new DB(me);
        db.open();
        showDirectory();

        // Reset first, so picker mode only follows the current activity intent.
        mContactPickerMode = false;
        Intent i = getActivity().getIntent();
        if (i != null) {
            if (i.hasExtra("TAG")) {
                String TAGINTENT = i.getStringExtra("TAG");
                Log.v(TAG, "intent.getStringExtra(TAG): " + TAGINTENT);
                // An intent extra "TAG" equal to ContactPicker.TAG turns on picker mode for the
                // entries opened after this.
                if (TAGINTENT.equals(ContactPicker.TAG))
                    mContactPickerMode = true;
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.d(TAG, "onPause()");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "onDestroy()");
    }


    /**
     * When the fragment stops being visible, an open entry viewer is popped at once, so the list
     * shows when it is seen again; isAdded guards access to the child manager.
     */
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        Log.d(TAG, "setUserVisibleHint(), isVisibleToUser: " + isVisibleToUser);
        if (isAdded()) {
            if (getChildFragmentManager() != null) {
                Log.d(TAG, "setUserVisibleHint(), getBackStackEntryCount(): " + getChildFragmentManager().getBackStackEntryCount());
                if (!isVisibleToUser && getChildFragmentManager().getBackStackEntryCount()!=0)
                    getChildFragmentManager().popBackStackImmediate();
            }
        }
    }

    /**
     * Puts the entry fragment into fragment_container and adds it to the back stack under its tag,
     * which lets home pop it and lets messageReceived find it.
     */
    protected void launchDirectoryEntryViewer(long id) {
        Log.d(TAG, "launchDirectoryEntryViewer()");
        ShowEnterpriseDirectoryEntryFragment form = new ShowEnterpriseDirectoryEntryFragment();
        form.entryId = id;
        form.mContactPickerMode = mContactPickerMode;
        FragmentTransaction ft = getChildFragmentManager().beginTransaction();
        ft.replace(R.id.fragment_container, form, ShowEnterpriseDirectoryEntryFragment.TAG);
        ft.addToBackStack(ShowEnterpriseDirectoryEntryFragment.TAG);
        ft.commit();

        ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // Must be read before the title is set to null, or the saved title would be null.
        mTitle = ((AppCompatActivity) getActivity()).getSupportActionBar().getTitle();
        ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(null);

    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        Log.d(TAG, "onCreateOptionsMenu()");
        // Inflate the menu; this adds items to the action bar if it is present.
        inflater.inflate(R.menu.enterprise_directory, menu);
        menu.findItem(R.id.action_search);
        // The SearchView comes from the fragment's own layout, not the menu item; action_search
        // shows and hides it.
        mSearchView = mView.findViewById(R.id.search);
        mSearchView.setQueryHint(getString(R.string.search_hint));
        mSearchView.setOnQueryTextListener(mSearchViewOnQueryTextListener);

    }


    /**
     * Handles home, refresh, display options and search; any other item goes to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        if (item.getItemId() == android.R.id.home) {
            Log.d(TAG, "onOptionsItemSelected: home/back");
            // With no entry open there is nothing to pop, so home goes to the superclass.
            if (getChildFragmentManager().getBackStackEntryCount()==0) {
                return super.onOptionsItemSelected(item);
            } else {
                getChildFragmentManager().popBackStack();
                ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(false);
                ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(mTitle);
                // This branch does not return, so control goes on to the later checks and ends at
                // the superclass call.
                showDirectory();
            }
        }

        if (item.getItemId() == R.id.action_refresh) {
            Log.d(TAG, "onOptionsItemSelected: action_refresh");

            // The list is reloaded only when a MSG_DIRECTORY_UPDATED message reaches
            // messageReceived.
            OCISession.readDirectory();
            return true;
        }

        if (item.getItemId() == R.id.action_sortorder) {
            Log.d(TAG, "onOptionsItemSelected: action_sortorder");
            showDisplayOptionsDialog();

            return true;
        }


        if (item.getItemId() == R.id.action_search) {
            Log.d(TAG, "onOptionsItemSelected: action_search - ignored, returning true");
            Log.d(TAG, "onOptionsItemSelected: action_search - mSearchView.isActivated()"+mSearchView.isActivated());
            Log.d(TAG, "onOptionsItemSelected: action_search - mSearchView.isIconified()"+mSearchView.isIconified());
            // Works as a toggle: while iconified the view is shown and expanded; otherwise the
            // query is set to empty and submitted, which reaches the listener above, and the view
            // is then collapsed and hidden.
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
// Local Variables:
//   mode: java
//   c-file-style: "java" (but use spaces not tabs)
//   tab-width: 4
//   c-basic-indent: 4
//   c-basic-offset: 4
// End:
