/*
 * Drives the device page through its widgets and compares what the rows and dialogs show with the
 * device JSON the gateway keeps. Each test first sets home, usually through openDevices, which
 * logs in, runs KeepConnectService, waits for its push connection and opens the page. The helpers
 * find rows by their text, tap icons and dialog cells, and send touch events to the cover flow and
 * the seek bars. Tests that hold the gateway's monitor keep its answers back, so UI steps happen
 * while requests are still pending, and settle() lets the late replies land.
 */
package com.dravitia;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TabHost;

import com.dravitia.activity.InductorDeviceActionEditActivity;
import com.dravitia.activity.MainAct;
import com.dravitia.dialog.CallSceneDialogListener;
import com.dravitia.dialog.DeviceViewDialog_old;
import com.dravitia.model.Device;
import com.dravitia.service.KeepConnectService;
import com.dravitia.utils.Constants;
import com.dravitia.utils.DataUtils;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;

import standin.gateway.StandInGateway;

/**
 * The device page (DeviceControllerFragment's tabs, the device dialogs and the sensor
 * configuration) of the seed's admin, with the gateway's status push running. Tabs are switched with
 * setCurrentTab, as a tap on a tab does: Robolectric's TabHost shadow shows the indicators without
 * their click listeners.
 */
public class DevicesTest extends AppRun {

	/**
	 * Set by login in each test; every helper reads it, so none of them may run before the login.
	 */
	private MainAct home;

	private View screen() {
		return home.getWindow().getDecorView();
	}

	private void openDevices() {
		home = login("admin", "admin123");
		// Without this service there is no push connection, and rows would only change where the
		// app updates them itself.
		runService(KeepConnectService.class);
		waitFor(() -> gateway.pushClients() > 0);
		openMenuRow(home, "设备控制");
	}

	private void tab(int index) {
		((TabHost) home.findViewById(android.R.id.tabhost)).setCurrentTab(index);
		// Lets the tab's fragment rebuild its list before the next lookup.
		idle(300);
	}

	/** AppRun's toast(text), then 100 ms of the main looper. */
	protected static void toast(String text) {
		AppRun.toast(text);
		// The extra looper time lets the page run whatever it queued after showing the toast.
		idle(100);
	}

	private JSONObject device(int id) {
		try {
			return gateway.gateway.getDevice(id);
		} catch (JSONException e) {
			// Rethrown unchecked so that device() can be used inside assertions and waitFor
			// lambdas without a throws clause.
			throw new IllegalStateException(e);
		}
	}

	/** The row of the device list that shows this device. */
	private View row(String name) {
		// The search is limited to the tab host's list, and a failure message lists every text on
		// the screen.
		View v = find(home.findViewById(android.R.id.tabhost).findViewById(R.id.listview), name, true);
		assertNotNull(name + " not in " + texts(screen()), v);
		// Climbs from the matched text view up to the row's root view (id layout), where the icon
		// and the other texts live.
		while (v.getId() != R.id.layout) {
			v = (View) v.getParent();
		}
		return v;
	}

	private String rowText(String name) {
		return texts(row(name)).toString();
	}

	private void tapIcon(String name) {
		row(name).findViewById(R.id.img_icon).performClick();
	}

	/** The drawable resource an ImageView shows. */
	private static int icon(View image) {
		// The resource id that the drawable was created from, so icons can be compared as plain
		// ints.
		return shadowOf(((ImageView) image).getDrawable()).getCreatedFromResId();
	}

	/** Holds a finger on the device's row until the list takes it as a long press. */
	private void longPress(String name) {
		// The row's parent is the list view, which is what the shared longPress(ViewGroup, String)
		// works on.
		longPress((ViewGroup) row(name).getParent(), name);
	}

	/** The entries of the menu that a long press on the device's row opens, closed again. */
	private List<String> menuOf(String name) {
		longPress(name);
		View menu = dialog();
		List<String> entries = texts(menu);
		// Cancelling leaves the page with no dialog open, so menuOf can be called again, as the
		// polling in the sensor-menu test does.
		assertTrue(tap(menu, "取消"));
		return entries;
	}

	/** Long-presses the device's row and taps this entry of the menu it opens. */
	private void menu(String name, String entry) {
		longPress(name);
		View menu = dialog();
		assertTrue(texts(menu).toString(), tap(menu, entry));
	}

