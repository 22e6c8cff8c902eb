/*
 * Exercises the Settings tab and its editors. Each test signs in, opens a setting's row or screen,
 * changes it, and then checks two things: the value standIn stores for alice, and the row's
 * summary text. Rows are found by a view tag equal to the service name, and the summary is the
 * second child of the row's first child. server(), rows() and shows() wait first and then assert,
 * because writes to standIn and summary updates arrive asynchronously. Some tests set values on
 * standIn before opening settings so that the screen reads that starting state.
 */
package com.dalrivio.callcontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.Map;

/** The Settings tab and its child screens: each editor changes the service on the stand-in and the row's text. */
public class SettingsTest extends AppTestBase {

	/**
	 * Service names used both as standIn service keys and as the tags of the Settings rows.
	 */
	private static final String RO = "Remote Office", DND = "Do Not Disturb", CC = "Call Center", CF = "Call Forwarding",
			CFA = "Call Forwarding Always", CFB = "Call Forwarding Busy", CFNA = "Call Forwarding No Answer",
			CFNR = "Call Forwarding Not Reachable", AW = "BroadWorks Anywhere", SR = "Simultaneous Ring Personal",
			MO = "BroadWorks Mobility", VM = "Voice Messaging User";

	private void openSettings() {
		signIn("alice", "alice123");
		host.clickText(app.getString(R.string.settings));
		// Gives the settings list time to be built before rows are looked up by tag.
		host.settle(500);
	}

	/**
	 * Returns null if no row has this tag, and the callers below would then throw.
	 */
	private View row(String setting) {
		return host.top().getWindow().getDecorView().findViewWithTag(setting);
	}

	/** The row's state in words. */
	private String text(String setting) {
		// Assumes the row layout: child 0 is a ViewGroup whose child 1 is the state text.
		return ((TextView) ((ViewGroup) ((ViewGroup) row(setting)).getChildAt(0)).getChildAt(1)).getText().toString();
	}

	private void shows(String setting, String expected) {
		host.waitFor(3000, () -> expected.equals(text(setting)));
		assertEquals(expected, text(setting));
	}

	private void server(String service, String element, String expected) {
		// Waits up to 5 s for alice's value on standIn, then asserts, so a timeout reports both
		// values.
		host.waitFor(5000, () -> expected.equals(standIn.value("alice", service, element)));
		assertEquals(expected, standIn.value("alice", service, element));
	}

	private List<Map<String, String>> rows(String service, int expected) {
		// Waits for the count of alice's rows under a list service, asserts it and returns the
		// rows for further checks.
		host.waitFor(5000, () -> standIn.rows("alice", service).size() == expected);
		assertEquals(expected, standIn.rows("alice", service).size());
		return standIn.rows("alice", service);
	}

	/**
	 * Formats a string resource with its arguments, so the expected text follows the app's own
	 * wording.
	 */
	private String s(int id, Object... args) {
		return app.getString(id, args);
	}

	// ---- the list ----

	@Test
	public void theListShowsEachServiceWithItsState() {
		openSettings();
		shows("Account information", "alice");
		shows(CC, "Available");
		shows(DND, s(R.string.off));
		shows(CF, s(R.string.callforwarding_busy));
		// The numbers are the format's arguments. Later tests show the first following the active
		// locations and the second all locations.
		shows(AW, s(R.string.anywhere_off, 1, 2));
		shows(VM, s(R.string.on));
		shows("CommPilot Express", s(R.string.commpilot_express_description, "Available In Office"));
		shows("Call Recording", s(R.string.recordingOption_Never));
		// The call center's own status line is found through its tag "ccStatus1", not through a
		// service row.
		assertEquals(s(R.string.callcenter_on), ((TextView) host.top().getWindow().getDecorView()
				.findViewWithTag("ccStatus1")).getText().toString());
	}

