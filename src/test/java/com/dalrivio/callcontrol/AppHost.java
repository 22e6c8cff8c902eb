/*
 * Keeps the app's open screens on a stack of ActivityControllers with the top at its head, and
 * pumps the app through step. Each step idles the main looper, delivers queued service starts,
 * opens activity starts in the same package or records the others, answers permission requests,
 * and pops finished screens. waitFor alternates step with short real sleeps, moving the paused
 * looper's clock forward by the real time that passed. The finders search the open dialog, or else
 * the top screen, for a visible and uncovered view. The actions press, type and then settle so
 * that queued work has run before the caller looks.
 */
package com.dalrivio.callcontrol;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.AdapterView;
import android.widget.Checkable;
import android.widget.EditText;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Plays the operating system's part for the app under Robolectric, for the tests and for the
 * README's start: it creates the two services and hands their binders to bindService, delivers
 * the services' start requests, sends the sticky connectivity broadcast, builds and resumes each
 * activity the app starts (and goes back when one finishes, with its result), idles the main
 * looper while the services' threads work, and takes a user's actions.
 */
public class AppHost {

	public final Application app = RuntimeEnvironment.getApplication();
	/** Intents the app sent to other apps (phone, SMS, browser, mail). */
	public final List<Intent> outside = new ArrayList<Intent>();
	/**
	 * The head is the top screen. Pushing opens a screen and popping closes it.
	 */
	private final Deque<ActivityController<? extends Activity>> stack = new ArrayDeque<ActivityController<? extends Activity>>();
	/**
	 * The keys are identity hashes of the activity objects, so an activity's own hashCode plays no
	 * part. A value of -1 means no result is expected, and an entry is removed when its screen
	 * finishes.
	 */
	private final Map<Integer, Integer> requestCodes = new HashMap<Integer, Integer>();
	/**
	 * services and binders are keyed by class name, which step matches against the component of
	 * each started intent.
	 */
	private final Map<String, Service> services = new HashMap<String, Service>();
	private final Map<String, android.os.IBinder> binders = new HashMap<String, android.os.IBinder>();
	/**
	 * Increases with every delivered start, so the first start gets id 1.
	 */
	private int startId;
	/**
	 * getLastRequestedPermission keeps returning the same request, so the request already answered
	 * is kept and compared by identity, which answers each request only once.
	 */
	private ShadowActivity.PermissionsRequest answeredPermissions;

