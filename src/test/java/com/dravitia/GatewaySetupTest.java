/*
 * Drives the gateway address and gateway-key setup screens under Robolectric: typing or dropping
 * down a saved address, finding gateways on Wi-Fi, and the setup screens reached from MobileAgent
 * before the first login. Each test opens a screen, acts on its views, then checks the toasts, the
 * default preferences and the rows saved in the app's database. Discovery runs through the
 * QHGWDiscoverManager singleton, so before each test its listener list is replaced by one holding
 * only ownProbes, which is removed after. The held flag and the ends counter let leaveSearching
 * hold a search at its first answer, destroy the screen, release the search and wait for it to
 * end.
 */
package com.dravitia;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.dravitia.activity.GatewaySetupActivity;
import com.dravitia.activity.GwkSetupActivity;
import com.dravitia.activity.InitGatewaySetupActivity;
import com.dravitia.activity.MainAct;
import com.dravitia.dialog.GateWayListDialog;
import com.dravitia.sqlite.DataBaseManager;
import com.dravitia.sqlite.GatewayUtils;
import com.dravitia.sqlite.GwkUtils;
import com.dravitia.sqlite.MySQLiteOpenHelper;
import com.dravitia.utils.Constants;
import com.dortador.discovery.GatewayContext;
import com.dortador.discovery.GatewayDiscoverListener;
import com.dortador.discovery.QHGWDiscoverManager;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.locks.LockSupport;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** The gateway's address, its key and the setup before the first login. */
public class GatewaySetupTest extends AppRun {

	/**
	 * Home screen reached by tapGatewaySetup; JUnit makes a new test instance per test, so it is
	 * null at the start of each.
	 */
	private MainAct home;

	/** Logs in and taps 网关设置 in the system setup; the screen opened is started by the test. */
	private void tapGatewaySetup(String user, String password) {
		// Only the first call in a test logs in and opens the system setup row; later calls skip
		// it, so they may pass null credentials, as the Wi-Fi test does.
		if (home == null) {
			home = login(user, password);
			openMenuRow(home, "系统配置");
		}
		// tap gives whether the text was found; the caller picks up the started screen through
		// next or getNextStartedActivity.
		assertTrue(tap(home.getWindow().getDecorView(), "网关设置"));
	}