	@Test
	public void remoteOfficeIsSwitchedOnWithItsNumber() {
		openSettings();
		host.clickText(s(R.string.remote_office));
		host.type("dialog_row_editnumber", "+31301234567");
		host.clickText(s(R.string.enable));
		// Both the switch and the number must reach the server.
		server(RO, "isActive", "true");
		server(RO, "remoteOfficePhoneNumber", "+31301234567");
		shows(RO, s(R.string.ro_on, "+31301234567"));
	}

	@Test
	public void remoteOfficeHistoryOffersEarlierNumbers() {
		openSettings();
		host.clickText(s(R.string.remote_office));
		host.clickText(s(R.string.history));
		host.clickText("+31201234599");
		host.clickText(s(R.string.save));
		// Choosing from history fills the number field without writing anything; Enable below does
		// the write.
		assertEquals("+31201234599", ((TextView) host.view("dialog_row_editnumber")).getText().toString());
		host.clickText(s(R.string.enable));
		server(RO, "remoteOfficePhoneNumber", "+31201234599");
		shows(RO, s(R.string.ro_on, "+31201234599"));
	}

	@Test
	public void doNotDisturbIsSwitchedOnWithRingSplash() {
		openSettings();
		host.clickText(s(R.string.do_not_disturb));
		host.click("dialog_row_checkbox");
		host.clickText(s(R.string.enable));
		server(DND, "isActive", "true");
		server(DND, "ringSplash", "true");
		shows(DND, s(R.string.dnd_on, s(R.string.on)));
	}

	@Test
	public void callingLineIdDeliveryBlockingIsSwitchedOn() {
		openSettings();
		host.clickText(s(R.string.CIDB));
		host.clickText(s(R.string.enable));
		server("Calling Line ID Delivery Blocking", "isActive", "true");
		shows("Calling Line ID Delivery Blocking", s(R.string.on));
	}

	@Test
	public void commPilotExpressProfileIsChosen() {
		openSettings();
		host.clickText(s(R.string.commpilot_express));
		host.clickText("Busy");
		host.clickText(s(R.string.save));
		server("CommPilot Express", "profile", "Busy");
		shows("CommPilot Express", s(R.string.commpilot_express_description, "Busy"));
	}

	@Test
	public void callRecordingOptionIsChosen() {
		openSettings();
		host.clickText(s(R.string.call_recording));
		host.clickText(s(R.string.recordingOption_OnDemand));
		host.clickText(s(R.string.save));
		server("Call Recording", "recordingOption", "On Demand");
		shows("Call Recording", s(R.string.recordingOption_OnDemand));
	}

	@Test
	public void agentStateIsChosen() {
		openSettings();
		host.clickText(s(R.string.agentACDstate));
		host.clickText("Unavailable");
		host.clickText(s(R.string.save));
		server(CC, "agentACDState", "Unavailable");
		shows(CC, "Unavailable");
	}

	@Test
	public void aCallCenterIsLeftAndJoinedAgain() {
		openSettings();
		// Checked before the loop: the second call center's row is disabled.
		assertFalse(row("cc2").isEnabled()); // Sales Queue allows no log-off
		// Each step holds the string name of the option to tap, the expected "available" value on
		// standIn, and the string name of the expected status. Leaving comes first and joining
		// second, so the queue ends as it started.
		for (String[] step : new String[][] {{"callcenter_unjoin", "false", "callcenter_off"}, {"callcenter_join", "true", "callcenter_on"}}) {
			host.press(row("cc1"));
			host.clickText(s(app.getResources().getIdentifier(step[0], "string", app.getPackageName())));
			// Reads the first call-center row on standIn, which the test takes as the queue behind
			// cc1.
			host.waitFor(5000, () -> step[1].equals(standIn.rows("alice", CC).get(0).get("available")));
			assertEquals(step[1], standIn.rows("alice", CC).get(0).get("available"));
			assertEquals(s(app.getResources().getIdentifier(step[2], "string", app.getPackageName())),
					((TextView) host.top().getWindow().getDecorView().findViewWithTag("ccStatus1")).getText().toString());
		}
	}

