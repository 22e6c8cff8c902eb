package com.dalrivio.callcontrol;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * The app's SQLite store: an attribute store (service, attribute) -> String for the user's
 * settings, and tables for the lists the screens show. Every DB instance shares one connection,
 * which stays open for the life of the process, so the services' threads and the screens can use
 * their own instances at the same time and cursors stay valid.
 */
public class DB {

	private static final String TAG = "DB";

	public static final String KEY_CALL_CENTER = "Call Center";
	public static final String KEY_REMOTE_OFFICE = "Remote Office";
	public static final String KEY_CALL_FORWARDING_NO_ANSWER = "Call Forwarding No Answer";
	public static final String KEY_GROUP_INFORMATION = "Group Information";
	public static final String A_numberOfRings = "numberOfRings";
	/**
	 * Same key as the preference that AccountFragment copies into serviceprovider once verify
	 * succeeds.
	 */
	public static final String NEW_SERVICEPROVIDER = "newserviceprovider";
	public static final String DISCLAIMER_ACCEPTED = "disclaimerAccepted";
	public static final String ACTIVE_TAB = "activetab";

	/**
	 * One definition serves both the table and its _new twin. replace copies with SELECT *, so the
	 * two must keep exactly the same column order.
	 */
	private static final String PHONE_DIRECTORY = "(_id INTEGER PRIMARY KEY, Name TEXT, DisplayName TEXT, Number TEXT, Extension TEXT, Mobile TEXT, EmailAddress TEXT, Department TEXT, FirstName TEXT, LastName TEXT, UserId TEXT, Title TEXT, SortName TEXT)";
	private static final String PERSONAL_DIRECTORY = "(_id INTEGER PRIMARY KEY, entryName TEXT, phoneNumber TEXT)";
	/**
	 * time keeps the server's text, and epochtime is worked out from it by epochSeconds when the
	 * row is inserted. Both sorting and "last dialed" use epochtime.
	 */
	private static final String CALL_LOG = "(_id INTEGER PRIMARY KEY, name TEXT, phoneNumber TEXT, type TEXT, time TEXT, epochtime INTEGER, countryCode TEXT)";
	/**
	 * Unlike personalHistory, phoneNumber here is not UNIQUE, so addNumber keeps a number that is
	 * added twice.
	 */
	private static final String NUMBERS = "(_id INTEGER PRIMARY KEY, phoneNumber TEXT, name TEXT)";

	/**
	 * Table names and columns. The screens bind cursors by column position, so each table's column
	 * order is the order its SELECT * cursor must have. Tables reloaded from the server are filled
	 * in a "_new" twin and swapped in whole by replace*, so readers never see a half-loaded list.
	 */
	private static final String[][] TABLES = {
		{"attributes", "(service TEXT NOT NULL, attribute TEXT NOT NULL, value TEXT, PRIMARY KEY (service, attribute))"},
		{"phoneDirectory", PHONE_DIRECTORY}, {"phoneDirectory_new", PHONE_DIRECTORY},
		{"personalDirectory", PERSONAL_DIRECTORY}, {"personalDirectory_new", PERSONAL_DIRECTORY},
		{"callLog", CALL_LOG}, {"callLog_new", CALL_LOG},
		{"anywhere", "(_id INTEGER PRIMARY KEY, description TEXT, isActive TEXT, broadworksCallControl TEXT, useDiversionInhibitor TEXT, answerConfirmationRequired TEXT, phoneNumber TEXT UNIQUE, dirty TEXT, action TEXT)"},
		{"portalNumbers", "(_id INTEGER PRIMARY KEY, name TEXT, phoneNumber TEXT, extension TEXT, language TEXT)"},
		{"callCenters", "(_id INTEGER PRIMARY KEY, PhoneNumber TEXT, Available TEXT, Extension TEXT, LogoffAllowed TEXT, Name TEXT, ServiceUserId TEXT)"},
		{"simRingNumbers", NUMBERS}, {"scaNumbers", NUMBERS},
		{"personalHistory", "(_id INTEGER PRIMARY KEY, phoneNumber TEXT UNIQUE, name TEXT)"},
		// The provider list is the app's, not the account's: resetDatabase keeps it.
		{"serviceProviders", "(_id INTEGER PRIMARY KEY, serviceprovider TEXT, hostname TEXT, xsphostname TEXT, useSSL TEXT)"},
	};

