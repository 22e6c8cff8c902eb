package com.dalrivio.callcontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Message;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Checkable;
import android.widget.TextView;

import org.junit.Test;

import java.util.List;
import java.util.Map;

/** The VAMO tab of the RoutIT providers, its licence checks and its do-not-disturb exceptions. */
public class VamoTest extends AppTestBase {

	/** Signs in with the given provider's build; true when the tabs show, false when the sign-in screen stays. */
	private boolean signInWith(String provider, String user, String password) throws Exception {
		// closeAll and setProvider come first so every sign-in is a fresh launch of the chosen
		// provider's build; one test calls this several times in a row.
		host.closeAll();
		host.setProvider(provider);
		host.launch(null);
		host.type("account_username", user);
		host.type("account_password", password);
		host.type("account_hostname", "127.0.0.1");
		host.type("account_port", String.valueOf(standIn.port()));
		host.click("account_sign_in");
		// Waits up to 15 seconds for either outcome: on the tab bar until OCISession reports
		// OCIStateReady, on the sign-in screen until its sign-in button is enabled again.
		host.waitFor(15000, () -> host.top() instanceof callcontrolTabBar
				? OCISession.connectionState == OCISession.ConnectionStates.OCIStateReady
				: host.top().findViewById(R.id.account_sign_in).isEnabled());
		// The extra settle lets the screen finish loading after the wait condition holds; the
		// result is read only after it.
		host.settle(1500);
		return host.top() instanceof callcontrolTabBar;
	}

	/** Opens the VAMO tab; the list gets the settings errors OCISession reports from then on. */
	private List<Message> openVamoTab(String user, String password) throws Exception {
		assertTrue(signInWith("routit", user, password));
		host.clickText(app.getString(R.string.vamo_title));
		// listen starts after the tab is open, so messages from the sign-in and the tab's first
		// load are not in the returned list.
		return listen(OCISession.class);
	}

	private boolean checked(String idName) {
		return ((Checkable) host.view(idName)).isChecked();
	}

	/**
	 * Scans the Selective Call Acceptance rows of alice, whatever user the test signed in with,
	 * for the criteria named VAMO. Returns null until that row exists, which the polling lambdas
	 * check before reading it.
	 */
	private Map<String, String> vamoCriteria() {
		for (Map<String, String> row : standIn.rows("alice", "Selective Call Acceptance"))
			if (row.get("criteriaName").equals("VAMO"))
				return row;
		return null;
	}

	/**
	 * The expected refusal text: the license_error string filled with the app's label and the
	 * fixed value example-sp.
	 */
	private String licenceError() {
		return app.getString(R.string.license_error, app.getPackageManager().getApplicationLabel(app.getApplicationInfo()),
				"example-sp");
	}

	/** The page's refresh re-reads the settings from the stand-in; no write was refused. */
	private void readAgainWithoutError(List<Message> messages) {
		host.menu("action_refresh");
		host.settle(2000);
		// has looks for a message with code 6 in the list collected since the tab opened.
		assertFalse(has(messages, 6));
	}

	@Test
	public void routitSignInIsRefusedUntilAVamoPackIsAssigned() throws Exception {
		assertFalse(signInWith("routit", "alice", "alice123"));
		assertEquals(licenceError(), ((TextView) host.view("account_status")).getText().toString());
		assertFalse(prefs().getBoolean("signedin", false));

		standIn.assignServicePack("alice", "Vamo_v2");
		assertTrue(signInWith("routit", "alice", "alice123"));
		host.viewWithText(app.getString(R.string.vamo_title));
	}

	@Test
	public void theOtherProvidersLicenceChecksRefuseTheStandInsData() throws Exception {
		// kpn on a host outside kpn.net is RoutIT-hosted; vierstroom needs its group, intechnology its pack,
		// onexs Call Notify
		for (String provider : new String[] {"kpn", "vierstroom", "intechnology", "onexs"}) {
			assertFalse(provider, signInWith(provider, "alice", "alice123"));
			String status = ((TextView) host.view("account_status")).getText().toString();
			// Only the first 20 characters of the RoutIT licence text must match, so provider
			// texts that differ after that still pass; a failure names the provider and shows its
			// status.
			assertTrue(provider + ": " + status, status.startsWith(licenceError().substring(0, 20)));
		}
		// Assigning this pack makes the intechnology build accept the same user, which shows that
		// its earlier refusal came from the licence check.
		standIn.assignServicePack("alice", "N-IPVC-856-Unity-Call-Control");
		assertTrue(signInWith("intechnology", "alice", "alice123"));
	}

	@Test
	public void withoutVamoTheTabIsHiddenAndTheKeypadSelected() throws Exception {
		standIn.assignServicePack("alice", "CallControl_Basic_V1");
		assertTrue(signInWith("routit", "alice", "alice123"));
		TabLayout tabs = (TabLayout) host.top().findViewById(R.id.tab_layout);
		// The tab strip is the TabLayout's first child; the view at index tab_vamo must be GONE,
		// the pager must open on tab_keypad, and that page must have a dialButton.
		assertEquals(View.GONE, ((ViewGroup) tabs.getChildAt(0)).getChildAt(callcontrolTabBar.tab_vamo).getVisibility());
		assertEquals(callcontrolTabBar.tab_keypad, ((ViewPager) host.top().findViewById(R.id.pager)).getCurrentItem());
		host.view("dialButton");
	}

