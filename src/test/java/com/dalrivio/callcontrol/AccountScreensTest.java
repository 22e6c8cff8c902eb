/*
 * Tests the account screens end to end by driving the app through host and then checking the
 * screens, the dialogs, the preferences and what the server in standIn recorded. Each test first
 * launches the app or signs in. After that it acts the way a user would, with typing, clicks and
 * restarts. Wherever the app works on other threads, the test polls with waitFor. The private
 * helpers below share the sign-in steps, the wait for a ready session and the readers for texts
 * and visibility.
 */
package com.dalrivio.callcontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.database.Cursor;
import android.os.Build;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import org.junit.Test;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.Map;

/**
 * The account screens: changing the password from the expiry notice, the service providers, the
 * credentials request, the disclaimer, the promo code, the usage report and the kpnzapperlite start.
 */
public class AccountScreensTest extends AppTestBase {

	/** Signs in on the open sign-in screen; over TLS the server is localhost, the name of the stand-in's certificate. */
	private void signInHere(String user, String password, boolean tls) {
		host.type("account_username", user);
		host.type("account_password", password);
		host.type("account_hostname", tls ? "localhost" : "127.0.0.1");
		host.type("account_port", String.valueOf(standIn.port()));
		if (tls)
			host.click("account_usessl");
		host.click("account_sign_in");
		// The steps that follow assume a connected app, so the sign-in is not done until the tab
		// bar is on top and the session is ready.
		waitForTabsConnected();
	}

	private void waitForTabsConnected() {
		// Both conditions are needed, because the tab bar can be on top before the session is
		// ready. The result of waitFor is ignored here, so a timeout shows up as a failing
		// assertion further on.
		host.waitFor(15000, () -> host.top() instanceof callcontrolTabBar
				&& OCISession.connectionState == OCISession.ConnectionStates.OCIStateReady);
		// Runs the app for another 1.5 s, so that work queued once the state turns ready is done
		// before the test looks.
		host.settle(1500);
	}

	private String message() {
		// This reads the message view of the top dialog and throws a NullPointerException when no
		// dialog is open.
		return ((TextView) host.dialog().findViewById(android.R.id.message)).getText().toString();
	}

	private String text(String idName) {
		return ((TextView) host.view(idName)).getText().toString();
	}

	private boolean shown(String idName) {
		// Unlike host.view, this looks only on the top screen and checks only the view's own
		// visibility flag. It works for views that are currently hidden, such as the checkmarks.
		return host.top().findViewById(host.id(idName)).getVisibility() == View.VISIBLE;
	}

	/** Bob (10 days left) signs in over TLS and takes "Change now" on the notice. */
	private void openChangePasswordFromTheNotice() {
		host.launch(null);
		signInHere("bob", "bob123", true);
		// The expiry notice is a dialog, and it can take up to 5 s after connecting to appear.
		assertTrue(host.waitFor(5000, () -> host.dialog() != null));
		host.clickText(app.getString(R.string.password_expiration_alertview_now));
		assertTrue(host.top() instanceof ChangePassword);
	}

	@Test
	public void changingThePasswordFromTheExpiryNoticeSignsOutAndTheNewPasswordSignsIn() {
		openChangePasswordFromTheNotice();
		String policy = text("password_policy");
		// The policy text is built from the server's rules. Here it must mention the rule of at
		// least "1" digit and end with the minimum length of "6" followed by a period.
		assertTrue(policy, policy.contains(String.format(app.getString(R.string.password_rule_restrictMinDigits), "1")));
		assertTrue(policy, policy.endsWith(String.format(app.getString(R.string.password_rule_minLength), "6") + "."));
		host.type("account_new_password", "secret789");
		host.type("account_confirm_password", "secret789");
		host.click("btn_change_password");
		assertTrue(host.waitFor(10000, () -> host.dialog() != null));
		// The dialog appears only after the request has returned, so by now the server's stored
		// password must already be the new one.
		assertEquals("secret789", standIn.attribute("bob", "password"));
		assertEquals(app.getString(R.string.change_password_password_changed_successfully), message());
		host.clickText(app.getString(R.string.account_information_continue));
		// signed out: the sign-in screen shows the new password, which signs in
		assertTrue(host.top() instanceof AccountActivity);
		// The default of true makes this fail if the key is missing, rather than pass by accident.
		// The default of false below works the same way.
		assertFalse(prefs().getBoolean("signedin", true));
		assertEquals("secret789", text("account_password"));
		host.click("account_sign_in");
		waitForTabsConnected();
		assertTrue(prefs().getBoolean("signedin", false));
	}