	/**
	 * Setting rows in display order, with flags: S = shown in the Settings list (when assigned),
	 * N = not asked of the server at verify (doNotCheckIsAssigned), A = assigned from the start,
	 * P = a service pack (asked with the pack request). OCISession stores what the server says.
	 */
	private static final String[][] SETTINGS = {
		{"Account information", "SNA"},
		{KEY_CALL_CENTER, "SN"},
		{"Do Not Disturb", "S"},
		{"Call Forwarding", "SN"},
		{KEY_REMOTE_OFFICE, "S"},
		{"BroadWorks Anywhere", "S"},
		{"BroadWorks Mobility", "S"},
		{"Simultaneous Ring Personal", "S"},
		{"Voice Messaging User", "S"},
		{"CommPilot Express", "S"},
		{"Calling Line ID Delivery Blocking", "S"},
		{"Call Recording", "S"},
		// MEX is asked of the server at verify, like the other rows; its row shows when assigned.
		{"MEX", "S"},
		{"Call Method", "SN"},
		// OCISession shows About for the providers that have it (tdca).
		{"About", "NA"},
		// Shown in the Call Forwarding child screen, not in the main list.
		{"Call Forwarding Always", ""},
		{"Call Forwarding Busy", ""},
		{KEY_CALL_FORWARDING_NO_ANSWER, ""},
		{"Call Forwarding Not Reachable", ""},
		{"Group Night Forwarding", ""},
		// Services and licence packs the code asks isAssigned of.
		{"Selective Call Acceptance", ""},
		{"Basic Call Logs", ""},
		{"Voice Portal Calling", ""},
		{"Call Notify", ""},
		{"Client Call Control", ""},
		{"Client License 3", ""},
		{"N-IPVC-856-Unity-Call-Control", "P"},
		{"Mobilenabling", "P"},
	};

	/**
	 * Exactly five names, matching the five placeholders in getAllCallForwardingSettings.
	 */
	private static final String[] CALL_FORWARDING = {"Call Forwarding Always", "Call Forwarding Busy",
			KEY_CALL_FORWARDING_NO_ANSWER, "Call Forwarding Not Reachable", "Group Night Forwarding"};

	/** The service packs that licence VAMO (vast-mobiel). */
	private static final String[] VAMO_PACKS = {"Vamo_v1", "PremiumVamoMobFixed_v20", "PremiumVamoMobOnly_v20",
			"VamoMobFixed_v20", "VamoMobOnly_v20", "Vamo_v2", "VastMobiel"};
	/** The RoutIT service packs besides the VAMO ones; any one of them licenses the app. */
	private static final String[] ROUTIT_PACKS = {"CallControl_Basic_V1", "CallControl_Advance_V1", "hipper_v1",
			"onderweg_v1", "overal_v1", "medewerkervast_v1"};

	/**
	 * Static so every DB instance shares one helper, and through it one connection.
	 */
	private static Helper helper;

	private final Context context;

	public DB(Context context) {
		this.context = context;
	}

	private static class Helper extends SQLiteOpenHelper {
		final Context app;

		Helper(Context app) {
			// Any change to the version number runs onUpgrade, which drops every table,
			// serviceProviders included, and seeds again.
			super(app, "callcontrol.db", null, 1);
			this.app = app;
		}

		@Override
		public void onCreate(SQLiteDatabase d) {
			// SQLiteOpenHelper runs onCreate inside a transaction, so creating the tables and
			// seeding the setting rows happen together.
			for (String[] t : TABLES)
				d.execSQL("CREATE TABLE " + t[0] + " " + t[1]);
			seed(d);
		}

		@Override
		public void onUpgrade(SQLiteDatabase d, int oldVersion, int newVersion) {
			for (String[] t : TABLES)
				d.execSQL("DROP TABLE IF EXISTS " + t[0]);
			onCreate(d);
		}
	}

	/** The shared connection, made again for a new application (a new test run). */
	private static synchronized SQLiteDatabase database(Context context) {
		// Falls back to the given context when it has no application context, as can happen with
		// some test contexts.
		Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
		// Compared by identity. A different application context gets a new helper, and so a new
		// connection.
		if (helper == null || helper.app != app)
			helper = new Helper(app);
		// SQLiteOpenHelper hands back its cached open database on later calls, so every instance
		// ends up with the same connection.
		return helper.getWritableDatabase();
	}

