/*
 * Drives the app through the shared host from AppTestBase. Each test launches the app, follows a
 * link or signs in, then checks which activity is on top, what the shared preferences hold and
 * what the tab bar shows. The restart and link tests check that this state survives a relaunch and
 * that a link can fill in the account before any sign-in.
 */
package com.dalrivio.callcontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.widget.TextView;

import org.junit.Test;

/** The start: the sign-in screen, the tab bar with the user's data, the saved tab and the link. */
public class StartTest extends AppTestBase {

	/**
	 * Returns the page index of the top screen's ViewPager, which is the selected tab; tests
	 * compare it with callcontrolTabBar's tab constants.
	 */
	private int currentTab() {
		return ((ViewPager) host.top().findViewById(R.id.pager)).getCurrentItem();
	}

	@Test
	public void theFirstStartShowsTheSignInScreen() {
		host.launch(null);
		assertTrue(host.top() instanceof AccountActivity);
		host.view("account_username");
		host.view("account_sign_in");
	}

	@Test
	public void signingInShowsTheTabsWithTheUsersData() {
		signIn("alice", "alice123");
		assertTrue(host.top() instanceof callcontrolTabBar);
		assertTrue(prefs().getBoolean("signedin", false));
		TabLayout tabs = (TabLayout) host.top().findViewById(R.id.tab_layout);
		String[] labels = {"dialer", "contacts", "directory", "calllog", "settings"};
		assertEquals(labels.length, tabs.getTabCount());
		// Each tab's text must equal the string resource whose name is the label key, looked up by
		// name at run time, so the order of the keys is also the order of the tabs.
		for (int i = 0; i < labels.length; i++)
			assertEquals(app.getString(app.getResources().getIdentifier(labels[i], "string", app.getPackageName())),
					tabs.getTabAt(i).getText());
		host.clickText(app.getString(R.string.directory));
		host.viewWithText("Bob Berg");
	}

	@Test
	public void aWrongPasswordShowsTheErrorAndStaysOnSignIn() {
		signIn("alice", "not-her-password");
		assertTrue(host.top() instanceof AccountActivity);
		String status = ((TextView) host.view("account_status")).getText().toString();
		// Uses startsWith, not equals, so text after the LoginRequestFailed message does not
		// matter; the status is passed first so that a failure prints it.
		assertTrue(status, status.startsWith(app.getString(R.string.LoginRequestFailed)));
	}

	@Test
	public void aStartAfterSigningInOpensOnTheLastTab() {
		signIn("alice", "alice123");
		host.clickText(app.getString(R.string.settings));
		// restart relaunches with the stored preferences, so the tab bar must open on the Settings
		// tab chosen before, not on its first tab.
		host.restart();
		assertTrue(host.top() instanceof callcontrolTabBar);
		assertEquals(callcontrolTabBar.tab_settings, currentTab());
	}

	@Test
	public void theLinkStoresTheAccountAndOpensSettings() {
		// The link carries the account in its query, and both values must already be in
		// preferences while the sign-in screen is still showing.
		host.launch("callcontrol://signin?user=bob&password=bob123");
		assertEquals("bob", prefs().getString("username", ""));
		assertEquals("bob123", prefs().getString("password", ""));
		// not signed in yet: the sign-in screen shows over the Settings tab, filled in
		assertTrue(host.top() instanceof AccountActivity);
		assertEquals("bob", ((TextView) host.view("account_username")).getText().toString());
		// host.screen finds the tab bar even though the sign-in screen is on top, so its pager can
		// still be read.
		ViewPager pager = (ViewPager) host.screen(callcontrolTabBar.class).findViewById(R.id.pager);
		assertEquals(callcontrolTabBar.tab_settings, pager.getCurrentItem());
	}
}
