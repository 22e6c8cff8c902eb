/*
 * Drives call control end to end. Each test signs in through the app, presses keypad keys by their
 * view ids and reads the call state back from the StandIn server rather than from the app. calls()
 * turns the server's call list into a short string. waitCalls polls that string and then lets the
 * app's bars refresh, so the assertions after it see the server and the app agree. Dialing, hold,
 * resume, add, switch, merge, transfer, pull, favorites and call-through over Xsi are all checked
 * this way.
 */
package com.dalrivio.callcontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ClipboardManager;
import android.content.Context;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;

import java.util.List;
import java.util.Map;

/** The Dialer and call control: keypad, dialing, the in-call bar, the mid-call screen, favorites, call-through. */
public class CallControlTest extends AppTestBase {

	/**
	 * KEYS and KEY_IDS run in parallel: the character at index i is typed by clicking KEY_IDS[i],
	 * so '*' at index 10 maps to "star".
	 */
	private static final String KEYS = "1234567890*#";
	private static final String[] KEY_IDS = {"one", "two", "three", "four", "five", "six", "seven", "eight", "nine", "zero", "star", "pound"};

	private void keys(String typed) {
		// A character outside KEYS gives index -1 and an ArrayIndexOutOfBoundsException, so only
		// digits, '*' and '#' can be typed.
		for (char c : typed.toCharArray())
			host.click(KEY_IDS[KEYS.indexOf(c)]);
	}

	private void dial(String number) {
		keys(number);
		host.click("dialButton");
	}

	private String text(String id) {
		// Throws ClassCastException if the id names a view that is not a TextView.
		return ((TextView) host.view(id)).getText().toString();
	}

	/** The stand-in's calls of alice, as "number:state" (2 active, 3 held). */
	private String calls() {
		// Joins entries in the server's order with one space between them. A held 502 and an
		// active 503 read "502:3 503:2"; with no calls the result is "".
		StringBuilder b = new StringBuilder();
		for (Map<String, String> c : standIn.calls("alice"))
			b.append(b.length() > 0 ? " " : "").append(c.get("number")).append(':').append(c.get("state"));
		return b.toString();
	}

	private void waitCalls(String expected) {
		// The assert after the wait reports the expected and actual strings if the 5 s wait ran
		// out.
		host.waitFor(5000, () -> calls().equals(expected));
		host.settle(1200); // the app hears of it; the bars refresh each second
		assertEquals(expected, calls());
	}

	private boolean barShown() {
		// Looks in the activity currently on top. GONE and INVISIBLE both count as not shown.
		return host.top().findViewById(R.id.active_call_status_button).getVisibility() == View.VISIBLE;
	}

	@Test
	public void theKeypadTypesEditsCopiesAndPastesTheNumber() {
		signIn("alice", "alice123");
		keys(KEYS);
		assertEquals(KEYS, text("keypad_number"));
		host.click("deleteButton");
		// deleteButton removes the trailing '#', and a long press on zero adds '+' rather than
		// '0', giving "1234567890*+".
		host.longClick("zero");
		assertEquals("1234567890*+", text("keypad_number"));
		host.longClick("keypad_number");
		host.clickText(app.getString(R.string.copy));
		ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals("1234567890*+", clipboard.getText().toString());
		host.longClick("deleteButton");
		assertEquals("", text("keypad_number"));
		// The clipboard holds spaces and punctuation, yet both the paste menu entry and the pasted
		// result show only '+' and digits.
		clipboard.setText("+31 (20) 123-4502"); // copied in another app
		host.longClick("keypad_number");
		host.clickText(String.format(app.getString(R.string.paste), "+31201234502"));
		assertEquals("+31201234502", text("keypad_number"));
	}

	@Test
	public void anEmptyDialFillsInTheLastDialedNumber() {
		signIn("alice", "alice123");
		// After a restart the number field is empty, so the dial button fills the field instead of
		// calling, as the empty calls() confirms.
		host.restart();
		host.click("dialButton");
		assertEquals("+31201234502", text("keypad_number")); // the newest placed call in alice's call log
		assertEquals("", calls());
	}

