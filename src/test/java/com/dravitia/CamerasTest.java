/*
 * Drives the app's Wi-Fi camera screens end to end: the camera list, its add, search, edit and
 * delete dialogs, the multi-window cameras screen and the single-camera detail screen. Cameras are
 * written straight into the app's database or added through the dialogs. Results are then checked
 * on screen, in the database and in the calls the recording SDK received. The Before installs
 * RecordingSdk as NetSdk's shared instance and sets the camera property, and the After removes
 * both. openCameras logs in once per test and reuses main on later calls.
 */
package com.dravitia;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.dravitia.activity.WifiCameraActivity;
import com.dravitia.activity.WifiCameraDetailActivity;
import com.dravitia.dialog.WifiDeviceAddDialog;
import com.dravitia.dialog.WifiDeviceDialog;
import com.dravitia.dialog.WifiDeviceListDialog;
import com.dravitia.dialog.WifiDeviceOperateDialog;
import com.dravitia.dialog.WifiDeviceSearchDialog;
import com.dravitia.model.WifiDeviceInfo;
import com.dravitia.sqlite.DBUtils;
import com.dravitia.sqlite.DataBaseManager;
import com.dravitia.sqlite.MySQLiteOpenHelper;
import com.dravitia.utils.Constants;
import com.dravitia.utils.SharedPreferencesUtil;
import com.example.netsdkdemo.DemoMainActivity;
import com.xm.ChnInfo;
import com.xm.DevInfo;
import com.xm.NetSdk;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.locks.LockSupport;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/**
 * The Wi-Fi cameras against the camera SDK's stand-in, which knows the cameras of xm.cameras;
 * the SDK instance records the logins (and their modes), pan/tilt commands, logouts and the videos
 * fed and stopped it is given. While held, a login waits as for a slow camera; with noVideo no
 * play starts.
 */
public class CamerasTest extends AppRun {

	/**
	 * Records each call as a short string, so tests compare whole sequences such as "login 1" then
	 * "logout 1".
	 */
	static class RecordingSdk extends NetSdk {
		final List<String> calls = new ArrayList<String>();
		final List<Integer> styles = new ArrayList<Integer>();
		final List<String> video = new ArrayList<String>();
		/**
		 * While true, every login spins in 10 ms parks on the calling thread, holding it as a slow
		 * camera would.
		 */
		volatile boolean held;
		/**
		 * Makes onRealPlay return 0 instead of a play handle.
		 */
		volatile boolean noVideo;

		@Override
		public long onLoginDevNat(int wnd, DevInfo info, int[] err, int socketStyle) {
			while (held) {
				LockSupport.parkNanos(10000000L);
			}
			// The id comes from the base SDK, and the record is written only after it returns, so
			// a held login leaves no trace until it is released.
			long id = super.onLoginDevNat(wnd, info, err, socketStyle);
			// Tests read this to tell logins apart by mode: a home-mode camera logs in with 0 and
			// a cloud-mode one with 2.
			styles.add(socketStyle);
			calls.add("login " + id);
			return id;
		}

		@Override
		public long onRealPlay(int wnd, long loginId, ChnInfo chn) {
			return noVideo ? 0 : super.onRealPlay(wnd, loginId, chn);
		}

		@Override
		public void setDataCallback(long playHandle) {
			// Only records the handle; the base method is not called.
			video.add("play " + playHandle);
		}

		@Override
		public void onStopRealPlay(long playHandle) {
			video.add("stop " + playHandle);
			super.onStopRealPlay(playHandle);
		}

		@Override
		public void PTZControl(long loginId, int channel, int command, boolean stop, int speed, int p6, int p7) {
			// Records the command without passing it on; the stop form gets a suffix, so a press
			// and its release read as a pair.
			calls.add("ptz " + loginId + " " + command + (stop ? " stop" : ""));
		}

		@Override
		public void onDevLogout(long loginId) {
			calls.add("logout " + loginId);
			super.onDevLogout(loginId);
		}
	}

	/**
	 * A new recorder for each test, since JUnit makes a new instance of the class for every test
	 * method.
	 */
	private final RecordingSdk sdk = new RecordingSdk();
	/**
	 * The cameras screen's controller from the last openCameras call; later intents are delivered
	 * to it with newIntent.
	 */
	private ActivityController<DemoMainActivity> demo;

