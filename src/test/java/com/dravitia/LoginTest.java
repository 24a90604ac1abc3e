/*
 * Logs in against the test gateway and checks the user kept in app, the preferences the login
 * writes and what the home screen shows. It covers a local login, a refused one that shows the
 * gateway's message, and a remote one with a saved gateway key.
 */
package com.dravitia;

import static org.junit.Assert.*;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.dravitia.activity.MainAct;

import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class LoginTest extends AppRun {

	@Test
	public void aUserLogsInAtHomeAndSeesTheFavouritesOfTheGateway() {
		MainAct home = login("admin", "admin123");
		assertNotNull(home);
		assertEquals("admin123", app.getmUser().getPassword());
		assertEquals(1, app.getmUser().getGroup());
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(app);
		// Defaults of -1 and true make a missing key fail these checks instead of passing by
		// chance.
		assertEquals(0, preferences.getInt("login_mode", -1));
		assertFalse(preferences.getBoolean("is_clound_mode", true));
		// a device favourite and a scene favourite
		List<String> shown = texts(home.getWindow().getDecorView());
		assertTrue(shown.toString(), shown.contains("客厅灯") && shown.contains("回家"));
	}

	@Test
	public void aRefusedLoginShowsTheGatewaysMessage() {
		// login gives null when refused, and no user is kept.
		assertNull(login("admin", "wrong"));
		assertEquals("用户名或密码错误", ShadowToast.getTextOfLatestToast());
		assertNull(app.getmUser());
	}

	@Test
	public void aRemoteLoginGoesThroughTheCloudRelayWithTheGatewayKey() {
		// left so by the gateway key setup and an earlier remote login
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("gwk", "GWK0001").putInt("login_mode", 1).commit();
		assertNotNull(login("guest", "guest123"));
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(app);
		assertEquals(1, preferences.getInt("login_mode", -1));
		assertTrue(preferences.getBoolean("is_clound_mode", false));
		// A remote login stores a non-empty uuid and reads the gateway's two regions.
		assertFalse(preferences.getString("uuid", "").isEmpty());
		assertEquals(2, app.getSystemSettingRelated().getRegionList().size());
	}
}
