/*
 * Drives the scene page as admin against gateway.gateway: running scenes, adding them with
 * SceneAddActivity, editing them with SceneEditActivity, deleting them and putting them on the
 * home page. Each test acts through the views, then reads the gateway's settings JSON to see what
 * reached it. Changes made with asAnotherAdmin set up a shortcut and a timer, or remove a scene,
 * so the page must cope with them. Two tests hold the gateway object's lock while the user leaves,
 * to see the page move on and the run still land.
 */
package com.dravitia;

import static org.junit.Assert.*;

import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import com.dravitia.activity.MainAct;
import com.dravitia.activity.SceneAddActivity;
import com.dravitia.activity.SceneEditActivity;

import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

/** Home page 2, the scenes: run, add, edit, delete and put on the home page. */
public class ScenesTest extends AppRun {

	private MainAct home;
	/**
	 * Both are set by scenePage, which each test calls first.
	 */
	private View screen;

	private void scenePage() {
		home = login("admin", "admin123");
		screen = home.getWindow().getDecorView();
		openMenuRow(home, "场景控制");
	}

	/** The list row that shows text. */
	private static View row(View root, String text) {
		// Climbs from the view that shows text to the child of the nearest AdapterView, so a row's
		// own checkbox or button can be found in it; with no AdapterView above, the climb fails
		// with an exception.
		View v = find(root, text, false);
		while (!(v.getParent() instanceof AdapterView)) {
			v = (View) v.getParent();
		}
		return v;
	}

	private JSONArray userScenes() throws Exception {
		// Read fresh from the gateway on each call, so it reflects the latest save.
		return gateway.gateway.settings().getJSONArray("userScenes");
	}

	@Test
	public void runningASystemAndAUserSceneSwitchesTheirDevices() throws Exception {
		scenePage();
		assertTrue(tap(screen, "回家"));
		assertTrue(texts(dialog()).contains("确定执行回家?"));
		assertTrue(tap(dialog(), "确认"));
		assertEquals("执行成功", toast());
		// 回家 turns both loads of device 101 on and sets device 201 to armed 0.
		assertEquals("[1,1]", gateway.gateway.getDevice(101).getJSONArray("loadStatus").toString());
		assertEquals(0, gateway.gateway.getDevice(201).getInt("armed"));
		// the settings read after the run hold the new loads
		assertEquals("[1, 1]", Arrays.toString(app.getSystemSettingRelated().getDeviceList().get(0).getLoadStatus()));

		assertTrue(tap(screen, "观影"));
		assertTrue(tap(dialog(), "确认"));
		assertEquals("执行成功", toast());
		assertEquals("[30]", gateway.gateway.getDevice(102).getJSONArray("loadStatus").toString());
	}

	@Test
	public void aNewSceneIsSavedAndShownOnTheScenePage() throws Exception {
		scenePage();
		home.findViewById(R.id.add_fast_btn).performClick();
		SceneAddActivity add = next(home, SceneAddActivity.class);
		View form = add.getWindow().getDecorView();
		((EditText) add.findViewById(R.id.scene_name)).setText("晚安");
		// Clicking cb on 客厅灯 adds it; open on 主灯 sets that row's action, and the saved items below
		// show action 1 and load 2.
		row(form, "客厅灯").findViewById(R.id.cb).performClick();
		row(form, "主灯").findViewById(R.id.open).performClick();
		assertTrue(tap(form, "保存"));
		assertEquals("保存成功", toast());
		// Index 1, since the seeded 观影 sits at 0.
		JSONObject scene = userScenes().getJSONObject(1);
		assertEquals("晚安", scene.getString("name"));
		assertEquals(1, scene.getJSONArray("items").getJSONObject(0).getInt("action"));
		assertEquals(2, scene.getJSONArray("items").getJSONObject(1).getInt("load"));
		// Polled, as the page refreshes its list after the save.
		waitFor(() -> texts(screen).contains("晚安"));
	}

	@Test
	public void theSceneFormAsksForANameAndADevice() {
		scenePage();
		home.findViewById(R.id.add_fast_btn).performClick();
		SceneAddActivity add = next(home, SceneAddActivity.class);
		assertTrue(tap(add.getWindow().getDecorView(), "保存"));
		assertEquals("请输入场景名称", toast());
		((EditText) add.findViewById(R.id.scene_name)).setText("晚安");
		assertTrue(tap(add.getWindow().getDecorView(), "保存"));
		// The name is checked before the devices: the first save stops at the name.
		assertEquals("请选择设备", toast());
	}