	@Before
	public void cameras() {
		// Two cameras separated by ';', each with fields separated by ','; the first one's last
		// field is empty.
		System.setProperty("xm.cameras", "门口,127.0.0.1,34567,admin,;cam2,127.0.0.2,34567,guest,pw2");
		// Placed in NetSdk's static field so the calls made through that instance reach the
		// recorder.
		ReflectionHelpers.setStaticField(NetSdk.class, "instance", sdk);
	}

	@After
	public void noCameras() {
		// Releases any login still held, so its thread does not keep spinning after the test.
		sdk.held = false;
		System.clearProperty("xm.cameras");
		ReflectionHelpers.setStaticField(NetSdk.class, "instance", null);
	}

	/**
	 * Writes a camera row straight into the database, bypassing the dialogs, always with port
	 * 34567. A connection of 0 is home mode, as a search saves it.
	 */
	private void save(String name, int connection, String serial, String ip, String user, String password) {
		DataBaseManager manager = DataBaseManager.getInstance(MySQLiteOpenHelper.getInstance(app, Constants.DB_VERSION));
		SQLiteDatabase db = manager.openDatabase();
		DBUtils.insertWifiDeviceInfo(db, name, connection, serial, ip, 34567, user, password, 4, 1);
		manager.closeDatabase();
	}

	private List<WifiDeviceInfo> saved() {
		DataBaseManager manager = DataBaseManager.getInstance(MySQLiteOpenHelper.getInstance(app, Constants.DB_VERSION));
		try {
			return DBUtils.queryWifiDeviceInfoInfo(manager.openDatabase());
		} finally {
			manager.closeDatabase();
		}
	}

	/** Logs in (once) and opens the virtual device "WIFI摄像头" of the device list. */
	private DemoMainActivity openCameras() {
		// The login and the trip to the device control screen happen only on a test's first call;
		// later calls start from the device list that main already shows.
		if (main == null) {
			login("admin", "admin123");
			main.get().findViewById(R.id.btn_more).performClick();
			idle(500);
			assertTrue(tap(main.get().getWindow().getDecorView(), "设备控制"));
			idle(500);
		}
		assertTrue(tap(main.get().getWindow().getDecorView(), "WIFI摄像头"));
		// Built from the intent MainAct started and kept in demo, for later newIntent calls and
		// for teardown.
		demo = Robolectric.buildActivity(DemoMainActivity.class, shadowOf(main.get()).getNextStartedActivity()).setup();
		idle(500);
		return demo.get();
	}

	/** The camera list, from the cameras screen's list button. */
	private WifiCameraActivity cameraList(DemoMainActivity cameras) {
		cameras.findViewById(R.id.wifi_list).performClick();
		WifiCameraActivity list = next(cameras, WifiCameraActivity.class);
		idle(500);
		return list;
	}

	/** The last dialog of that kind shown (progress dialogs come and go in between). */
	private static View dialog(Class<? extends Dialog> kind) {
		// Waits for a showing dialog of that kind, then gives it half a second for its content to
		// load.
		waitFor(() -> shown(kind) != null);
		idle(500);
		return shown(kind).getWindow().getDecorView();
	}

	/** Taps that text in the dialog of that kind once it shows it (lists load in the background). */
	private static void choose(Class<? extends Dialog> kind, String text) {
		// The tap is retried at each step until a row with that text exists, because the dialog
		// can show before its list is filled.
		waitFor(() -> shown(kind) != null && tap(shown(kind).getWindow().getDecorView(), text));
		idle(500);
	}

	private static Dialog shown(Class<? extends Dialog> kind) {
		List<Dialog> dialogs = ShadowDialog.getShownDialogs();
		// Searched from the newest backwards, skipping dismissed dialogs, so the topmost dialog of
		// that kind is returned.
		for (int i = dialogs.size() - 1; i >= 0; i--) {
			if (kind.isInstance(dialogs.get(i)) && dialogs.get(i).isShowing()) {
				return dialogs.get(i);
			}
		}
		return null;
	}

	/** A search result's text: Robolectric measures text too narrow for these rows to show. */
	private static String row(ListView rows, int position, int id) {
		// Reads the child at that index, which matches the adapter position only while the list is
		// not scrolled.
		return ((TextView) rows.getChildAt(position).findViewById(id)).getText().toString();
	}