	@Test
	public void mexRowsDialTheirFeatureCodes() {
		openSettings();
		host.clickText(s(R.string.MEX));
		host.click("dialog_row_button");
		// Tapping the row's button shows a toast naming the feature code and then places a call to
		// it.
		assertEquals(s(R.string.mex_dialing_fac, "*55"), ShadowToast.getTextOfLatestToast());
		host.waitFor(5000, () -> !standIn.calls("alice").isEmpty());
		assertEquals("*55", standIn.calls("alice").get(0).get("number"));
	}

	@Test
	public void accountInformationOpensTheSignInScreen() {
		openSettings();
		host.clickText(s(R.string.account));
		assertTrue(host.top() instanceof AccountActivity);
	}

	@Test
	public void aboutShowsNameVersionAndCopyright() throws Exception {
		host.setProvider("tdca");
		openSettings();
		String footer = ((TextView) host.view("copyright")).getText().toString();
		assertEquals(s(R.string.app_name) + " 1.0(1)\n© 2026 Dalrivio", footer);
		host.clickText(s(R.string.about));
		// The same text must also appear in the About dialog; comparing root views checks that the
		// match lies in the dialog's window.
		assertTrue(host.viewWithText(footer).getRootView() == host.dialog().getWindow().getDecorView());
	}

	@Test
	public void refreshRereadsTheServer() {
		openSettings();
		// Changed only on the server, so the row can reflect it only after the refresh rereads.
		standIn.setValue("alice", DND, "isActive", "true");
		host.menu("action_refresh");
		shows(DND, s(R.string.dnd_on, s(R.string.off)));
	}

	@Test
	public void helpTextsShowWhereTheProviderTurnsThemOn() throws Exception {
		host.setProvider("qsc");
		openSettings();
		host.press(((ViewGroup) row(DND)).getChildAt(1));
		// Passes only if the help text is found; no other assertion follows.
		host.viewWithText(s(R.string.description_for_do_not_disturb));
	}

	// ---- Call Forwarding ----

	private void openCallForwarding(String setting) {
		// Opens the forwarding screen and presses the given row, which opens that service's
		// editor.
		openSettings();
		host.clickText(s(R.string.cf_settings));
		host.press(row(setting));
	}

	@Test
	public void forwardingAlwaysIsSwitchedOnWithRingSplash() {
		openCallForwarding(CFA);
		host.click("dialog_row_checkbox");
		host.clickText(s(R.string.enable));
		server(CFA, "isActive", "true");
		server(CFA, "isRingSplashActive", "true");
		// Forwarding Always uses the number already stored for it. The Call Forwarding summary now
		// names Always instead of Busy.
		shows(CFA, s(R.string.cfa_on, "+31612345601", s(R.string.on)));
		shows(CF, s(R.string.callforwarding_always));
	}

	@Test
	public void forwardingBusyTakesANumberFromHistoryWhileOn() {
		openCallForwarding(CFB);
		host.clickText(s(R.string.history));
		host.clickText("+31612345601");
		host.clickText(s(R.string.save));
		// The first Save closes the history picker and the second saves the editor. The service
		// stays on with the new number.
		host.clickText(s(R.string.save)); // on, with another number: saved as it stays on
		server(CFB, "forwardToPhoneNumber", "+31612345601");
		assertEquals("true", standIn.value("alice", CFB, "isActive"));
		shows(CFB, s(R.string.cfb_on, "+31612345601"));
	}

