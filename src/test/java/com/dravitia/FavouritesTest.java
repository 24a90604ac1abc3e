/*
 * Drives the home grid of favourites through the UI and checks the grid's texts and the loads the
 * gateway stores. add() walks the "+" dialogs and returns the toast, while grid() reads the grid's
 * texts in order, each cell's name followed by its state. Tests that hold the gateway's monitor
 * keep its answers back, so taps and page changes happen while a request is still pending. A few
 * steps talk to the gateway directly to change its state behind the app's back.
 */
package com.dravitia;

import static org.junit.Assert.*;

import android.view.View;
import android.widget.GridView;
import android.widget.ListView;

import com.dravitia.activity.MainAct;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.locks.LockSupport;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** The home favourites (FastMenuFragment) of the seed's admin against the stand-in. */
public class FavouritesTest extends AppRun {

	/**
	 * Set by the login in each test; screen(), add() and grid() all read it.
	 */
	private MainAct home;

	private View screen() {
		return home.getWindow().getDecorView();
	}

	/** AppRun's toast(), then half a second of the main looper. */
	protected static String toast() {
		String text = AppRun.toast();
		// The grid refreshes after the toast, so the looper runs a little longer before the cells
		// are read.
		idle(500);
		return text;
	}

	/** Taps "+", the kind of favourite and the entry, then 保存; returns the toast. */
	private String add(String kind, String entry) {
		home.findViewById(R.id.add_fast_btn).performClick();
		assertTrue(tap(dialog(), kind));
		View picker = dialog();
		// A null entry saves with nothing chosen, which the picker refuses.
		assertTrue(texts(picker).toString(), entry == null || tap(picker, entry));
		assertTrue(tap(picker, "保存"));
		return toast();
	}

	private List<String> grid() {
		return texts(home.findViewById(R.id.top_device_gridView));
	}