	/** Taps a video window once, or twice within the double-tap timeout. */
	private static void tapWindow(View view, int times) {
		long t = SystemClock.uptimeMillis();
		// One tap, or two whose event times are 100 ms apart, inside the platform's 300 ms
		// double-tap timeout.
		for (long at : times == 1 ? new long[] {t} : new long[] {t, t + 100}) {
			// Coordinates are local to the view, because the events go to it directly.
			view.dispatchTouchEvent(MotionEvent.obtain(at, at, MotionEvent.ACTION_DOWN, 10, 10, 0));
			view.dispatchTouchEvent(MotionEvent.obtain(at, at + 50, MotionEvent.ACTION_UP, 10, 10, 0));
		}
		// The idle also lets a delayed single-tap confirmation fire.
		idle(500);
	}

	private static void waitForText(Activity activity, String text) {
		waitFor(() -> texts(activity.getWindow().getDecorView()).contains(text));
	}

	@Test
	public void aCameraTypedInByHandIsListedAndOpensPlayingInTheFirstWindow() {
		DemoMainActivity cameras = openCameras();
		assertTrue(texts(cameras.getWindow().getDecorView()).contains("画面1：未连接"));
		WifiCameraActivity list = cameraList(cameras);
		View screen = list.getWindow().getDecorView();
		// An empty list shows its placeholder before anything is added.
		waitForText(list, "暂无摄像头");

		list.findViewById(R.id.add_wifi_btn).performClick();
		choose(WifiDeviceDialog.class, "手动添加");
		View form = dialog(WifiDeviceAddDialog.class);
		type(form, R.id.device_name_edit, "门口");
		type(form, R.id.ip_edit, "127.0.0.1");
		type(form, R.id.port_edit, "34567");
		type(form, R.id.username_edit, "admin");
		assertTrue(tap(form, "保存"));
		waitForText(list, "门口");
		assertEquals("保存成功！", ShadowToast.getTextOfLatestToast());
		assertTrue(texts(screen).containsAll(Arrays.asList("127.0.0.1:34567", "家庭模式")));

		// Tapping a row finishes the list and starts the cameras screen for the chosen camera;
		// newIntent hands that intent to the existing screen instead of building a second one.
		assertTrue(tap(screen, "门口"));
		assertTrue(list.isFinishing());
		demo.newIntent(shadowOf(list).getNextStartedActivity());
		waitForText(cameras, "画面1：门口播放中......");
		assertEquals(View.VISIBLE, cameras.findViewById(R.id.stop_one).getVisibility());
	}

	@Test
	public void aLanSearchListsTheCamerasAndSavesThePickedOneInHomeMode() {
		WifiCameraActivity list = cameraList(openCameras());
		list.findViewById(R.id.add_wifi_btn).performClick();
		choose(WifiDeviceDialog.class, "自动搜索(只支持局域网)");
		View found = dialog(WifiDeviceSearchDialog.class);
		ListView rows = (ListView) found.findViewById(R.id.listview);
		// Row 1 holds the second camera of the property, with its address and name on two lines.
		assertEquals("127.0.0.2\ncam2", row(rows, 1, R.id.textView1));
		assertEquals("未添加", row(rows, 1, R.id.add));
		// The item click is made directly, because these rows are measured too narrow to be tapped
		// by text.
		rows.performItemClick(rows.getChildAt(1), 1, 1);
		assertTrue(texts(dialog(WifiDeviceSearchDialog.SelectModeDialog.class)).contains("云模式"));
		choose(WifiDeviceSearchDialog.SelectModeDialog.class, "家庭模式");
		waitForText(list, "127.0.0.2");
		assertEquals("保存成功！", ShadowToast.getTextOfLatestToast());

		// The saved record has connection 0, port 34567, user admin and an empty password, not the
		// user the search found.
		WifiDeviceInfo camera = saved().get(0);
		assertEquals(0, camera.getConnection());
		assertEquals(34567, camera.getPort());
		assertEquals("admin", camera.getUserName());
		assertEquals("", camera.getPassword());
	}

