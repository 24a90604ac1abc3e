/*
 * Runs the app under Robolectric against an in-process gateway server for the job tests that
 * extend this class, and drives the real views as a finger would. The Before clears the app's
 * singletons, starts the gateway and points the application at it. After that, login keeps the
 * MainAct controller in main and runService keeps every service controller it builds. The After
 * tears these down in a fixed order: services first, then MainAct, then the gateway. Background
 * work is awaited by idling the main looper in small steps while real time passes, so the app's
 * HTTP threads can answer in between.
 */
package com.dravitia;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Service;
import android.content.Intent;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import com.dravitia.activity.MainAct;
import com.dravitia.http.CloudConnectServiceHelper;
import com.dravitia.http.KeepConnectServiceHelper;
import com.dravitia.model.SystemSettingRelated;
import com.dravitia.sqlite.DataBaseManager;
import com.dravitia.sqlite.MySQLiteOpenHelper;
import com.dravitia.utils.AlarmNotificationManager;
import com.dravitia.utils.Constants;

import java.security.Permission;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.LockSupport;
import java.util.function.BooleanSupplier;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTabHost;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.util.ReflectionHelpers;

import standin.gateway.StandInGateway;

/**
 * Base of the job tests (extend it): the app run as a user runs it, on a 1000dp tall screen, against
 * the gateway stand-in. Before each test the stand-in of stubs/gateway starts in this JVM on its seed
 * (users admin/admin123, guest/guest123, key GWK0001) and the app is pointed at it as its gateway
 * setup saves it (Constants.HttpHost.setHttpHost: dravitia_http_ip/port 127.0.0.1:8200); after the
 * test MainAct is destroyed and the stand-in stops. Read or change the gateway's state through
 * gateway.gateway (settings(), getDevice(id), sensor(id, status), setOnline(id, online),
 * handle(action, body, session) as the app would send it) and gateway.push(msgType, content).
 * - login(user, password) types both into the real MobileAgent, taps 登录, waits for the login task
 *   and shows the MainAct it starts (field main, its controller), or returns null when refused, with
 *   the reason in ShadowToast.getTextOfLatestToast().
 * - texts(root) lists the texts (or hints) of the TextViews shown on screen under root, in layout
 *   order; tap(root, text) taps the first one shown with that text as a finger would: its nearest
 *   clickable view, else its list row (roots: activity.getWindow().getDecorView(), or
 *   ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView()).
 * - The app's tasks do real HTTP on their own threads: waitFor(condition) idles the main looper in
 *   50 ms steps until it holds (20 s at most); delays after a tap need idle(ms).
 * - The helpers that several tests share follow: the next activity, the home menu's rows, the last
 *   dialog, popup and toast, a text's view, typing, a finger's tap (press) and long press, and another
 *   admin's changes.
 * - runService(type) creates and starts the service of that type that the app asked for last, as
 *   the system would (e.g. KeepConnectService, which MainAct starts in local mode); it is destroyed
 *   after the test.
 * - exits() idles the main looper with System.exit trapped (a SecurityManager, so JDK 17) and tells
 *   whether the app called it.
 * Statics that would carry an earlier test into the next (local broadcasts, the shared database,
 * the settings cache that Robolectric's onTerminate empties, the service helpers and the alarm
 * notifier that keep the first test's application) are reset first; TabWidgetOfTheHost lets
 * a fragment's FragmentTabHost find its tabs before it is attached, which Robolectric's shadow cannot.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1000dp", shadows = AppRun.TabWidgetOfTheHost.class)
public abstract class AppRun {

	/**
	 * Finds the tab strip by the platform id android.R.id.tabs among the host's own descendants,
	 * so it is found from the view tree the host holds rather than from state set when it is
	 * attached.
	 */
	@Implements(TabHost.class)
	public static class TabWidgetOfTheHost extends ShadowTabHost {
		/**
		 * Robolectric injects the TabHost this shadow belongs to.
		 */
		@RealObject
		private TabHost host;

		@Implementation
		@Override
		protected TabWidget getTabWidget() {
			return (TabWidget) host.findViewById(android.R.id.tabs);
		}
	}

	/**
	 * Started anew in every Before and stopped in every After; subclasses reach its state through
	 * gateway.gateway.
	 */
	protected StandInGateway gateway;
	/**
	 * The Robolectric application of the current test, cast to the app's own type.
	 */
	protected DraviTiaApp app;
	/**
	 * The login screen of the last login call; it stays set even when that login was refused.
	 */
	protected MobileAgent agent;
	/**
	 * Null until a login succeeds; the After only tears MainAct down when it is set.
	 */
	protected ActivityController<MainAct> main;
	/**
	 * Every controller runService built, so each one is destroyed after the test even when the
	 * test fails before doing so itself.
	 */
	private final List<ServiceController<?>> services = new ArrayList<ServiceController<?>>();

	@Before
	public void startGateway() throws Exception {
		// These statics outlive a test in the same JVM; nulling them makes each singleton rebuild
		// against this test's application and a fresh database instead of the previous test's.
		ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
		ReflectionHelpers.setStaticField(MySQLiteOpenHelper.class, "instance", null);
		ReflectionHelpers.setStaticField(DataBaseManager.class, "instance", null);
		ReflectionHelpers.setStaticField(KeepConnectServiceHelper.class, "instance", null);
		ReflectionHelpers.setStaticField(CloudConnectServiceHelper.class, "instance", null);
		ReflectionHelpers.setStaticField(AlarmNotificationManager.class, "manager", null);
		ReflectionHelpers.setStaticField(AlarmNotificationManager.class, "pendingIntent", null);
		gateway = StandInGateway.start("stubs/gateway/seed.json");
		// The cast assumes the application class is DraviTiaApp; any other type fails here with a
		// ClassCastException.
		app = (DraviTiaApp) RuntimeEnvironment.getApplication();
		pointAtStandIn(app);
	}

	/**
	 * Gives the application a fresh settings cache (Robolectric ends each test with onTerminate, which
	 * empties the static one that the next test's application would take over) and points it at the
	 * stand-in. GatewayDaoTest, which runs without the login, shares it.
	 */
	public static void pointAtStandIn(DraviTiaApp app) {
		// Nulled first so that getInstance builds a new object rather than returning the one the
		// previous test's onTerminate emptied.
		ReflectionHelpers.setStaticField(SystemSettingRelated.class, "systemSettingRelated", null);
		// The application keeps its own reference, so it is replaced too; otherwise it would still
		// hold the emptied cache.
		ReflectionHelpers.setField(app, "systemSettingRelated", SystemSettingRelated.getInstance());
		// Stored through the app's own setter, so the app's requests go to the loopback port the
		// gateway listens on.
		Constants.HttpHost.setHttpHost(app, "127.0.0.1", "8200");
	}

	@After
	public void stopGateway() {
		// Destroyed in the order they were started.
		for (ServiceController<?> service : services) {
			service.destroy();
		}
		// A test that never logged in, or whose login was refused, leaves main null.
		if (main != null) {
			// Taken through pause and stop before destroy, so MainAct's teardown callbacks run in
			// the order a device would run them.
			main.pause().stop().destroy();
		}
		// Stopped last, so the gateway is still listening while the app's components are torn
		// down.
		gateway.stop();
	}

	protected MainAct login(String user, String password) {
		// setupActivity runs create, start and resume, so the form is laid out and ready for
		// input.
		agent = Robolectric.setupActivity(MobileAgent.class);
		((EditText) agent.findViewById(R.id.user_name)).setText(user);
		((EditText) agent.findViewById(R.id.password)).setText(password);
		// The click only starts the login task; its HTTP runs on another thread, hence the wait
		// below.
		agent.findViewById(R.id.login_button).performClick();
		// Either outcome ends the wait: a success finishes the login screen, and a refusal shows a
		// toast. A toast already pending before the click ends the wait at once.
		waitFor(() -> agent.isFinishing() || ShadowToast.getLatestToast() != null);
		// A login screen that is still open means the login was refused; main is then left as it
		// was.
		if (!agent.isFinishing()) {
			return null;
		}
		// Builds MainAct from the exact intent the login screen started, so its extras reach it,
		// and keeps the controller for the After.
		main = Robolectric.buildActivity(MainAct.class, shadowOf(agent).getNextStartedActivity()).setup();
		// One second of looper time lets the work MainAct posts while starting run before it is
		// returned.
		idle(1000);
		return main.get();
	}

	/** Creates and starts, as the system would, the last service of that type that the app asked for. */
	protected <T extends Service> T runService(Class<T> type) {
		Intent started = null;
		// Drains the whole queue of started services and keeps the last one of this type. Intents
		// of other types are consumed too, so a later call for one of them finds nothing.
		for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
			if (i.getComponent().getClassName().equals(type.getName())) {
				started = i;
			}
		}
		assertNotNull(type.getSimpleName() + " not started", started);
		// startCommand(0, 1) passes no flags and start id 1, as for a first start.
		ServiceController<T> service = Robolectric.buildService(type, started).create().startCommand(0, 1);
		services.add(service);
		return service.get();
	}

	/** Idles the main looper for ms of its clock, running what falls due. */
	protected static void idle(long ms) {
		// idleFor also advances the looper's clock, so work posted with a delay becomes due
		// without any real waiting.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	protected static void waitFor(BooleanSupplier done) {
		// The limit is wall-clock time, unlike the looper time idled inside the loop.
		long end = System.currentTimeMillis() + 20000;
		while (true) {
			// Runs what the background threads have posted to the main thread so far and moves its
			// clock 50 ms.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			if (done.getAsBoolean()) {
				return;
			}
			// Fails the test once 20 s of real time have passed without the condition holding.
			assertTrue("timed out", System.currentTimeMillis() < end);
			// Yields 50 ms of real time so the app's worker threads can make progress before the
			// next check.
			LockSupport.parkNanos(50000000L);
		}
	}

	/** Waits until the tasks that the app has started so far have run, then shows their results. */
	protected static void settle() {
		AtomicBoolean ran = new AtomicBoolean();
		// SERIAL_EXECUTOR runs one task at a time in the order given, so this marker runs only
		// after every task already queued on it. Tasks run on other executors are not waited for.
		AsyncTask.SERIAL_EXECUTOR.execute(() -> ran.set(true));
		waitFor(ran::get);
		// Lets the results those tasks posted back be delivered and drawn.
		idle(300);
	}

	/**
	 * Any System.exit during the idle reaches checkExit and aborts the idle with an exception,
	 * which is read as true.
	 */
	protected static boolean exits() {
		System.setSecurityManager(new SecurityManager() {
			// Allows every other permission check, including the one that lets the finally remove
			// this manager again.
			@Override
			public void checkPermission(Permission perm) {
			}

			@Override
			public void checkExit(int status) {
				throw new SecurityException("System.exit");
			}
		});
		try {
			// idle runs only what is due now; it does not advance the clock.
			shadowOf(Looper.getMainLooper()).idle();
			return false;
		} catch (SecurityException e) {
			// Any SecurityException out of the idle counts as an exit, not only the one thrown by
			// checkExit.
			return true;
		} finally {
			// Removed even when the idle fails, so later tests run with no manager installed.
			System.setSecurityManager(null);
		}
	}

	/**
	 * isShown needs the view and all its ancestors visible and attached. The global rect also
	 * leaves out views laid out wholly off screen or clipped away, which is why the screen height
	 * matters.
	 */
	private static boolean shown(View view) {
		return view.isShown() && view.getGlobalVisibleRect(new Rect());
	}

	/**
	 * Depth-first in child order; a view group adds only its descendants' texts.
	 */
	protected static List<String> texts(View view) {
		List<String> texts = new ArrayList<String>();
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
			}
		} else if (view instanceof TextView && shown(view)) {
			TextView text = (TextView) view;
			// The hint is used when the field is empty, so an empty EditText is listed by its
			// hint; a view with neither adds nothing.
			CharSequence shown = text.length() > 0 ? text.getText() : text.getHint();
			if (shown != null && shown.length() > 0) {
				texts.add(shown.toString());
			}
		}
		return texts;
	}

	/**
	 * Gives whether a tap was delivered. A match that nothing can take returns false from its
	 * branch, and the search goes on with the next children.
	 */
	protected static boolean tap(View view, String text) {
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				if (tap(((ViewGroup) view).getChildAt(i), text)) {
					return true;
				}
			}
			return false;
		}
		// Unlike texts, this compares the text alone, never the hint, and needs an exact match.
		if (!(view instanceof TextView) || !shown(view) || !text.equals(((TextView) view).getText().toString())) {
			return false;
		}
		// Walks up from the TextView itself to the window's root, whose parent is not a View.
		for (View v = view; v.getParent() instanceof View; v = (View) v.getParent()) {
			// The nearest clickable view wins, even when it lies inside a list row.
			if (v.isClickable()) {
				return v.performClick();
			}
			// A list row that is not clickable is tapped through its list, as an item click with
			// the row's adapter position and id.
			if (v.getParent() instanceof AdapterView) {
				AdapterView<?> list = (AdapterView<?>) v.getParent();
				int position = list.getPositionForView(v);
				return list.performItemClick(v, position, list.getItemIdAtPosition(position));
			}
		}
		return false;
	}

	/** Sets up the activity that from started last. */
	protected static <T extends Activity> T next(Activity from, Class<T> type) {
		// Consumes the started intent, so a second call for the same activity gets the next one it
		// started.
		return Robolectric.buildActivity(type, shadowOf(from).getNextStartedActivity()).setup().get();
	}

	/** Opens the home screen's menu (btn_more) and taps that row of it. */
	protected static void openMenuRow(MainAct home, String row) {
		home.findViewById(R.id.btn_more).performClick();
		// Lets the menu show before its row is looked for; the idle after the tap lets the chosen
		// screen open.
		idle(100);
		assertTrue(tap(home.getWindow().getDecorView(), row));
		idle(500);
	}

	/**
	 * The dialog shown last. Robolectric's platform themes give a floating window no minimum width
	 * (windowMinWidthMinor resolves to nothing), so it is widened as a phone's theme widens it.
	 */
	protected static View dialog() {
		idle(100);
		// Width MATCH_PARENT gives the dialog the width a phone's theme would, so its rows are
		// laid out wide enough to count as shown.
		ShadowDialog.getLatestDialog().getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		idle(100);
		return ShadowDialog.getLatestDialog().getWindow().getDecorView();
	}

	/** The window of the popup the activity shows last. */
	protected static View popup(Activity activity) {
		// Every window added through this window manager, in the order added; with none, the
		// lookup below fails with an IndexOutOfBoundsException.
		List<View> windows = ((ShadowWindowManagerImpl) Shadow.extract(activity.getWindowManager())).getViews();
		return windows.get(windows.size() - 1);
	}

	/** Waits for a toast and gives its text; the next call waits for a new one. */
	protected static String toast() {
		waitFor(() -> ShadowToast.getLatestToast() != null);
		String text = ShadowToast.getTextOfLatestToast();
		// Clearing the shadow's record makes the next call wait for a toast shown after this one.
		ShadowToast.reset();
		return text;
	}

	/** Waits for this toast; the next call waits for a new one. */
	protected static void toast(String text) {
		// Only the latest toast is compared at each step; earlier toasts with other text are
		// passed over.
		waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
		ShadowToast.reset();
	}

	/** The first TextView under root with this text, or null: a shown one, or any with hiddenToo. */
	protected static TextView find(View root, String text, boolean hiddenToo) {
		if (root instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				TextView found = find(((ViewGroup) root).getChildAt(i), text, hiddenToo);
				if (found != null) {
					return found;
				}
			}
		} else if (root instanceof TextView && (hiddenToo || root.isShown())
				&& text.equals(((TextView) root).getText().toString())) {
			return (TextView) root;
		}
		return null;
	}

	/**
	 * Fails with an exception when no EditText with that id lies under root.
	 */
	protected static void type(View root, int id, String text) {
		((EditText) root.findViewById(id)).setText(text);
	}

	/** Presses a finger on the view's place in its window and lifts it, through the window's root. */
	protected static void press(View view) {
		press(view, 0);
	}

	/** The same, holding the finger ms of the clock before it is lifted (1000 makes a long press). */
	protected static void press(View view, long ms) {
		int[] at = new int[2];
		view.getLocationInWindow(at);
		// The view's centre in window coordinates; for example, an 80x40 view at (100, 200) is
		// pressed at (140, 220).
		float x = at[0] + view.getWidth() / 2f, y = at[1] + view.getHeight() / 2f;
		long t = SystemClock.uptimeMillis();
		// Dispatched to the root so the window's own hit testing finds the view, as with a real
		// finger.
		view.getRootView().dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		// Only a hold runs the looper between down and up; with 0, nothing runs in between.
		if (ms > 0) idle(ms);
		// The up is stamped at least 50 ms after the down, even when ms is 0.
		view.getRootView().dispatchTouchEvent(MotionEvent.obtain(t, t + Math.max(ms, 50), MotionEvent.ACTION_UP, x, y, 0));
	}

	/** Presses on the list's or grid's item that shows this text and holds it, as a finger would. */
	protected static void longPress(ViewGroup grid, String text) {
		for (int i = 0; i < grid.getChildCount(); i++) {
			View cell = grid.getChildAt(i);
			// Only the children laid out now are searched, so an item scrolled out of the list is
			// not found.
			if (!texts(cell).contains(text)) continue;
			// Left and top are in the grid's own coordinates, which is what a dispatch to the grid
			// expects.
			float x = cell.getLeft() + cell.getWidth() / 2f, y = cell.getTop() + cell.getHeight() / 2f;
			long t = SystemClock.uptimeMillis();
			grid.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
			// A second of looper time lets the long-press timeout pass while the finger is down.
			idle(1000);
			// Cancel rather than up, so lifting the finger does not also count as a click.
			grid.dispatchTouchEvent(MotionEvent.obtain(t, t + 1000, MotionEvent.ACTION_CANCEL, x, y, 0));
			return;
		}
		// Fails the test, naming the text, when no item shows it.
		fail(text);
	}

	/** Changes the gateway's state as another admin of the gateway would. */
	protected void asAnotherAdmin(String action, String body) throws JSONException {
		// A session of its own, separate from the one the app holds.
		String session = new JSONObject(gateway.gateway.handle("RequestSessionID", null, null))
				.getJSONObject("data").getString("sessionId");
		// Signs that session in with the seeded admin account before the change is made.
		gateway.gateway.handle("RequestCertificate", "{\"user\":\"admin\",\"password\":\"admin123\"}", session);
		// The change's response must report success.
		assertTrue(gateway.gateway.handle(action, body, session).contains("\"success\":1"));
	}
}