	/** Taps cover-flow items, as a finger does, until the one showing this text is selected. */
	private void flowTap(String text) {
		Gallery flow = (Gallery) home.findViewById(R.id.fun_coverflow);
		// Each pass taps the item that shows the text if the gallery has laid it out; otherwise it
		// taps the last laid-out child, which moves the flow on toward later items.
		while (flow.getSelectedView() == null || find(flow.getSelectedView(), text, true) == null) {
			View item = find(flow, text, true);
			if (item == null) {
				item = flow.getChildAt(flow.getChildCount() - 1);
			}
			int[] at = new int[2], it = new int[2];
			flow.getLocationInWindow(at);
			item.getLocationInWindow(it);
			// The centre of the item in the gallery's own coordinates: with the gallery at window
			// x 0 and a 100-wide item at window x 300, x is 300 + 50 = 350.
			float x = it[0] - at[0] + item.getWidth() / 2f, y = it[1] - at[1] + item.getHeight() / 2f;
			long t = SystemClock.uptimeMillis();
			// A down and an up at one spot 50 ms apart make a tap, which selects that item; the
			// idle lets the selection reload the list.
			flow.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
			flow.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
			idle(100);
		}
	}

	private static String names(View view, String... names) {
		StringBuilder shown = new StringBuilder();
		// The names come out in the order they are passed, not in screen order, so the expected
		// strings follow ALL's order whatever order the list shows.
		for (String name : names) {
			// A name counts only if it is found and its view has at least one text.
			if (find(view, name, true) != null && texts(find(view, name, true)).size() > 0) {
				shown.append(name).append(' ');
			}
		}
		return shown.toString().trim();
	}

	/**
	 * The names of the seed's devices, in the fixed order that names() reports them.
	 */
	private static final String[] ALL = {"客厅灯", "卧室调光", "插座", "门磁", "Q Air", "WIFI摄像头", "Q蝶"};

	@Test
	public void theThreeTabsListTheUsersDevicesAllByFunctionAndByRegion() throws Exception {
		openDevices();
		View list = home.findViewById(android.R.id.tabhost);
		assertEquals("客厅灯 卧室调光 插座 门磁 Q Air WIFI摄像头 Q蝶", names(list, ALL));
		// A row's texts are the device name, its region and one state per load.
		assertEquals(Arrays.asList("客厅灯", "客厅", "关 关 "), texts(row("客厅灯")));
		tab(1);
		// The function tab opens on the category that holds the lights; the sensor and the camera
		// show only once 安全防护 is chosen.
		assertEquals("客厅灯 卧室调光", names(list, ALL));
		flowTap("安全防护");
		assertEquals("门磁 WIFI摄像头", names(list, ALL));
		tab(2);
		// The region tab shows the devices of the region it opens on; 卧室 holds only the dimmer.
		assertEquals("客厅灯 插座 门磁 Q Air WIFI摄像头 Q蝶", names(list, ALL));
		flowTap("卧室");
		assertEquals("卧室调光", names(list, ALL));
	}

	@Test
	public void aRowIconSwitchesTheDeviceAndEveryTabShowsItsNewState() throws Exception {
		openDevices();
		// The icon before the tap, so that the switch can be seen to change it.
		int off = icon(row("客厅灯").findViewById(R.id.img_icon));
		tapIcon("客厅灯");
		// the row shows the switch at once, before the gateway's push
		assertTrue(rowText("客厅灯").contains("开"));
		assertNotEquals(off, icon(row("客厅灯").findViewById(R.id.img_icon)));
		// Only the gateway's push turns both loads to 开; the gateway's stored state then reads
		// [1,1].
		waitFor(() -> rowText("客厅灯").contains("开 开"));
		assertEquals("[1,1]", device(101).get("loadStatus").toString());
		tapIcon("卧室调光");
		// Each tap of the dimmer's icon toggles it between 100 and 0. Because "0%" is part of
		// "100%", the leading space is what tells the off state apart.
		waitFor(() -> device(102).toString().contains("\"loadStatus\":[100]") && rowText("卧室调光").contains("100%"));
		tapIcon("卧室调光");
		waitFor(() -> device(102).toString().contains("\"loadStatus\":[0]") && rowText("卧室调光").contains(" 0%"));

		tab(1);
		// The new tab shows the state that the first tab's switch left, without another tap.
		assertTrue(rowText("客厅灯").contains("开 开"));
		tapIcon("客厅灯");
		assertTrue(rowText("客厅灯").contains("关"));
		waitFor(() -> rowText("客厅灯").contains("关 关"));
		assertEquals("[0,0]", device(101).get("loadStatus").toString());

		tab(2);
		flowTap("卧室");
		tapIcon("卧室调光");
		waitFor(() -> device(102).toString().contains("\"loadStatus\":[100]") && rowText("卧室调光").contains("100%"));
		tapIcon("卧室调光");
		waitFor(() -> device(102).toString().contains("\"loadStatus\":[0]") && rowText("卧室调光").contains(" 0%"));
	}