	@Test
	public void aDialledCallShowsItsStatusTheInCallBarAndTheMidCallScreen() {
		signIn("alice", "alice123");
		// The 1.5 s answer delay keeps the call ringing long enough for "Ringing" to show before
		// the server reports state 2.
		standIn.setAnswerDelay(1500);
		dial("502");
		assertEquals("", text("keypad_number"));
		host.waitFor(3000, this::barShown);
		assertEquals("Bob Berg", text("activecall_name"));
		assertEquals("Ringing", text("activecall_duration"));
		waitCalls("502:2");
		assertEquals(String.format(app.getString(R.string.connected_to), "502"), text("callaction"));
		// Once connected the field reads mm:ss, and 2.1 s later it must have changed, which shows
		// that it ticks.
		String duration = text("activecall_duration");
		assertTrue(duration, duration.matches("\\d\\d:\\d\\d"));
		host.settle(2100);
		assertTrue(!duration.equals(text("activecall_duration")));

		host.touch("active_call_status_button");
		assertEquals("Connected", text("line1_state"));
		assertEquals("To Bob Berg", text("line1_name"));
		assertEquals("502", text("line1_number"));
		assertEquals("", text("line2_name"));
		host.clickText(app.getString(R.string.hold_call));
		waitCalls("502:3");
		assertEquals("On hold", text("line1_state"));
		host.clickText(app.getString(R.string.resume_call));
		waitCalls("502:2");
		host.clickText(app.getString(R.string.hangup));
		waitCalls("");
		assertTrue(!barShown());
		assertNull(host.dialog());
	}

	@Test
	public void addACallThenSwitchMergeAndHangUpTheConference() {
		signIn("alice", "alice123");
		dial("502");
		waitCalls("502:2");
		// add_call opens no dialog, so the keypad is free for the second number. Dialing it puts
		// the first call on hold, as the next expected string shows.
		host.touch("active_call_status_button");
		host.click("add_call");
		assertNull(host.dialog());
		dial("503");
		waitCalls("502:3 503:2");
		host.touch("active_call_status_button");
		assertEquals("On hold", text("line1_state"));
		assertEquals("To Bob Berg", text("line1_name"));
		assertEquals("Connected", text("line2_state"));
		assertEquals("To Carol Claes", text("line2_name"));
		assertEquals("503", text("line2_number"));
		// switch_calls swaps the states so 502 is active and 503 held. merge_calls then makes both
		// active. in_conference_label is fetched only to require that it exists, and merge is
		// disabled while merged.
		host.click("switch_calls");
		waitCalls("502:2 503:3");
		host.click("merge_calls");
		waitCalls("502:2 503:2");
		host.view("in_conference_label");
		assertTrue(!host.view("merge_calls").isEnabled());
		// cancel here ends the whole conference, so both calls leave the server's list.
		host.click("cancel");
		waitCalls("");
		assertTrue(!barShown());
	}

	@Test
	public void transferJoinsTheTwoCalls() {
		signIn("alice", "alice123");
		dial("502");
		waitCalls("502:2");
		dial("503");
		waitCalls("502:3 503:2");
		host.touch("active_call_status_button");
		host.click("transfer_call");
		waitCalls("");
		// Exactly one transfer is recorded: the held first call as phoneNumber and the active
		// second call as target.
		List<Map<String, String>> transfers = standIn.transfers("alice");
		assertEquals(1, transfers.size());
		assertEquals("502", transfers.get(0).get("phoneNumber"));
		assertEquals("503", transfers.get(0).get("target"));
		assertTrue(!barShown());
	}

	@Test
	public void transferWaitsForTheSecondCallToBeAnswered() {
		signIn("alice", "alice123");
		dial("502");
		waitCalls("502:2");
		// The 5 s delay keeps 503 alerting (state 1) while it is checked, and transfer stays
		// disabled as long as it is not answered.
		standIn.setAnswerDelay(5000);
		dial("503");
		waitCalls("502:3 503:1"); // 503 still alerting
		host.touch("active_call_status_button");
		assertTrue(!host.view("transfer_call").isEnabled());
	}

