/*
 * Drives the app from scripted user actions instead of a fixed test. main runs the single JUnit
 * test through JUnitCore so that Robolectric sets up the Android environment. run reads system
 * properties, launches the app through AppHost and replays each action in order. It then prints
 * the final screen and any intents meant for other apps, and writes a picture of the screen. All
 * input comes from system properties, so one command line describes a whole session.
 */
package com.dalrivio.callcontrol;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The README's start: runs the app under Robolectric (AppHost plays the system), takes the
 * user's actions from the system property "actions" (separated by ";"), then prints the screen
 * and writes its picture to the file in "png" (default target/screen.png).
 * <pre>
 * type:ID=TEXT   type into the view with that id name   click:ID     click the view with that id
 * text:TEXT      click what shows this text              long:ID      long-press the view
 * menu:ID        choose a menu item                      back         press back
 * restart        close the app and start it again        wait:SECONDS let the app work
 * show           print the screen now                   touch:ID     touch the view (down, up)
 * </pre>
 * "provider" sets the provider meta-data; "disclaimer"=true sets disclaimerRequired; "link" starts the app with that Uri.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppRun {

	public static void main(String[] args) {
		// Going through JUnitCore instead of calling run directly lets RobolectricTestRunner load
		// the Android classes. Each failure prints its full trace and turns the exit status into
		// 1.
		Result result = JUnitCore.runClasses(AppRun.class);
		for (Failure failure : result.getFailures())
			System.out.println(failure.getTrace());
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	@Test
	public void run() throws Exception {
		AppHost host = new AppHost();
		// The provider and the disclaimer flag are applied before launch, the first point at which
		// the app runs.
		host.setProvider(System.getProperty("provider", ""));
		if (Boolean.getBoolean("disclaimer"))
			host.metaData().putBoolean("disclaimerRequired", true);
		String link = System.getProperty("link", "");
		// An empty link property means a plain start with a null Uri.
		host.launch(link.isEmpty() ? null : link);
		// Pieces that are empty after trimming are skipped, such as the one after a trailing ';'
		// or the single empty piece when "actions" is unset.
		for (String action : System.getProperty("actions", "").split(";")) {
			action = action.trim();
			if (action.isEmpty())
				continue;
			System.out.println("> " + action);
			// For "type:account_username=bob" the verb is "type"; for "back" there is no colon, so
			// the verb is the whole action.
			String verb = action.contains(":") ? action.substring(0, action.indexOf(':')) : action;
			// Only the leading colon is stripped, so later colons stay in the argument:
			// "text:10:30" gives "10:30", and "back" gives "".
			String arg = action.substring(verb.length()).replaceFirst("^:", "");
			// type splits at the first '=', and the text may itself contain '='. Without any '='
			// the substring end is -1, which throws and fails the run. wait accepts fractional
			// seconds: "wait:1.5" settles for 1500 ms. An unknown verb throws, which also gives
			// exit status 1.
			if (verb.equals("type"))
				host.type(arg.substring(0, arg.indexOf('=')), arg.substring(arg.indexOf('=') + 1));
			else if (verb.equals("click"))
				host.click(arg);
			else if (verb.equals("text"))
				host.clickText(arg);
			else if (verb.equals("touch"))
				host.touch(arg);
			else if (verb.equals("long"))
				host.longClick(arg);
			else if (verb.equals("menu"))
				host.menu(arg);
			else if (verb.equals("back"))
				host.back();
			else if (verb.equals("restart"))
				host.restart();
			else if (verb.equals("wait"))
				host.settle((long) (Double.parseDouble(arg) * 1000));
			else if (verb.equals("show"))
				System.out.println(host.screen());
			else
				throw new IllegalArgumentException("unknown action " + action);
		}
		// The final screen is always printed, even when the last action was show.
		System.out.println(host.screen());
		// Lists every intent AppHost recorded in outside, after the screen.
		for (android.content.Intent intent : host.outside)
			System.out.println("sent to another app: " + intent);
		// The picture path defaults to target/screen.png and is printed so the caller can find the
		// file.
		String png = System.getProperty("png", "target/screen.png");
		host.picture(png);
		System.out.println("picture: " + png);
	}
}