	@Test
	public void editingAUserSceneSavesItsNewNameAndLoads() throws Exception {
		scenePage();
		assertTrue(row(screen, "观影").performLongClick());
		assertTrue(tap(dialog(), "编辑自定义场景"));
		SceneEditActivity edit = next(home, SceneEditActivity.class);
		View form = edit.getWindow().getDecorView();
		assertTrue(texts(form).contains("30%"));
		((EditText) edit.findViewById(R.id.scene_name)).setText("影院");
		// Clicking cb on the 调光 row takes that load out, so only device 101's load 0 is left in
		// the saved items.
		row(form, "调光").findViewById(R.id.cb).performClick();
		assertTrue(tap(form, "保存"));
		assertEquals("保存成功", toast());
		// Compared as a whole string, so key order and the null armed are part of the check.
		assertEquals("{\"id\":10,\"name\":\"影院\",\"icon\":12,\"items\":[{\"device\":101,\"load\":0,\"action\":0,\"armed\":null,\"delay\":0}]}",
				userScenes().getJSONObject(0).toString());
		waitFor(() -> texts(screen).contains("影院"));
	}

	@Test
	public void deletingAUserSceneTakesItsShortcutAndTimerWithIt() throws Exception {
		// Before the page opens, a home-page shortcut and a timer for scene 10 are added, so the
		// delete must take them: desktops goes back to 2 and one timer is left.
		asAnotherAdmin("AddDesktopFavorite", "{\"type\":3,\"address\":10,\"name\":\"观影\"}");
		asAnotherAdmin("AddTimerSetting", "{\"name\":\"看片\",\"type\":3,\"address\":10,\"load\":null,\"action\":null,"
				+ "\"armed\":null,\"hour\":20,\"minute\":0,\"weekday\":127}");
		scenePage();
		assertTrue(row(screen, "观影").performLongClick());
		assertTrue(tap(dialog(), "删除自定义场景"));
		assertEquals("删除成功", toast());
		JSONObject settings = gateway.gateway.settings();
		assertEquals(0, settings.getJSONArray("userScenes").length());
		assertEquals(2, settings.getJSONArray("desktops").length());
		assertEquals(1, settings.getJSONArray("timers").length());
		assertFalse(texts(screen).contains("观影"));
		// The home page must not show the deleted scene's shortcut either.
		openMenuRow(home, "常用功能");
		assertFalse(texts(screen).contains("观影"));
	}

	@Test
	public void aSystemAndAUserSceneArePutOnTheHomePage() throws Exception {
		scenePage();
		// 离家 is a system scene; its long press asks to add a desktop shortcut, while a user
		// scene's menu offers 创建快捷方式.
		assertTrue(row(screen, "离家").performLongClick());
		assertTrue(texts(dialog()).contains("添加到桌面快捷"));
		assertTrue(tap(dialog(), "确认"));
		assertEquals("场景快捷创建成功", toast());
		// the app turns to the home page, which shows the new shortcut
		waitFor(() -> texts(screen).containsAll(Arrays.asList("常用功能", "离家")));
		openMenuRow(home, "场景控制");
		assertTrue(row(screen, "观影").performLongClick());
		assertTrue(tap(dialog(), "创建快捷方式"));
		assertEquals("场景快捷创建成功", toast());
		waitFor(() -> texts(screen).containsAll(Arrays.asList("常用功能", "观影")));
		// Two new shortcuts on top of the two the gateway starts with.
		assertEquals(4, gateway.gateway.settings().getJSONArray("desktops").length());
	}

	@Test
	public void aSceneAlreadyOnTheHomePageIsNotAddedTwice() throws Exception {
		scenePage();
		assertTrue(row(screen, "回家").performLongClick());
		assertTrue(tap(dialog(), "确认"));
		assertEquals("场景快捷创建成功", toast());
		// 回家 is already a shortcut, so success is toasted but desktops stays at 2.
		assertEquals(2, gateway.gateway.settings().getJSONArray("desktops").length());
	}

	@Test
	public void leavingTheScenePageWhileASceneRunsShowsTheNextPage() throws Exception {
		scenePage();
		// the run waits for the gateway while the user closes its dialog and leaves
		synchronized (gateway.gateway) {
			assertTrue(tap(screen, "回家"));
			assertTrue(tap(dialog(), "确认"));
			press(dialog().findViewById(R.id.close));
			openMenuRow(home, "关于");
		}
		// After the lock is released, settle lets the run finish; the page stays on 关于 and the
		// loads still change.
		settle();
		assertEquals("关于", ((TextView) home.findViewById(R.id.title)).getText().toString());
		assertEquals("[1,1]", gateway.gateway.getDevice(101).getJSONArray("loadStatus").toString());
	}

	@Test
	public void aSceneGoneFromTheGatewayFailsToRunDeleteOrGoOnTheHomePage() throws Exception {
		scenePage();
		// Scene 10, 观影, is removed at the gateway while the page still lists it; run, shortcut and
		// delete then all fail and the row stays.
		asAnotherAdmin("DeleteUserSceneSetting", "{\"id\":10}");
		assertTrue(tap(screen, "观影"));
		assertTrue(tap(dialog(), "确认"));
		assertEquals("执行失败", toast());
		assertTrue(row(screen, "观影").performLongClick());
		assertTrue(tap(dialog(), "创建快捷方式"));
		assertEquals("场景快捷创建失败", toast());
		assertTrue(row(screen, "观影").performLongClick());
		assertTrue(tap(dialog(), "删除自定义场景"));
		assertEquals("删除失败", toast());
		assertTrue(texts(screen).contains("观影"));
	}
}
