/*
 * Lists device contacts by display name and filters them as the user types. newView and bindView
 * both write the DISPLAY_NAME column into the contact_row_name view. runQueryOnBackgroundThread
 * builds the filter query, but defers entirely to an installed FilterQueryProvider when one
 * exists.
 */
package com.dalrivio.callcontrol;

import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filterable;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

public class ContactListCursorAdapter extends SimpleCursorAdapter implements Filterable {

    private Context context;
    private int layout;

    /**
     * context is kept for the content resolver used when filtering, and layout for inflating rows.
     */
    public ContactListCursorAdapter (Context context, int layout, Cursor c, String[] from, int[] to) {
        super(context, layout, c, from, to);
        this.context=context;
        this.layout=layout;
    }

    @Override
    public View newView (Context context, Cursor cursor, ViewGroup parent) {
        // The name is read from the adapter's own cursor, getCursor(), rather than from the cursor
        // argument.
        Cursor c = getCursor();

        final LayoutInflater inflater = LayoutInflater.from(context);
        View v = inflater.inflate(layout, parent, false);

        int nameCol = c.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME);
        String name = c.getString(nameCol);

        TextView tv=null;
        tv = (TextView) v.findViewById(R.id.contact_row_name);
        if (tv != null) {
            tv.setText(name);
        }

        return v;
    }

    @Override
    public void bindView(View v, Context context, Cursor c) {

        // Recycled rows go through here, so the name is written again for the row the cursor now
        // points at.
        int nameCol=c.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME);
        String name=c.getString(nameCol);

        TextView tv=null;
        tv = (TextView) v.findViewById(R.id.contact_row_name);
        if (tv != null) {
            tv.setText(name);
        }
    }

    @Override
    public Cursor runQueryOnBackgroundThread(CharSequence constraint) {
        // A provider installed with setFilterQueryProvider takes full precedence, and the query
        // below is not built.
        if (getFilterQueryProvider() != null) {
            return(getFilterQueryProvider().runQuery(constraint));
        }

        StringBuilder  buffer=null;
        String[]	   args=null;

        if (constraint != null) {
            // Case-insensitive substring match on the display name.
            buffer = new StringBuilder();
            buffer.append("UPPER(");
            buffer.append(ContactsContract.Contacts.DISPLAY_NAME);
            buffer.append(") GLOB UPPER(?)");
            // Both sides are upper-cased by the same SQLite UPPER, whatever the locale, and the
            // constraint is wrapped in GLOB wildcards. For example, "ann" becomes "*ANN*" and
            // matches "Joanne". *, ? and [ typed in the constraint act as wildcards.
            args = new String[] { "*" + constraint.toString() + "*"};
        }

        // A null constraint selects every contact in a visible group; otherwise the name match is
        // ANDed on. For example, "ann" gives in_visible_group = 1 AND UPPER(display_name) GLOB
        // UPPER(?) with the argument "*ann*". Results come back sorted by display name, ascending.
        String selection = "";
        if (buffer != null) {
            selection+="in_visible_group = 1  AND " + buffer.toString();
        }
        else {
            selection+="in_visible_group = 1 ";
        }

        return (context.getContentResolver().query(ContactsContract.Contacts.CONTENT_URI, null, selection,
                args, ContactsContract.Contacts.DISPLAY_NAME + " ASC"));
    }
}