	@Test
	public void withoutThePushARowIconsSwitchStillReachesTheHomeFavourite() throws Exception {
		// Added through another admin session before the login, so the home grid already holds 插座.
		// No push service runs in this test.
		asAnotherAdmin("AddDesktopFavorite", "{\"name\":\"插座\",\"type\":1,\"address\":103}");
		home = login("admin", "admin123");
		openMenuRow(home, "设备控制");
		tapIcon("客厅灯");
		// Lets the switch's request and its reply finish.
		settle();
		// the home page's favourites, one swipe away
		View cell = ((ViewGroup) home.findViewById(R.id.top_device_gridView)).getChildAt(0);
		// Cell 0 is 客厅灯, now showing its open icon: the device page's switch reached the home grid
		// without any push.
		assertEquals(DataUtils.getDeviceById(101, app).getOpenIcon(), icon(cell.findViewById(R.id.item_img)));
		// and a favourite's switch there reaches this page
		assertTrue(rowText("插座").contains("开"));
		openMenuRow(home, "常用功能");
		assertTrue(tap(screen(), "插座"));
		settle();
		openMenuRow(home, "设备控制");
		// The row text is also the failure message, to show what the row says instead.
		assertTrue(rowText("插座"), rowText("插座").contains("关"));
	}

	@Test
	public void leavingThePageWhileEachTabsRequestRunsKeepsTheAppAndTheChanges() throws Exception {
		openDevices();
		// Every tap inside the block sends a request that is answered only after the page has been
		// left for 报警信息, one request from each tab.
		synchronized (gateway.gateway) { // the gateway answers once the page is left
			tapIcon("门磁");
			tab(1);
			tapIcon("客厅灯");
			tab(2);
			flowTap("卧室");
			tapIcon("卧室调光");
			openMenuRow(home, "报警信息");
		}
		settle();
		openMenuRow(home, "设备控制");
		// The late replies still reached the devices' state, so the reopened page shows all three
		// changes.
		waitFor(() -> rowText("门磁").contains("撤防") && rowText("客厅灯").contains("开 开")
				&& rowText("卧室调光").contains("100%"));
	}

	@Test
	public void aRegionOrCategoryChosenWhileADimmerSwitchesLeavesTheOtherDevicesAlone() throws Exception {
		openDevices();
		tab(2);
		flowTap("卧室");
		// The dimmer's reply comes only after 客厅 is shown; the 客厅灯 row checked afterwards must
		// keep its own states.
		synchronized (gateway.gateway) { // the gateway answers once another region is shown
			tapIcon("卧室调光");
			flowTap("客厅");
		}
		settle();
		assertEquals(Arrays.asList("客厅灯", "客厅", "关 关 "), texts(row("客厅灯")));
		tab(1);
		// The same in the function tab: the dimmer's reply comes while 电器控制 is shown.
		synchronized (gateway.gateway) {
			tapIcon("卧室调光");
			flowTap("电器控制");
		}
		settle();
		assertFalse(rowText("Q蝶").contains("关")); // second there, as 卧室调光 was among the lights
	}

