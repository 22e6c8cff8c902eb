/*
 * Shows the call log stored in DB as a list, with a refresh action in the options menu and
 * tap-to-call on rows. onCreateView inflates the layout, and onActivityCreated reads the provider
 * and separator colour from preferences, opens the DB and binds the cursor from getEntireCallLog
 * to a SimpleCursorAdapter. That adapter's ViewBinder draws the relative call time and the
 * call-type icon. MSG_CALLLOG_UPDATED messages passed to messageReceived requery the cursor only
 * while the fragment is visible, and onResume requeries too, so updates skipped while hidden
 * appear on return. Tapping a row looks up its number by row id and calls it through CAPSession.
 */
package com.dalrivio.callcontrol;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

public class CallLog extends Fragment {
	public static final String TAG = "CallLog";
    private ListView mCallLogList;
	Cursor cursor;
	Context me;
	DB db = null;
	SimpleCursorAdapter adapter = null;
    private View mView;
	SharedPreferences sp = null;
	/**
	 * Static, so it is shared by all instances; onActivityCreated sets it before
	 * populateCallLogList uses it to choose the row layout.
	 */
	private static String providerName = "";
	
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    	Log.d(TAG, "onCreateOptionsMenu()");
        inflater.inflate(R.menu.calllog, menu);
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
	    switch (item.getItemId()) {
	    	case R.id.action_refresh:
	    		Log.d(TAG, "onOptionsItemSelected: action_refresh");
		    			
			   	// Refresh reloads the call log over an existing OCI session, or connects first if
			   	// there is none; the CAP session is connected as well, so taps can place calls.
			   	if (OCISession.connected)
			   		OCISession.readCalllog();
			   	else
			   		OCISession.connect();
			   	
			   	if (!CAPSession.connected)
			   		CAPSession.connect();

	    		return true; 
	    }
	    
