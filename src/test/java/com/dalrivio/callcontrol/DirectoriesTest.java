/*
 * Drives the Directory, Favorites, Contacts and Call log tabs through their screens and checks
 * both what they show and what standIn records. Each test signs in as alice, switches tab with
 * tab(), and only then reads rows. texts() and collect() walk the top activity's view tree and
 * keep only views that are actually on screen, so rows on pager pages scrolled out of view are not
 * counted. Actions are checked against standIn's lists of calls, transfers and personal-list
 * entries, always through a timed wait, because the app answers asynchronously.
 */
package com.dalrivio.callcontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Rect;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/** The Directory, Favorites, Contacts and Call log tabs, against the stand-in. */
@GraphicsMode(GraphicsMode.Mode.NATIVE) // as the start: BitmapFactory as on a phone (no contact photo decodes to null)
public class DirectoriesTest extends AppTestBase {

	/**
	 * The directory rows in the default order, by first name then last name. Index 2 is the Sales
	 * queue and index 5 is Dave Dekker; the first test reads the number lines at those positions.
	 */
	private static final List<String> GROUP = Arrays.asList("Alice Anders", "Bob Berg", "Call Center Sales Queue",
			"Call Center Support Queue", "Carol Claes", "Dave Dekker", "Reception");

	/** The texts of the shown views with this id, in screen order (trimmed). */
	private List<String> texts(String idName) {
		// Filled depth-first from the decor view, so the order follows the view tree, which for a
		// list matches the order on screen.
		List<String> out = new ArrayList<>();
		// host.id turns the resource name into an int id, so callers can pass names such as
		// "directory_row_name".
		collect(host.top().getWindow().getDecorView(), host.id(idName), out);
		return out;
	}

	/**
	 * Adds the trimmed text of every shown view with this id to out. A hidden or off-screen view
	 * is dropped together with all its children.
	 */
	private void collect(View v, int id, List<String> out) {
		// A view with width 0 has not been laid out yet, so it is kept without the visible-rect
		// test. Once laid out, a view whose global visible rect is empty is skipped, for example a
		// page the ViewPager has scrolled away.
		if (v.getVisibility() != View.VISIBLE || v.getWidth() > 0 && !v.getGlobalVisibleRect(new Rect()))
			return;
		// Any matching view is cast to TextView, so an id used here must belong to TextViews or
		// the walk throws ClassCastException.
		if (v.getId() == id)
			out.add(((TextView) v).getText().toString().trim());
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				collect(((ViewGroup) v).getChildAt(i), id, out);
	}

	/** Waits until the views with this id show these texts. */
	private void assertShows(String idName, List<String> expected) {
		// The result of the wait is ignored. The assertEquals below then reports the expected and
		// actual lists if they never matched within 5 s.
		host.waitFor(5000, () -> texts(idName).equals(expected));
		assertEquals(expected, texts(idName));
	}

	/**
	 * Selects a tab by tapping its label text, then waits for the pager to settle on that page.
	 */
	private void tab(int label) {
		host.clickText(app.getString(label));
		ViewPager pager = (ViewPager) host.top().findViewById(R.id.pager);
		// Done when scrollX equals page index times page width, for example 2 × 480 = 960 for the
		// third page of a 480-px pager. Reading rows earlier could let collect() drop rows still
		// partly off screen.
		host.waitFor(3000, () -> pager.getScrollX() == pager.getCurrentItem() * pager.getWidth());
	}

	/** Taps what shows this text once it shows. */
	private void open(String text) {
		// Waits up to 5 s for the text to appear before tapping. An IllegalArgumentException from
		// viewWithText counts as "not shown yet", so the wait keeps trying instead of failing at
		// once.
		host.waitFor(5000, () -> {
			try {
				return host.viewWithText(text) != null;
			} catch (IllegalArgumentException e) {
				return false;
			}
		});
		host.clickText(text);
	}

	private String text(String idName) {
		return ((TextView) host.view(idName)).getText().toString();
	}

	/**
	 * Signs in as alice with the given provider setting. The tests pass either "" or "qsc".
	 */
	private void signIn(String provider) throws Exception {
		host.setProvider(provider);
		signIn("alice", "alice123");
	}

	/**
	 * Opens the search action from the menu and types into its query field. Calling
	 * host.menu("action_search") again closes the search.
	 */
	private void search(String text) {
		host.menu("action_search");
		host.type("search_src_text", text);
	}