	@Test
	public void theDeviceDialogSwitchesOneLoadOrAllAndItsBarDims() throws Exception {
		openDevices();
		// Tapping the name, not the icon, opens the device dialog.
		assertTrue(tap(screen(), "客厅灯"));
		View loads = dialog();
		assertTrue(tap(loads, "主灯"));
		// With one load on, the dialog offers 全关; once all loads are off it offers 全开 again.
		waitFor(() -> texts(loads).contains("全关"));
		assertEquals("[1,0]", device(101).get("loadStatus").toString());
		assertTrue(tap(loads, "全关"));
		waitFor(() -> texts(loads).contains("全开"));
		assertEquals("[0,0]", device(101).get("loadStatus").toString());
		loads.findViewById(R.id.cancelbut).performClick();

		assertTrue(tap(screen(), "卧室调光"));
		View dimmer = dialog();
		// Child 0 of the label's parent is the bar; the label reads "调光  0%" at zero and "调光 40%"
		// at 40, so lookups use the exact spacing.
		drag(bar(dimmer, "调光  0%", 0), 0.4f);
		assertTrue(texts(dimmer).contains("调光 40%"));
		waitFor(() -> device(102).toString().contains("\"loadStatus\":[40]"));
		dimmer.findViewById(R.id.cancelbut).performClick();
		// The row catches up after the dialog closes.
		waitFor(() -> rowText("卧室调光").contains("40%"));
	}

	/** The seek bar that is this child of the parent of the text shown. */
	private static SeekBar bar(View dialog, String text, int child) {
		return (SeekBar) ((ViewGroup) find(dialog, text, true).getParent()).getChildAt(child);
	}