	@Test
	public void forwardingNoAnswerIsSwitchedOnAfterItsRings() {
		openCallForwarding(CFNA);
		((Spinner) host.view("cfna_numberOfRings_spinner")).setSelection(4);
		server(CFNA, "numberOfRings", "5");
		host.type("dialog_row_editnumber", "+31301234567");
		host.clickText(s(R.string.enable));
		server(CFNA, "isActive", "true");
		shows(CFNA, s(R.string.cfna_on, "+31301234567", "5"));
		// Busy was already on, so the summary lists both active kinds in order.
		shows(CF, s(R.string.callforwarding_busy) + ", " + s(R.string.callforwarding_no_answer));
	}

	@Test
	public void forwardingNotReachableIsSwitchedOnWithItsNumber() {
		openCallForwarding(CFNR);
		host.type("dialog_row_editnumber", "+31301234567");
		host.clickText(s(R.string.enable));
		server(CFNR, "isActive", "true");
		server(CFNR, "forwardToPhoneNumber", "+31301234567");
		shows(CFNR, s(R.string.cfnr_on, "+31301234567"));
	}

	@Test
	public void groupNightForwardingIsShownReadOnly() {
		openCallForwarding("Group Night Forwarding");
		// This row opens no editor. Its first control is disabled and the text only describes the
		// group setting.
		assertEquals(null, host.dialog());
		assertFalse(((ViewGroup) ((ViewGroup) row("Group Night Forwarding")).getChildAt(0)).getChildAt(0).isEnabled());
		shows("Group Night Forwarding", s(R.string.nightForwardingUseGroup, s(R.string.groupNightForwardingOff)));
	}

	// ---- Simultaneous Ring Personal ----

	private void openSimRing() {
		// Makes the service active on the server before the screen reads it, so the checkbox
		// starts checked.
		standIn.setValue("alice", SR, "isActive", "true");
		openSettings();
		host.clickText(s(R.string.simultaneous_ring_personal));
	}

	@Test
	public void simRingIsSwitchedOffAndRingsForAllCalls() {
		openSimRing();
		host.click("simring_active_checkbox");
		server(SR, "isActive", "false");
		shows(SR, s(R.string.simultaneous_ring_off));
		host.click("simring_incomingCalls_RingforallIncomingCalls");
		// The incoming-calls radio is written even while the service is off.
		server(SR, "incomingCalls", "Ring for all Incoming Calls");
	}

	@Test
	public void simRingNumberIsAdded() {
		openSimRing();
		host.menu("action_add");
		host.type("dialog_row_editnumber", "+31301234567");
		host.clickText(s(R.string.add));
		// The list starts with one number; the added one becomes the second row.
		assertEquals("+31301234567", rows(SR, 2).get(1).get("phoneNumber"));
		shows(SR, s(R.string.simultaneous_ring_on_plural, 2));
		host.viewWithText("+31301234567");
	}

	@Test
	public void simRingNumberIsChangedAndDeleted() {
		openSimRing();
		host.clickText("+31612345601");
		host.type("dialog_row_editnumber", "+31301234567");
		host.clickText(s(R.string.save));
		host.waitFor(5000, () -> "+31301234567".equals(rows(SR, 1).get(0).get("phoneNumber")));
		assertEquals("+31301234567", rows(SR, 1).get(0).get("phoneNumber"));
		host.clickText("+31301234567");
		host.clickText(s(R.string.delete));
		rows(SR, 0);
		// With zero numbers the summary uses the singular format, not the plural.
		shows(SR, s(R.string.simultaneous_ring_on, 0));
	}

	@Test
	public void simRingListShowsAnAddedAndADeletedNumberAtOnce() {
		openSimRing();
		// With the session down, nothing can refresh the list from the server. Both changes must
		// therefore show through the screen's own list.
		OCISession.disconnect(); // offline: no reading back from the server refreshes the list
		host.settle(500);
		host.menu("action_add");
		host.type("dialog_row_editnumber", "+31301234567");
		host.clickText(s(R.string.add));
		host.viewWithText("+31301234567");
		host.clickText("+31612345601");
		host.clickText(s(R.string.delete));
		// One row added and the original one deleted leaves one row.
		assertEquals(1, ((ListView) host.view("simring_list")).getAdapter().getCount());
	}