	@Test
	public void aCameraIsRenamedAndThenDeletedFromItsLongPressMenu() {
		save("门口", 2, "", "127.0.0.1", "admin", "");
		WifiCameraActivity list = cameraList(openCameras());
		ListView rows = (ListView) list.findViewById(R.id.device_listview);
		waitForText(list, "门口");
		// The long-click listener is called directly, as a long press on row 0 would call it.
		rows.getOnItemLongClickListener().onItemLongClick(rows, rows.getChildAt(0), 0, 0);
		choose(WifiDeviceOperateDialog.class, "编辑设备");
		View form = dialog(WifiDeviceAddDialog.class);
		assertEquals("127.0.0.1", ((EditText) form.findViewById(R.id.ip_edit)).getText().toString());
		type(form, R.id.device_name_edit, "后院");
		assertTrue(tap(form, "保存"));
		waitForText(list, "后院");
		// Editing replaces the record rather than adding a second one.
		assertEquals(1, saved().size());

		rows.getOnItemLongClickListener().onItemLongClick(rows, rows.getChildAt(0), 0, 0);
		choose(WifiDeviceOperateDialog.class, "删除设备");
		waitForText(list, "暂无摄像头");
		assertTrue(saved().isEmpty());
	}

	@Test
	public void aCameraPickedForAnEmptyWindowPlaysTurnsFullScreenAndStops() {
		save("门口", 2, "", "127.0.0.1", "admin", "");
		DemoMainActivity cameras = openCameras();
		// A double tap on the empty second window opens the camera picker for it.
		tapWindow(cameras.findViewById(R.id.vv2), 2);
		choose(WifiDeviceListDialog.class, "门口");
		waitForText(cameras, "画面2：门口播放中......");
		View screen = cameras.getWindow().getDecorView();
		assertTrue(tap(screen, "暂停"));
		assertTrue(tap(screen, "播放"));

		// a single tap selects the window that the arrows turn, a double tap makes it full screen
		tapWindow(cameras.findViewById(R.id.vv2), 1);
		tapWindow(cameras.findViewById(R.id.vv2), 2);
		// Full screen hides the first window's layout and shows the arrows.
		assertEquals(View.GONE, cameras.findViewById(R.id.vv1_layout).getVisibility());
		View up = cameras.findViewById(R.id.up);
		assertEquals(View.VISIBLE, up.getVisibility());
		for (int arrow : new int[] {R.id.up, R.id.left_up, R.id.right_up, R.id.left, R.id.right, R.id.left_down,
				R.id.down, R.id.right_down}) {
			// Each press must give exactly two SDK calls: the command and then its stop.
			int from = sdk.calls.size();
			press(cameras.findViewById(arrow));
			assertEquals(2, sdk.calls.size() - from);
			assertEquals(sdk.calls.get(from) + " stop", sdk.calls.get(from + 1));
		}
		cameras.findViewById(R.id.stop_two).performClick();
		// One login, eight arrows of two calls each and one logout make 18 entries. The first
		// arrow sends command 0, and indexes 16 and 17 hold the last arrow's stop (command 7) and
		// the logout.
		assertEquals(Arrays.asList("login 1", "ptz 1 0", "ptz 1 0 stop"), sdk.calls.subList(0, 3));
		assertEquals(Arrays.asList("ptz 1 7 stop", "logout 1"), sdk.calls.subList(16, sdk.calls.size()));
		assertTrue(texts(screen).contains("画面2：未连接"));
		assertEquals(View.GONE, up.getVisibility());
	}

