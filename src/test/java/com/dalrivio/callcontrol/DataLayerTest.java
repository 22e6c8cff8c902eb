/*
 * Checks the storage and call-list contracts the screens and services rest on, without a server or
 * screens. It covers DB attributes and the flags derived from them, setting view ids, directory
 * and call-log reloads through a staging table, the number lists and account ownership. It also
 * checks that SharedPreferences are stored obscured, and that ActiveCalls keeps one entry per
 * call. Each test opens the DB itself before use.
 */
package com.dalrivio.callcontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

/** The rules the screens and services rest on: DB, the obscured preferences and ActiveCalls. */
@RunWith(RobolectricTestRunner.class)
public class DataLayerTest {

	private final Context context = RuntimeEnvironment.getApplication();
	private final DB db = new DB(context);

	private SharedPreferences prefs() {
		return new ObscuredSharedPreferences(context, context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE));
	}

	@Test
	public void attributesReadBackAndFlagsFollowThem() {
		db.open();
		// An attribute that was never set reads as an empty string, not null.
		assertEquals("", db.getAttributeValue("Do Not Disturb", "ringSplash"));
		db.setAttributeValue("Do Not Disturb", "isActive", "true");
		db.setAttributeValue("Do Not Disturb", "dirty", "true");
		assertTrue(db.isActive("Do Not Disturb"));
		assertTrue(db.isDirty("Do Not Disturb"));
		// isActive and isDirty follow their attributes, while isAssigned stays false because
		// nothing set it.
		assertFalse(db.isAssigned("Do Not Disturb"));
		db.setAttributeValue("Do Not Disturb", "isActive", "false");
		assertFalse(db.isActive("Do Not Disturb"));

		db.resetDatabase();
		assertEquals("", db.getAttributeValue("Do Not Disturb", "isActive"));
		assertTrue("About and the account row need no server", db.isAssigned("Account information"));
	}

	@Test
	public void settingRowsHaveDistinctViewIdsAndTheLicencePacksStayUnassigned() {
		db.open();
		Cursor names = db.getAllSettingNames();
		java.util.HashSet<Integer> ids = new java.util.HashSet<Integer>();
		while (names.moveToNext()) {
			// ids.add returns false on a repeat, so any two settings sharing a displayOrder id
			// fail the test.
			int id = db.getID(names.getString(0), "displayOrder");
			assertTrue(id > 100021 && id != 300031);
			assertTrue(ids.add(id));
		}
		names.close();
		// Both licence checks start false; setting Vamo_v2's isAssigned is enough to turn
		// isVamoAssigned on.
		assertFalse(db.isVamoAssigned());
		assertFalse(db.isAllowedByRoutIT());
		db.setAttributeValue("Vamo_v2", "isAssigned", "true");
		assertTrue(db.isVamoAssigned());
	}

	@Test
	public void aReloadReplacesTheDirectoryInTheColumnOrderTheListBinds() {
		db.open();
		for (String name : new String[] {"Bob Stone", "Ann Lee"}) {
			PhoneDirectoryEntry e = new PhoneDirectoryEntry();
			e.Name = name;
			e.DisplayName = name;
			e.SortName = name;
			// The number ends in the name's length: a nine-character name gives +31205550009.
			e.Number = "+3120555000" + name.length();
			db.addPhoneDirectoryEntry(e);
		}
		db.replacePhoneDirectory();
		db.emptyPhoneDirectory();
		assertEquals("an emptied staging table leaves the shown list alone", 2, db.getPhoneDirectoryCount());
		PhoneDirectoryEntry e = new PhoneDirectoryEntry();
		e.Name = e.DisplayName = e.SortName = "Cy Park";
		db.addPhoneDirectoryEntry(e);
		// Each reload replaces the shown list outright, so only the newest entry remains and a
		// search for an earlier name finds nothing.
		db.replacePhoneDirectory();

		Cursor c = db.getPhoneDirectory();
		assertEquals(1, c.getCount());
		// The column order is checked by position because the list binds by position: _id, Name,
		// then DisplayName.
		assertEquals("_id", c.getColumnName(0));
		assertEquals("Name", c.getColumnName(1));
		assertEquals("DisplayName", c.getColumnName(2));
		c.close();
		assertEquals(0, db.getPhoneDirectoryWith("Ann").getCount());
	}

	@Test
	public void callLogIsNewestFirstAndGivesTheLastDialedNumber() {
		db.open();
		db.emptyCallLog();
		// Entries are inserted out of time order; the third is inserted last but is the oldest.
		db.insertCallLogEntry("placed", "+31205550101", "Ann", "31", "2026-12-14T09:00:00.000+01:00");
		db.insertCallLogEntry("missed", "+31205550102", "Bob", "31", "2026-12-14T10:00:00.000+01:00");
		db.insertCallLogEntry("placed", "+31205550103", "Cy", "31", "2026-12-14T08:00:00.000+01:00");
		db.replaceCallLog();
		Cursor c = db.getEntireCallLog();
		assertEquals("name", c.getColumnName(1));
		assertEquals("type", c.getColumnName(3));
		c.moveToFirst();
		assertEquals("missed", c.getString(3));
		// epochtime is held in seconds, and row ids from the cursor lead back to their numbers.
		assertEquals(1797238800L, c.getLong(c.getColumnIndex("epochtime")));
		assertEquals("+31205550102", db.getNumberFromCallLog(c.getLong(0)));
		c.close();
		// The last dialed number skips the newer missed call and takes the newest placed entry,
		// not the last one inserted.
		assertEquals("+31205550101", db.getLastDialedNumberFromCallLog());
	}

	@Test
	public void numberListsChangeByNumber() {
		db.open();
		db.emptySCANumbers();
		db.addSCANumber("0612345678");
		db.addSCANumber("0687654321");
		// Change and delete find rows by their number, not by id; the one number left is read back
		// through its row id.
		db.changeSCANumber("0612345678", "0611111111");
		db.deleteSCANumber("0687654321");
		assertEquals(1, db.getSCANumberCount());
		Cursor c = db.getAllSCANumbers();
		c.moveToFirst();
		assertEquals("0611111111", db.getSCANumberById(c.getLong(0)));
		c.close();

		AnywhereLocation a = new AnywhereLocation();
		a.phoneNumber = "0612345678";
		a.isActive = "true";
		db.addAnywhereLocation(a);
		a.description = "car";
		// The update finds the row by phoneNumber, so the new description lands on the same row;
		// after the delete, get returns null.
		db.updateAnywhereLocation(a);
		assertEquals("car", db.getAnywhereLocation("0612345678").description);
		assertEquals(1, db.getActiveAnywhereLocationCount());
		db.deleteAnywhereLocation(a);
		assertNull(db.getAnywhereLocation("0612345678"));
	}

	@Test
	public void theDataBelongsToTheAccountThatSignedIn() {
		db.open();
		prefs().edit().putString("username", "alice").commit();
		// isOwner compares the stored owner with the current username. It is false before setOwner
		// and false once the username changes. After resetOwner it is false even for the first
		// user.
		assertFalse(db.isOwner(context));
		db.setOwner(context);
		assertTrue(db.isOwner(context));
		prefs().edit().putString("username", "bob").commit();
		assertFalse(db.isOwner(context));
		db.resetOwner();
		prefs().edit().putString("username", "alice").commit();
		assertFalse(db.isOwner(context));
	}

	@Test
	public void preferencesAreStoredObscuredAndReadBackExactly() {
		// A null putString reads back as null, and special and non-ASCII characters survive the
		// round trip.
		prefs().edit().putString("password", "s3cret&<ü>").putInt("port", 2208).putBoolean("useSSL", true)
				.putString("xsphostname", null).commit();
		assertEquals("s3cret&<ü>", prefs().getString("password", null));
		assertEquals(2208, prefs().getInt("port", 0));
		assertTrue(prefs().getBoolean("useSSL", false));
		assertNull(prefs().getString("xsphostname", null));
		// Read from the raw preferences, the stored password differs from the plain text and does
		// not contain it.
		String stored = (String) context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE).getAll().get("password");
		assertNotEquals("s3cret&<ü>", stored);
		assertFalse(stored.contains("s3cret"));
	}

	@Test
	public void activeCallsKeepOneEntryPerCall() {
		ActiveCalls calls = new ActiveCalls();
		// The calls list must be set before use. addReplaceCall replaces the entry with the same
		// callid rather than adding one, so two ids give size 2.
		calls.calls = new ArrayList<BroadWorksCall>();
		calls.addCallId("c1");
		BroadWorksCall update = new BroadWorksCall();
		update.callid = "c1";
		update.bwState = BroadWorksCall.bwStates.active;
		calls.addReplaceCall(update);
		calls.addCallId("c2");
		assertEquals(2, calls.calls.size());
		assertEquals(BroadWorksCall.bwStates.active, calls.findCallId("c1").bwState);
		calls.removeCallId("c1");
		assertNull(calls.findCallId("c1"));
		assertEquals(1, calls.calls.size());
	}
}