	@Test
	public void changePasswordShowsTheCodesMessagesAndTheCheckmarksFollowTheFields() {
		openChangePasswordFromTheNotice();
		assertFalse(shown("account_new_password_checkmark"));
		host.type("account_new_password", "secret789");
		assertTrue(shown("account_new_password_checkmark"));
		// "secret78" differs from "secret789", so the confirm checkmark stays hidden.
		host.type("account_confirm_password", "secret78");
		assertFalse(shown("account_confirm_password_checkmark"));
		host.click("btn_change_password");
		// The status is read right after the click's short settle, with no wait for the server,
		// which shows the mismatch is caught before any request.
		assertEquals(app.getString(R.string.change_password_confirm_new_password), text("status"));
		host.type("account_confirm_password", "secret789");
		assertTrue(shown("account_confirm_password_checkmark"));
		// A current password other than bob123 is also refused with a status message read straight
		// after the click.
		host.type("account_current_password", "not-bobs");
		host.click("btn_change_password");
		assertEquals(app.getString(R.string.change_password_enter_current_password), text("status"));
		// the server's rules: a new password with the user id is refused, and the form is open again
		host.type("account_current_password", "bob123");
		host.type("account_new_password", "bob789");
		host.type("account_confirm_password", "bob789");
		host.click("btn_change_password");
		// startsWith is used because more text can follow the failure prefix in the status.
		assertTrue(host.waitFor(10000, () -> text("status").startsWith(app.getString(R.string.PasswordModifyRequestFailed))));
		// After the refusal the button is enabled again, and the stored password below has not
		// changed.
		assertTrue(host.view("btn_change_password").isEnabled());
		assertEquals("bob123", standIn.attribute("bob", "password"));
	}

	@Test
	public void theExpiryNoticesFollowTheDaysLeftOnSecureConnectionsOnly() {
		signIn("bob", "bob123"); // no TLS: the expiry is not read
		assertNull(host.dialog());
		// The test goes through Settings and Account to reach the sign-in screen again, this time
		// over TLS.
		host.clickText(app.getString(R.string.settings));
		host.clickText(app.getString(R.string.account));
		signInHere("bob", "bob123", true);
		assertTrue(host.waitFor(5000, () -> host.dialog() != null));
		assertEquals(String.format(app.getString(R.string.password_expiration_message_expire_in_days), "10"), message());
		host.clickText(app.getString(R.string.password_expiration_alertview_later));
		host.restart(); // the two-week notice was shown
		waitForTabsConnected();
		// After the restart the session reconnects with the same 10 days left, and no notice
		// appears.
		assertNull(host.dialog());
		// Lowering the days left to 5 brings the notice back with the new count.
		standIn.setPasswordExpiresDays("bob", 5);
		host.restart();
		assertTrue(host.waitFor(10000, () -> host.dialog() != null));
		assertEquals(String.format(app.getString(R.string.password_expiration_message_expire_in_days), "5"), message());
		host.clickText(app.getString(R.string.password_expiration_alertview_later));
		// A value of -1 days gives the expired message, and that dialog has no "Later" button.
		standIn.setPasswordExpiresDays("bob", -1);
		host.restart();
		assertTrue(host.waitFor(10000, () -> host.dialog() != null));
		assertEquals(app.getString(R.string.password_expiration_message_expired), message());
		assertEquals(View.GONE, host.dialog().findViewById(android.R.id.button2).getVisibility()); // no "Later"
	}

	private void openServiceProviders() {
		host.click("account_service_provider");
		// The helper waits until the list has more than one row, so the providers have arrived and
		// the screen is not just open.
		assertTrue(host.waitFor(5000, () -> host.top() instanceof ServiceProviders
				&& ((android.widget.ListView) host.view("service_provider_list")).getCount() > 1));
	}

	private int checkmark(String rowText) {
		// Finds the row through the parent of the view showing the text, and reads that row's
		// checkmark visibility.
		return ((View) host.viewWithText(rowText).getParent()).findViewById(R.id.serviceprovider_row_checkmark).getVisibility();
	}