	// ---- BroadWorks Anywhere ----

	private void openAnywhere() {
		openSettings();
		host.clickText(s(R.string.broadworks_anywhere));
	}

	@Test
	public void anywhereRingsAllLocations() {
		openAnywhere();
		host.click("anywhere_ringall_checkbox");
		server(AW, "alertAllLocationsForClickToDialCalls", "true");
		// Ringing all locations leaves the counts unchanged, one active of two.
		shows(AW, s(R.string.anywhere_on, 1, 2));
	}

	@Test
	public void anywhereLocationIsAdded() {
		openAnywhere();
		host.menu("action_add");
		host.type("anywhere_row_number", "+31301234567");
		host.type("anywhere_row_description", "Office");
		host.click("anywhere_row_active");
		host.clickText(s(R.string.save));
		// A third location saved as active raises the counts to two active of three.
		Map<String, String> added = rows(AW, 3).get(2);
		assertEquals("+31301234567 Office true", added.get("phoneNumber") + " " + added.get("description") + " " + added.get("isActive"));
		shows(AW, s(R.string.anywhere_off, 2, 3));
		host.viewWithText("Office");
	}

	@Test
	public void anywhereLocationIsEditedAndDeleted() {
		openAnywhere();
		host.clickText("Home");
		host.click("anywhere_row_active");
		host.clickText(s(R.string.save));
		// Activating Home, the second location, gives two active of two. Deleting it leaves only
		// the mobile number, one of one.
		host.waitFor(5000, () -> "true".equals(standIn.rows("alice", AW).get(1).get("isActive")));
		assertEquals("true", standIn.rows("alice", AW).get(1).get("isActive"));
		shows(AW, s(R.string.anywhere_off, 2, 2));
		host.clickText("Home");
		host.clickText(s(R.string.delete));
		assertEquals("+31612345601", rows(AW, 1).get(0).get("phoneNumber"));
		shows(AW, s(R.string.anywhere_off, 1, 1));
	}

	@Test
	public void anywhereNumberThatExistsShowsTheMessageAndChangesNothing() {
		openAnywhere();
		host.menu("action_add");
		host.type("anywhere_row_number", "+31612345601");
		host.type("anywhere_row_description", "Again");
		host.clickText(s(R.string.save));
		assertEquals(s(R.string.anywhere_location_exists, "+31612345601"), ShadowToast.getTextOfLatestToast());
		// Gives any unexpected write time to arrive before checking that the two locations are
		// unchanged.
		host.settle(1000);
		assertEquals("Mobile", rows(AW, 2).get(0).get("description"));
		shows(AW, s(R.string.anywhere_off, 1, 2));
	}

	@Test
	public void anywhereDialMethodIsChosenWhereShown() throws Exception {
		host.setProvider("routit");
		// The dial-method spinner is only shown with this provider and service pack.
		standIn.assignServicePack("alice", "CallControl_Basic_V1");
		openAnywhere();
		((Spinner) host.view("anywhere_dialmethod")).setSelection(0);
		host.settle(500);
		// The choice is kept only in the local DB, not written to standIn. Index 0 stands for
		// Callback and index 1 for Callthrough.
		assertEquals("Callback", new DB(app).getAttributeValue(AW, "A_anywhere_dialmethod"));
		((Spinner) host.view("anywhere_dialmethod")).setSelection(1);
		host.settle(500);
		assertEquals("Callthrough", new DB(app).getAttributeValue(AW, "A_anywhere_dialmethod"));
	}

	// ---- BroadWorks Mobility ----

	private void openMobility() {
		// Activates Mobility on the server before opening, so its controls start in the active
		// state.
		standIn.setValue("alice", MO, "isActive", "true");
		openSettings();
		host.clickText(s(R.string.broadworks_mobility));
	}

