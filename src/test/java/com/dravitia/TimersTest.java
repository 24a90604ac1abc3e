/*
 * Drives the timer page as a user would and checks what the gateway stored. timerPage logs in and
 * opens the page, setting home and screen for the other helpers. add opens a dialog of one kind,
 * and row and popup find entries by their text and act on them. After each save, timers() reads
 * the gateway's settings and target() reduces a timer to its type, address, load, action and
 * weekday for comparison. Failure paths use asAnotherAdmin to change the gateway without the app
 * knowing.
 */
package com.dravitia;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.TimePicker;

import com.dravitia.activity.MainAct;

import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

/** Home page 3, the timers: add, edit, switch on and off, delete. */
public class TimersTest extends AppRun {

	private MainAct home;
	private View screen;

	/**
	 * Every test calls this first; add, row and popup rely on home and screen being set.
	 */
	private void timerPage() {
		home = login("admin", "admin123");
		screen = home.getWindow().getDecorView();
		openMenuRow(home, "定时控制");
	}

	/** Opens the add dialog of one kind, with the target at this place of its spinner, and names the timer. */
	private View add(String kind, int target, String name) {
		home.findViewById(R.id.add_btn).performClick();
		assertTrue(tap(dialog(), kind));
		View edit = dialog();
		((Spinner) edit.findViewById(R.id.spinner)).setSelection(target);
		// Idling lets the dialog react to the new target before the name is typed and the test
		// goes on.
		idle(100);
		((EditText) edit.findViewById(R.id.nameEdit)).setText(name);
		return edit;
	}

	/** The load's table row in the dialog, or the timer's list row. */
	private static ViewGroup row(View root, String text) {
		View v = find(root, text, false);
		// Climbs until it reaches a TableRow (a load in the dialog) or a direct child of an
		// AdapterView (a timer row). The loop assumes that one of them lies above the text.
		while (!(v instanceof TableRow) && !(v.getParent() instanceof AdapterView)) {
			v = (View) v.getParent();
		}
		return (ViewGroup) v;
	}

	/** Long-presses a timer's row as a finger does and picks from the popup. */
	private void popup(String timer, String choice) {
		// The long press goes to the list that holds the row, naming the timer's text.
		longPress((ViewGroup) row(screen, timer).getParent(), timer);
		idle(100);
		// The popup is read from the latest PopupWindow, so it must be the one this long press
		// opened.
		assertTrue(tap(shadowOf(app).getLatestPopupWindow().getContentView(), choice));
	}

	private JSONArray timers() throws Exception {
		return gateway.gateway.settings().getJSONArray("timers");
	}

	/**
	 * Joins the five compared fields into one list string. An absent key throws JSONException and
	 * a JSON null prints as null, so a system scene timer gives [2, 2, null, null, 1].
	 */
	private static String target(JSONObject timer) throws Exception {
		return Arrays.asList(timer.get("type"), timer.get("address"), timer.get("load"), timer.get("action"), timer.get("weekday")).toString();
	}

	@Test
	public void deviceTimersAreAddedForOneLoadAndForAllLoads() throws Exception {
		timerPage();
		View edit = add("添加设备定时器", 0, "开主灯");
		// Clicking a load row's first child selects that load; tapping 开 in the row then sets its
		// action.
		row(edit, "主灯").getChildAt(0).performClick();
		tap(row(edit, "主灯"), "开");
		assertTrue(tap(edit, "一"));
		assertTrue(tap(edit, "确定"));
		assertEquals("保存成功", toast());
		edit = add("添加设备定时器", 0, "全关");
		row(edit, "主灯").getChildAt(0).performClick();
		row(edit, "筒灯").getChildAt(0).performClick();
		assertTrue(tap(edit, "日"));
		assertTrue(tap(edit, "确定"));
		assertEquals("保存成功", toast());
		// load 0 is every load; weekdays are bits, Sunday 64, Monday 32 ... Saturday 1
		assertEquals("[1, 101, 1, 1, 32]", target(timers().getJSONObject(1)));
		// Both loads chosen give load 0, with action 0 because no 开 was tapped, and Sunday alone
		// gives 64.
		assertEquals("[1, 101, 0, 0, 64]", target(timers().getJSONObject(2)));
		assertTrue(texts(screen).containsAll(Arrays.asList("开主灯", "周一", "全关", "周日")));
	}

	@Test
	public void sceneTimersAreAddedForASystemAndAUserScene() throws Exception {
		timerPage();
		View edit = add("添加系统场景定时器", 1, "离家定时");
		assertTrue(tap(edit, "六"));
		assertTrue(tap(edit, "确定"));
		assertEquals("保存成功", toast());
		edit = add("添加自定义场景定时器", 0, "观影定时");
		assertTrue(tap(edit, "六"));
		assertTrue(tap(edit, "确定"));
		assertEquals("保存成功", toast());
		// Position 1 of the system spinner gives address 2 and position 0 of the user spinner
		// gives 10. Scene timers leave load and action null, and Saturday alone is 1.
		assertEquals("[2, 2, null, null, 1]", target(timers().getJSONObject(1)));
		assertEquals("[3, 10, null, null, 1]", target(timers().getJSONObject(2)));
		assertTrue(texts(screen).containsAll(Arrays.asList("离家定时", "观影定时")));
	}