	@Test
	public void aChosenServiceProviderIsMarkedAndSigningInUsesIt() {
		host.launch(null);
		openServiceProviders();
		String other = app.getString(R.string.setting_other);
		// There are three rows: the two named providers and the "other" row.
		assertEquals(3, ((android.widget.ListView) host.view("service_provider_list")).getCount());
		host.clickText(other); // the last row stores "other", whatever its label
		// Choosing a provider stores it under "newserviceprovider". It reaches "serviceprovider"
		// only once the user signs in, as checked at the end.
		assertEquals("other", prefs().getString("newserviceprovider", ""));
		openServiceProviders();
		assertEquals(View.VISIBLE, checkmark(other));
		host.clickText("Demo Voice");
		assertTrue(host.top() instanceof AccountActivity);
		openServiceProviders();
		assertEquals(View.VISIBLE, checkmark("Demo Voice"));
		assertEquals(View.GONE, checkmark("Example Telecom"));
		assertEquals(View.GONE, checkmark(other));
		host.back();
		signInHere("alice", "alice123", false);
		assertEquals("Demo Voice", prefs().getString("serviceprovider", ""));
	}

	@Test
	public void leavingTheServiceProvidersWithBackClosesTheirList() {
		host.launch(null);
		openServiceProviders();
		// The cursor is taken before going back, because the adapter leaves along with the screen.
		Cursor list = ((SimpleCursorAdapter) ((ListView) host.view("service_provider_list")).getAdapter()).getCursor();
		host.back();
		assertTrue(host.top() instanceof AccountActivity);
		assertTrue(list.isClosed());
	}

	@Test
	public void theCredentialsRequestOpensAnSmsWithUsernameOrPassword() {
		host.launch(null);
		host.click("account_request_credentials");
		host.click("request_username");
		host.click("request_password");
		// Each click starts an intent for another app, and host.outside collects those intents in
		// order.
		assertEquals(2, host.outside.size());
		String[] bodies = {"username", "password"};
		for (int i = 0; i < 2; i++) {
			Intent sms = host.outside.get(i);
			assertEquals(Intent.ACTION_SENDTO, sms.getAction());
			assertEquals("sms:+15550100", sms.getDataString());
			assertEquals(bodies[i], sms.getStringExtra("sms_body"));
		}
	}

	@Test
	public void theDisclaimerShowsUntilAcceptedThenOpensSignIn() {
		// The meta-data is set before the launch, so the app reads the flag when it starts.
		host.metaData().putBoolean("disclaimerRequired", true);
		host.launch(null);
		assertEquals(app.getString(R.string.disclaimer_text), message());
		// The disclaimer shows over the tab bar, and after the restart below it shows again
		// because it was not accepted.
		assertTrue(host.top() instanceof callcontrolTabBar);
		host.restart();
		assertEquals(app.getString(R.string.disclaimer_text), message());
		host.clickText(app.getString(R.string.disclaimer_surrender));
		assertTrue(host.top() instanceof AccountActivity);
		signInHere("alice", "alice123", false);
		host.restart();
		// Once the disclaimer is accepted and the user has signed in, a restart shows no dialog.
		assertNull(host.dialog());
	}

	@Test
	public void acceptingTheDisclaimerConnectsASignedInUser() {
		signIn("alice", "alice123");
		host.metaData().putBoolean("disclaimerRequired", true);
		host.restart();
		assertEquals(app.getString(R.string.disclaimer_text), message());
		// Counting the reports first lets the test tell a new report apart from the earlier ones.
		int reports = standIn.usageReports().size();
		host.settle(1500);
		// After 1.5 s with the disclaimer open, the session must still not be ready.
		assertTrue(OCISession.connectionState != OCISession.ConnectionStates.OCIStateReady);
		host.clickText(app.getString(R.string.disclaimer_surrender));
		assertTrue(host.waitFor(10000, () -> OCISession.connectionState == OCISession.ConnectionStates.OCIStateReady
				&& standIn.usageReports().size() > reports));
		assertTrue(host.top() instanceof callcontrolTabBar);
	}