	private SQLiteDatabase db() {
		return database(context);
	}

	public void open() {
		// Forces the database to be created or upgraded now, not on the first query.
		db();
	}

	/** Keeps the shared connection open: other instances and their cursors still use it. */
	public void close() {
	}

	// ---- attributes ----

	private static String s(String value) {
		// Turns null into "", so rows written through values() never hold NULL and missing
		// attributes read as "".
		return value == null ? "" : value;
	}

	/**
	 * Takes alternating column names and values and needs an even count. Example: values("a", "x",
	 * "b", null) gives a = "x" and b = "".
	 */
	private static ContentValues values(String... namesAndValues) {
		ContentValues v = new ContentValues();
		for (int i = 0; i < namesAndValues.length; i += 2)
			v.put(namesAndValues[i], s(namesAndValues[i + 1]));
		return v;
	}

	/** The first column of the first row, or null when there is none. */
	private String string(String sql, String... args) {
		Cursor c = db().rawQuery(sql, args);
		try {
			// Only the first column of the first row is read. The cursor is closed whatever
			// happens.
			return c.moveToFirst() ? c.getString(0) : null;
		} finally {
			c.close();
		}
	}

	private static void set(SQLiteDatabase d, String service, String attribute, String value) {
		// A null key is skipped without writing anything.
		if (service == null || attribute == null)
			return;
		// CONFLICT_REPLACE on the (service, attribute) primary key makes this an upsert. A second
		// set for the same pair overwrites the value.
		d.insertWithOnConflict("attributes", null, values("service", service, "attribute", attribute, "value", value),
				SQLiteDatabase.CONFLICT_REPLACE);
	}

	/** The stored value, or "" when there is none. */
	public String getAttributeValue(String service, String attribute) {
		if (service == null || attribute == null)
			return "";
		return s(string("SELECT value FROM attributes WHERE service=? AND attribute=?", service, attribute));
	}

	public void setAttributeValue(String service, String attribute, String value) {
		set(db(), service, attribute, value);
	}

	public void replaceAttributeValue(String service, String attribute, String value) {
		set(db(), service, attribute, value);
	}

	/** An attribute as an int (a setting's displayOrder is its description view id), -1 if none. */
	public int getID(String service, String attribute) {
		try {
			// Example: a displayOrder of "200003" gives 200003. A missing attribute reads as "",
			// which fails to parse and gives -1.
			return Integer.parseInt(getAttributeValue(service, attribute));
		} catch (NumberFormatException e) {
			return -1;
		}
	}

	public boolean isAssigned(String service) {
		// Needs exactly "true". A missing row or any other text, "True" included, counts as not
		// assigned.
		return getAttributeValue(service, "isAssigned").equals("true");
	}

	public boolean isActive(String service) {
		return getAttributeValue(service, "isActive").equals("true");
	}

	public boolean isDirty(String service) {
		return getAttributeValue(service, "dirty").equals("true");
	}

	public boolean showInSettings(String service) {
		return getAttributeValue(service, "showInSettings").equals("true");
	}

	/** Call through needs the portal number the server gave. */
	public boolean showCallThroughDialingMehod() {
		return getAttributeValue("Call Method", "portalNumber").length() > 0;
	}

	private boolean anyAssigned(String[] services) {
		for (String service : services)
			if (isAssigned(service))
				return true;
		return false;
	}

	/** Licence check: true only when the server said one of the VAMO packs is assigned. */
	public boolean isVamoAssigned() {
		return anyAssigned(VAMO_PACKS);
	}

	/** Licence check: true only when the server said one of the RoutIT packs is assigned. */
	public boolean isAllowedByRoutIT() {
		// Also true when only one of the VAMO packs is assigned, through isVamoAssigned.
		return anyAssigned(ROUTIT_PACKS) || isVamoAssigned();
	}

	public boolean isEmpty(String value) {
		return value == null || value.length() == 0;
	}

	// ---- setting rows ----

	private static void seed(SQLiteDatabase d) {
		// One counter runs through SETTINGS, then VAMO_PACKS, then ROUTIT_PACKS. "Account
		// information" gets 200001, the 28th setting row gets 200028, the first VAMO pack 200029
		// and the last pack 200041.
		int order = 0;
		for (String[] row : SETTINGS)
			seed(d, row[0], row[1], ++order);
		for (String pack : VAMO_PACKS)
			seed(d, pack, "P", ++order);
		for (String pack : ROUTIT_PACKS)
			seed(d, pack, "P", ++order);
		set(d, KEY_CALL_CENTER, "showAgentACDState", "true");
	}

