/*
 * Lists service providers from DB, with a checkmark on the row whose name matches the
 * "newserviceprovider" preference. A tap stores that choice, closes the cursor and DB, and
 * finishes the activity. onCreate starts CCServiceProviders.updateServiceProviders and then builds
 * the list. The callback it passes uses cursor and adapter, which populateServiceProviderList sets
 * right after the update is started.
 */
package com.dalrivio.callcontrol;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.provider.BaseColumns;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

public class ServiceProviders extends AppCompatActivity {
	public final static String TAG = "callcontrolServiceProviders ";

	DB db = null;
	Cursor cursor;

	private ListView mServiceProviderList; 

	SimpleCursorAdapter adapter = null;
	SharedPreferences sp = null;

	/**
	 * Editor taken from sp on each tap.
	 */
	SharedPreferences.Editor pe = null;

	private Context me = null;
	private Runnable serviceProvidersUpdated = new Runnable() {
		public void run() {
			// Rebuilt so the checkmark binder reads preferences as they are now; requery reloads
			// the rows and the adapter redraws them.
			sp = new ObscuredSharedPreferences(me, me.getSharedPreferences(me.getPackageName(), Context.MODE_PRIVATE));
			cursor.requery();
			adapter.notifyDataSetChanged();
			Log.e(TAG, "serviceProvidersUpdated completed:"+db.getServiceProviderCount()+" sp's defined....");
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.v(TAG, "onCreate()");
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_service_providers);
		me = this;

		sp = new ObscuredSharedPreferences(this, this.getSharedPreferences(this.getPackageName(), Context.MODE_PRIVATE));

		mServiceProviderList = (ListView) findViewById(R.id.service_provider_list); 
		if(mServiceProviderList != null) {
			mServiceProviderList.setOnItemClickListener(mListClickedHandler);
		}

		db = new DB(this);
		db.open();
		
		// Title comes from the "appname" preference, with a built-in default.
		setTitle(sp.getString("appname","Call Control for BroadWorks"));
		
		new CCServiceProviders().updateServiceProviders(me, serviceProvidersUpdated);

		populateServiceProviderList();
		mServiceProviderList.setTextFilterEnabled(true);
		mServiceProviderList.setFastScrollEnabled(true);

		sp = new ObscuredSharedPreferences(this, this.getSharedPreferences(this.getPackageName(), Context.MODE_PRIVATE));
		Log.v(TAG, "onCreate(), sp.getString(DB.NEW_SERVICEPROVIDER,''):" +sp.getString("newserviceprovider", ""));
		mServiceProviderList.setDivider(new ColorDrawable(sp.getInt("SEPERATOR_COLOR", Color.GRAY)));
		mServiceProviderList.setDividerHeight(1);
	}
	
    /**
     * The tapped row's checkmark is shown at once, before the choice is saved and the activity
     * closes.
     */
    private AdapterView.OnItemClickListener mListClickedHandler = new AdapterView.OnItemClickListener() {
        public void onItemClick(AdapterView parent, View v, int position, long id) {

    		Log.v(TAG, "onItemClick(), position: "+ position);
			ImageView checkmark;
			TextView name;
			
			checkmark = (ImageView) v.findViewById(R.id.serviceprovider_row_checkmark);
			name = (TextView) v.findViewById(R.id.serviceprovider_row_name);

			checkmark.setVisibility(View.VISIBLE);

			pe = sp.edit();

			// The last row is the "other" entry
			if (position == db.getServiceProviderCount()-1) {
				pe.putString("newserviceprovider","other");				
			}
			else {
				pe.putString("newserviceprovider", name.getText().toString());				
			}
			// commit writes synchronously, so the choice is stored before the activity finishes.
			pe.commit();
			Log.v(TAG, "onItemClick(), name.getText().toString(): "+ name.getText().toString() 
									+ " sp.getString(DB.NEW_SERVICEPROVIDER): "+ sp.getString("newserviceprovider",""));
			
			if (cursor != null)
				cursor.close();

			db.close();	
			
			ServiceProviders.this.finish();
        }
    };

	/** Leaving without a tap (Back) closes the list's cursor too. */
	@Override
	protected void onDestroy() {
		if (cursor != null)
			cursor.close();
		super.onDestroy();
	}

	private void populateServiceProviderList() {

		cursor= db.getServiceProviderList();
		Log.e(TAG, "populateServiceProviderList() - cursor.getCount()=" + cursor.getCount());

		String[] columns = new String[] {"serviceprovider", "hostname", "xsphostname", "useSSL", BaseColumns._ID, };
		// The to array has two views, so only the first two columns are bound: the name and the
		// checkmark.
		adapter= new SimpleCursorAdapter(this, R.layout.serviceprovider_row, cursor, columns, new int[] {R.id.serviceprovider_row_name, R.id.serviceprovider_row_checkmark});
		adapter.setViewBinder(new SimpleCursorAdapter.ViewBinder() {
			// columnIndex is the column's position in the cursor, so the checks for 1 and 2 depend
			// on the column order of db.getServiceProviderList.
			public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
				TextView name;
				String nameStr;
				ImageView checkmark;
				if (columnIndex==1) {
					name = (TextView) view;
					nameStr = cursor.getString(cursor.getColumnIndex("serviceprovider"));
					// The stored value "other" is shown under its localized label; other names are
					// shown as stored.
					if (nameStr!= null && nameStr.equals("other")) {
						nameStr = AccountFragment.getLocalizedSettingName(me, "other");
						name.setText(nameStr);
					}
					else {
						name.setText(cursor.getString(cursor.getColumnIndex("serviceprovider")));
						name.setTag(null);
					}
					return true;
				}
				else if (columnIndex==2) {
					checkmark = (ImageView) view;
					// The stored raw name is compared with the row's serviceprovider value, so the
					// "other" row is checked when the preference holds "other".
					if (sp.getString("newserviceprovider","").equals(cursor.getString(cursor.getColumnIndex("serviceprovider")))) {
						checkmark.setVisibility(View.VISIBLE);
					}
					else {
						checkmark.setVisibility(View.GONE);
					}
					return true;
				}			
				return false;
			}
		});
		// Without the list view the adapter is still built, and only an error is logged.
		if(mServiceProviderList != null) {
			mServiceProviderList.setAdapter(adapter);
			mServiceProviderList.setFastScrollEnabled(true);
		}
		else {
			Log.e(TAG, "populateServiceProviderList() - mServiceProviderList is null!!!");
		}
	}
}
