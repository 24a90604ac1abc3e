/*
 * Drives the system setup page as admin: listing online devices and adding the checked ones,
 * removing checked user devices, networking mode bringing in a waiting device through the push
 * service, leaving the page while networking starts, and editing regions. Each step is checked
 * both on screen and in the gateway's settings JSON, through userDevices and regions. Several
 * steps idle 100 ms after a tap before reading the dialog or popup it opens.
 */
package com.dravitia;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.dravitia.activity.DeviceAreaEditActivity;
import com.dravitia.activity.DeviceSearchingActivity;
import com.dravitia.activity.MainAct;
import com.dravitia.activity.UserDeviceActivity;
import com.dravitia.service.DeviceOnlineDialogService;
import com.dravitia.service.KeepConnectService;

import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The system setup: the user's devices, networking mode and regions. */
public class SetupTest extends AppRun {

	private MainAct home;
	private View screen;

	private void openSetup(String user, String password) {
		home = login(user, password);
		screen = home.getWindow().getDecorView();
		openMenuRow(home, "系统配置");
	}

	/**
	 * Turns JSONException unchecked, so it can be called inside a waitFor lambda.
	 */
	private String regions() {
		try {
			return gateway.gateway.settings().getJSONArray("regions").toString();
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	private JSONArray userDevices() throws Exception {
		return gateway.gateway.settings().getJSONArray("userDevices");
	}

	/**
	 * Linear scan for id; getInt throws JSONException if an entry is not a number.
	 */
	private static boolean has(JSONArray ids, int id) throws Exception {
		for (int i = 0; i < ids.length(); i++) if (ids.getInt(i) == id) return true;
		return false;
	}

	@Test
	public void searchingShowsTheOnlineDevicesAndAddsTheCheckedOnesToTheUsersDevices() throws Exception {
		openSetup("admin", "admin123");
		assertTrue(tap(screen, "在线设备"));
		// Built and set up by hand so the controller is kept for driving the screen back to the
		// front later.
		ActivityController<DeviceSearchingActivity> search = Robolectric.buildActivity(DeviceSearchingActivity.class,
				shadowOf(home).getNextStartedActivity()).setup();
		View list = search.get().getWindow().getDecorView();
		// The search is done once its progress dialog is no longer showing.
		waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
		List<String> shown = texts(list);
		assertTrue(shown.toString(), shown.containsAll(List.of("客厅灯", "已添加", "温湿度")));
		// Rows marked 已添加 before the add; after it there must be exactly one more.
		long added = shown.stream().filter("已添加"::equals).count();
		assertTrue(tap(list, "温湿度"));
		assertTrue(tap(list, "保存"));
		idle(100);
		View confirm = ShadowDialog.getLatestDialog().getWindow().getDecorView();
		assertTrue(texts(confirm).contains("确认添加到用户设备？"));
		assertTrue(tap(confirm, "确认"));
		toast("添加成功");
		// The checked device, 202, is now among the gateway's user devices.
		assertTrue(has(userDevices(), 202));
		assertEquals(added + 1, texts(list).stream().filter("已添加"::equals).count());
		assertTrue(tap(list, "保存"));
		// Nothing is checked after the add, so a second save asks for a device.
		assertEquals("请选择设备", ShadowToast.getTextOfLatestToast());
		// back on the screen, it searches again and lists each device once
		search.pause().stop().restart().start().resume();
		waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
		idle(100);
		assertEquals(1, Collections.frequency(texts(list), "客厅灯"));
		assertEquals(added + 1, texts(list).stream().filter("已添加"::equals).count());
	}

	@Test
	public void theCheckedUserDevicesAreRemoved() throws Exception {
		openSetup("admin", "admin123");
		assertTrue(tap(screen, "用户设备"));
		UserDeviceActivity mine = next(home, UserDeviceActivity.class);
		View list = mine.getWindow().getDecorView();
		assertTrue(tap(list, "保存"));
		assertEquals("请选择设备", ShadowToast.getTextOfLatestToast());
		assertTrue(tap(list, "客厅灯"));
		assertTrue(tap(list, "插座"));
		assertTrue(tap(list, "保存"));
		idle(100);
		assertTrue(tap(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "确认"));
		toast("删除成功");
		// 101 and 103, the two checked, are gone and 102 is kept.
		assertFalse(has(userDevices(), 101) || has(userDevices(), 103));
		assertTrue(has(userDevices(), 102));
		idle(100);
		assertFalse(texts(list).contains("客厅灯") || texts(list).contains("插座"));
		assertTrue(texts(list).contains("卧室调光"));
		assertTrue(tap(list, "保存"));
		assertEquals("请选择设备", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void networkingModeBringsTheWaitingDeviceInAsANewUserDevice() throws Exception {
		openSetup("admin", "admin123");
		// the push service that MainAct has the system start
		ServiceController<KeepConnectService> push = Robolectric.buildService(KeepConnectService.class).create().startCommand(0, 1);
		try {
			// Networking is tapped only once the gateway has a push client, so the joining device
			// can be pushed to the app.
			waitFor(() -> gateway.pushClients() > 0);
			assertTrue(tap(screen, "联网"));
			toast("已启动组网模式");
			waitFor(() -> app.getSystemSettingRelated().getUserDevices().stream().anyMatch(d -> d.getId() == 104));
			Intent notice;
			// Skips other recorded service starts; if no DeviceOnlineDialogService start is found,
			// getNextStartedService gives null and the loop ends in a NullPointerException.
			do {
				notice = shadowOf(app).getNextStartedService();
			} while (!DeviceOnlineDialogService.class.getName().equals(notice.getComponent().getClassName()));
			assertEquals("走廊灯", notice.getStringExtra("name"));
		} finally {
			// Destroyed in finally so the push connection does not outlive a failed test.
			push.destroy();
		}
	}

	@Test
	public void leavingTheSetupPageWhileNetworkingStartsShowsTheNextPage() {
		openSetup("admin", "admin123");
		// networking waits for the gateway while the user closes its dialog and leaves
		synchronized (gateway.gateway) {
			assertTrue(tap(screen, "联网"));
			press(dialog().findViewById(R.id.close));
			openMenuRow(home, "关于");
		}
		// After the lock is released, settle lets the request end; the page must stay on 关于.
		settle();
		assertEquals("关于", ((TextView) home.findViewById(R.id.title)).getText().toString());
	}

	@Test
	public void regionsAreAddedFromThePresetsAndByNameRenamedAndDeleted() {
		openSetup("admin", "admin123");
		assertTrue(tap(screen, "区域设置"));
		DeviceAreaEditActivity edit = next(home, DeviceAreaEditActivity.class);
		View grid = edit.getWindow().getDecorView();
		// The grid shows 编辑, the regions, then 添加.
		assertEquals(List.of("编辑", "客厅", "卧室", "添加"), texts(grid));

		assertTrue(tap(grid, "添加"));
		idle(100);
		assertTrue(tap(popup(edit), "可选区域"));
		idle(100);
		assertTrue(tap(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "书房"));
		toast("添加成功!");
		assertTrue(tap(grid, "添加"));
		idle(100);
		assertTrue(tap(popup(edit), "自定义区域"));
		idle(100);
		View name = ShadowDialog.getLatestDialog().getWindow().getDecorView();
		assertTrue(tap(name, "保存"));
		// An empty custom name is refused before anything reaches the gateway.
		assertEquals("请输入名称!", ShadowToast.getTextOfLatestToast());
		((EditText) name.findViewById(R.id.scene_name)).setText("车库");
		assertTrue(tap(name, "保存"));
		toast("添加成功!");
		idle(100);
		// New regions are placed before 添加 in the order added.
		assertEquals(List.of("编辑", "客厅", "卧室", "书房", "车库", "添加"), texts(grid));
		assertTrue(regions().contains("\"书房\"") && regions().contains("\"车库\""));

		longPress((ViewGroup) edit.findViewById(R.id.gridView), "车库");
		assertTrue(tap(popup(edit), "编辑"));
		idle(100);
		name = ShadowDialog.getLatestDialog().getWindow().getDecorView();
		((EditText) name.findViewById(R.id.scene_name)).setText("花园");
		assertTrue(tap(name, "保存"));
		toast("更新成功!");
		longPress((ViewGroup) edit.findViewById(R.id.gridView), "客厅");
		assertTrue(tap(popup(edit), "删除"));
		toast("区域删除成功！");
		idle(100);
		assertEquals(List.of("编辑", "卧室", "书房", "花园", "添加"), texts(grid));
		// Polled, as the gateway's regions may change after the toast.
		waitFor(() -> !regions().contains("客厅"));
		assertTrue(regions().contains("花园") && !regions().contains("车库"));
		// 2 seeded plus 2 added minus 1 deleted gives 3.
		assertEquals(3, app.getSystemSettingRelated().getRegionList().size());
		// a delete that does not reach the gateway keeps the region
		gateway.stop();
		longPress((ViewGroup) edit.findViewById(R.id.gridView), "卧室");
		assertTrue(tap(popup(edit), "删除"));
		toast("区域删除失败！");
		assertEquals(List.of("编辑", "卧室", "书房", "花园", "添加"), texts(grid));
		// The app's own region list also stays at 3.
		assertEquals(3, app.getSystemSettingRelated().getRegionList().size());
	}
}