    	Log.d(TAG, "onOptionsItemSelected: "+item.getItemId());
	    return super.onOptionsItemSelected(item);
	}

    void messageReceived(Message msg) {
    	switch (msg.what) {
	        case Messages.MSG_CALLLOG_UPDATED:
				// Skips the requery while the fragment is hidden or detached; cursor and adapter
				// exist only after populateCallLogList has run with a non-null cursor.
				if (isVisible() && isAdded()) {
			       	cursor.requery();
			    	adapter.notifyDataSetChanged();
			    	Log.d(TAG, "MSG_CALLLOG_UPDATED - "+cursor.getCount());
				}
		   	break;
    	}
    }
    
    public void callLogEntry(long id) {
    	Log.v(TAG, "callLogEntry("+id+")");
    	// id is the row's _id value, which SimpleCursorAdapter reports as the item id; the int
    	// cast keeps only the low 32 bits of larger ids.
    	CAPSession.call(db.getNumberFromCallLog((int)id));
    }
    
	private AdapterView.OnItemClickListener mListClickedHandler = new AdapterView.OnItemClickListener() {
        public void onItemClick(AdapterView parent, View v, int position, long id) {
        	Log.v(TAG, "onItemClick() - pos=%d"+ position + ", id=" + id); 
        	callLogEntry(id);
    	}
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
      	Log.v(TAG, "onCreateView()"); 
    	// The last two arguments ensure LayoutParams are inflated properly.
        mView = inflater.inflate(R.layout.calllog, container, false);
        // Without this call the fragment's onCreateOptionsMenu and onOptionsItemSelected are not
        // invoked.
        setHasOptionsMenu(true);
        return mView;
    }
    
    
    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
    	Log.d(TAG, "onActivityCreated()");
        
        super.onActivityCreated(savedInstanceState);
        // The DB, the adapter and the ViewBinder all use this context, so it must be set before
        // populateCallLogList runs.
        me = getContext();
    	
        sp = new ObscuredSharedPreferences(me,
					getActivity().getApplicationContext().getSharedPreferences(getActivity().getApplicationContext().getPackageName(), Context.MODE_PRIVATE));
		if (sp != null) {
			providerName = sp.getString("provider", "");
		}
        
		mCallLogList = (ListView) mView.findViewById(R.id.calllog_list);
		mCallLogList.setOnItemClickListener(mListClickedHandler);
	
		db = new DB(me);
		db.open();
		populateCallLogList();
	    
		mCallLogList.setTextFilterEnabled(false);
		mCallLogList.setFastScrollEnabled(true);
		// The separator colour comes from preferences and defaults to gray when it is unset.
		mCallLogList.setDivider(new ColorDrawable(sp.getInt("SEPERATOR_COLOR", Color.GRAY)));
        mCallLogList.setDividerHeight(1);
        // A transparent cache colour hint keeps scrolling from painting an opaque cache background.
        mCallLogList.setCacheColorHint(Color.TRANSPARENT);

        // display "no items" if there are no items in the set.
        mCallLogList.setEmptyView(mView.findViewById(R.id.empty));
    }
    
	private void populateCallLogList() {
  	  	cursor = db.getEntireCallLog();
    	
	   	if (cursor != null) {
	   		Log.d(TAG, "populateCallLogList() - cursor.getCount()="+cursor.getCount());
            // Each column here is bound to the view id at the same position in the id array below,
            // for example "time" to calllog_row_date and "type" to the type icon.
            String[] from = new String[] {"name", "phoneNumber", "time", "type", "_id"};
            
          	Log.e(TAG, "populateCallLogList() - providerName: "+providerName);

          	if (providerName != null && providerName.equals("tdca"))
          		adapter = new SimpleCursorAdapter(me, R.layout.tdca_calllog_row, cursor, from,
          						  new int[] {R.id.calllog_row_name, R.id.calllog_row_number, R.id.calllog_row_date, R.id.type, R.id.call});
          	else
          		adapter = new SimpleCursorAdapter(me, R.layout.calllog_row, cursor, from,
		  						  new int[] {R.id.calllog_row_name, R.id.calllog_row_number, R.id.calllog_row_date, R.id.type, R.id.call});

          	if (adapter == null)
          		Log.e(TAG, "populateCallLogList() - adapter is null");

  		  	adapter.setViewBinder(new SimpleCursorAdapter.ViewBinder() {
			    public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
			        // columnIndex is the column's index in the cursor, not its position in from,
			        // so these cases depend on the column order of the cursor DB.getEntireCallLog
			        // returns; returning true for index 0 leaves that view unbound.
			        if (columnIndex == 0)
			             return true;

			        // show the call time relative to now
			        if (columnIndex == 4) {
			            final TextView textView = (TextView) view;

			            // Uses the fragment's cursor field, which is the same cursor the adapter
			            // has positioned on this row; the value is in seconds, so 1700 becomes
			            // 1700000 ms for getTimeDiffString.
			            long epochtime = CallLog.this.cursor.getLong(CallLog.this.cursor.getColumnIndex("epochtime"));
			            String tDiff = DateTimeUtils.getInstance(me).getTimeDiffString(epochtime*1000);
			            textView.setText(tDiff);

			            return true;
			        }
			        
			        
			        if (columnIndex == 3) {
                        final ImageView imageView = (ImageView) view;

                        String type = cursor.getString(columnIndex);
                        
                        // Any type other than "missed" or "placed" shows the received icon. type must
                        // not be null.
                        if (type.equals("missed"))
                        	imageView.setImageResource(R.drawable.callog_row_missed);
                        else if (type.equals("placed"))
                        	imageView.setImageResource(R.drawable.callog_row_placed);
                        else
                        	imageView.setImageResource(R.drawable.callog_row_received);

                        return true;
                    }

			       // Returning false lets SimpleCursorAdapter bind the column its default way, as
			       // text for a TextView.
			       return false;
			    }
			});
			  
            mCallLogList.setAdapter(adapter);   
            mCallLogList.setFastScrollEnabled (true);
	   	} else
            Log.e(TAG, "populateCallLogList() aborted - cursor is null!"); 
    }
    
    @Override
    public void onDestroy () {
      	Log.e(TAG, "onDestroy()"); 
      	// The cursor is closed only here, so it stays open across pause and resume.
      	if (cursor != null)
      		cursor.close();
    	super.onDestroy();
    }
    
	@Override
	public void onResume() {
		super.onResume();
      	Log.d(TAG, "onResume()");
		
		// Replaces db, which callLogEntry uses for number lookups; the cursor remains the one
		// created by populateCallLogList.
		db = new DB(me);
		db.open();
		
		// Both are null if populateCallLogList got no cursor, and then nothing is refreshed.
		if (cursor != null)
			cursor.requery();
		if (adapter != null)
			adapter.notifyDataSetChanged();
	}
	
	@Override
	public void onPause() {
		super.onPause();
      	Log.d(TAG, "onPause()");
	}
}