	@Test
	public void mobilityCheckBoxesChangeTheService() {
		openMobility();
		host.click("mobility_broadworksCallControl_checkbox");
		server(MO, "broadworksCallControl", "true");
		host.click("mobility_active_checkbox");
		server(MO, "isActive", "false");
		shows(MO, s(R.string.off));
	}

	@Test
	public void mobilityPhonesToRingIsChosen() {
		openMobility();
		((Spinner) host.view("mobility_phonesToRing")).setSelection(2);
		// Index 2 stands for "Both". The summary adds the mobile number in brackets.
		server(MO, "phonesToRing", "Both");
		shows(MO, s(R.string.on) + ", Both (+31612345601)");
	}

	@Test
	public void mobilityWithoutPhonesToRingWritesNothingOnOpening() {
		standIn.setValue("alice", MO, "phonesToRing", "");
		openMobility();
		host.settle(1000);
		// Opening the screen with an empty choice must not write a default back.
		assertEquals("", standIn.value("alice", MO, "phonesToRing"));
	}

	@Test
	public void mobilityNumberTakesANumberFromHistory() {
		standIn.setVersion("17.sp4"); // a 2x server keeps the number read-only
		standIn.setValue("alice", MO, "phonesToRing", "Mobile");
		openMobility();
		host.click("mobility_mobilePhoneNumber_view");
		host.clickText(s(R.string.history));
		host.clickText("+31201234599");
		host.clickText(s(R.string.save));
		// The first Save closes the history picker and the second saves the number.
		host.clickText(s(R.string.save));
		server(MO, "mobilePhoneNumber", "+31201234599");
		shows(MO, s(R.string.on) + ", Mobile (+31201234599)");
	}

	// ---- Voice Messaging ----

	private void openVoiceMessaging() {
		openSettings();
		host.clickText(s(R.string.voice_messaging));
	}

	@Test
	public void voiceMessagingIsSwitchedOff() {
		openVoiceMessaging();
		host.click("vm_active_checkbox");
		server(VM, "isActive", "false");
		shows(VM, s(R.string.off));
	}

	@Test
	public void voiceMessagingRedirectsAreChosen() {
		openVoiceMessaging();
		host.click("vm_alwaysRedirectToVoiceMail_checkbox");
		server(VM, "alwaysRedirectToVoiceMail", "true");
		shows(VM, s(R.string.on) + ", " + s(R.string.alwaysRedirectToVoiceMail));
		host.click("vm_busyRedirectToVoiceMail_checkbox");
		// Busy and no-answer redirects start on, so clicking them turns them off.
		server(VM, "busyRedirectToVoiceMail", "false");
		host.click("vm_noAnswerRedirectToVoiceMail_checkbox");
		server(VM, "noAnswerRedirectToVoiceMail", "false");
	}

	@Test
	public void voiceMailEmailIsChangedWhereShownAndNeverBlank() {
		// With this processing mode the delivery email field is shown.
		standIn.setValue("alice", VM, "processing", "Deliver To Email Address Only");
		openVoiceMessaging();
		host.click("vm_voiceMessageDeliveryEmailAddress_view");
		((TextView) host.viewWithText("alice@example.com")).setText("");
		host.clickText(s(R.string.save));
		// A blank address is rejected with this toast. The test then opens the field again and
		// saves a new address, which reaches standIn and shows in the view.
		assertEquals(s(R.string.voiceMessageDeliveryEmailAddressCannotBeBlank), ShadowToast.getTextOfLatestToast());
		host.click("vm_voiceMessageDeliveryEmailAddress_view");
		((TextView) host.viewWithText("alice@example.com")).setText("voice@example.com");
		host.clickText(s(R.string.save));
		server(VM, "voiceMessageDeliveryEmailAddress", "voice@example.com");
		assertEquals("voice@example.com", ((TextView) host.view("vm_voiceMessageDeliveryEmailAddress_view")).getText().toString());
	}
}