	private static void seed(SQLiteDatabase d, String name, String flags, int order) {
		// Offset so the ids clash with no other view id in the Settings screens.
		set(d, name, "displayOrder", String.valueOf(200000 + order));
		set(d, name, "showInSettings", String.valueOf(flags.contains("S")));
		if (flags.contains("N"))
			set(d, name, "doNotCheckIsAssigned", "true");
		if (flags.contains("A"))
			set(d, name, "isAssigned", "true");
		if (flags.contains("P"))
			set(d, name, "servicePack", "true");
	}

	/** Column 0 = setting name, in display order. */
	public Cursor getAllSettingNames() {
		// Returns every seeded row, hidden ones and packs included. CAST sorts by the number,
		// since values are stored as text.
		return db().rawQuery("SELECT service FROM attributes WHERE attribute=? ORDER BY CAST(value AS INTEGER)",
				new String[] {"displayOrder"});
	}

	/** Column 0 = name of the four Call Forwarding services and Group Night Forwarding. */
	public Cursor getAllCallForwardingSettings() {
		// The five placeholders take the CALL_FORWARDING names, and the result is ordered by their
		// displayOrder.
		return db().rawQuery("SELECT service FROM attributes WHERE attribute=? AND service IN (?,?,?,?,?) ORDER BY CAST(value AS INTEGER)",
				new String[] {"displayOrder", CALL_FORWARDING[0], CALL_FORWARDING[1], CALL_FORWARDING[2], CALL_FORWARDING[3], CALL_FORWARDING[4]});
	}

	/** Forgets everything the account stored (its owner mark too) and puts back the setting rows. */
	public void resetDatabase() {
		Log.d(TAG, "resetDatabase()");
		SQLiteDatabase d = db();
		// Runs in one transaction, so no reader sees the tables emptied but not yet seeded.
		d.beginTransaction();
		try {
			// Also empties the _new twins and the attributes table. The Owner row goes with it, so
			// isOwner is false until setOwner runs again.
			for (String[] t : TABLES)
				if (!t[0].equals("serviceProviders"))
					d.delete(t[0], null, null);
			seed(d);
			d.setTransactionSuccessful();
		} finally {
			d.endTransaction();
		}
	}

	public void clearSettings() {
		resetDatabase();
	}

	// ---- owner: the stored data belongs to the account that was verified ----

