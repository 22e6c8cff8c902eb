/*
 * Gives each test a fresh world. Before each test it puts callcontrolTabBar's static switches and
 * tab indexes back to plain values, starts a StandIn server from stubs/users.xml, routes HTTPS
 * through it and creates an AppHost. After each test it closes the screens, disconnects both
 * sessions, lets them settle and only then stops the server. signIn drives the real sign-in screen
 * to a connected state. listen registers a Messenger with a bound service to record what it sends.
 */
package com.dalrivio.callcontrol;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import standin.StandIn;

/**
 * Starts the stand-in server for each test and the host that plays the system's part; helpers to
 * sign a stand-in user in through the app's own screens and to listen to the services' messages.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public abstract class AppTestBase {

	protected StandIn standIn;
	protected AppHost host;
	protected Context app;

	@Before
	public void startStandIn() throws Exception {
		// each test is a fresh start of the plain build: the tab bar's provider switches are static
		callcontrolTabBar.showContactPicker = callcontrolTabBar.showSettingDescriptions = false;
		callcontrolTabBar.showAddDeletePersonalDirectoryEntries = callcontrolTabBar.showSMSButtonForMobileEntries = false;
		callcontrolTabBar.showEmailEntries = false;
		// The tabs are numbered 0 to 4 in keypad, contacts, enterprise, call log, settings order.
		// A test that reorders them would otherwise leak its layout into the next test.
		callcontrolTabBar.tab_keypad = 0;
		callcontrolTabBar.tab_contacts = 1;
		callcontrolTabBar.tab_enterprise = 2;
		callcontrolTabBar.tab_calllog = 3;
		callcontrolTabBar.tab_settings = 4;
		// The port is always read back through port() rather than fixed, both for the proxy and
		// for the sign-in fields.
		standIn = StandIn.start(0, new File("stubs/users.xml"));
		standIn.setLogging(false);
		// These are the JVM's standard HTTPS proxy properties, so the app's HTTPS requests are
		// sent to the StandIn port.
		System.setProperty("https.proxyHost", "127.0.0.1");
		System.setProperty("https.proxyPort", String.valueOf(standIn.port()));
		host = new AppHost();
		app = host.app;
	}

	@After
	public void stopStandIn() throws InterruptedException {
		host.closeAll();
		// the services' threads outlive the test: let them end before the next test's services start
		OCISession.disconnect();
		CAPSession.disconnect();
		host.settle(300);
		// The server stops only after the sessions are disconnected and settled. The sleep gives
		// its threads time to end before the next test's @Before.
		standIn.stop();
		Thread.sleep(300);
	}

	protected SharedPreferences prefs() {
		// Uses the same file the app uses, named after its package and wrapped in
		// ObscuredSharedPreferences, so tests see values as the app stores and reads them.
		return new ObscuredSharedPreferences(app, app.getSharedPreferences(app.getPackageName(), Context.MODE_PRIVATE));
	}

	/** Starts the app and signs the user in on its sign-in screen, as the user would. */
	protected void signIn(String user, String password) {
		host.launch(null);
		host.type("account_username", user);
		host.type("account_password", password);
		// Both the host field and the xsp address point at the local StandIn port.
		host.type("account_hostname", "127.0.0.1");
		host.type("account_port", String.valueOf(standIn.port()));
		host.type("account_xsphostname", "http://127.0.0.1:" + standIn.port());
		host.click("account_sign_in");
		// Signed in means all three hold at once: the tab bar is on top, OCISession is ready, and
		// CAPSession's last status equals the connected string. The 1.5 s settle afterwards lets
		// the first screens fill.
		host.waitFor(15000, () -> host.top() instanceof callcontrolTabBar
				&& OCISession.connectionState == OCISession.ConnectionStates.OCIStateReady
				&& app.getString(R.string.connected).equals(CAPSession.lastStatus()));
		host.settle(1500);
	}

	/** The messages a service sends to its clients, recorded as a registered client. */
	protected List<Message> listen(Class<?> service) throws RemoteException {
		final List<Message> messages = new ArrayList<Message>();
		Messenger me = new Messenger(new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				// A copy is kept because the looper recycles the original Message after
				// handleMessage returns. The list only grows while the host lets the main looper
				// run.
				messages.add(Message.obtain(msg));
			}
		});
		Message register = Message.obtain(null, 1);
		// replyTo tells the service where to send its messages for this client.
		register.replyTo = me;
		new Messenger(host.binder(service)).send(register);
		return messages;
	}

	protected static boolean has(List<Message> messages, int what) {
		// True as soon as any recorded message has that what; an empty list gives false.
		for (Message m : messages)
			if (m.what == what)
				return true;
		return false;
	}
}