	private boolean has(List<Map<String, String>> rows, String key, String value) {
		// Compares as value.equals(...), so a row without the key gives false rather than
		// throwing.
		return rows.stream().anyMatch(r -> value.equals(r.get(key)));
	}

	private boolean called(String number) {
		// True once standIn has a call for alice to exactly this number. The result is the wait's
		// outcome, so callers wrap it in assertTrue.
		return host.waitFor(5000, () -> has(standIn.calls("alice"), "number", number));
	}

	/**
	 * Puts alice in a call to Bob Berg's number. The menus in the detail screens then offer call
	 * and transfer.
	 */
	private void inACall() {
		CAPSession.call("+31201234502");
		// Both sides must agree: the activity must report a call and standIn must list one of
		// alice's calls with state "2". The 10 s limit covers call setup.
		assertTrue(host.waitFor(10000, () -> ((callcontrolTabBar) host.top()).inACall() && has(standIn.calls("alice"), "state", "2")));
	}

	/**
	 * Opens Contacts and taps the permission button. The contact list only fills after this, as
	 * the first Contacts test shows.
	 */
	private void grantContacts() {
		tab(R.string.contacts);
		host.click("contact_permission_button");
	}

	// ---- Directory ----

	@Test
	public void theDirectoryTabListsTheGroupInFormattedLines() throws Exception {
		signIn("");
		tab(R.string.directory);
		assertShows("directory_row_name", GROUP);
		// With both an extension and a mobile number the line joins them with ", ". Index 5 is
		// Dave Dekker.
		assertEquals("Extension: 504, Mobile: +31612345604", texts("directory_row_numbers").get(5));
		// Index 2, the Sales queue, has only an extension.
		assertEquals("Extension: 591", texts("directory_row_numbers").get(2));
	}

	@Test
	public void searchFiltersTheDirectory() throws Exception {
		signIn("");
		tab(R.string.directory);
		search("dek");
		assertShows("directory_row_name", Arrays.asList("Dave Dekker"));
	}

	@Test
	public void theSortAndDisplayOrderAreSavedAndTheDirectoryReadAgainInThatOrder() throws Exception {
		signIn("");
		tab(R.string.directory);
		host.menu("action_sortorder");
		host.click("sort_rb_lastnamefirst");
		host.click("display_rb_lastnamefirst");
		host.clickText(app.getString(R.string.save));
		// With last name first, a two-word first name moves to the end ("Call Center Sales Queue"
		// becomes "Sales Queue Call Center"), and the one-word "Reception" is unchanged. The list
		// is re-sorted, so Reception now comes before both queues.
		List<String> byLastName = Arrays.asList("Anders Alice", "Berg Bob", "Claes Carol", "Dekker Dave", "Reception",
				"Sales Queue Call Center", "Support Queue Call Center");
		assertShows("directory_row_name", byLastName);
		// Both choices are stored in the app preferences as the literal "LastName, FirstName".
		assertEquals("LastName, FirstName", prefs().getString("Sort order", ""));
		assertEquals("LastName, FirstName", prefs().getString("Display order", ""));
	}

	@Test
	public void refreshShowsTheDirectoryReadAgainAfterASearch() throws Exception {
		signIn("");
		tab(R.string.directory);
		search("dek");
		host.menu("action_search"); // closes the search: all entries
		// Added on the server after the list was read, so it can only appear through the refresh.
		standIn.addDirectoryEntry("alice", "Erik", "Evers", "+31201234509");
		host.menu("action_refresh");
		assertTrue(host.waitFor(5000, () -> texts("directory_row_name").contains("Erik Evers")));
		// An entry with a single number gets a "Number:" label. The lookup uses the row's own
		// index, so it does not depend on where Erik Evers sorts.
		assertEquals("Number: +31201234509", texts("directory_row_numbers").get(texts("directory_row_name").indexOf("Erik Evers")));
	}

	@Test
	public void anEntryShowsItsNumbersAndEmailAndTappingANumberCallsIt() throws Exception {
		signIn("");
		tab(R.string.directory);
		open("Dave Dekker");
		assertEquals("Dave Dekker", text("directory_name"));
		assertEquals("Sales manager", text("directory_title"));
		// The detail lists work number, mobile, extension and email, in that order.
		assertShows("contactnumber", Arrays.asList("+31201234504", "+31612345604", "504", "dave@example.com"));
		open("dave@example.com");
		// host.outside holds intents that leave the app. The email line must send an ACTION_SENDTO
		// with a mailto: URI, not place a call.
		assertEquals(Intent.ACTION_SENDTO, host.outside.get(0).getAction());
		assertEquals("mailto:dave@example.com", host.outside.get(0).getDataString());
		open("+31612345604");
		assertTrue(called("+31612345604"));
	}

