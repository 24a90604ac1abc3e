/*
 * Checks that the menu rows in ROWS turn the home ViewPager to pages 0 to 3, each with its title
 * and one seeded item from SHOWN, also when a standalone page such as 关于 or 系统配置 was opened in
 * between.
 */
package com.dravitia;

import static org.junit.Assert.*;

import android.support.v4.view.ViewPager;
import android.widget.TextView;

import com.dravitia.activity.MainAct;

import org.junit.Test;

public class HomePagesTest extends AppRun {

	/**
	 * A row's index here is the pager page it turns to; SHOWN is matched by the same index.
	 */
	private static final String[] ROWS = {"常用功能", "设备控制", "场景控制", "定时控制"};
	// a favourite, a device, a scene and a timer of the seed
	private static final String[] SHOWN = {"回家", "卧室调光", "观影", "早起"};

	private static void shows(MainAct home, int row) {
		assertEquals(row, ((ViewPager) home.findViewById(R.id.home_pager)).getCurrentItem());
		assertEquals(ROWS[row], ((TextView) home.findViewById(R.id.title)).getText().toString());
		assertTrue(texts(home.getWindow().getDecorView()).contains(SHOWN[row]));
	}

	@Test
	public void menuRowsZeroToThreeTurnTheHomePages() {
		MainAct home = login("guest", "guest123");
		// Visited out of order, so each step is a real change of page.
		for (int row : new int[] {2, 1, 3, 0}) {
			openMenuRow(home, ROWS[row]);
			shows(home, row);
		}
	}

	@Test
	public void aHomePageRowTappedOnAStandalonePageOpensThatRowsPage() {
		MainAct home = login("guest", "guest123");
		openMenuRow(home, ROWS[3]);
		openMenuRow(home, "关于");
		openMenuRow(home, ROWS[0]);
		shows(home, 0);
		openMenuRow(home, ROWS[2]);
		openMenuRow(home, "系统配置");
		openMenuRow(home, ROWS[1]);
		shows(home, 1);
	}
}
