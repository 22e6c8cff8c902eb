/*
 * Serves contact queries from a SQLite database made in memory when the provider is created. One
 * table holds contacts and another their typed data rows. data_view joins each data row to its
 * contact's display_name, so data queries can filter and sort by name. query picks the table and
 * the where clause from the Uri's path segments, and inserts, updates and deletes always throw.
 */
package com.dalrivio.callcontrol;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds.Organization;
import android.provider.ContactsContract.CommonDataKinds.Phone;

import java.util.List;

/**
 * A plain stand-in for the phone's contacts provider (a device part): a few contacts in an
 * in-memory database, with the columns the app queries, for contacts, contacts/ID, data,
 * data/phones and phone_lookup/NUMBER. Read only; no photos.
 */
public class ContactsStandIn extends ContentProvider {

	private SQLiteDatabase db;

	@Override
	public boolean onCreate() {
		// A null path gives a database with no file behind it, so the rows exist only while this
		// provider does.
		db = SQLiteDatabase.create(null);
		db.execSQL("CREATE TABLE contacts (_id INTEGER PRIMARY KEY, display_name TEXT, has_phone_number INTEGER,"
				+ " in_visible_group INTEGER, starred INTEGER)");
		db.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY, contact_id INTEGER, mimetype TEXT, data1 TEXT,"
				+ " data2 INTEGER, data3 TEXT, data4 TEXT)");
		db.execSQL("CREATE VIEW data_view AS SELECT data.*, display_name FROM data JOIN contacts ON contacts._id = contact_id");
		// Contact 1 is starred and has an organization row plus a mobile and a work phone. Contact
		// 3 uses a custom type with its own label in data3. Contact 4 has no data at all.
		contact(1, "Anna Jansen", 1, Organization.CONTENT_ITEM_TYPE, "Jansen BV", 0, null, "Director",
				Phone.CONTENT_ITEM_TYPE, "+31611112222", Phone.TYPE_MOBILE, null, null,
				Phone.CONTENT_ITEM_TYPE, "+31203334444", Phone.TYPE_WORK, null, null);
		contact(2, "Henk de Vries", 0, Phone.CONTENT_ITEM_TYPE, "+31205556666", Phone.TYPE_HOME, null, null);
		contact(3, "Pieter Bakker", 0, Phone.CONTENT_ITEM_TYPE, "+31687654321", Phone.TYPE_CUSTOM, "Boat", null);
		contact(4, "No Number", 0);
		return true;
	}

	/** A contact and its data rows: mimetype, data1..data4 each. */
	private void contact(long id, String name, int starred, Object... data) {
		// has_phone_number is 1 whenever any data row is given, even a non-phone one, and
		// in_visible_group is always 1. Data comes in groups of five, so contact 2's five values
		// make one row. A count that is not a multiple of five reads past the array and throws.
		db.execSQL("INSERT INTO contacts VALUES (?, ?, ?, 1, ?)", new Object[] {id, name, data.length > 0 ? 1 : 0, starred});
		for (int i = 0; i < data.length; i += 5)
			db.execSQL("INSERT INTO data (contact_id, mimetype, data1, data2, data3, data4) VALUES (?, ?, ?, ?, ?, ?)",
					new Object[] {id, data[i], data[i + 1], data[i + 2], data[i + 3], data[i + 4]});
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		List<String> path = uri.getPathSegments();
		// Only a path starting with "contacts" reads the contacts table; every other path,
		// including data and phone_lookup, reads data_view.
		String table = path.get(0).equals("contacts") ? "contacts" : "data_view";
		String where = selection;
		// contacts/ID discards any selection and matches that id. parseLong throws
		// NumberFormatException unless the segment is a number, so only digits are joined into the
		// SQL.
		if (path.get(0).equals("contacts") && path.size() == 2)
			where = "_id = " + Long.parseLong(path.get(1));
		else if (path.get(0).equals("contacts") && path.size() > 2)
			return null; // no photos
		else if (path.get(0).equals("phone_lookup")) {
			where = "mimetype = '" + Phone.CONTENT_ITEM_TYPE + "' AND data1 = ?";
			selectionArgs = new String[] {path.get(1)};
		} else if (path.size() == 2 && path.get(1).equals("phones"))
			where = "mimetype = '" + Phone.CONTENT_ITEM_TYPE + "'" + (selection == null ? "" : " AND (" + selection + ")");
		// Projection and sortOrder pass through unchanged, so the column names are those of the
		// tables and the view.
		return db.query(table, projection, where, selectionArgs, null, null, sortOrder);
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		throw new UnsupportedOperationException("read only");
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException("read only");
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException("read only");
	}
}
