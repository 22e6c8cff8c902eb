/*
 * Shows one enterprise directory entry, read from the database by entryId, with a call, transfer
 * or pick action for each of its numbers. onActivityCreated loads the row into the string fields,
 * fills the name, department and title views, and builds the number rows through
 * update_number_rows. It also collects the non-empty phone numbers as candidates for the
 * add-to-favorites dialog. The rows are rebuilt when the page becomes visible or the call state
 * changes, so the call and transfer buttons appear only while the host reports a call in progress.
 * In contact-picker mode, tapping a row finishes the activity and returns that number.
 */
package com.dalrivio.callcontrol;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

public class ShowEnterpriseDirectoryEntryFragment extends Fragment {

    public static String TAG = "EnterpriseDirectoryEntry ";

    // kinds of rows built by add_number()
    final int kTAG_Number = 0;
    final int kTAG_Mobile = 1;
    final int kTAG_Extension = 2;
    /**
     * Email rows never get call or transfer buttons; tapping them opens a mail app instead.
     */
    final int kTAG_Email = 3;

    /**
     * Does nothing unless the fragment is attached and visible. The rebuild is posted to the UI
     * thread because it replaces views, so this method can be called from any thread.
     */
    public void callstate_changed() {
        if( isAdded() == false || isVisible() == false )
            return;
        
        this.getActivity().runOnUiThread(new Runnable() { public void run() {
            update_number_rows();
        }});
    }

    @Override public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d( TAG, "onCreateView()" );

        // Every later method reads views through mView, so nothing else may run before this
        // inflation.
        mView = inflater.inflate(R.layout.enterprise_directory_entry, container, false);

        // Needed so that onCreateOptionsMenu is called and can hide the host's menu items.
        setHasOptionsMenu(true);