	@Test
	public void inACallAnEntryOffersCallAndTransfer() throws Exception {
		signIn("");
		inACall();
		tab(R.string.directory);
		open("Dave Dekker");
		host.click("ic_call");
		assertTrue(called("+31201234504"));
		host.click("ic_transfer");
		// The transfer target is the entry's first number, the same one ic_call dialled.
		assertTrue(host.waitFor(5000, () -> has(standIn.transfers("alice"), "target", "+31201234504")));
	}

	@Test
	public void theDirectoryClosesTheCursorOfTheListItRebuilds() throws Exception {
		signIn("");
		tab(R.string.directory);
		open("Dave Dekker");
		// Stays null if no EnterpriseDirectory fragment is found.
		Cursor shown = null;
		// The cursor is taken while the entry is open, so it belongs to the list that "home"
		// replaces.
		for (Fragment f : ((callcontrolTabBar) host.top()).getSupportFragmentManager().getFragments())
			if (f instanceof EnterpriseDirectory)
				shown = ((EnterpriseDirectory) f).mAdapter.getCursor();
		host.menu("home"); // back to the list, built anew
		assertShows("directory_row_name", GROUP);
		// Rebuilding the list must close the cursor the old adapter held.
		assertTrue(shown.isClosed());
	}

	@Test
	public void anEntryIsAddedToFavorites() throws Exception {
		signIn("qsc");
		tab(R.string.directory);
		open("Dave Dekker");
		host.click("directory_entry_add_to_favorites_button");
		// The chooser labels each number "Name, Label (number)"; the personal-list entry keeps
		// only "Name, Label".
		open("Dave Dekker, Mobile (+31612345604)");
		assertTrue(host.waitFor(5000, () -> has(standIn.personalList("alice"), "entryName", "Dave Dekker, Mobile")));
		tab(R.string.favorites);
		assertTrue(host.waitFor(5000, () -> texts("directory_row_name").contains("Dave Dekker, Mobile")));
	}

	// ---- Favorites ----

	@Test
	public void theFavoritesTabListsThePersonalList() throws Exception {
		signIn("qsc");
		tab(R.string.favorites);
		assertShows("directory_row_name", Arrays.asList("Dentist", "Garage", "Mum"));
		// A favorite row shows its number alone, with no "Number:" label as the directory uses.
		assertShows("directory_row_numbers", Arrays.asList("+31301112233", "+31402223344", "+31612340000"));
	}

	@Test
	public void searchFiltersTheFavorites() throws Exception {
		signIn("qsc");
		tab(R.string.favorites);
		search("gar");
		assertShows("directory_row_name", Arrays.asList("Garage"));
	}

	@Test
	public void aFavoriteShowsItsNumberAndTappingItCalls() throws Exception {
		signIn("qsc");
		tab(R.string.favorites);
		open("Mum");
		assertEquals("Mum", text("contactname"));
		host.click("contactnumber");
		assertTrue(called("+31612340000"));
	}

	@Test
	public void inACallAFavoriteOffersCallAndTransfer() throws Exception {
		signIn("qsc");
		inACall();
		tab(R.string.favorites);
		open("Garage");
		host.click("ic_call");
		assertTrue(called("+31402223344"));
		host.click("ic_transfer");
		assertTrue(host.waitFor(5000, () -> has(standIn.transfers("alice"), "target", "+31402223344")));
	}

	@Test
	public void deletingAFavoriteRemovesItOnTheServerAndFromTheList() throws Exception {
		signIn("qsc");
		tab(R.string.favorites);
		open("Dentist");
		host.click("delete_favorites_button");
		// Success is judged on the server first; the list is then expected to drop the row as
		// well.
		assertTrue(host.waitFor(5000, () -> !has(standIn.personalList("alice"), "entryName", "Dentist")));
		assertShows("directory_row_name", Arrays.asList("Garage", "Mum"));
	}

	// ---- Contacts ----

	@Test
	public void theContactsTabShowsTheNoticeUntilThePermissionIsGranted() throws Exception {
		signIn("");
		tab(R.string.contacts);
		assertEquals(app.getString(R.string.contact_fragment_phone_contacts_access_not_permitted), text("empty_text"));
		// The first check shows the notice while the permission is denied. The button grants it,
		// after which the three contacts appear sorted.
		assertEquals(PackageManager.PERMISSION_DENIED, app.checkSelfPermission(Manifest.permission.READ_CONTACTS));
		host.click("contact_permission_button");
		assertShows("contact_row_name", Arrays.asList("Anna Jansen", "Henk de Vries", "Pieter Bakker"));
	}

