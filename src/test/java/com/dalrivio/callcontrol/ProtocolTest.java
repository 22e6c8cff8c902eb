/*
 * Drives OCISession and CAPSession directly against standIn, without UI, and checks the integer
 * message codes they post, collected by listen(). account() must run first: it writes the
 * connection settings and hands the app context to both sessions. A test then calls verify() and,
 * where it needs a live link, connect(). The results are read from the message list, from the
 * local DB and from standIn's recorded state, each after a timed wait.
 */
package com.dalrivio.callcontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Message;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

/** OCISession and CAPSession against the stand-in, driven as the app drives them. */
public class ProtocolTest extends AppTestBase {

	/**
	 * Messages posted by OCISession in the current test. The list is replaced on each account()
	 * call and cleared by tests that wait for a fresh code.
	 */
	private List<Message> oci;

	private void account(String user, String password) throws Exception {
		// commit() writes synchronously, so the settings are stored before the sessions get the
		// context. The sessions reach standIn over plain TCP on localhost at its port.
		prefs().edit().putString("username", user).putString("password", password).putString("hostname", "127.0.0.1")
				.putInt("port", standIn.port()).putBoolean("useSSL", false).commit();
		OCISession.setContext(app);
		CAPSession.setContext(app);
		oci = listen(OCISession.class);
	}

	private void verify() {
		OCISession.verify();
		// Returns as soon as code 9 or code 6 arrives, without asserting either. Each test checks
		// afterwards which one came; 6 is the one whose obj carries the failure text.
		host.waitFor(10000, () -> has(oci, 9) || has(oci, 6));
	}

	private void connect() {
		OCISession.connect();
		// Code 21 from OCISession together with CAPSession.connected marks both links as up.
		assertTrue(host.waitFor(10000, () -> has(oci, 21) && CAPSession.connected));
	}

	@Test
	public void verifyFillsTheDbWithTheUsersDataAndServices() throws Exception {
		account("alice", "alice123");
		verify();
		assertTrue(has(oci, 9));
		DB db = new DB(app);
		// After a successful verify, the DB is owned by this app and holds the user's attributes
		// and assigned services.
		assertTrue(db.isOwner(app));
		assertEquals("+31201234501", db.getAttributeValue("User Information", "phoneNumber"));
		assertTrue(db.isAssigned("Do Not Disturb"));
		assertTrue(db.isAssigned("Call Forwarding"));
		assertFalse(db.isAssigned("Call Recording") && db.isAssigned("Selective Call Acceptance") && db.isVamoAssigned());
		assertEquals("true", db.getAttributeValue("GroupPasswordRulesGetResponse", "restrictMinDigits"));
	}

	@Test
	public void aWrongPasswordEndsInTheErrorText() throws Exception {
		account("alice", "wrong");
		verify();
		assertFalse(has(oci, 9));
		String text = null;
		// Keeps the text of the last code-6 message. That text is also passed as the assertion
		// message, so a failure shows it.
		for (Message m : oci)
			if (m.what == 6)
				text = (String) m.obj;
		assertTrue(text, text.startsWith(app.getString(R.string.LoginRequestFailed)));
		assertFalse(new DB(app).isOwner(app));
	}

	@Test
	public void twoChangedSettingsAreWrittenAndReadBack() throws Exception {
		account("alice", "alice123");
		verify();
		connect();
		DB db = new DB(app);
		db.setAttributeValue("Do Not Disturb", "isActive", "true");
		// Only attributes marked dirty are sent by write(), so each changed service is flagged.
		db.setAttributeValue("Do Not Disturb", "dirty", "true");
		db.setAttributeValue("Call Forwarding Always", "isActive", "true");
		db.setAttributeValue("Call Forwarding Always", "dirty", "true");
		OCISession.write();
		assertTrue(host.waitFor(5000, () -> "true".equals(standIn.value("alice", "Do Not Disturb", "isActive"))
				&& "true".equals(standIn.value("alice", "Call Forwarding Always", "isActive"))));

		// Changed locally without the dirty flag. The read below must overwrite it with the
		// server's "true".
		db.setAttributeValue("Do Not Disturb", "isActive", "false");
		// Cleared so the awaited code 21 comes from this read and not from connect().
		oci.clear();
		OCISession.read();
		assertTrue(host.waitFor(5000, () -> has(oci, 21)));
		assertTrue(db.isActive("Do Not Disturb"));
	}

	@Test
	public void theServerClosingTheConnectionsEndsBothSessions() throws Exception {
		account("alice", "alice123");
		verify();
		connect();
		standIn.stop();
		assertTrue(host.waitFor(5000, () -> !OCISession.connected && !CAPSession.connected));
	}

	@Test
	public void aNewPasswordIsSetAsTypedWithXmlCharactersAndPlaceholderWords() throws Exception {
		account("alice", "alice123");
		prefs().edit().putString("new_password", "R&D<USER>9").commit();
		OCISession.changePassword();
		// The stored password must equal the typed string exactly. Neither "&" nor "<" nor the
		// "<USER>" text may be altered on the way through the request.
		assertTrue(host.waitFor(10000, () -> "R&D<USER>9".equals(standIn.attribute("alice", "password"))));
	}

	@Test
	public void aDialledCallAlertsIsAnsweredAndEndsInTheCallLog() throws Exception {
		account("alice", "alice123");
		verify();
		connect();
		final List<BroadWorksCall.bwStates> states = new ArrayList<BroadWorksCall.bwStates>();
		final String[] name = {null};
		// CAP messages are collected only from here on, so earlier call events are not seen.
		List<Message> cap = listen(CAPSession.class);
		host.settle(300);
		CAPSession.call("+31201234502");
		assertTrue(host.waitFor(5000, () -> {
			// Every code-117 message carries an ActiveCalls snapshot. A state is appended only
			// when it differs from the last one recorded, so the list holds the distinct states in
			// order, for example alerting, active.
			for (Message m : cap)
				if (m.what == 117 && ((ActiveCalls) m.obj).calls.size() == 1) {
					BroadWorksCall.bwStates s = ((ActiveCalls) m.obj).calls.get(0).bwState;
					name[0] = ((ActiveCalls) m.obj).calls.get(0).remoteName;
					if (states.isEmpty() || states.get(states.size() - 1) != s)
						states.add(s);
				}
			// Cleared on each poll so every message is examined only once.
			cap.clear();
			return states.contains(BroadWorksCall.bwStates.active);
		}));
		// The first distinct state seen must be alerting, before the call becomes active.
		assertEquals(BroadWorksCall.bwStates.alerting, states.get(0));
		assertEquals("Bob Berg", name[0]);

		CAPSession.hangup("");
		// After the hangup, standIn holds no live call for alice and its call log starts with the
		// dialled number.
		assertTrue(host.waitFor(5000, () -> has(cap, 109)));
		assertTrue(standIn.calls("alice").isEmpty());
		assertEquals("+31201234502", standIn.callLog("alice").get(0).get("phoneNumber"));
	}
}