	@Test
	public void theModeASearchedCameraIsSavedInDecidesHowItLogsIn() {
		// cam2 has its own user, which home mode does not keep: saved as the search saves it
		save("127.0.0.2", 0, "cam2", "127.0.0.2", "admin", "");
		// The record written above is in home mode but carries the user admin.
		WifiCameraActivity list = cameraList(openCameras());
		waitForText(list, "127.0.0.2");
		assertTrue(tap(list.getWindow().getDecorView(), "127.0.0.2"));
		demo.newIntent(shadowOf(list).getNextStartedActivity());
		// Picking that record reports a failed connection in window 1.
		waitForText(demo.get(), "画面1：连接失败，请检查设备及网络是否正常！");

		list = cameraList(demo.get());
		list.findViewById(R.id.add_wifi_btn).performClick();
		choose(WifiDeviceDialog.class, "自动搜索(只支持局域网)");
		ListView rows = (ListView) dialog(WifiDeviceSearchDialog.class).findViewById(R.id.listview);
		// The row's status differs from the plain 未添加 of the search test, because this camera is
		// already saved in home mode.
		assertEquals("云模式未添加", row(rows, 1, R.id.add));
		rows.performItemClick(rows.getChildAt(1), 1, 1);
		// For a camera saved in one mode, the mode dialog offers only the other mode.
		assertFalse(texts(dialog(WifiDeviceSearchDialog.SelectModeDialog.class)).contains("家庭模式"));
		choose(WifiDeviceSearchDialog.SelectModeDialog.class, "云模式");
		waitForText(list, "云模式");
		ListView cameras = (ListView) list.findViewById(R.id.device_listview);
		cameras.getOnItemLongClickListener().onItemLongClick(cameras, cameras.getChildAt(0), 0, 0);
		choose(WifiDeviceOperateDialog.class, "编辑设备");
		View form = dialog(WifiDeviceAddDialog.class);
		// A cloud-mode record is edited by serial number, so the address fields are hidden.
		assertEquals(View.VISIBLE, form.findViewById(R.id.serial_no_layout).getVisibility());
		assertEquals(View.GONE, form.findViewById(R.id.ip_layout).getVisibility());
		assertEquals("cam2", ((EditText) form.findViewById(R.id.serial_no_edit)).getText().toString());
		assertTrue(tap(form, "取消"));
		assertTrue(tap(list.getWindow().getDecorView(), "cam2"));
		demo.newIntent(shadowOf(list).getNextStartedActivity());
		waitForText(demo.get(), "画面1：cam2播放中......");

		// the home-mode camera picked after it logs in in home mode again
		list = cameraList(demo.get());
		waitForText(list, "127.0.0.2");
		assertTrue(tap(list.getWindow().getDecorView(), "127.0.0.2"));
		demo.newIntent(shadowOf(list).getNextStartedActivity());
		// Three logins in turn: home, cloud, then home again, with socket styles 0, 2 and 0.
		waitFor(() -> sdk.styles.size() == 3);
		assertEquals(Arrays.asList(0, 2, 0), sdk.styles);
	}

	@Test
	public void aCameraWithNoVideoIsReportedAndAScreenLeftWhileLoggingInLogsOut() {
		save("门口", 2, "", "127.0.0.1", "admin", "");
		DemoMainActivity cameras = openCameras();
		sdk.noVideo = true;
		tapWindow(cameras.findViewById(R.id.vv2), 2);
		choose(WifiDeviceListDialog.class, "门口");
		// With no play handle, window 2 reports a failed connection.
		waitForText(cameras, "画面2：连接失败，请检查设备及网络是否正常！");
		assertEquals(View.GONE, cameras.findViewById(R.id.stop_two).getVisibility());
		// A failed window keeps no channel info under key "1".
		assertNull(SharedPreferencesUtil.readWifiChanelInfo(cameras, "1"));
		// The login that got no video is logged out at once.
		assertEquals(Arrays.asList("login 1", "logout 1"), sdk.calls);
		assertTrue(sdk.video.isEmpty());

		// the window takes the camera again, and the screen is left before the camera answers
		sdk.noVideo = false;
		// From here, logins wait until held is cleared.
		sdk.held = true;
		tapWindow(cameras.findViewById(R.id.vv2), 2);
		choose(WifiDeviceListDialog.class, "门口");
		cameras.findViewById(R.id.btn_back).performClick();
		// The screen is destroyed while its login is still held.
		demo.pause().stop().destroy();
		sdk.held = false;
		// Once released, the late login (id 2) is logged out instead of being played.
		waitFor(() -> sdk.calls.contains("logout 2"));
		assertTrue(sdk.video.isEmpty());
	}