	/** Scrolls the Settings list to its end, where the upgrade row goes. */
	private void scrollSettingsDown() {
		ScrollView list = (ScrollView) host.view("settingsScrollView");
		// Scrolling by the height of the only child reaches the bottom of the list.
		list.scrollTo(0, list.getChildAt(0).getHeight());
		host.settle(200);
	}

	@Test
	public void aPromoCodeForTheUserShowsTheUpgradeRowAndItsDialog() throws Exception {
		// The provider must be set before signing in, so the promo service is asked as that
		// provider.
		host.setProvider("winther");
		signIn("alice", "alice123"); // asks the service, which has no code for alice
		host.clickText(app.getString(R.string.settings));
		scrollSettingsDown();
		host.view("copyright"); // the end of the list
		assertFalse(host.screen().contains(app.getString(R.string.upgrade_notice_title)));
		standIn.setPromoCode("alice", "ABCDEFGHIJKLMNOPQRSTUVWX");
		// The first restart fetches and stores the code, and the second lets Settings resume with
		// it.
		host.restart(); // asks again and stores the code
		waitForTabsConnected();
		assertEquals("ABCDEFGHIJKLMNOPQRSTUVWX", prefs().getString("promoCode", ""));
		host.restart(); // Settings shows it once it resumes with the code
		scrollSettingsDown();
		host.clickText(app.getString(R.string.upgrade_notice_title));
		assertEquals(app.getString(R.string.upgrade_notice_text1), message());
	}

	@Test
	public void theUsageReportReachesTheServiceWithTheParametersTheCodeSends() throws Exception {
		signIn("alice", "alice123");
		assertTrue(host.waitFor(5000, () -> !standIn.usageReports().isEmpty()));
		Map<String, String> report = standIn.usageReports().get(0);
		// BigInteger drops leading zeros, so %032x pads the MD5 of "alice" back to 32 lowercase
		// hex digits.
		String md5 = String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest("alice".getBytes("UTF-8"))));
		assertEquals(md5, report.get("d"));
		assertEquals("127.0.0.1", report.get("h"));
		assertEquals("21.sp1", report.get("bwversion"));
		assertEquals(Build.MODEL, report.get("model"));
		assertEquals(Build.VERSION.RELEASE, report.get("version"));
		assertEquals(app.getString(R.string.app_name), report.get("appname"));
		assertEquals("1.0(1)", report.get("appversion"));
		// The sign-in used a plain connection, so ssl is "false".
		assertEquals("false", report.get("ssl"));
		// The expected values follow standIn's service assignments, so the check holds whether or
		// not alice has the services.
		assertEquals(String.valueOf(standIn.isAssigned("alice", "Client Call Control")), report.get("ccc"));
		assertEquals(String.valueOf(standIn.isAssigned("alice", "Client License 3")), report.get("cl3"));
		assertEquals(System.getProperty("os.name"), report.get("on"));
	}

	@Test
	public void theWebServicesCallBackWhenTheServerCannotBeReached() {
		host.launch(null);
		// The permission is granted before the calls, so they run with it.
		shadowOf(host.app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		standIn.stop(); // no network
		// The three flags are set from the callbacks and polled together, so the test passes only
		// once all three have called back, even though the server is stopped.
		final boolean[] ran = new boolean[3];
		new CCActivation().checkActivationCode(app, () -> ran[0] = true);
		new CCPromo().requestCode(app, () -> ran[1] = true);
		new CCServiceProviders().updateServiceProviders(app, () -> ran[2] = true);
		assertTrue(host.waitFor(10000, () -> ran[0] && ran[1] && ran[2]));
	}

	@Test
	public void kpnzapperliteOpensOnSettingsWithTheTabBarHidden() throws Exception {
		host.setProvider("kpnzapperlite");
		standIn.assignServicePack("alice", "CallControl_Basic_V1"); // its licence check off kpn.net
		signIn("alice", "alice123");
		callcontrolTabBar tabBar = host.screen(callcontrolTabBar.class);
		// The pager opens on the settings tab, and the tab strip is gone.
		assertEquals(callcontrolTabBar.tab_settings, ((ViewPager) tabBar.findViewById(R.id.pager)).getCurrentItem());
		assertEquals(View.GONE, tabBar.findViewById(R.id.tab_layout).getVisibility());
		// viewWithText throws unless the Account row is visible.
		host.viewWithText(app.getString(R.string.account));
	}
}