	public AppHost() {
		// spinners report a selection as a device does (on layout, with the selected view), not at once with none
		System.setProperty("robolectric.useRealSpinnerSelection", "true");
		// Both services are created once per host. Their binders are registered, so every
		// bindService for either class gets the same object.
		for (Class<? extends Service> cls : java.util.Arrays.asList(OCISession.class, CAPSession.class)) {
			Service service = Robolectric.buildService(cls).create().get();
			services.put(cls.getName(), service);
			binders.put(cls.getName(), service.onBind(new Intent(app, cls)));
			shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, cls),
					new ComponentName(app, cls), binders.get(cls.getName()));
		}
		Intent connectivity = new Intent(ConnectivityManager.CONNECTIVITY_ACTION);
		connectivity.putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, ShadowNetworkInfo.newInstance(
				NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		// The broadcast is sticky, so receivers registered later still get the connected Wi-Fi
		// state as soon as they register.
		app.sendStickyBroadcast(connectivity);
		// the phone's contacts provider
		Robolectric.buildContentProvider(ContactsStandIn.class).create(android.provider.ContactsContract.AUTHORITY);
	}

	/** Sets the provider meta-data, as another build of the app would have it. */
	public void setProvider(String provider) throws Exception {
		metaData().putString("provider", provider);
	}

	/** The app's meta-data as the package manager keeps it (getApplicationInfo hands out copies), to change. */
	public android.os.Bundle metaData() {
		return shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData;
	}

	/** Starts the launcher activity (with the given data Uri, if any) and lets it settle. */
	public Activity launch(String data) {
		// Without data the intent is a MAIN start. With data it becomes a VIEW with that Uri.
		Intent intent = new Intent(Intent.ACTION_MAIN);
		intent.setClass(app, callcontrolTabBar.class);
		if (data != null) {
			intent.setAction(Intent.ACTION_VIEW);
			intent.setData(android.net.Uri.parse(data));
		}
		// The launcher gets no requestCodes entry, so finishing it never delivers a result.
		stack.push(Robolectric.buildActivity(callcontrolTabBar.class, intent).setup());
		settle(300);
		return top();
	}

	/** The binder a service hands to its clients. */
	public android.os.IBinder binder(Class<?> service) {
		return binders.get(service.getName());
	}

	/** Closes every screen, as when the app is swiped away. */
	public void closeAll() {
		// Screens are destroyed from the top down.
		while (!stack.isEmpty())
			stack.pop().pause().stop().destroy();
		for (Dialog d : ShadowDialog.getShownDialogs()) // the system removes a closed screen's windows
			if (d.isShowing())
				d.dismiss();
		settle(300);
	}

	/** Closes every screen and starts the app again. */
	public Activity restart() {
		closeAll();
		return launch(null);
	}

	public Activity top() {
		// Throws a NullPointerException when no screen is open, since peek then returns null.
		return stack.peek().get();
	}

	/** The open screen of this class, on top or under another. */
	public <T extends Activity> T screen(Class<T> cls) {
		// The stack is searched from the top, so the topmost instance of the class wins.
		for (ActivityController<? extends Activity> c : stack)
			if (cls.isInstance(c.get()))
				return cls.cast(c.get());
		return null;
	}

	/** Runs what the app and its services have queued, for about the given time. */
	public void settle(long millis) {
		// The condition is never true, so the app runs for the whole time.
		waitFor(millis, () -> false);
	}

	/** Runs the app until the condition holds or the time is up; returns the condition. */
	public boolean waitFor(long millis, BooleanSupplier condition) {
		// The condition is checked after a step, so even a time of 0 runs one step.
		long end = System.currentTimeMillis() + millis;
		long last = System.currentTimeMillis();
		while (true) {
			step();
			if (condition.getAsBoolean())
				return true;
			long now = System.currentTimeMillis();
			if (now >= end)
				return false;
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				return false;
			}
			// The looper's clock moves by the real time since the last move, including the 20 ms
			// sleep and the step, so posted delays fire at about the same pace as wall time while
			// the services' threads run.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(System.currentTimeMillis() - last));
			last = System.currentTimeMillis();
		}
	}

	/** Runs the pagers' scroll animation, as drawing the next frames would. */
	private static void animate(View v) {
		// computeScroll moves a ViewPager's scroller one frame on, which is what drawing would do.
		if (v instanceof android.support.v4.view.ViewPager)
			v.computeScroll();
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				animate(((ViewGroup) v).getChildAt(i));
	}

	private void step() {
		if (!stack.isEmpty())
			animate(top().getWindow().getDecorView());
		boolean busy = true;
		// Handling one event can queue another, so passes repeat until one finds nothing to do.
		while (busy) {
			busy = false;
			shadowOf(Looper.getMainLooper()).idle();
			Intent started;
			// Every queued start is delivered with flags 0 and the next startId.
			while ((started = shadowOf(app).getNextStartedService()) != null) {
				Service service = services.get(started.getComponent().getClassName());
				service.onStartCommand(started, 0, ++startId);
				busy = true;
			}
			// Only one activity start is taken per pass, and the loop picks up the next one.
			Intent next = shadowOf(app).getNextStartedActivity();
			if (next != null) {
				busy = true;
				// every start is also logged with its request code (-1 without a result)
				ShadowActivity.IntentForResult forResult = stack.isEmpty() ? null : shadowOf(top()).getNextStartedActivityForResult();
				// Starts within the app's own package become screens here, and the rest go to
				// outside. The request code is used only when the logged for-result intent is this
				// same object, and otherwise it is -1.
				if (next.getComponent() != null && next.getComponent().getPackageName().equals(app.getPackageName()))
					open(next, forResult != null && forResult.intent == next ? forResult.requestCode : -1);
				else
					outside.add(next);
			}
			// The request is answered as the system would answer "allow": the permissions are
			// granted, and then the screen gets a result array of zeros.
			ShadowActivity.PermissionsRequest asked = stack.isEmpty() ? null : shadowOf(top()).getLastRequestedPermission();
			if (asked != null && asked != answeredPermissions) { // the system's permission dialog, answered "allow"
				busy = true;
				answeredPermissions = asked;
				shadowOf(app).grantPermissions(asked.requestedPermissions);
				top().onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
						new int[asked.requestedPermissions.length]); // PERMISSION_GRANTED is 0
			}
			// A finishing top screen is destroyed. Its result reaches the screen below only if it
			// was opened for a result, with a code of 0 or more, and then the screen below is
			// brought back to the resumed state.
			if (!stack.isEmpty() && top().isFinishing()) {
				busy = true;
				ActivityController<? extends Activity> finished = stack.pop();
				ShadowActivity shadow = shadowOf(finished.get());
				Integer requestCode = requestCodes.remove(System.identityHashCode(finished.get()));
				finished.pause().stop().destroy();
				if (!stack.isEmpty()) {
					if (requestCode != null && requestCode >= 0)
						shadowOf(top()).receiveResult(finished.getIntent(), shadow.getResultCode(), shadow.getResultIntent());
					stack.peek().restart().resume().postResume();
				}
			}
		}
	}

	@SuppressWarnings("unchecked")
	private void open(Intent intent, int requestCode) {
		try {
			Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
			if (!stack.isEmpty())
				stack.peek().pause().stop();
			ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, intent).setup();
			requestCodes.put(System.identityHashCode(controller.get()), requestCode);
			stack.push(controller);
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	// ---- the user's actions ----

	/** The open dialog on top of the screen, if any. */
	public Dialog dialog() {
		List<Dialog> shown = ShadowDialog.getShownDialogs();
		// The search runs from the newest dialog, so the topmost one still showing is returned.
		for (int i = shown.size() - 1; i >= 0; i--)
			if (shown.get(i).isShowing())
				return shown.get(i);
		return null;
	}

	private View root() {
		Dialog dialog = dialog();
		// An open dialog takes the place of the screen for every lookup.
		return dialog != null ? dialog.getWindow().getDecorView() : top().getWindow().getDecorView();
	}

	public int id(String name) {
		// The app's own ids are tried first, then the platform's. 0 means the name is unknown in
		// that package.
		int id = app.getResources().getIdentifier(name, "id", app.getPackageName());
		if (id == 0)
			id = app.getResources().getIdentifier(name, "id", "android");
		if (id == 0)
			throw new IllegalArgumentException("no id " + name);
		return id;
	}

	/** The visible view with this id name, in the open dialog or else on the screen. */
	public View view(String idName) {
		View found = findOrScroll(id(idName), null);
		if (found == null)
			throw new IllegalArgumentException("no visible view " + idName);
		return found;
	}

	/** The visible view that shows this text, in the open dialog or else on the screen. */
	public View viewWithText(String text) {
		View found = findOrScroll(0, text);
		if (found == null)
			throw new IllegalArgumentException("no visible view shows \"" + text + "\"");
		return found;
	}

	/** A shown view, or one a scrolling list holds out of sight: the list is scrolled to it, as the user would. */
	private View findOrScroll(int id, String text) {
		// The search first looks for a visible match. If there is none, it gathers matches that
		// are clipped out of view, asks each one's parents to scroll it into view at once, and
		// keeps the first that is then found as visible.
		View found = find(root(), id, text, null);
		if (found != null)
			return found;
		List<View> hidden = new ArrayList<View>();
		find(root(), id, text, hidden);
		for (View v : hidden) {
			v.requestRectangleOnScreen(new Rect(0, 0, v.getWidth(), v.getHeight()), true);
			settle(100);
			if (find(root(), id, text, null) == v)
				return v;
		}
		return null;
	}

	/** The first shown match; with outOfSight, also collects the matches not hidden but out of sight. */
	private View find(View v, int id, String text, List<View> outOfSight) {
		// A view that is not VISIBLE cuts off its whole subtree. During a normal search, views
		// clipped out of sight are skipped as well.
		if (v.getVisibility() != View.VISIBLE || outOfSight == null && !shown(v))
			return null;
		// A nonzero id matches by id. Otherwise only a TextView whose text equals the given text
		// matches.
		if (id != 0 ? v.getId() == id : v instanceof TextView && text.equals(((TextView) v).getText().toString())) {
			if (outOfSight != null)
				outOfSight.add(v);
			else if (!covered(v))
				return v;
		}
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View found = find(((ViewGroup) v).getChildAt(i), id, text, outOfSight);
				if (found != null)
					return found;
			}
		return null;
	}

	/** Whether a view drawn above it (e.g. a child screen over a list) would take a finger's tap on its middle. */
	private static boolean covered(View v) {
		int[] at = new int[2];
		v.getLocationOnScreen(at);
		// The tap point is the view's middle: a view at (100, 200) that is 50 by 20 gives (125,
		// 210).
		int x = at[0] + v.getWidth() / 2, y = at[1] + v.getHeight() / 2;
		// The method climbs to each parent and checks the siblings after c, which are drawn above
		// it.
		for (View c = v; c.getParent() instanceof ViewGroup; c = (View) c.getParent()) {
			ViewGroup g = (ViewGroup) c.getParent();
			for (int i = g.indexOfChild(c) + 1; i < g.getChildCount(); i++)
				if (takesTap(g.getChildAt(i), x, y))
					return true;
		}
		return false;
	}

	private static boolean takesTap(View v, int x, int y) {
		int[] at = new int[2];
		v.getLocationOnScreen(at);
		if (v.getVisibility() != View.VISIBLE || x < at[0] || y < at[1] || x >= at[0] + v.getWidth() || y >= at[1] + v.getHeight())
			return false;
		// Any visible clickable view that holds the point takes the tap, and so does a group with
		// such a child under the point.
		if (v.isClickable() || v.isLongClickable())
			return true;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				if (takesTap(((ViewGroup) v).getChildAt(i), x, y))
					return true;
		return false;
	}

	private static boolean shown(View v) {
		// A view with width 0 has not been laid out yet and counts as shown. Otherwise some part
		// of it must fall on screen.
		return v.getVisibility() == View.VISIBLE && (v.getWidth() == 0 || v.getGlobalVisibleRect(new Rect()));
	}

	public void click(String idName) {
		press(view(idName));
	}

	public void clickText(String text) {
		press(viewWithText(text));
	}

	/** Clicks a view as a finger would: a list row, a tab, or the nearest clickable view. */
	public void press(View v) {
		// Starting from v, the loop climbs the parents and acts at the first level that is a list
		// row, a tab or clickable.
		for (View child = v; child != null; ) {
			ViewParent parent = child.getParent();
			if (parent instanceof AdapterView) {
				AdapterView<?> list = (AdapterView<?>) parent;
				// The click goes through the AdapterView, so its item listener gets the row's
				// position and id.
				int position = list.getPositionForView(child);
				list.performItemClick(child, position, list.getItemIdAtPosition(position));
				settle(200);
				return;
			}
			if (parent instanceof ViewGroup && parent.getParent() instanceof TabLayout) { // child is a tab
				((TabLayout) parent.getParent()).getTabAt(((ViewGroup) parent).indexOfChild(child)).select();
				settle(200);
				return;
			}
			if (child.isClickable() || child.hasOnClickListeners()) {
				child.performClick();
				settle(200);
				return;
			}
			child = parent instanceof View ? (View) parent : null;
		}
		throw new IllegalArgumentException("nothing clickable at " + v);
	}

	public void longClick(String idName) {
		view(idName).performLongClick();
		settle(200);
	}

	/** Covers the top screen and shows it again, as another app's screen opened over it and closed would. */
	public void coverAndShow() {
		stack.peek().pause().stop();
		settle(200);
		stack.peek().restart().resume().postResume();
		settle(200);
	}

	/** Touches a view as a finger would (down, then up), for views that act on the touch itself. */
	public void touch(String idName) {
		View v = view(idName);
		long now = android.os.SystemClock.uptimeMillis();
		// Both events are at (1, 1) in the view's own coordinates and share a down time, and the
		// up comes 50 ms later.
		v.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now, android.view.MotionEvent.ACTION_DOWN, 1, 1, 0));
		v.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now + 50, android.view.MotionEvent.ACTION_UP, 1, 1, 0));
		settle(200);
	}

	public void type(String idName, String text) {
		((EditText) view(idName)).setText(text);
		settle(100);
	}

	public void menu(String idName) {
		// "home" is the action bar's up button, the platform's id (the support library has its own "home" too)
		shadowOf(top()).clickMenuItem(idName.equals("home") ? android.R.id.home : id(idName));
		settle(200);
	}

	public void back() {
		top().onBackPressed();
		settle(200);
	}

	// ---- what the user sees ----

	/** The screen as text: one line per visible view, the open dialog last. */
	public String screen() {
		StringBuilder out = new StringBuilder();
		// The header gives the screen's class and title.
		out.append("== ").append(top().getClass().getSimpleName()).append(" \"").append(top().getTitle()).append("\"\n");
		tree(top().getWindow().getDecorView(), "", out);
		Dialog dialog = dialog();
		if (dialog != null) {
			out.append("== dialog\n");
			tree(dialog.getWindow().getDecorView(), "", out);
		}
		return out.toString();
	}

	private void tree(View v, String indent, StringBuilder out) {
		if (!shown(v))
			return;
		String line = v.getClass().getSimpleName();
		// Ids without a resource name are printed as numbers.
		if (v.getId() > 0) {
			try {
				line += " #" + app.getResources().getResourceEntryName(v.getId());
			} catch (android.content.res.Resources.NotFoundException e) {
				line += " #" + v.getId();
			}
		}
		// An EditText is a TextView, so its hint is printed only when the field is empty.
		if (v instanceof TextView && ((TextView) v).getText().length() > 0)
			line += " \"" + ((TextView) v).getText() + "\"";
		else if (v instanceof EditText && ((EditText) v).getHint() != null)
			line += " (" + ((EditText) v).getHint() + ")";
		if (v instanceof TextView && v.isSelected())
			line += " (selected)";
		if (v instanceof Checkable)
			line += ((Checkable) v).isChecked() ? " [x]" : " [ ]";
		if (!v.isEnabled())
			line += " (disabled)";
		// Groups with no id that are not lists are left out of the output, and their children are
		// not indented further.
		boolean plain = v instanceof ViewGroup && v.getId() <= 0 && !(v instanceof AdapterView);
		if (!plain)
			out.append(indent).append(line).append('\n');
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				tree(((ViewGroup) v).getChildAt(i), plain ? indent : indent + "  ", out);
	}

	/** Writes a picture of the screen, with the open dialog drawn over it, as a PNG file. */
	public void picture(String path) throws IOException {
		View decor = top().getWindow().getDecorView();
		// createBitmap needs sizes of at least 1, which a screen not laid out yet would not have.
		Bitmap bitmap = Bitmap.createBitmap(Math.max(decor.getWidth(), 1), Math.max(decor.getHeight(), 1), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		canvas.drawColor(Color.WHITE);
		decor.draw(canvas);
		Dialog dialog = dialog();
		if (dialog != null) {
			View d = dialog.getWindow().getDecorView();
			// The dialog is drawn centred over a half-transparent black layer.
			canvas.drawColor(0x80000000);
			canvas.save();
			canvas.translate((bitmap.getWidth() - d.getWidth()) / 2f, (bitmap.getHeight() - d.getHeight()) / 2f);
			d.draw(canvas);
			canvas.restore();
		}
		try (FileOutputStream png = new FileOutputStream(path)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
		}
	}

	/**
	 * The platform's own TabHost (the contact picker's tabs): Robolectric's stand-in shadow only lists
	 * the tabs and never puts their indicators in the TabWidget, so none could be tapped. Registered
	 * in robolectric.properties with its TabSpec; with no methods of their own, the real code runs.
	 */
	@org.robolectric.annotation.Implements(android.widget.TabHost.class)
	public static class RealTabHost extends org.robolectric.shadows.ShadowViewGroup {
	}

	@org.robolectric.annotation.Implements(android.widget.TabHost.TabSpec.class)
	public static class RealTabSpec {
	}
}