	@Test
	public void theLiveViewLeftStopsItsVideoAndLogsOut() {
		save("门口", 2, "", "127.0.0.1", "admin", "");
		// Opens the detail screen directly, with the saved record as its extra.
		Intent intent = new Intent(app, WifiCameraDetailActivity.class).putExtra("device_info", saved().get(0));
		ActivityController<WifiCameraDetailActivity> live = Robolectric.buildActivity(WifiCameraDetailActivity.class,
				intent).setup();
		// Waits until exactly one play has started.
		waitFor(() -> sdk.video.size() == 1);
		live.get().findViewById(R.id.btn_back).performClick();
		live.pause().stop().destroy();
		// Leaving stops the play it started and logs that camera out.
		assertEquals(Arrays.asList("play 2", "stop 2"), sdk.video);
		assertEquals(Arrays.asList("login 1", "logout 1"), sdk.calls);

		// left before the camera answers
		sdk.held = true;
		// The same intent again, now with the login held.
		live = Robolectric.buildActivity(WifiCameraDetailActivity.class, intent).setup();
		live.get().findViewById(R.id.btn_back).performClick();
		live.pause().stop().destroy();
		sdk.held = false;
		// The held login ends in a logout, and no new play is recorded.
		waitFor(() -> sdk.calls.contains("logout 3"));
		assertEquals(Arrays.asList("play 2", "stop 2"), sdk.video);
	}

	@Test
	public void aTakenNameAnOverlongNumberAndAnEmptySearchAreRefused() {
		save("门口", 2, "", "127.0.0.1", "admin", "");
		WifiCameraActivity list = cameraList(openCameras());
		list.findViewById(R.id.add_wifi_btn).performClick();
		choose(WifiDeviceDialog.class, "手动添加");
		View form = dialog(WifiDeviceAddDialog.class);
		type(form, R.id.device_name_edit, "门口");
		type(form, R.id.ip_edit, "127.0.0.2");
		assertTrue(tap(form, "保存"));
		waitFor(() -> "设备名称已经存在，请重新填写！".equals(ShadowToast.getTextOfLatestToast()));
		// A refused save leaves the form open and the database unchanged.
		assertNotNull(shown(WifiDeviceAddDialog.class));
		assertEquals(1, saved().size());
		type(form, R.id.device_name_edit, "后院");
		// Each number field in turn gets an overlong value and is cleared afterwards, so only one
		// field is wrong per save.
		for (int field : new int[] {R.id.port_edit, R.id.max_channel_edit}) {
			type(form, field, "99999999999");
			// Resetting first keeps the wait from matching the toast of the previous field.
			ShadowToast.reset();
			assertTrue(tap(form, "保存"));
			waitFor(() -> "保存失败，请重试!".equals(ShadowToast.getTextOfLatestToast()));
			assertNotNull(shown(WifiDeviceAddDialog.class));
			type(form, field, "");
		}
		assertEquals(1, saved().size());

		// An empty camera property makes the search find nothing.
		System.setProperty("xm.cameras", "");
		// The form left open by the refusals is closed before the search.
		shown(WifiDeviceAddDialog.class).dismiss();
		list.findViewById(R.id.add_wifi_btn).performClick();
		choose(WifiDeviceDialog.class, "自动搜索(只支持局域网)");
		waitFor(() -> "未搜到到wifi摄像头".equals(ShadowToast.getTextOfLatestToast()));
		// An empty search shows only the toast, with no result dialog.
		assertNull(shown(WifiDeviceSearchDialog.class));
	}

	@Test
	public void aWindowFilledBySingleTapsIsRestoredWhenTheScreenOpensAgain() {
		save("门口", 2, "", "127.0.0.1", "admin", "");
		DemoMainActivity cameras = openCameras();
		// the first tap selects the third window, the second opens the list for it
		tapWindow(cameras.findViewById(R.id.vv3), 1);
		// After the first single tap, no picker is shown.
		assertNull(shown(WifiDeviceListDialog.class));
		tapWindow(cameras.findViewById(R.id.vv3), 1);
		choose(WifiDeviceListDialog.class, "门口");
		waitForText(cameras, "画面3：门口播放中......");

		// Back finishes the screen, and the controller is destroyed before the screen is opened
		// again.
		cameras.findViewById(R.id.btn_back).performClick();
		assertTrue(cameras.isFinishing());
		demo.pause().stop().destroy();
		// main is still set, so this call skips the login.
		cameras = openCameras();
		// The picked camera comes back in window 3, while window 1 stays unconnected.
		waitForText(cameras, "画面3：门口播放中......");
		assertTrue(texts(cameras.getWindow().getDecorView()).contains("画面1：未连接"));
	}
}