	@Test
	public void choosingTheMobileIdentityIsWrittenAndShownBack() throws Exception {
		standIn.assignServicePack("alice", "VamoMobFixed_v20");
		List<Message> messages = openVamoTab("alice", "alice123");
		// With VamoMobFixed_v20 the fixed identity starts checked; clicking mobile must set
		// useMobilityCallingLineID to true in the first BroadWorks Mobility row.
		assertTrue(checked("vamo_identity_fixed"));
		host.click("vamo_identity_mobile");
		assertTrue(host.waitFor(5000, () -> "true".equals(standIn.rows("alice", "BroadWorks Mobility").get(0)
				.get("useMobilityCallingLineID"))));
		readAgainWithoutError(messages);
		assertTrue(checked("vamo_identity_mobile"));
		assertFalse(checked("vamo_identity_fixed"));
	}

	@Test
	public void underConfigurableClidTheGroupNumberIsWrittenAsTheCallingLineId() throws Exception {
		standIn.assignServicePack("carol", "Vamo_v1");
		List<Message> messages = openVamoTab("carol", "carol123");
		// Signs in as carol with Vamo_v1, where the business and group choices show; choosing
		// group must store the number the test expects as carol's callingLineIdPhoneNumber
		// attribute.
		host.view("vamo_identity_business");
		host.click("vamo_identity_group");
		assertTrue(host.waitFor(5000, () -> "+31 20 123 4500".equals(standIn.attribute("carol", "callingLineIdPhoneNumber"))));
		readAgainWithoutError(messages);
		assertTrue(checked("vamo_identity_group"));
		assertFalse(checked("vamo_identity_business"));
	}

	@Test
	public void theAnonymousBoxWritesCallingLineIdBlocking() throws Exception {
		standIn.assignServicePack("alice", "Vamo_v2");
		List<Message> messages = openVamoTab("alice", "alice123");
		host.click("vamo_anonymous_checkbox");
		// Polls the isActive element of the Calling Line ID Delivery Blocking service, compared as
		// a string, until it reads true.
		assertTrue(host.waitFor(5000, () -> "true".equals(standIn.value("alice", "Calling Line ID Delivery Blocking", "isActive"))));
		readAgainWithoutError(messages);
		assertTrue(checked("vamo_anonymous_checkbox"));
	}

	@Test
	public void theAvailabilityBoxWritesTheVamoCriteria() throws Exception {
		standIn.assignServicePack("alice", "Vamo_v2");
		List<Message> messages = openVamoTab("alice", "alice123");
		host.click("vamo_availability_checkbox");
		// The null check covers polls made before the VAMO criteria row exists.
		assertTrue(host.waitFor(5000, () -> vamoCriteria() != null && "true".equals(vamoCriteria().get("isActive"))));
		readAgainWithoutError(messages);
		assertTrue(checked("vamo_availability_checkbox"));
	}

	@Test
	public void dndExceptionsAreAddedChangedAndDeletedOnTheStandIn() throws Exception {
		standIn.assignServicePack("alice", "Vamo_v2");
		List<Message> messages = openVamoTab("alice", "alice123");
		// Opens the exception list, adds a number through the dialog and waits until it is the
		// whole phoneNumberList of the VAMO criteria.
		host.click("vamo_dnd_exceptions_button");
		host.menu("action_add");
		host.type("dialog_row_editnumber", "+31612340000");
		host.clickText(app.getString(R.string.add));
		assertTrue(host.waitFor(5000, () -> vamoCriteria() != null && vamoCriteria().get("phoneNumberList").equals("+31612340000")));

		// Clicking the listed number opens the same dialog for editing; because the list must then
		// equal the new number, saving must replace the old entry rather than add a second one.
		host.clickText("+31612340000");
		host.type("dialog_row_editnumber", "+31612349999");
		host.clickText(app.getString(R.string.save));
		assertTrue(host.waitFor(5000, () -> vamoCriteria().get("phoneNumberList").equals("+31612349999")));
		host.viewWithText("+31612349999");
		host.menu("home");
		// Back on the tab, the button text shows the count: vamo_dnd_one with one exception, and
		// vamo_dnd_none after the delete.
		assertEquals(app.getString(R.string.vamo_dnd_one), ((TextView) host.view("vamo_dnd_exceptions_button")).getText().toString());

		host.click("vamo_dnd_exceptions_button");
		host.clickText("+31612349999");
		host.clickText(app.getString(R.string.delete));
		// After the delete, the check is only that the number is gone, so the list may be empty or
		// hold other numbers.
		assertTrue(host.waitFor(5000, () -> !vamoCriteria().get("phoneNumberList").contains("+31612349999")));
		host.menu("home");
		assertEquals(app.getString(R.string.vamo_dnd_none), ((TextView) host.view("vamo_dnd_exceptions_button")).getText().toString());
		// Checked once at the end, covering the add, the change and the delete.
		assertFalse(has(messages, 6));
	}
}