	private int load(int device, int index) {
		try {
			// Index 0 is the device's first load.
			return gateway.gateway.getDevice(device).getJSONArray("loadStatus").getInt(index);
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	@Test
	public void aDeviceAddedThroughThePlusButtonSwitchesFromItsCell() throws Exception {
		home = login("admin", "admin123");
		assertEquals("快捷创建成功", add("在线设备", "插座"));
		// Each cell gives its name, then its state; 客厅灯's two loads read "关/关".
		assertEquals(Arrays.asList("客厅灯", "关/关", "回家", "插座", "开"), grid());

		assertTrue(tap(screen(), "插座"));
		waitFor(() -> grid().equals(Arrays.asList("客厅灯", "关/关", "回家", "插座", "关")));
		assertEquals(0, load(103, 0));
		// a switch that does not reach the gateway leaves the cell as it was
		gateway.stop();
		assertTrue(tap(screen(), "插座"));
		LockSupport.parkNanos(1000000000L);
		idle(500);
		assertEquals(Arrays.asList("客厅灯", "关/关", "回家", "插座", "关"), grid());
	}

	@Test
	public void aSwitchThatEndsAfterTheHomePageIsLeftDoesNotStopTheApp() throws Exception {
		asAnotherAdmin("AddDesktopFavorite", "{\"name\":\"插座\",\"type\":1,\"address\":103}");
		home = login("admin", "admin123");
		synchronized (gateway.gateway) {
			// The switch is answered only after the page has been left for 报警信息.
			assertTrue(tap(screen(), "插座"));
			openMenuRow(home, "报警信息");
		}
		// The gateway still applied the switch, and after the late reply the app stays on 报警信息.
		waitFor(() -> load(103, 0) == 0);
		LockSupport.parkNanos(1000000000L);
		idle(500);
		assertEquals("报警信息", texts(screen()).get(0));
	}

	@Test
	public void aMultiLoadFavouriteOpensTheDeviceDialogWhoseLoadsSwitch() throws Exception {
		home = login("admin", "admin123");
		assertTrue(tap(screen(), "客厅灯"));
		View device = dialog();
		assertTrue(texts(device).toString(), texts(device).containsAll(Arrays.asList("主灯", "筒灯", "全开")));
		assertTrue(tap(device, "筒灯"));
		waitFor(() -> load(101, 1) == 1);
		assertEquals(0, load(101, 0));
	}

	@Test
	public void aSensorAddedFromTheDeviceMenuDisarmsFromTheHomeGrid() throws Exception {
		home = login("admin", "admin123");
		openMenuRow(home, "设备控制");
		ListView devices = null;
		for (View v : screen().getTouchables()) {
			// Finds the visible list that holds 门磁 through the screen's touchable views.
			if (v.getParent() instanceof ListView && v.isShown() && texts(v).contains("门磁")) {
				devices = (ListView) v.getParent();
			}
		}
		longPress(devices, "门磁");
		assertTrue(tap(dialog(), "创建常用快捷"));
		assertEquals("快捷创建成功", toast());
		assertEquals("常用功能", texts(screen()).get(0));
		// A sensor's cell shows its arm state and "正常".
		assertEquals(Arrays.asList("客厅灯", "关/关", "回家", "门磁", "布防 正常"), grid());

		assertTrue(tap(screen(), "门磁"));
		waitFor(() -> grid().contains("撤防 正常"));
		assertEquals(0, gateway.gateway.getDevice(201).getInt("armed"));
	}

	@Test
	public void scenesAddedThroughThePlusButtonRunFromTheirCells() throws Exception {
		home = login("admin", "admin123");
		assertEquals("快捷创建成功", add("自定义场景", "观影"));
		assertEquals("快捷创建成功", add("系统场景", "离家"));
		assertEquals(Arrays.asList("客厅灯", "关/关", "回家", "观影", "离家"), grid());

		assertTrue(tap(screen(), "观影"));
		assertEquals("自定义场景运行成功", toast());
		// 观影 sets the dimmer to 30; 离家 then turns it off and arms the sensor.
		assertEquals(30, load(102, 0));
		assertTrue(tap(screen(), "离家"));
		assertEquals("系统场景运行成功", toast());
		assertEquals(0, load(102, 0));
		assertEquals(1, gateway.gateway.getDevice(201).getInt("armed"));
	}

	@Test
	public void aSceneRunReloadsTheSettingsAndTheGridStillTakesNewFavourites() throws Exception {
		home = login("admin", "admin123");
		// Clears the toasts already shown, so the count below counts only the two scene runs.
		ShadowToast.reset();
		synchronized (gateway.gateway) {
			assertTrue(tap(screen(), "回家"));
			// the progress closed, the scene is tapped again before the gateway answers
			press(dialog().findViewById(R.id.close));
			assertTrue(tap(screen(), "回家"));
		}
		waitFor(() -> ShadowToast.shownToastCount() == 2);
		assertEquals("系统场景运行成功", toast());
		// After the runs the app reloads its settings and the grid shows 客厅灯 with both loads on;
		// adding must still work on the reloaded grid.
		waitFor(() -> grid().equals(Arrays.asList("客厅灯", "开/开", "回家")));
		assertEquals("快捷创建成功", add("在线设备", "插座"));
		assertEquals(Arrays.asList("客厅灯", "开/开", "回家", "插座", "开"), grid());
	}

	@Test
	public void deletingFavouritesRemovesTheirCellsAndTheEmptyNoteGoesWithTheNextAdd() throws Exception {
		home = login("admin", "admin123");
		// A 1000 ms press is a long press, which asks to delete the favourite.
		press(find(screen(), "回家", false), 1000);
		View confirm = dialog();
		assertTrue(texts(confirm).contains("确认删除快捷吗？"));
		assertTrue(tap(confirm, "确认"));
		assertEquals("快捷删除成功！", toast());
		assertEquals(Arrays.asList("客厅灯", "关/关"), grid());
		// The gateway keeps one desktop favourite.
		assertEquals(1, gateway.gateway.settings().getJSONArray("desktops").length());
		longPress((GridView) home.findViewById(R.id.top_device_gridView), "客厅灯");
		assertTrue(tap(dialog(), "确认"));
		assertEquals("快捷删除成功！", toast());
		// The empty note appears once the last favourite is gone, and the next add removes it.
		assertTrue(texts(screen()).contains("暂无常用功能，点击添加"));
		assertEquals("快捷创建成功", add("在线设备", "插座"));
		assertFalse(texts(screen()).contains("暂无常用功能，点击添加"));
	}

	@Test
	public void addsWithoutAChoiceOrRefusedByTheGatewayAndRunsOfAGoneSceneAreReported() throws Exception {
		home = login("admin", "admin123");
		assertEquals("请选择设备", add("在线设备", null));
		// The gateway refuses 客厅灯, already in the grid, and the grid stays as it was.
		assertEquals("快捷创建失败", add("在线设备", "客厅灯"));
		assertEquals(Arrays.asList("客厅灯", "关/关", "回家"), grid());

		assertEquals("快捷创建成功", add("自定义场景", "观影"));
		// A separate session, logged in as admin, deletes scene 10 at the gateway while the app
		// still shows its 观影 cell.
		String session = new JSONObject(gateway.gateway.handle("RequestSessionID", null, null))
				.getJSONObject("data").getString("sessionId");
		gateway.gateway.handle("RequestCertificate", "{\"user\":\"admin\",\"password\":\"admin123\"}", session);
		gateway.gateway.handle("DeleteUserSceneSetting", "{\"id\":10}", session);
		assertTrue(tap(screen(), "观影"));
		assertEquals("自定义场景运行失败", toast());
	}
}