	@Test
	public void aDimmerTimerIsAddedAndEditedWithItsBrightness() throws Exception {
		timerPage();
		View edit = add("添加设备定时器", 1, "夜灯");
		((Spinner) ((ViewGroup) find(edit, "亮度", false).getParent()).getChildAt(1)).setSelection(5);
		assertTrue(tap(edit, "日"));
		assertTrue(tap(edit, "确定"));
		assertEquals("保存成功", toast());
		// Position 5 is saved as action 50 and shows again as 50% when edited; position 8 gives
		// 80.
		assertEquals("[1, 102, 1, 50, 64]", target(timers().getJSONObject(1)));

		popup("夜灯", "编辑");
		edit = dialog();
		Spinner brightness = (Spinner) ((ViewGroup) find(edit, "亮度", false).getParent()).getChildAt(1);
		assertEquals("50%", brightness.getSelectedItem());
		brightness.setSelection(8);
		idle(100);
		assertTrue(tap(edit, "确定"));
		assertEquals("保存成功", toast());
		assertEquals("[1, 102, 1, 80, 64]", target(timers().getJSONObject(1)));
	}

	@Test
	public void theTimerFormAsksForANameADayAndALoad() {
		timerPage();
		View edit = add("添加设备定时器", 0, "");
		// The checks run in order, name first, then day, then load, and each one stops the save
		// with its own toast.
		assertTrue(tap(edit, "确定"));
		assertEquals("请输入名称", toast());
		((EditText) edit.findViewById(R.id.nameEdit)).setText("开灯");
		assertTrue(tap(edit, "确定"));
		assertEquals("请选择日期", toast());
		assertTrue(tap(edit, "一"));
		assertTrue(tap(edit, "确定"));
		assertEquals("请选择设备回路", toast());
	}

	@Test
	public void editingATimerSavesItsNewActionTimeAndDays() throws Exception {
		timerPage();
		// a change cancelled leaves the timer as it was
		popup("早起", "编辑");
		View edit = dialog();
		tap(edit, "关");
		assertTrue(tap(edit, "取消"));
		popup("早起", "编辑");
		edit = dialog();
		// The cancelled 关 left the seeded 开 in place.
		assertTrue(((RadioButton) find(edit, "开", false)).isChecked());
		assertTrue(texts(edit).containsAll(Arrays.asList("早起", "客厅灯", "主灯", "07", "30")));
		tap(edit, "关");
		assertTrue(tap(edit, "六"));
		((TimePicker) edit.findViewById(R.id.tp)).setHour(8);
		assertTrue(tap(edit, "确定"));
		assertEquals("保存成功", toast());
		JSONObject timer = timers().getJSONObject(0);
		// Worked: 关 gives action 0, and weekday 63 is Monday to Saturday, 32+16+8+4+2+1, shown as
		// 周一 to 周六.
		assertEquals("[1, 101, 1, 0, 63]", target(timer));
		assertEquals(8, timer.getInt("hour"));
		assertTrue(texts(screen).containsAll(Arrays.asList("08:30", "周一,周二,周三,周四,周五,周六")));
	}

	@Test
	public void aTimerWhoseSceneIsGoneStillOpensForEditing() throws Exception {
		// Another admin adds a timer for user scene 10 and then deletes that scene, so the app
		// loads a timer whose scene no longer exists.
		asAnotherAdmin("AddTimerSetting", "{\"name\":\"看片\",\"type\":3,\"address\":10,\"load\":null,\"action\":null,"
				+ "\"armed\":null,\"hour\":20,\"minute\":0,\"weekday\":127}");
		asAnotherAdmin("DeleteUserSceneSetting", "{\"id\":10}");
		timerPage();
		popup("看片", "编辑");
		assertTrue(texts(dialog()).containsAll(Arrays.asList("看片", "20", "00")));
	}

	@Test
	public void theSwitchStopsAndStartsATimer() throws Exception {
		timerPage();
		// Each press of button1 flips enabled on the gateway, and the toast names the direction.
		press(row(screen, "早起").findViewById(R.id.button1));
		assertEquals("停止成功", toast());
		assertFalse(timers().getJSONObject(0).getBoolean("enabled"));
		press(row(screen, "早起").findViewById(R.id.button1));
		assertEquals("开启成功", toast());
		assertTrue(timers().getJSONObject(0).getBoolean("enabled"));
		// the switch waits for the gateway while the user closes its dialog and leaves
		synchronized (gateway.gateway) {
			press(row(screen, "早起").findViewById(R.id.button1));
			press(dialog().findViewById(R.id.close));
			openMenuRow(home, "关于");
		}
		// Once the lock is released the held answer is handled, and the title must still read 关于.
		settle();
		assertEquals("关于", ((TextView) home.findViewById(R.id.title)).getText().toString());
	}

	@Test
	public void deletingATimerEmptiesTheList() throws Exception {
		timerPage();
		popup("早起", "删除");
		assertEquals("删除成功", toast());
		assertEquals(0, timers().length());
		// With the last timer gone, the page shows only its title and 暂无定时.
		assertEquals(Arrays.asList("定时控制", "暂无定时"), texts(screen));
	}

	@Test
	public void aTimerGoneFromTheGatewayFailsToSwitchEditOrDelete() throws Exception {
		timerPage();
		// The timer is removed at the gateway only, so the app's list still shows it.
		asAnotherAdmin("DeleteTimerSetting", "{\"id\":1}");
		press(row(screen, "早起").findViewById(R.id.button1));
		assertEquals("操作失败", toast());
		popup("早起", "编辑");
		View edit = dialog();
		((TimePicker) edit.findViewById(R.id.tp)).setHour(8);
		assertTrue(tap(edit, "确定"));
		assertEquals("保存失败", toast());
		// A failed save leaves the local timer's hour at the seeded 7.
		assertEquals(7, app.getSystemSettingRelated().getTimerList().get(0).getHour());
		assertTrue(tap(edit, "取消"));
		popup("早起", "删除");
		assertEquals("删除失败", toast());
		assertTrue(texts(screen).contains("早起"));
	}
}