	/** Presses a finger on the bar at this share of its track and lifts it there. */
	private static void drag(SeekBar bar, float at) {
		// Maps the share onto the track between the paddings: with width 200 and paddings of 10, a
		// share of 0.4 gives x = 10 + 180 × 0.4 = 82.
		float x = bar.getPaddingLeft() + (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight()) * at;
		long t = SystemClock.uptimeMillis();
		// A down and an up at the same x, halfway down the bar, set the progress there as a tap
		// does.
		bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, bar.getHeight() / 2f, 0));
		bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, bar.getHeight() / 2f, 0));
	}

	private Device userDevice(int id) {
		// Looks the device up in the app's own list, whose objects the dialogs change, and fails
		// with the id if it is absent.
		for (Device d : app.getSystemSettingRelated().getUserDevices()) {
			if (d.getId() == id) {
				return d;
			}
		}
		throw new AssertionError(id);
	}

	/** A listener that keeps the device that a closed dialog passes on. */
	private static CallSceneDialogListener keep(Device[] closed) {
		// Only updateDevice stores anything: the device that the dialog passes on replaces
		// closed[0], which the test then reads.
		return new CallSceneDialogListener() {
			public void executeSystem(int actionType) {
			}

			public void updateDevice(Device device) {
				closed[0] = device;
			}

			public void deleteUserDeviceAfter(Device device) {
			}
		};
	}

	@Test
	public void eachBarOfATwoLoadDimmerDimsItsOwnLoadAndAClosedDialogStopsRedrawing() throws Exception {
		// the stand-in again, its dimmer 卧室调光 with a second load, 夜灯
		JSONObject seed = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/gateway/seed.json")), "UTF-8"));
		seed.getJSONArray("devices").getJSONObject(1).put("loadStatus", new JSONArray("[0,0]"))
				.put("loadName", new JSONArray("[\"调光\",\"夜灯\"]"));
		File file = File.createTempFile("seed", ".json");
		file.deleteOnExit();
		Files.write(file.toPath(), seed.toString().getBytes("UTF-8"));
		// The running gateway is stopped first so that the one started from the new file takes its
		// place.
		gateway.stop();
		gateway = StandInGateway.start(file.getPath());
		openDevices();
		assertTrue(tap(screen(), "卧室调光"));
		View dimmer = dialog();
		drag(bar(dimmer, "夜灯  0%", 0), 0.4f);
		// Only the second entry changes: the 夜灯 bar dims its own load.
		waitFor(() -> device(102).toString().contains("\"loadStatus\":[0,40]"));
		assertTrue(tap(dimmer, "关闭"));

		// the old device dialog, which no screen opens now: a bar and a switch per load
		Device[] closed = new Device[1];
		new DeviceViewDialog_old(home, userDevice(102), keep(closed)).show();
		View old = dialog();
		// Child 1 of bodyVG is the second load's cell, and child 1 of that cell is its bar.
		drag((SeekBar) ((ViewGroup) ((ViewGroup) old.findViewById(R.id.bodyVG)).getChildAt(1)).getChildAt(1), 0.7f);
		waitFor(() -> device(102).toString().contains("\"loadStatus\":[0,70]"));
		// Load numbers start at 1, so load 1 at 30 sets the first entry: [0,70] becomes [30,70].
		asAnotherAdmin("UpdateDeviceStatus", "{\"id\":102,\"type\":5,\"load\":1,\"status\":30}");
		waitFor(() -> texts(old).contains("调光  30%"));
		// The dialog closed earlier no longer redraws.
		assertNull(find(dimmer, "调光  30%", true));
		((ViewGroup) find(old, "夜灯  70%", true).getParent()).getChildAt(0).performClick();
		waitFor(() -> texts(old).contains("夜灯  0%"));
		assertTrue(tap(old, "关闭"));
		// The device passed on at closing holds both loads as this dialog last showed them.
		assertArrayEquals(new int[] {30, 0}, closed[0].getLoadStatus());
		asAnotherAdmin("UpdateDeviceStatus", "{\"id\":102,\"type\":5,\"load\":1,\"status\":50}");
		waitFor(() -> rowText("卧室调光").contains("50%"));
		// Once this dialog is closed it stops redrawing as well, while the row still follows the
		// push.
		assertNull(find(old, "调光  50%", true));
	}

	@Test
	public void theOldDeviceDialogPassesOnTheArmStateThatItSet() throws Exception {
		// No push service runs here, so the dialog's own request is what changes the sensor object
		// from the app's list.
		home = login("admin", "admin123");
		Device sensor = userDevice(201);
		Device[] closed = new Device[1];
		new DeviceViewDialog_old(home, sensor, keep(closed)).show();
		View dialog = dialog();
		((ViewGroup) find(dialog, "门磁  布防", true).getParent()).getChildAt(0).performClick();
		waitFor(() -> sensor.getArmed() == 0);
		assertTrue(tap(dialog, "关闭"));
		// The device passed on carries the disarmed state name.
		assertArrayEquals(new String[] {"撤防"}, closed[0].getStatusName());
	}

	@Test
	public void aSensorIsDisarmedFromItsRowAndArmedFromItsDialog() throws Exception {
		openDevices();
		// A sensor's row icon disarms it; its dialog, opened by tapping the name, arms it again.
		tapIcon("门磁");
		waitFor(() -> rowText("门磁").contains("撤防"));
		assertEquals(0, device(201).optInt("armed"));

		assertTrue(tap(screen(), "门磁"));
		View sensor = dialog();
		// The dialog shows one cell, name and arm state, and the close button.
		assertEquals(Arrays.asList("门磁  撤防", "关闭"), texts(sensor));
		((ViewGroup) find(sensor, "门磁  撤防", true).getParent()).getChildAt(0).performClick();
		waitFor(() -> texts(sensor).contains("门磁  布防"));
		assertEquals(1, device(201).optInt("armed"));
		sensor.findViewById(R.id.cancelbut).performClick();
		idle(100);
		// After the dialog closes, the row already shows the armed state.
		assertTrue(rowText("门磁").contains("布防"));
	}

	@Test
	public void editingADeviceRenamesItAndMovesItToAnotherRegion() throws Exception {
		openDevices();
		menu("插座", "编辑设备");
		View edit = dialog();
		((EditText) edit.findViewById(R.id.device_name)).setText("");
		// An empty name is refused with a toast before anything is sent.
		assertTrue(tap(edit, "保存"));
		toast("请输入设备名称!");

		((EditText) edit.findViewById(R.id.device_name)).setText("台灯插座");
		saveFailsUnanswered(() -> assertTrue(tap(edit, "保存")));
		// After the failed save the dialog stays open, and neither the gateway nor the app's
		// device list took the new name.
		assertTrue(edit.isShown());
		assertEquals("插座", device(103).optString("name"));
		assertTrue(app.getSystemSettingRelated().getUserDevices().stream().anyMatch(d -> d.getName().equals("插座")));
		// The region field opens a popup of the regions; the name typed before is still in the
		// field.
		edit.findViewById(R.id.area_name).performClick();
		idle(100);
		assertTrue(tap(shadowOf(app).getLatestPopupWindow().getContentView(), "卧室"));
		assertTrue(tap(edit, "保存"));
		toast("保存成功");
		waitFor(() -> find(screen(), "台灯插座", true) != null);
		assertEquals(Arrays.asList("台灯插座", "卧室"), texts(row("台灯插座")).subList(0, 2));
		assertEquals("台灯插座", device(103).optString("name"));
		// The move stores 卧室's id, 2, as the device's region.
		assertEquals(2, device(103).optInt("region"));
	}

	/** Runs the save with the gateway's address at a port where nothing answers, up to its toast. */
	private void saveFailsUnanswered(Runnable save) {
		Constants.HttpHost.setHttpHost(app, "127.0.0.1", "8201");
		// The host goes back to the working port only after the failure toast has been seen.
		save.run();
		toast("保存失败");
		Constants.HttpHost.setHttpHost(app, "127.0.0.1", "8200");
	}

	/** Long-presses the cell of a load in the open device dialog and taps this entry. */
	private void loadMenu(View dialog, String load, String entry) {
		((View) find(dialog, load, true).getParent()).performLongClick();
		View menu = dialog();
		assertTrue(texts(menu).toString(), tap(menu, entry));
	}

	@Test
	public void aLoadIsRenamedFromItsCellInTheDeviceDialog() throws Exception {
		openDevices();
		assertTrue(tap(screen(), "客厅灯"));
		loadMenu(dialog(), "主灯", "编辑回路");
		View edit = dialog();
		((EditText) edit.findViewById(R.id.scene_name)).setText("");
		assertTrue(tap(edit, "保存"));
		toast("请输入名称!");

		((EditText) edit.findViewById(R.id.scene_name)).setText("吊灯");
		// The rename is then made again from a dialog opened anew, and the stored names show only
		// that second save.
		saveFailsUnanswered(() -> assertTrue(tap(edit, "保存")));
		assertTrue(tap(screen(), "客厅灯"));
		loadMenu(dialog(), "主灯", "编辑回路");
		View again = dialog();
		((EditText) again.findViewById(R.id.scene_name)).setText("吊灯");
		assertTrue(tap(again, "保存"));
		waitFor(() -> device(101).toString().contains("\"loadName\":[\"吊灯\",\"筒灯\"]"));
		assertTrue(tap(screen(), "客厅灯"));
		// The dialog lists the loads, then 全开 and 关闭.
		assertEquals(Arrays.asList("吊灯", "筒灯", "全开", "关闭"), texts(dialog()));
	}

	@Test
	public void aKeyAndThePanelCellRunTheGlobalScenesBoundToThem() throws Exception {
		openDevices();
		assertTrue(tap(screen(), "客厅灯"));
		// Binds the 主灯 key to the custom scene 观影.
		loadMenu(dialog(), "主灯", "启用全局场景");
		assertTrue(tap(dialog(), "自定义场景"));
		assertTrue(tap(dialog(), "观影"));
		toast("全局场景启用成功");
		assertTrue(tap(screen(), "客厅灯"));
		View loads = dialog();
		assertTrue(tap(loads, "主灯")); // 观影 dims 卧室调光 to 30
		waitFor(() -> device(102).toString().contains("\"loadStatus\":[30]"));
		// A bound key runs its scene instead of switching its own load, so 客厅灯 stays off.
		assertEquals("[0,0]", device(101).get("loadStatus").toString());

		// Long-pressing 全开 binds the panel cell, here to the system scene 离家.
		loadMenu(loads, "全开", "启用全局场景");
		assertTrue(tap(dialog(), "系统场景"));
		assertTrue(tap(dialog(), "离家"));
		toast("全局场景启用成功");
		assertTrue(tap(screen(), "客厅灯"));
		assertTrue(tap(dialog(), "全开")); // 离家 switches 卧室调光 off and arms 门磁
		waitFor(() -> device(102).toString().contains("\"loadStatus\":[0]"));
		assertEquals("[0,0]", device(101).get("loadStatus").toString());
	}

	@Test
	public void bindingASceneThatTheGatewayNoLongerHasFailsAndWithNoScenesThePickersSaySo() throws Exception {
		openDevices();
		// Scene 10 is deleted at the gateway while the app still lists 观影, so binding it fails.
		asAnotherAdmin("DeleteUserSceneSetting", "{\"id\":10}");
		assertTrue(tap(screen(), "客厅灯"));
		loadMenu(dialog(), "主灯", "启用全局场景");
		assertTrue(tap(dialog(), "自定义场景"));
		assertTrue(tap(dialog(), "观影"));
		toast("全局场景启用失败");

		// With the app's scene lists cleared, each picker shows "暂无" followed by its kind.
		app.getSystemSettingRelated().setUserSceneList(null);
		app.getSystemSettingRelated().setSystemSceneList(null);
		for (String kind : new String[] {"自定义场景", "系统场景"}) {
			assertTrue(tap(screen(), "客厅灯"));
			loadMenu(dialog(), "主灯", "启用全局场景");
			assertTrue(tap(dialog(), kind));
			assertTrue(texts(dialog()).contains("暂无" + kind));
			assertTrue(tap(dialog(), "取消"));
		}
	}

	@Test
	public void restoringAKeyUnbindsItsSceneAndTheKeySwitchesItsLoadAgain() throws Exception {
		// The key is bound before the login, so the app starts with the binding.
		asAnotherAdmin("SwitchToGlobalScene", "{\"id\":101,\"key\":1,\"actionType\":\"3\",\"scene\":\"10\"}");
		openDevices();
		assertTrue(tap(screen(), "客厅灯"));
		loadMenu(dialog(), "主灯", "恢复初始功能");
		toast("初始功能恢复成功");
		assertTrue(tap(screen(), "客厅灯"));
		assertTrue(tap(dialog(), "主灯"));
		waitFor(() -> device(101).toString().contains("\"loadStatus\":[1,0]"));
		// The dimmer is untouched, so the scene no longer runs from the key.
		assertEquals("[0]", device(102).get("loadStatus").toString());
	}

	@Test
	public void aRemovedDeviceLeavesTheUsersDevicesInEveryTab() throws Exception {
		openDevices();
		menu("门磁", "删除设备");
		waitFor(() -> find(screen(), "门磁", true) == null);
		// The gateway's user settings no longer mention the device.
		assertFalse(gateway.gateway.settings().get("userDevices").toString().contains("201"));
		tab(1);
		flowTap("安全防护");
		assertEquals("WIFI摄像头", names(home.findViewById(android.R.id.tabhost), ALL));
	}

	@Test
	public void aSensorsMenuDisablesItsTriggerAndEnablesItsReleaseWhichALightsMenuLacks() throws Exception {
		openDevices();
		// A light's menu has no trigger or release entries.
		assertEquals(Arrays.asList("请选择操作类型！", "创建常用快捷", "编辑设备", "删除设备", "取消"), menuOf("客厅灯"));

		// Each entry's label states the current setting and what a tap does; after the tap the
		// label flips.
		menu("门磁", "触发动作启用,点击禁用");
		toast("感应器更新成功");
		assertEquals(0, device(201).optInt("triggerEnabled"));
		menu("门磁", "恢复动作禁用,点击启用");
		toast("感应器更新成功");
		assertEquals(1, device(201).optInt("releaseEnabled"));
		// the gateway's pushes of both changes may come after the second toast
		waitFor(() -> menuOf("门磁").equals(Arrays.asList("请选择操作类型！", "创建常用快捷", "触发动作禁用,点击启用",
				"恢复动作启用,点击禁用", "配置恢复动作", "编辑设备", "删除设备", "取消")));
	}

	/** Opens the sensor's device actions, trigger or release, from its menu. */
	private InductorDeviceActionEditActivity actions(String entry) {
		// The menu entry opens a dialog whose 配置设备动作 entry starts the action editor; next()
		// returns that activity.
		menu("门磁", entry);
		assertTrue(tap(dialog(), "配置设备动作"));
		return next(home, InductorDeviceActionEditActivity.class);
	}

	private static void check(View list, String name, int button) {
		((View) find(list, name, true).getParent()).findViewById(button).performClick();
		idle(100);
	}

	@Test
	public void aSensorsTriggerActionsAreSavedPerLoadAndRunWhenItTriggers() throws Exception {
		openDevices();
		InductorDeviceActionEditActivity edit = actions("配置触发动作");
		View list = edit.findViewById(R.id.listview);
		// 插座 is checked and 筒灯 set to close. The device-wide entry preselected for 客厅灯 becomes one
		// entry per load: load 1 on, load 2 off. The entries are saved sorted by device and load.
		check(list, "插座", R.id.cb);
		check(list, "筒灯", R.id.close);
		assertTrue(tap(edit.getWindow().getDecorView(), "保存"));
		toast("保存成功");
		assertTrue(edit.isFinishing());
		assertEquals("[{\"device\":101,\"load\":1,\"action\":1,\"armed\":null,\"delay\":0},"
				+ "{\"device\":101,\"load\":2,\"action\":0,\"armed\":null,\"delay\":0},"
				+ "{\"device\":103,\"load\":1,\"action\":1,\"armed\":null,\"delay\":0}]",
				device(201).get("triggerActions").toString());

		// Triggering the sensor runs the saved actions: 主灯 on and 筒灯 off.
		gateway.gateway.sensor(201, 1);
		waitFor(() -> rowText("客厅灯").contains("开 关"));
	}

	@Test
	public void actionsOfEveryLoadOfADeviceAreSavedAsOneAndNoneSelectedClearsThem() throws Exception {
		openDevices();
		InductorDeviceActionEditActivity edit = actions("配置触发动作");
		assertTrue(tap(edit.getWindow().getDecorView(), "保存"));
		toast("保存成功");
		// With nothing touched, the preselected 客厅灯 is saved as one entry with load 0, covering
		// all its loads.
		assertEquals("[{\"device\":101,\"load\":0,\"action\":1,\"armed\":null,\"delay\":0}]",
				device(201).get("triggerActions").toString());

		edit = actions("配置触发动作");
		// Unchecking 客厅灯 leaves no action, which the gateway stores as null.
		check(edit.findViewById(R.id.listview), "客厅灯", R.id.cb);
		assertTrue(tap(edit.getWindow().getDecorView(), "保存"));
		toast("保存成功");
		assertTrue(device(201).isNull("triggerActions"));
	}

	@Test
	public void aSensorsTriggerAndReleaseScenesAreChosenFromTheScenesList() throws Exception {
		// The release is enabled before the login so the menu offers 配置恢复动作.
		asAnotherAdmin("EnableRelease", "{\"id\":201}");
		openDevices();
		menu("门磁", "配置触发动作");
		assertTrue(tap(dialog(), "配置场景动作"));
		View scenes = dialog();
		assertEquals(Arrays.asList("请选择触发动作场景", "回家", "离家", "观影", "取消", "保存"), texts(scenes));
		assertTrue(tap(scenes, "保存"));
		// Saving with no scene chosen is refused.
		toast("请选择触发器配置的场景！");
		check(scenes, "观影", R.id.radio_btn);
		assertTrue(tap(scenes, "保存"));
		toast("感应器场景配置成功");
		// Choosing 观影 stores actionType 3 with scene 10, and the release choice 离家 stores 2 with
		// scene 2.
		assertEquals(3, device(201).optInt("actionType"));
		assertEquals(10, device(201).optInt("triggerScene"));

		menu("门磁", "配置恢复动作");
		assertTrue(tap(dialog(), "配置场景动作"));
		scenes = dialog();
		check(scenes, "离家", R.id.radio_btn);
		assertTrue(tap(scenes, "保存"));
		toast("感应器场景配置成功");
		assertEquals(2, device(201).optInt("releaseActionType"));
		assertEquals(2, device(201).optInt("releaseScene"));
	}

	@Test
	public void withNoRegionsAPushWhileTheRegionTabIsOpenKeepsTheDevices() throws Exception {
		// With both regions deleted, the region tab has nothing to choose.
		asAnotherAdmin("DeleteRegion", "{\"id\":1}");
		asAnotherAdmin("DeleteRegion", "{\"id\":2}");
		openDevices();
		tab(2);
		tapIcon("插座");
		// The row changes at once, and again when the push arrives; afterwards both tabs must
		// still list every device.
		assertTrue(rowText("插座").contains("关"));
		waitFor(() -> rowText("插座").contains("关"));
		assertEquals("客厅灯 卧室调光 插座 门磁 Q Air WIFI摄像头 Q蝶", names(home.findViewById(android.R.id.tabhost), ALL));
		tab(0);
		assertEquals("客厅灯 卧室调光 插座 门磁 Q Air WIFI摄像头 Q蝶", names(home.findViewById(android.R.id.tabhost), ALL));
	}
}