	@Test
	public void searchFiltersTheContacts() throws Exception {
		signIn("");
		grantContacts();
		search("henk");
		assertShows("contact_row_name", Arrays.asList("Henk de Vries"));
	}

	@Test
	public void searchFiltersTheContactsInATurkishLocale() throws Exception {
		Locale locale = Locale.getDefault();
		// Changes the JVM-wide default locale. The finally block restores it so later tests keep
		// their casing rules.
		Locale.setDefault(new Locale("tr", "TR")); // where "i".toUpperCase() is "\u0130"
		try {
			signIn("");
			grantContacts();
			search("pieter");
			// Fails if the filter folds case with the default locale, because "pieter" would then
			// not match "Pieter Bakker".
			assertShows("contact_row_name", Arrays.asList("Pieter Bakker"));
		} finally {
			Locale.setDefault(locale);
		}
	}

	@Test
	public void aContactShowsItsNumbersAndTappingOneCallsIt() throws Exception {
		signIn("");
		grantContacts();
		open("Anna Jansen");
		assertEquals("Anna Jansen", text("contactname"));
		// The detail puts the job title and the company on one line, separated by ", ".
		assertEquals("Director, Jansen BV", text("directory_department"));
		// Only the labels are checked here. Tapping the work number must dial it.
		assertShows("contactlabel", Arrays.asList("Mobile", "Work"));
		open("+31203334444");
		assertTrue(called("+31203334444"));
	}

	@Test
	public void aContactNumberIsAddedToFavorites() throws Exception {
		signIn("qsc");
		grantContacts();
		open("Anna Jansen");
		host.click("contact_viewer_add_to_favorites_button");
		// For a contact the chooser label takes the form "Name (Label), number", which differs
		// from the directory's form.
		open("Anna Jansen (Mobile), +31611112222");
		assertTrue(host.waitFor(5000, () -> has(standIn.personalList("alice"), "entryName", "Anna Jansen (Mobile)")));
	}

	// ---- Call log ----

	@Test
	public void theCallLogListsPlacedReceivedAndMissedCalls() throws Exception {
		signIn("");
		tab(R.string.calllog);
		// Newest first. A call with no known name shows its number in the name column.
		assertShows("calllog_row_name", Arrays.asList("Bob Berg", "Mum", "+31887654321", "Dentist"));
		assertShows("calllog_row_number", Arrays.asList("+31201234502", "+31612340000", "+31887654321", "+31301112233"));
		assertFalse(texts("calllog_row_date").get(0).isEmpty());
		// The expected icons for the first three rows, whose call types are placed, received and
		// missed in that order.
		int[] icons = {R.drawable.callog_row_placed, R.drawable.callog_row_received, R.drawable.callog_row_missed};
		View list = host.view("calllog_list");
		// Reads each row's type ImageView through the list's children and compares the resource id
		// its drawable was created from. The fourth row is not checked.
		for (int i = 0; i < 3; i++)
			assertEquals(icons[i], shadowOf(((ImageView) ((ViewGroup) list).getChildAt(i).findViewById(R.id.type)).getDrawable()).getCreatedFromResId());
	}

	@Test
	public void tappingACallLogEntryCallsIt() throws Exception {
		signIn("");
		tab(R.string.calllog);
		open("Mum");
		assertTrue(called("+31612340000"));
	}

	@Test
	public void theRefreshMenuReadsTheCallLogAgain() throws Exception {
		signIn("");
		tab(R.string.calllog);
		// A missed call added on the server after the log was read, so only the refresh can show
		// it.
		standIn.logCall("alice", "missed", "+31205550000", "Eve");
		host.menu("action_refresh");
		assertShows("calllog_row_name", Arrays.asList("Eve", "Bob Berg", "Mum", "+31887654321", "Dentist"));
	}

	@Test
	public void aCallMadeInTheAppAppearsAfterItEnds() throws Exception {
		signIn("");
		tab(R.string.calllog);
		inACall();
		// Hangs up the first call standIn lists. The finished call then appears at the top, so the
		// list grows from four numbers to five.
		CAPSession.hangup(standIn.calls("alice").get(0).get("callId"));
		assertShows("calllog_row_number", Arrays.asList("+31201234502", "+31201234502", "+31612340000", "+31887654321", "+31301112233"));
	}
}