	@Test
	public void pullTakesTheHeldCallBack() {
		signIn("alice", "alice123");
		dial("502");
		waitCalls("502:2");
		host.touch("active_call_status_button");
		host.clickText(app.getString(R.string.hold_call));
		waitCalls("502:3");
		host.click("pull_call");
		waitCalls("502:2");
	}

	@Test
	public void theDialersInCallViewsAndIndicatorsFollowTheUser() {
		// Set on the server before sign-in so the values are in place when the app first reads the
		// user's services.
		standIn.setValue("alice", "Do Not Disturb", "isActive", "true");
		standIn.setValue("alice", "Call Forwarding Always", "isActive", "true");
		standIn.setValue("alice", "BroadWorks Anywhere", "alertAllLocationsForClickToDialCalls", "true");
		signIn("alice", "alice123");
		dial("502");
		waitCalls("502:2");
		// a screen that keeps the connection (the contact picker) opens and closes: the Dialer resumes in the call
		callcontrolTabBar.stayConnected = true;
		host.coverAndShow();
		host.view("dnd");
		host.view("cfa");
		host.view("anywhere_indicator");
		View keypad = host.top().getWindow().getDecorView();
		assertEquals(View.GONE, keypad.findViewById(R.id.mobility_indicator).getVisibility());
		assertEquals(View.GONE, keypad.findViewById(R.id.ro).getVisibility());
		assertEquals("To Bob Berg", ((TextView) keypad.findViewById(R.id.line1_name)).getText().toString());
		assertEquals(app.getString(R.string.hold_call), ((TextView) keypad.findViewById(R.id.switch_calls)).getText().toString());
	}

	@Test
	public void favoritesOfferThePersonalDirectoryAndCallThePick() {
		signIn("alice", "alice123");
		host.click("favoritesButton");
		// viewWithText only requires the first entry to be listed; clicking the second places a
		// call to its number.
		host.viewWithText("Dentist (+31301112233)");
		host.clickText("Garage (+31402223344)");
		waitCalls("+31402223344:2");
	}

	@Test
	public void inACallFavoritesBlindTransfersTheTypedNumber() {
		signIn("alice", "alice123");
		dial("502");
		waitCalls("502:2");
		host.click("favoritesButton");
		// With a call up and nothing typed, favoritesButton only shows the missing-number message.
		// With 503 typed, it blind-transfers 502 to 503 and both calls end.
		host.viewWithText(app.getString(R.string.error_number_missing_for_blind_transfer));
		keys("503");
		host.click("favoritesButton");
		waitCalls("");
		assertEquals("503", standIn.transfers("alice").get(0).get("target"));
		assertEquals("502", standIn.transfers("alice").get(0).get("phoneNumber"));
	}

	@Test
	public void withMobilityActiveDialingCallsThroughXsi() {
		standIn.setValue("alice", "BroadWorks Mobility", "isActive", "true");
		signIn("alice", "alice123");
		dial("502");
		// A call-through makes no call on the server. It shows up only as one Xsi request carrying
		// the number and the fromNumber.
		host.waitFor(5000, () -> !standIn.xsiRequests().isEmpty());
		assertEquals("[{user=alice, number=502, fromNumber=+31612345601}]", standIn.xsiRequests().toString());
		assertEquals("", calls());
	}

	@Test
	public void withAnywhereSetToCallThroughDialingCallsThroughXsiFromTheFirstActiveLocation() {
		standIn.setValue("alice", "BroadWorks Mobility", "mobilePhoneNumber", "+31612345699");
		signIn("alice", "alice123");
		// the dial method is the app's own choice (its spinner shows only for RoutIT-hosted servers)
		DB db = new DB(app);
		db.open();
		db.setAttributeValue("BroadWorks Anywhere", "A_anywhere_dialmethod", "Callthrough");
		dial("502");
		host.waitFor(5000, () -> !standIn.xsiRequests().isEmpty());
		// fromNumber stays the number of the first active Anywhere location, not the mobility
		// number set at the start of the test.
		assertEquals("[{user=alice, number=502, fromNumber=+31612345601}]", standIn.xsiRequests().toString());
		assertEquals("", calls());
	}
}