	private static String username(Context context) {
		// Reads the same preferences file as the sign-in screen, through the same wrapper type.
		return s(new ObscuredSharedPreferences(context, context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE))
				.getString("username", ""));
	}

	public boolean isOwner(Context context) {
		String username = username(context);
		// An empty username is never the owner, even after resetOwner has stored "" as the owner.
		return username.length() > 0 && username.equals(getAttributeValue("Owner", "username"));
	}

	public void setOwner(Context context) {
		setAttributeValue("Owner", "username", username(context));
	}

	public void resetOwner() {
		// Stores "" rather than deleting the row. No non-empty username can equal it, so isOwner
		// is false for everyone.
		setAttributeValue("Owner", "username", "");
	}

	// ---- shared table helpers (table names are constants of this class) ----

	private void empty(String table) {
		db().delete(table, null, null);
	}

	private int count(String table) {
		// queryNumEntries returns a long, and it is cut to int here.
		return (int) DatabaseUtils.queryNumEntries(db(), table);
	}

	/** Puts the rows loaded into table_new in place of table's, in one transaction. */
	private void replace(String table) {
		// Runs as one transaction. If a step throws, endTransaction rolls back without
		// setTransactionSuccessful, and the old list stays.
		SQLiteDatabase d = db();
		d.beginTransaction();
		try {
			d.delete(table, null, null);
			// SELECT * copies by column position, _id included, so the rows keep the ids they got
			// in the twin.
			d.execSQL("INSERT INTO " + table + " SELECT * FROM " + table + "_new");
			d.delete(table + "_new", null, null);
			d.setTransactionSuccessful();
		} finally {
			d.endTransaction();
		}
	}

	private Cursor byId(String table, long id) {
		return db().rawQuery("SELECT * FROM " + table + " WHERE _id=?", new String[] {String.valueOf(id)});
	}

	private static String like(String filter) {
		// Backslash is escaped first so the escapes added for % and _ are not doubled. Example:
		// "50%_a" gives "%50\%\_a%", and with ESCAPE '\' those match literally. A null filter
		// gives "%%", which matches every row.
		return "%" + s(filter).replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_") + "%";
	}

	/** Every row in the order added. */
	private Cursor all(String table) {
		// Ordered by _id, which follows insertion order.
		return db().rawQuery("SELECT * FROM " + table + " ORDER BY _id", null);
	}

	// Number lists: _id, phoneNumber, name.

	private String numberById(String table, long id) {
		return string("SELECT phoneNumber FROM " + table + " WHERE _id=?", String.valueOf(id));
	}

	private void addNumber(String table, String number, String name) {
		// CONFLICT_IGNORE only drops a row where a UNIQUE column clashes, so a repeated number is
		// skipped only in personalHistory.
		db().insertWithOnConflict(table, null, values("phoneNumber", number, "name", name), SQLiteDatabase.CONFLICT_IGNORE);
	}

	private void changeNumber(String table, String oldNumber, String newNumber) {
		// Changes every row holding oldNumber.
		db().update(table, values("phoneNumber", newNumber), "phoneNumber=?", new String[] {s(oldNumber)});
	}

	private void deleteNumber(String table, String number) {
		db().delete(table, "phoneNumber=?", new String[] {s(number)});
	}

	// ---- enterprise phone directory ----

	public void emptyPhoneDirectory() {
		// Clears only the twin. The shown list stays until replacePhoneDirectory, so a load runs
		// empty, then add* for each entry, then replace.
		empty("phoneDirectory_new");
	}

	public void addPhoneDirectoryEntry(PhoneDirectoryEntry e) {
		db().insert("phoneDirectory_new", null, values("Name", e.Name, "DisplayName", e.DisplayName, "Number", e.Number,
				"Extension", e.Extension, "Mobile", e.Mobile, "EmailAddress", e.EmailAddress, "Department", e.Department,
				"FirstName", e.FirstName, "LastName", e.LastName, "UserId", e.UserId, "Title", e.Title, "SortName", e.SortName));
	}

	public void replacePhoneDirectory() {
		replace("phoneDirectory");
	}

	public int getPhoneDirectoryCount() {
		// Counts the live table, not a load still in progress.
		return count("phoneDirectory");
	}

	public Cursor getPhoneDirectory() {
		return getPhoneDirectoryWith("");
	}

	/** Rows whose name, numbers or department contain filter ("" gives all), by SortName. */
	public Cursor getPhoneDirectoryWith(String filter) {
		// SQLite's LIKE ignores ASCII case. The fields are joined with spaces, so a filter of two
		// words matches only where they sit next to each other in this order. A NULL field would
		// make the whole string NULL and hide the row, which is why values() writes "".
		return db().rawQuery("SELECT * FROM phoneDirectory WHERE (DisplayName||' '||Name||' '||Number||' '||Extension||' '||Mobile||' '||Department)"
				+ " LIKE ? ESCAPE '\\' ORDER BY SortName COLLATE NOCASE", new String[] {like(filter)});
	}

	public Cursor getPhoneDirectoryEntry(long id) {
		return byId("phoneDirectory", id);
	}

	// ---- personal directory ----

	public void emptyPersonalDirectory() {
		empty("personalDirectory_new");
	}

	public void addPersonalDirectoryEntry(PersonalDirectoryEntry e) {
		db().insert("personalDirectory_new", null, values("entryName", e.entryName, "phoneNumber", e.phoneNumber));
	}

	public void replacePersonalDirectory() {
		replace("personalDirectory");
	}

	public int getPersonalDirectoryCount() {
		return count("personalDirectory");
	}

	public Cursor getPersonalDirectory() {
		return getPersonalDirectoryWith("");
	}

	public Cursor getPersonalDirectoryWith(String filter) {
		return db().rawQuery("SELECT * FROM personalDirectory WHERE (entryName||' '||phoneNumber) LIKE ? ESCAPE '\\'"
				+ " ORDER BY entryName COLLATE NOCASE", new String[] {like(filter)});
	}

	/** The entry's row, or null when there is none. */
	public Cursor getPersonalDirectoryEntry(long id) {
		// Gives null instead of an empty cursor. The caller owns a returned cursor and must close
		// it.
		Cursor c = byId("personalDirectory", id);
		if (c.getCount() == 0) {
			c.close();
			return null;
		}
		return c;
	}

	// ---- call log ----

	public void emptyCallLog() {
		empty("callLog_new");
	}

	public void insertCallLogEntry(String type, String phoneNumber, String name, String countryCode, String time) {
		ContentValues v = values("type", type, "phoneNumber", phoneNumber, "name", name, "countryCode", countryCode, "time", time);
		v.put("epochtime", epochSeconds(time));
		db().insert("callLog_new", null, v);
	}

	/** Seconds since 1970 of an ISO 8601 time such as 2026-12-14T10:15:00.000+01:00; 0 if unreadable. */
	private static long epochSeconds(String time) {
		// Example: "…T10:15:00.000+01:00" loses ".000", and "+01:00" becomes "+0100", which the Z
		// pattern reads. A trailing "Z" becomes "+0000".
		String t = s(time).trim().replaceFirst("\\.\\d+", "").replaceFirst("Z$", "+0000").replaceFirst("([+-]\\d\\d):(\\d\\d)$", "$1$2");
		// A time with no offset uses the pattern without Z and is read in the device's default
		// time zone.
		String pattern = t.matches(".*[+-]\\d{4}$") ? "yyyy-MM-dd'T'HH:mm:ssZ" : "yyyy-MM-dd'T'HH:mm:ss";
		try {
			// Locale.US keeps number parsing the same on every device. Dividing by 1000 turns
			// milliseconds into seconds.
			return new SimpleDateFormat(pattern, Locale.US).parse(t).getTime() / 1000;
		} catch (ParseException e) {
			Log.e(TAG, "epochSeconds - cannot read time " + time);
			// A row with an unreadable time sorts last in getEntireCallLog's newest-first order.
			return 0;
		}
	}

	public void replaceCallLog() {
		replace("callLog");
	}

	/** _id, name, phoneNumber, type, time, epochtime, countryCode; newest first. */
	public Cursor getEntireCallLog() {
		// Rows with the same epochtime keep the order they were added in.
		return db().rawQuery("SELECT * FROM callLog ORDER BY epochtime DESC, _id", null);
	}

	public String getNumberFromCallLog(long id) {
		return numberById("callLog", id);
	}

	/** The newest placed call's number, or null. */
	public String getLastDialedNumberFromCallLog() {
		// Only rows of type "placed" count. With none, string gives null.
		return string("SELECT phoneNumber FROM callLog WHERE type=? ORDER BY epochtime DESC, _id LIMIT 1", "placed");
	}

	// ---- BroadWorks Anywhere locations, keyed by phone number ----

	private static ContentValues values(AnywhereLocation a) {
		return values("description", a.description, "isActive", a.isActive, "broadworksCallControl", a.broadworksCallControl,
				"useDiversionInhibitor", a.useDiversionInhibitor, "answerConfirmationRequired", a.answerConfirmationRequired,
				"phoneNumber", a.phoneNumber, "dirty", a.dirty, "action", a.action);
	}

	public void emptyAnywhereLocations() {
		// Anywhere locations have no _new twin. They are cleared and filled in place.
		empty("anywhere");
	}

	public void addAnywhereLocation(AnywhereLocation a) {
		// phoneNumber is UNIQUE, so adding a location with an existing number replaces that row,
		// and the row gets a new _id.
		db().insertWithOnConflict("anywhere", null, values(a), SQLiteDatabase.CONFLICT_REPLACE);
	}

	public void updateAnywhereLocation(AnywhereLocation a) {
		// Matches on the location's own phoneNumber, so this cannot change a location's number.
		db().update("anywhere", values(a), "phoneNumber=?", new String[] {s(a.phoneNumber)});
	}

	public void deleteAnywhereLocation(AnywhereLocation a) {
		db().delete("anywhere", "phoneNumber=?", new String[] {s(a.phoneNumber)});
	}

	/** The location with this number, or null. */
	public AnywhereLocation getAnywhereLocation(String phoneNumber) {
		// phoneNumber is UNIQUE, so there is at most one row.
		Cursor c = db().rawQuery("SELECT * FROM anywhere WHERE phoneNumber=?", new String[] {s(phoneNumber)});
		try {
			if (!c.moveToFirst())
				return null;
			AnywhereLocation a = new AnywhereLocation();
			a.description = s(c.getString(c.getColumnIndex("description")));
			a.isActive = s(c.getString(c.getColumnIndex("isActive")));
			a.broadworksCallControl = s(c.getString(c.getColumnIndex("broadworksCallControl")));
			a.useDiversionInhibitor = s(c.getString(c.getColumnIndex("useDiversionInhibitor")));
			a.answerConfirmationRequired = s(c.getString(c.getColumnIndex("answerConfirmationRequired")));
			a.phoneNumber = s(c.getString(c.getColumnIndex("phoneNumber")));
			a.dirty = s(c.getString(c.getColumnIndex("dirty")));
			a.action = s(c.getString(c.getColumnIndex("action")));
			return a;
		} finally {
			c.close();
		}
	}

	/** _id, description, isActive, broadworksCallControl, useDiversionInhibitor, answerConfirmationRequired, phoneNumber, ... */
	public Cursor getAllAnywhereLocations() {
		return all("anywhere");
	}

	public String getAnywhereLocationNumberById(long id) {
		return numberById("anywhere", id);
	}

	public int getAnywhereLocationCount() {
		return count("anywhere");
	}

	public int getActiveAnywhereLocationCount() {
		// Counts only isActive values of exactly "true".
		return (int) DatabaseUtils.queryNumEntries(db(), "anywhere", "isActive=?", new String[] {"true"});
	}

	/** The number of the first active location, or null. */
	public String getFirstAnywhereLocationNumber() {
		// The earliest-added active location wins.
		return string("SELECT phoneNumber FROM anywhere WHERE isActive=? ORDER BY _id LIMIT 1", "true");
	}

	public int getDirtyAnywhereLocationCount() {
		return (int) DatabaseUtils.queryNumEntries(db(), "anywhere", "dirty=?", new String[] {"true"});
	}

	public Cursor getDirtyAnywhereLocations() {
		// dirty "true" marks a change not yet written to the server. The action column tells
		// whether it is a create or a delete.
		return db().rawQuery("SELECT * FROM anywhere WHERE dirty=? ORDER BY _id", new String[] {"true"});
	}

	// ---- Anywhere portal numbers ----

	public void emptyAnywherePortalList() {
		empty("portalNumbers");
	}

	public void addPortalNumber(String name, String number, String extension, String language) {
		db().insert("portalNumbers", null, values("name", name, "phoneNumber", number, "extension", extension, "language", language));
	}

	public Cursor getAllPortalNumbers() {
		return all("portalNumbers");
	}

	// ---- call centers ----

	private static ContentValues values(CallCenter cc) {
		return values("PhoneNumber", cc.PhoneNumber, "Available", cc.Available, "Extension", cc.Extension,
				"LogoffAllowed", cc.LogoffAllowed, "Name", cc.Name, "ServiceUserId", cc.ServiceUserId);
	}

	public void emptyCallCenters() {
		empty("callCenters");
	}

	public void addCallCenter(CallCenter cc) {
		db().insert("callCenters", null, values(cc));
	}

	public void updateCallCenter(CallCenter cc) {
		// A CallCenter made with new keeps id 0, which matches no row because SQLite numbers
		// rowids from 1.
		db().update("callCenters", values(cc), "_id=?", new String[] {String.valueOf(cc.id)});
	}

	public int getCallCenterCount() {
		return count("callCenters");
	}

	/** _id, PhoneNumber, Available, Extension, LogoffAllowed, Name, ServiceUserId. */
	public Cursor getAllCallCenters() {
		return all("callCenters");
	}

	/** The call center with this _id, or null. */
	public CallCenter getCallCenter(int id) {
		Cursor c = byId("callCenters", id);
		try {
			if (!c.moveToFirst())
				return null;
			CallCenter cc = new CallCenter();
			cc.id = id;
			cc.PhoneNumber = s(c.getString(c.getColumnIndex("PhoneNumber")));
			cc.Available = s(c.getString(c.getColumnIndex("Available")));
			cc.Extension = s(c.getString(c.getColumnIndex("Extension")));
			cc.LogoffAllowed = s(c.getString(c.getColumnIndex("LogoffAllowed")));
			cc.Name = s(c.getString(c.getColumnIndex("Name")));
			cc.ServiceUserId = s(c.getString(c.getColumnIndex("ServiceUserId")));
			return cc;
		} finally {
			c.close();
		}
	}

	/** The directory name of the call center's user id, or the id itself when it is not listed. */
	public String getCCName(String serviceUserId) {
		// Reads the live directory, so the id itself comes back until a directory with that UserId
		// has been loaded. A blank DisplayName also falls back to the id.
		String name = string("SELECT DisplayName FROM phoneDirectory WHERE UserId=? LIMIT 1", s(serviceUserId));
		return name == null || name.trim().length() == 0 ? serviceUserId : name.trim();
	}

	// ---- simultaneous ring numbers ----

	public void emptySimRingNumbers() {
		empty("simRingNumbers");
	}

	/** name (callers pass "") is kept in the name column; nothing reads it. */
	public void addSimRingNumber(String number, String name) {
		addNumber("simRingNumbers", number, name);
	}

	public void changeSimRingNumber(String oldNumber, String newNumber) {
		changeNumber("simRingNumbers", oldNumber, newNumber);
	}

	public void deleteSimRingNumber(String number) {
		deleteNumber("simRingNumbers", number);
	}

	public int getSimRingNumberCount() {
		return count("simRingNumbers");
	}

	public Cursor getAllSimRingNumbers() {
		return all("simRingNumbers");
	}

	public String getSimRingNumberById(long id) {
		return numberById("simRingNumbers", id);
	}

	// ---- selective call acceptance numbers ----

	public void emptySCANumbers() {
		empty("scaNumbers");
	}

	public void addSCANumber(String number) {
		addNumber("scaNumbers", number, "");
	}

	public void changeSCANumber(String oldNumber, String newNumber) {
		changeNumber("scaNumbers", oldNumber, newNumber);
	}

	public void deleteSCANumber(String number) {
		deleteNumber("scaNumbers", number);
	}

	public int getSCANumberCount() {
		return count("scaNumbers");
	}

	public Cursor getAllSCANumbers() {
		return all("scaNumbers");
	}

	public String getSCANumberById(long id) {
		return numberById("scaNumbers", id);
	}

	// ---- personal history: numbers seen in the settings, each once ----

	public void addPersonalHistoryNumber(String name, String number) {
		// An empty or null number is skipped. A number already present is ignored through the
		// table's UNIQUE column.
		if (!isEmpty(number))
			addNumber("personalHistory", number, name);
	}

	public int getPersonalHistoryCount() {
		return count("personalHistory");
	}

	public Cursor getPersonalHistory() {
		return all("personalHistory");
	}

	// ---- service providers ----

	public void emptyServiceProviderList() {
		// The only way to clear the provider list, since resetDatabase keeps it.
		empty("serviceProviders");
	}

	/** Kept as serviceprovider, hostname, xsphostname and useSSL, the columns the list binds. */
	public void addServiceProvider(String name, String oriprefix, String transto, String banner) {
		db().insert("serviceProviders", null, values("serviceprovider", name, "hostname", oriprefix, "xsphostname", transto, "useSSL", banner));
	}

	public int getServiceProviderCount() {
		return count("serviceProviders");
	}

	/** _id, serviceprovider, hostname, xsphostname, useSSL; in the order added. */
	public Cursor getServiceProviderList() {
		return all("serviceProviders");
	}

	// ---- display texts ----

	/** The server's ACD state as shown; the app has no translated texts for them. */
	public static String getLocalizedACDState(Context context, String state) {
		return state;
	}

	public static String getLocalizedRecordingOption(Context context, String option) {
		int id = 0;
		// The constant comes first, so a null option matches nothing and comes back as null.
		// Unknown options come back unchanged.
		if ("Never".equals(option))
			id = R.string.recordingOption_Never;
		else if ("Always".equals(option))
			id = R.string.recordingOption_Always;
		else if ("On Demand".equals(option))
			id = R.string.recordingOption_OnDemand;
		else if ("On Demand with User Initiated Start".equals(option))
			id = R.string.recordingOption_OnDemandwithUserInitatedStart;
		else if ("Always with Pause/Resume".equals(option))
			id = R.string.recordingOption_AlwayswithPausResume;
		return id != 0 ? context.getString(id) : option;
	}
}