        return mView;
    }

    /**
     * The guard is needed because menu.findItem returns null for an item the current menu does not
     * contain.
     */
    void setVisibility( MenuItem mi, boolean state ) { if( mi != null ) mi.setVisible( state ); }

    /**
     * Can be called before the fragment is attached, hence the isAdded check. Rebuilding on each
     * show makes the row buttons match the current call state.
     */
    @Override public void setUserVisibleHint( boolean isVisibleToUser ) {
        super.setUserVisibleHint( isVisibleToUser );

        Log.d( TAG, "setUserVisibleHint(), isVisibleToUser: " + isVisibleToUser );

        if( isAdded() == false ) return;
        if( isVisibleToUser == false ) return;

        update_number_rows();
    }

    @Override public void onCreateOptionsMenu( Menu menu, MenuInflater inflater ) {
        Log.d( TAG, "onCreateOptionsMenu()" );

        // Each of the three items is hidden only if it is present; missing ones are skipped by
        // setVisibility.
        if( menu == null ) return;

        setVisibility( menu.findItem( R.id.action_search    ), false );
        setVisibility( menu.findItem( R.id.action_refresh   ), false );
        setVisibility( menu.findItem( R.id.action_sortorder ), false );
    }



    /**
     * Refreshed from the host on every rebuild outside picker mode; in picker mode it keeps its
     * earlier value.
     */
    ActiveCalls mActiveCalls = null;

    /**
     * Rebuilds every row from scratch so button visibility tracks inACall() at this moment. Out of
     * contact-picker mode the host activity must be a callcontrolTabBar, or the cast throws.
     */
    private void update_number_rows() {
        Log.d( TAG, "update_number_rows()" );

        if( ! mContactPickerMode )
            mActiveCalls = (( callcontrolTabBar ) getActivity() ).mActiveCalls;

        // A fresh vertical layout is built on each call rather than updating the old rows in
        // place.
        ScrollView sv = (ScrollView) mView.findViewById( R.id.directory_number_rows );
        LinearLayout ll = new LinearLayout( getContext() );
        ll.setOrientation( LinearLayout.VERTICAL );
        ll.setLayoutParams( new LinearLayout.LayoutParams( ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT ));

        if( sv != null ) {
            // Rows are added in the order number, mobile, extension, email, and a null or empty
            // value gets no row at all.
            if( number != null && number.length() > 0 ) ll.addView( add_number( getString( R.string.number ), number, kTAG_Number ), new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            if( mobile != null && mobile.length() > 0 ) ll.addView( add_number( getString( R.string.mobile ), mobile, kTAG_Mobile ), new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            if( extension != null && extension.length() > 0 ) ll.addView( add_number( getString( R.string.extension ), extension, kTAG_Extension ));
            if( email != null && email.length() > 0 ) ll.addView( add_number( getString( R.string.directory_email ), email, kTAG_Email ), new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

            // A ScrollView may hold only one direct child, so the old layout must be removed
            // before the new one is added, or addView throws.
            sv.removeAllViews();
            sv.addView( ll );
        } else
            Log.e( TAG, "update_number_rows(), directory_number_rows not found" );
    }

    // main Views and Lists
    Context mContext;
    /**
     * When true: the rows return a number to the caller, no call or transfer buttons are shown,
     * email is not loaded and the favorites button is hidden.
     */
    boolean mContactPickerMode = false;
    View mView = null;
    /**
     * Its order matches the items of the favorites dialog, so a dialog position indexes this list
     * directly.
     */
    ArrayList<PersonalDirectoryEntry> mFavoriteCandidates = null;

    // objects
    SharedPreferences sp = null;
    DB db = null;

    /**
     * Empty defaults mean that if no database row is found, update_number_rows adds no rows.
     * Values read from the database may be null, which every check below also handles.
     */
    String name = "", department = "", title = "", number = "", mobile = "", extension = "", email = "";

    /**
     * Selects the database row read in onActivityCreated, so it must be set before that runs.
     */
    public long entryId;

    /**
     * Returns a new view at least one pixel high, filled with the separator colour; the caller
     * supplies the layout params that decide its width.
     */
    public View add_divider() {
        View w = new View( getContext() );
        w.setBackgroundColor( getResources().getColor( R.color.seperatorColor ) );
        w.setMinimumHeight( 1 );
        return w;
    }

    @Override public void onActivityCreated( @Nullable Bundle savedInstanceState ) {
        Log.d( TAG, "onActivityCreated()" );
        super.onActivityCreated(savedInstanceState);

        // Wraps the app's private preferences file, which is named after the package.
        sp = new ObscuredSharedPreferences( getContext(), getActivity().getSharedPreferences( getActivity().getPackageName(), Context.MODE_PRIVATE ));
        mContext = getContext();

        db = new DB( getContext() );
        db.open();

        // entryId must be set before this runs, because it selects the row to read. Only the first
        // row of the cursor is used.
        Cursor c = db.getPhoneDirectoryEntry( entryId );
        // moveToNext on a fresh cursor moves to the first row; if there is none, the fields keep
        // their defaults.
        if( c != null && c.moveToNext() ) {
            name = c.getString( c.getColumnIndex( "FirstName" ));
            // The space is added only after a non-empty first name. "Ann" and "Lee" give "Ann
            // Lee", while "" and "Lee" give "Lee" with no leading blank.
            if( name.length() > 0 )
                name = name + " ";
            name = name + c.getString( c.getColumnIndex( "LastName" ));
            // If both name parts are blank, the single Name column is used instead.
            if( name.trim().equals( "" ))
                 name = c.getString( c.getColumnIndex( "Name" ));

            title = c.getString( c.getColumnIndex( "Title" ));
            department = c.getString( c.getColumnIndex( "Department" ));

            number = c.getString( c.getColumnIndex( "Number" ));
            mobile = c.getString( c.getColumnIndex( "Mobile" ));
            extension = c.getString( c.getColumnIndex( "Extension" ));
            // In picker mode email stays empty, so only phone rows are built and offered.
            if( mContactPickerMode == false )
                email = c.getString( c.getColumnIndex( "EmailAddress" ));
        }
        // Closed once all columns have been copied out; the view updates below use only the
        // fields.
        if( c != null )
            c.close();


        TextView tv = (TextView) mView.findViewById( R.id.directory_name );
        // getString can return null for a null column, so null is shown as empty text.
        if( tv != null ) tv.setText( name == null ? "" : name );


        tv = (TextView) mView.findViewById( R.id.directory_department );
        // An empty department or title hides its view instead of leaving a blank line.
        if( tv != null ) {
            if( department != null && department.length() > 0 )
                tv.setText( department );
            else
                tv.setVisibility( View.GONE );
        }

        tv = (TextView) mView.findViewById( R.id.directory_title );
        if( tv != null ) {
            if( title != null && title.length() > 0 )
                tv.setText( title );
            else
                tv.setVisibility( View.GONE );
        }


        // Must come after the fields are loaded, since it reads number, mobile, extension and
        // email.
        update_number_rows();


        // Email is not a candidate; only the phone fields are. Each entry is named "<name>,
        // <label>", so "Ann Lee" with the mobile label becomes "Ann Lee, " plus that label.
        mFavoriteCandidates = new ArrayList<>();
        if( number != null && number.length() > 0 ) {
            PersonalDirectoryEntry ple = new PersonalDirectoryEntry();
            ple.entryName = name + ", " + getResources().getString( R.string.number );
            ple.phoneNumber = number;
            mFavoriteCandidates.add( ple );
        }
        if( mobile != null && mobile.length() > 0 ) {
            PersonalDirectoryEntry ple = new PersonalDirectoryEntry();
            ple.entryName = name + ", " + getResources().getString( R.string.mobile );
            ple.phoneNumber = mobile;
            mFavoriteCandidates.add( ple );
        }
        if( extension != null && extension.length() > 0 ) {
            PersonalDirectoryEntry ple = new PersonalDirectoryEntry();
            ple.entryName = name + ", " + getResources().getString( R.string.extension );
            ple.phoneNumber = extension;
            mFavoriteCandidates.add( ple );
        }


        Button b = (Button) mView.findViewById( R.id.directory_entry_add_to_favorites_button );
        if( b != null ) {
            Log.d( TAG, "onActivityCreated(),showAddDeletePersonalDirectoryEntries: " + callcontrolTabBar.showAddDeletePersonalDirectoryEntries );
            // The tag carries entryId as a string, e.g. entryId 42 becomes "42".
            b.setTag( String.valueOf( entryId ));
            // Shown only when the host's static flag allows personal list edits and the fragment
            // is not picking a contact.
            if( callcontrolTabBar.showAddDeletePersonalDirectoryEntries && ! mContactPickerMode ) {
                b.setVisibility( View.VISIBLE );
                registerForContextMenu( b );
                b.setOnClickListener( new View.OnClickListener() {
                    @Override public void onClick( View view ) {
                        Log.d( TAG, "b.onClick(), calling showFavoriteSelector();" );
                        showFavoriteSelector();
                    }
                } );
            } else b.setVisibility( View.GONE );
        } else
            Log.e( TAG, "onActivityCreated(), did not find findViewById(R.id.directory_entry_add_to_favorites_button)" );
    }

    void showFavoriteSelector() {
        List<String> e_list = new ArrayList<>();
        // Items read "name, label (number)", in candidate order, so the dialog's position maps to
        // the same list index.
        for( PersonalDirectoryEntry ple : mFavoriteCandidates )
            e_list.add( ple.entryName + " (" + ple.phoneNumber + ")" );

        AlertDialog.Builder builder = new AlertDialog.Builder( getActivity() );
        builder.setTitle( R.string.directory_entry_add_to_favorites_button );
        builder.setItems( e_list.toArray( new String[e_list.size()] ), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Log.v( TAG, "favoriteCandicates - onClick() which():" + which + ", mFavoriteCandidates().entryName=" + mFavoriteCandidates.get( which ).entryName );
                // The chosen candidate's name and number are passed to OCISession, which adds them
                // to the personal phone list.
                OCISession.addToPersonalPhoneList( mFavoriteCandidates.get( which ).entryName, mFavoriteCandidates.get( which ).phoneNumber );
            }
        });

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * The kind argument only matters for telling email rows apart. The row and its buttons carry
     * the number or address as their view tag for the click handlers.
     */
    private View add_number( String label, String num, int kind ) {
        Log.d( TAG, "add_number(" + label + ", " + num + ")" );
        // Inflated with no parent, so the row's own root layout params are ignored and the
        // caller's params apply.
        View w = getLayoutInflater().inflate(R.layout.contact_viewer_phonerow, null);
        if( w != null ) {
            // Both the row and its buttons carry the raw value as their tag, which every click
            // handler reads back.
            w.setTag( num );
            TextView tv = (TextView) w.findViewById( R.id.contactlabel );
            if( tv != null )
                tv.setText( label );

            tv = (TextView) w.findViewById( R.id.contactnumber );
            if( tv != null )
                tv.setText( num );

            final ImageButton callButton = (ImageButton) w.findViewById( R.id.ic_call     );
            final ImageButton transferButton = (ImageButton) w.findViewById( R.id.ic_transfer );

            if( kind != kTAG_Email && ! mContactPickerMode && (( callcontrolTabBar ) getActivity() ). inACall() ) {
                callButton.setVisibility(View.VISIBLE);
                callButton.setTag(num);
                callButton.setOnClickListener(button_click_handler);

                transferButton.setVisibility(View.VISIBLE);
                transferButton.setTag(num);
                transferButton.setOnClickListener(button_click_handler);

                // During a call, tapping the row itself does nothing; only the call and transfer
                // buttons act on the number.
                w.setOnClickListener( null );
            } else {
                callButton.setVisibility(View.GONE);
                callButton.setOnClickListener( null );

                transferButton.setVisibility(View.GONE);
                transferButton.setOnClickListener( null );

                // Out of a call, a phone row still calls through button_click_handler, which
                // accepts the row's own id. In picker mode the row instead returns its number.
                if( kind == kTAG_Email )
                    w.setOnClickListener( email_click_handler );
                else
                    w.setOnClickListener( mContactPickerMode ? directory_entry_click_handler : button_click_handler );
            }
        }
        return w;
    }

    /**
     * Opens a mail app through ACTION_SENDTO with a mailto: URI built from the row's tag, e.g.
     * "mailto:" plus the address.
     */
    private View.OnClickListener email_click_handler = new View.OnClickListener() {
        @Override public void onClick(View button) {
            String email = (String) button.getTag();
            if( email != null && email.length() > 0 ) {
                Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
                emailIntent.setData(Uri.parse("mailto:" + email));
                emailIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(emailIntent);
            } else
                Log.v( TAG, "button_click_handler(), could not find number" );
        }
    };

    /**
     * Chooses the action by the id of the clicked view. The transfer button transfers, while the
     * call button or a whole row places a call. The local number shadows the field of the same
     * name.
     */
    private View.OnClickListener button_click_handler = new View.OnClickListener() {
        @Override public void onClick(View button) {
            String number = (String) button.getTag();
            if( number != null && number.length() > 0 ) {
                if( button.getId() == R.id.ic_transfer ) {
                    Log.v( TAG, "button_click_handler(), ic_transfer to " + number );
                    // The Snackbar is anchored to the fragment's root view and shows the target
                    // before the CAPSession request is made.
                    Snackbar.make( mView, String.format( getString( R.string.transferring_to ), number ), Snackbar.LENGTH_LONG ).show();
                    CAPSession.transfer( number );
                } else if( button.getId() == R.id.ic_call || button.getId() == R.id.contact_viewer_phonerow ) {
                    Log.v( TAG, "button_click_handler(), ic_call to " + number );
                    Snackbar.make( mView, String.format( getString( R.string.calling      ), number ), Snackbar.LENGTH_LONG ).show();
                    CAPSession.call( number );
                } else
                    Log.v( TAG, "button_click_handler(), unkown (" + button.getId() + ") to " + number );
            } else
                Log.v( TAG, "button_click_handler(), could not find number" );
        }
    };

    @Override public void onAttachFragment( Fragment childFragment ) {
        super.onAttachFragment(childFragment);
        Log.d( TAG, "onAttachFragment()" );
    }

    /**
     * The tag must be a non-empty number or partial number; otherwise a toast is shown and nothing
     * is called.
     */
    public void callDirectoryEntry( View v ) {
        String destinationFullOrPartialPhoneNumber = (String) v.getTag();
        if( destinationFullOrPartialPhoneNumber == null || destinationFullOrPartialPhoneNumber.length() <= 0 ) {
            Log.v( TAG, "callDirectoryEntry(), but no number/email in tag" );
            Toast.makeText(getContext(), "callDirectoryEntry(), but no number/email in tag", Toast.LENGTH_SHORT).show();
            return;
        }

        Log.v(TAG, "callDirectoryEntry(), asking cap to call " + destinationFullOrPartialPhoneNumber );
        // The fragment is popped before the call is placed.
        exit();
        CAPSession.call( destinationFullOrPartialPhoneNumber );
    }

    void exit() {
        Log.d( TAG, "exit()" );

        // popBackStackImmediate pops synchronously, so this fragment is removed before exit
        // returns.
        getActivity().getSupportFragmentManager().popBackStackImmediate();

    }

    private View.OnClickListener directory_entry_click_handler = new View.OnClickListener() {
        @Override public void onClick( View v ) {
            // The id checks only choose the log text; the action below depends on picker mode
            // alone.
            if( v.getId() == R.id.directory_numberrow1 ) {
                Log.v( TAG, "directory_entry_click_handler.onClick(), id=R.id.directory_numberrow1" );
            } else if( v.getId() == R.id.directory_mobilerow2 ) {
                Log.v( TAG, "directory_entry_click_handler.onClick(), id=R.id.directory_mobilerow2" );
            } else if( v.getId() == R.id.directory_extensionrow3 ) {
                Log.v( TAG, "directory_entry_click_handler.onClick(), id=R.id.directory_extensionrow3" );
            } else
                Log.v( TAG, "directory_entry_click_handler.onClick(), id=" + v.getId() );

            String tag = (String) v.getTag();

            // Returns the tag under the "phoneNumber" extra with RESULT_OK, then finishes the host
            // activity. Outside picker mode the click does nothing.
            if( mContactPickerMode ) {
                Log.v(TAG, "directory_entry_click_handler(), contactPickerMode, returning " + tag);
                Intent resultIntent = new Intent();
                resultIntent.putExtra( "phoneNumber", tag );
                getActivity().setResult( Activity.RESULT_OK, resultIntent );
                getActivity().finish();
            }
        }
    };


}
