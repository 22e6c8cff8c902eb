/*
 * Checks that numbers picked from favorites, contacts and the directory land in the settings
 * dialogs and reach the server. openSettings switches to a provider build that has the picker,
 * signs in and opens settings. pick opens the picker from a dialog, chooses a tab, an entry and a
 * number, then waits until the tab bar is back with its dialog holding that number. server polls
 * the StandIn value until it matches.
 */
package com.dalrivio.callcontrol;

import static org.junit.Assert.assertEquals;

import android.widget.TextView;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

/** The contact picker of the number dialogs (providers with showContactPicker): a picked number comes back to its dialog. */
@GraphicsMode(GraphicsMode.Mode.NATIVE) // as the start: a contact without a photo decodes to null, as on a phone
public class ContactPickerTest extends AppTestBase {

	private void openSettings() throws Exception {
		// Set before signIn, because signIn launches the app.
		host.setProvider("qsc");
		signIn("alice", "alice123");
		host.clickText(app.getString(R.string.settings));
		host.settle(500);
	}

	/** Opens the dialog's picker on a tab, opens the entry and taps its number; the dialog comes back with it. */
	private void pick(String dialogTitle, int tab, String entry, String number) {
		host.click("dialog_row_contact_picker_button");
		host.clickText(app.getString(tab));
		// Compares the exact class, so a tab that opened something else fails here with a clear
		// message instead of later on a missing view.
		if (!host.top().getClass().equals(ContactPicker.class))
			throw new AssertionError("the picker did not open");
		host.clickText(entry);
		host.clickText(number);
		// Back means both at once: the tab bar is on top again and a dialog is showing, within 2
		// s.
		host.waitFor(2000, () -> host.top() instanceof callcontrolTabBar && host.dialog() != null);
		host.viewWithText(dialogTitle); // in the open dialog
		assertEquals(number, ((TextView) host.view("dialog_row_editnumber")).getText().toString());
	}

	private void server(String service, String element, String expected) {
		// Polls for up to 5 s, then asserts, so a miss reports the value actually stored.
		host.waitFor(5000, () -> expected.equals(standIn.value("alice", service, element)));
		assertEquals(expected, standIn.value("alice", service, element));
	}

	@Test
	public void remoteOfficeTakesADirectoryNumberFromThePicker() throws Exception {
		openSettings();
		host.clickText(app.getString(R.string.remote_office));
		pick(app.getString(R.string.remote_office), R.string.directory, "Bob Berg", "+31612345602");
		host.clickText(app.getString(R.string.enable));
		server("Remote Office", "remoteOfficePhoneNumber", "+31612345602");
		server("Remote Office", "isActive", "true");
	}

	@Test
	public void forwardingSimRingAndMobilityTakeNumbersFromFavoritesContactsAndDirectory() throws Exception {
		standIn.setVersion("17.sp4"); // a 2x server keeps the mobile number read-only
		org.robolectric.Shadows.shadowOf(host.app).grantPermissions(android.Manifest.permission.READ_CONTACTS); // allowed before
		openSettings();
		host.clickText(app.getString(R.string.cf_settings));
		host.clickText(app.getString(R.string.callforwarding_not_reachable));
		pick(app.getString(R.string.callforwarding_not_reachable), R.string.favorites, "Mum", "+31612340000");
		host.clickText(app.getString(R.string.enable));
		server("Call Forwarding Not Reachable", "forwardToPhoneNumber", "+31612340000");
		// Closes the sub-screen so the next setting is opened from the settings list.
		host.back();

		host.clickText(app.getString(R.string.simultaneous_ring_personal));
		host.menu("action_add");
		pick(app.getString(R.string.number), R.string.contacts, "Anna Jansen", "+31611112222");
		host.clickText(app.getString(R.string.add));
		// The server's list held one row before the add, so the picked number must arrive as the
		// second row, index 1.
		host.waitFor(5000, () -> standIn.rows("alice", "Simultaneous Ring Personal").size() == 2);
		assertEquals("+31611112222", standIn.rows("alice", "Simultaneous Ring Personal").get(1).get("phoneNumber"));
		host.back();

		host.clickText(app.getString(R.string.broadworks_mobility));
		host.click("mobility_mobilePhoneNumber_view");
		pick(app.getString(R.string.mobility_mobilePhoneNumber), R.string.directory, "Dave Dekker", "+31612345604");
		host.clickText(app.getString(R.string.save));
		server("BroadWorks Mobility", "mobilePhoneNumber", "+31612345604");
	}
}
