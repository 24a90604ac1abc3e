package com.dravitia;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import com.dravitia.activity.MainAct;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class ExitTest extends AppRun {

	@Test
	public void theExitSheetLogsOutAtTheGatewayAndTheAppLeaves() {
		MainAct home = login("admin", "admin123");
		final String session = app.getmUser().getSessionId();
		home.findViewById(R.id.btn_more).performClick();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		assertTrue(tap(home.getWindow().getDecorView(), "退出登录"));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		View sheet = ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView();
		assertTrue(texts(sheet).contains("确定退出？"));
		assertTrue(tap(sheet, "退出登录"));
		assertTrue(exits());
		assertTrue(home.isFinishing());
		waitFor(() -> gateway.gateway.handle("GetSystemUpdateTime", "", session).contains("\"success\":0"));
	}
}