	/** The phone is on Wi-Fi, where the app offers gateway discovery. */
	private void onWifi() {
		// A connected Wi-Fi network is made active on the shadow ConnectivityManager; without it
		// the first test sees btn_search GONE.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
				ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true,
						NetworkInfo.State.CONNECTED));
	}

	/**
	 * Gives the saved gateway keys when keys is true, otherwise the saved gateway addresses.
	 */
	private List<String> saved(boolean keys) {
		DataBaseManager db = DataBaseManager.getInstance(MySQLiteOpenHelper.getInstance(app, Constants.DB_VERSION));
		try {
			// Only one branch of the conditional runs, so exactly one openDatabase is matched by
			// the closeDatabase in finally, even when the query throws.
			return keys ? GwkUtils.queryGwk(db.openDatabase()) : GatewayUtils.queryGateway(db.openDatabase());
		} finally {
			db.closeDatabase();
		}
	}

	private static String field(Activity screen, int id) {
		// Throws ClassCastException if the view with that id is not an EditText.
		return ((EditText) screen.findViewById(id)).getText().toString();
	}

	/** The searches ended so far; while held, a search waits at its first answer. */
	private volatile int ends;
	/**
	 * While true, onMatch keeps parking in 10 ms steps; leaveSearching sets it before starting a
	 * search and clears it after the screen is destroyed.
	 */
	private volatile boolean held;

	/**
	 * On the test network's loopback the app hears its own probes, which a phone on Wi-Fi does not:
	 * each of its 50 tries would end at once, often before the stand-in answers. This listener
	 * makes such a try take a while, as waiting for an answer does on a phone, and counts the ends.
	 */
	private final GatewayDiscoverListener ownProbes = new GatewayDiscoverListener() {
		@Override
		protected void onMatch(GatewayContext context) {
			// Polls every 10 ms instead of blocking, so clearing held from the test thread
			// releases it within one step.
			while (held) {
				LockSupport.parkNanos(10000000L);
			}
			// An answer without a gateway IP is held 20 ms more; answers that carry an address
			// pass at once.
			if (context.getGatewayIP() == null) {
				LockSupport.parkNanos(20000000L);
			}
		}

		@Override
		protected void onEnd() {
			// Counts every ended search, whichever screen started it, so callers compare against a
			// snapshot rather than zero.
			ends++;
		}
	};

	/**
	 * Runs before each test; setField finds mDiscoveryListeners by name, so if that field is
	 * renamed every test here fails in setup.
	 */
	@Before
	public void slowOwnProbes() {
		// the screens an earlier test left open, never destroyed, would still hear this test's searches
		ReflectionHelpers.setField(QHGWDiscoverManager.getInstance(), "mDiscoveryListeners",
				new CopyOnWriteArrayList<GatewayDiscoverListener>());
		QHGWDiscoverManager.getInstance().addListener(ownProbes);
	}

	@After
	public void removeListener() {
		// Cleared before the listener goes, so a search still looping in onMatch is let out
		// instead of looping on after the test.
		held = false;
		QHGWDiscoverManager.getInstance().removeListener(ownProbes);
	}

	/** Waits for the end of the screen's search and gives the list of what it found. */
	private static GateWayListDialog found() {
		// Polls until the newest dialog is the found-gateways list, then idles 100 ms more before
		// handing it over.
		waitFor(() -> ShadowDialog.getLatestDialog() instanceof GateWayListDialog);
		idle(100);
		return (GateWayListDialog) ShadowDialog.getLatestDialog();
	}

	private static long lists() {
		// Counts every GateWayListDialog shown so far in the test, so a count above an earlier one
		// means a new list appeared.
		return ShadowDialog.getShownDialogs().stream().filter(d -> d instanceof GateWayListDialog).count();
	}

	/**
	 * Runs search, which starts the screen's search, closes its progress dialog if close, and leaves
	 * the screen at once: once the search has ended and its time is up, nothing more is shown.
	 */
	private void leaveSearching(ActivityController<? extends Activity> screen, Runnable search, boolean close) {
		// Snapshots before the search: ends to wait past, and shown lists to compare against at
		// the end.
		int searches = ends;
		long shown = lists();
		// Reset so the final assertNull sees only toasts raised after this point.
		ShadowToast.reset();
		// Holds the search at its first answer, so it is still running when the screen is
		// destroyed.
		held = true;
		search.run();
		// Gives the search 100 ms to start and show its progress dialog before close looks that
		// dialog up as the latest one.
		idle(100);
		if (close) {
			press(ShadowDialog.getLatestDialog().findViewById(R.id.close));
		}
		// Back is pressed before the lifecycle is driven to destroy, as a user leaving would do.
		press(screen.get().findViewById(R.id.btn_back));
		screen.pause().stop().destroy();
		// Released only after destroy, so the answers and the end all reach a destroyed screen.
		held = false;
		// ends must pass the snapshot rather than be non-zero, since searches run earlier in the
		// same test were already counted.
		waitFor(() -> ends > searches);
		// Idles 11 seconds so anything the screen would show once its time is up has had the
		// chance to appear before the checks.
		idle(11000);
		assertNull(ShadowToast.getTextOfLatestToast());
		// Equal counts mean the destroyed screen opened no list of its own.
		assertEquals(shown, lists());
	}

	/**
	 * Picks a row of the found gateways and confirms; gives the row's text. The row is taken from
	 * the list itself: the test's narrow dialog leaves its text no width to be seen.
	 */
	private static String choose(GateWayListDialog found, int row) {
		ListView list = (ListView) found.findViewById(R.id.listview_fd);
		// getChildAt counts only laid-out children, so row must be one that is on screen; 0 is the
		// first shown.
		View item = list.getChildAt(row);
		// Position and id are both row; the click selects the row before okbut_fd confirms it.
		list.performItemClick(item, row, row);
		found.findViewById(R.id.okbut_fd).performClick();
		// Read from item, kept from before the click, so it is the text of the row that was
		// picked.
		return ((TextView) item.findViewById(R.id.textView1)).getText().toString();
	}

	@Test
	public void aTypedAddressIsSavedAndTheAppRestartsToLogInThere() {
		tapGatewaySetup("admin", "admin123");
		GatewaySetupActivity setup = next(home, GatewaySetupActivity.class);
		assertEquals("127.0.0.1", field(setup, R.id.ip_edittext));
		assertEquals("8200", field(setup, R.id.id_edittext));
		// off Wi-Fi there is no search
		assertEquals(View.GONE, setup.findViewById(R.id.btn_search).getVisibility());
		((EditText) setup.findViewById(R.id.ip_edittext)).setText("localhost");
		((EditText) setup.findViewById(R.id.id_edittext)).setText("");
		assertTrue(tap(setup.getWindow().getDecorView(), "保存"));
		// An empty port is refused with this toast before anything is saved.
		assertEquals("请输入网关端口", ShadowToast.getTextOfLatestToast());
		((EditText) setup.findViewById(R.id.id_edittext)).setText("80");
		assertTrue(tap(setup.getWindow().getDecorView(), "保存"));
		assertEquals("保存成功", ShadowToast.getTextOfLatestToast());
		// A successful save makes the app exit so the next login uses the new address.
		assertTrue(exits());
		// The address goes both to default preferences under dravitia_http_ip and into the saved
		// address list.
		assertEquals("localhost", PreferenceManager.getDefaultSharedPreferences(app).getString("dravitia_http_ip", ""));
		assertEquals(List.of("localhost"), saved(false));
		// main is cleared and the toasts reset so the login that follows starts afresh at
		// localhost.
		main = null;
		ShadowToast.reset();
		assertNotNull(login("admin", "admin123"));
	}

	@Test
	public void theDropDownFillsASavedAddressAndDeletesOne() {
		DataBaseManager db = DataBaseManager.getInstance(MySQLiteOpenHelper.getInstance(app, Constants.DB_VERSION));
		SQLiteDatabase database = db.openDatabase();
		// Saved directly before the screen opens; the drop-down lists them in the order they were
		// inserted.
		GatewayUtils.insertGateway(database, "192.168.1.20", "", "");
		GatewayUtils.insertGateway(database, "localhost", "", "");
		db.closeDatabase();
		tapGatewaySetup("admin", "admin123");
		GatewaySetupActivity setup = next(home, GatewaySetupActivity.class);
		setup.findViewById(R.id.drop_button).performClick();
		idle(100);
		View list = popup(setup);
		assertEquals(List.of("192.168.1.20", "localhost"), texts(list));
		// The view tagged with an address deletes it, while tapping the address's text fills the
		// field.
		list.findViewWithTag("192.168.1.20").performClick();
		toast("删除成功");
		assertEquals(List.of("localhost"), saved(false));
		// Lets the popup refresh after the delete before the remaining row is tapped.
		idle(100);
		assertTrue(tap(list, "localhost"));
		assertEquals("localhost", field(setup, R.id.ip_edittext));
	}

	@Test
	public void onWifiTheGatewayIsFoundAndChosenOnlyOnTheScreenShown() {
		// a screen opened off Wi-Fi and left
		tapGatewaySetup("admin", "admin123");
		// This screen is opened off Wi-Fi and destroyed; the later search's list must not be shown
		// for it.
		ActivityController<GatewaySetupActivity> left = Robolectric.buildActivity(GatewaySetupActivity.class,
				shadowOf(home).getNextStartedActivity()).setup();
		left.get().findViewById(R.id.btn_back).performClick();
		left.pause().stop().destroy();
		// on Wi-Fi with no saved address, opening it searches
		onWifi();
		// home is already set from the first call, so the null credentials are never used.
		tapGatewaySetup(null, null);
		ActivityController<GatewaySetupActivity> shown = Robolectric.buildActivity(GatewaySetupActivity.class,
				shadowOf(home).getNextStartedActivity()).setup();
		GatewaySetupActivity setup = shown.get();
		((EditText) setup.findViewById(R.id.ip_edittext)).setText("");
		GateWayListDialog found = found();
		// After a further second still only one list has shown, and its base context is the live
		// screen, not the destroyed one.
		idle(1000);
		assertEquals(1, lists());
		assertSame(setup, ((ContextWrapper) found.getContext()).getBaseContext());
		assertEquals("127.0.0.1", choose(found, 0));
		assertEquals("127.0.0.1", field(setup, R.id.ip_edittext));
		// Choosing a gateway both fills the field and adds it to the saved addresses.
		assertEquals(List.of("127.0.0.1"), saved(false));
		// searched again and left while it searches
		leaveSearching(shown, () -> press(setup.findViewById(R.id.btn_search)), false);
	}

	@Test
	public void beforeTheFirstRemoteLoginTheKeyIsFoundAndSaved() {
		// With cloud_check set, tapping the setup row starts GwkSetupActivity, the key screen.
		MobileAgent start = Robolectric.setupActivity(MobileAgent.class);
		((CheckBox) start.findViewById(R.id.cloud_check)).setChecked(true);
		// a screen left while it searches
		assertTrue(tap(start.getWindow().getDecorView(), "网关设置"));
		ActivityController<GwkSetupActivity> left = Robolectric.buildActivity(GwkSetupActivity.class,
				shadowOf(start).getNextStartedActivity());
		// left::setup is the search: creating the screen starts its search, which is held while
		// the screen is left.
		leaveSearching(left, left::setup, false);
		assertTrue(tap(start.getWindow().getDecorView(), "网关设置"));
		GwkSetupActivity setup = next(start, GwkSetupActivity.class);
		// The key field starts empty; the key comes from the first found row.
		assertEquals("", field(setup, R.id.ip_edittext));
		assertEquals("GWK0001", choose(found(), 0));
		assertEquals(List.of("GWK0001"), saved(true));
		assertTrue(tap(setup.getWindow().getDecorView(), "保存"));
		// Saving finishes the screen and stores the chosen key under gwk.
		assertTrue(setup.isFinishing());
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(app);
		assertEquals("GWK0001", preferences.getString("gwk", ""));
		((EditText) start.findViewById(R.id.user_name)).setText("guest");
		((EditText) start.findViewById(R.id.password)).setText("guest123");
		start.findViewById(R.id.login_button).performClick();
		// The start screen finishes once the guest login succeeds, and the login turns
		// is_clound_mode on.
		waitFor(start::isFinishing);
		assertTrue(preferences.getBoolean("is_clound_mode", false));
	}

	@Test
	public void inCloudModeAnotherKeyFromTheSavedListRestartsTheApp() {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(app);
		// A saved key with login_mode 1 makes the setup row open GwkSetupActivity, filled with
		// GWK0001.
		preferences.edit().putString("gwk", "GWK0001").putInt("login_mode", 1).commit();
		DataBaseManager db = DataBaseManager.getInstance(MySQLiteOpenHelper.getInstance(app, Constants.DB_VERSION));
		GwkUtils.insertGwk(db.openDatabase(), "GWK0002", "", "");
		db.closeDatabase();
		tapGatewaySetup("admin", "admin123");
		GwkSetupActivity setup = next(home, GwkSetupActivity.class);
		assertEquals("GWK0001", field(setup, R.id.ip_edittext));
		setup.findViewById(R.id.drop_button).performClick();
		idle(100);
		assertTrue(tap(popup(setup), "GWK0002"));
		assertTrue(tap(setup.getWindow().getDecorView(), "保存"));
		assertEquals("保存成功", ShadowToast.getTextOfLatestToast());
		// Saving a different key makes the app exit, as an address change does, and gwk is
		// replaced.
		assertTrue(exits());
		assertEquals("GWK0002", preferences.getString("gwk", ""));
	}

	@Test
	public void beforeTheFirstLoginAtHomeTheGatewayIsFoundAndSaved() {
		// An empty host makes the setup row on the start screen open InitGatewaySetupActivity.
		Constants.HttpHost.setHttpHost(app, "", "");
		MobileAgent start = Robolectric.setupActivity(MobileAgent.class);
		// a screen whose search is closed and that is left at once
		assertTrue(tap(start.getWindow().getDecorView(), "网关设置"));
		ActivityController<InitGatewaySetupActivity> left = Robolectric.buildActivity(InitGatewaySetupActivity.class,
				shadowOf(start).getNextStartedActivity());
		// close is true here, so the progress dialog is shut too before the screen is left.
		leaveSearching(left, left::setup, true);
		assertTrue(tap(start.getWindow().getDecorView(), "网关设置"));
		InitGatewaySetupActivity setup = next(start, InitGatewaySetupActivity.class);
		assertEquals("127.0.0.1", choose(found(), 0));
		// Picking a found gateway leaves the port at 8200.
		assertEquals("8200", field(setup, R.id.id_edittext));
		assertTrue(tap(setup.getWindow().getDecorView(), "保存"));
		assertTrue(setup.isFinishing());
		assertEquals(List.of("127.0.0.1"), saved(false));
		ShadowToast.reset();
		// A login after setup works against the saved 127.0.0.1.
		assertNotNull(login("admin", "admin123"));
	}
}
