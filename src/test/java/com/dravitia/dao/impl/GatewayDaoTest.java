/*
 * Calls the DAO classes and SystemSettingRelated directly, with no activity, against a
 * StandInGateway started from seed.json before each test and stopped after it. pointAtStandIn
 * points the app's hosts at it, and login stores the returned user on the app so later calls carry
 * its session. Tests cover login answers, the cloud relay path with its cookie and headers, and
 * the saved hosts a new process reads back. They also cover the settings read and its refresh, and
 * a change coming back through KeepConnectService as a broadcast.
 */
package com.dravitia.dao.impl;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.dortador.client.BasicCloudParams;
import com.dortador.client.CloudGet;
import com.dortador.client.CloudPost;
import com.dortador.client.DefaultCloudClient;
import com.dravitia.AppRun;
import com.dravitia.DraviTiaApp;
import com.dravitia.model.Device;
import com.dravitia.model.Response;
import com.dravitia.model.SystemSettingRelated;
import com.dravitia.model.User;
import com.dravitia.service.KeepConnectService;
import com.dravitia.utils.Constants;
import com.dravitia.utils.StringUtil;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import standin.gateway.StandInGateway;

/** The DAOs through the app's own HttpUtil against the gateway stand-in of stubs/gateway. */
@RunWith(RobolectricTestRunner.class)
public class GatewayDaoTest {

	private StandInGateway gateway;
	private DraviTiaApp app;

	@Before
	public void startGateway() throws Exception {
		gateway = StandInGateway.start("stubs/gateway/seed.json");
		app = (DraviTiaApp) RuntimeEnvironment.getApplication();
		AppRun.pointAtStandIn(app);
	}

	@After
	public void stopGateway() {
		gateway.stop();
	}

	/**
	 * Sends the md5 of the password and stores the response's user on the app, null on a refusal,
	 * so later DAO calls use its session.
	 */
	private Response<User> login(String user, String password) throws Exception {
		Response<User> response = new AuthDaoImpl().auth(app,
				new JSONObject().put("user", user).put("password", StringUtil.md5(password)));
		app.setmUser(response.getObject());
		return response;
	}

	private Device device(int id) {
		for (Device d : app.getSystemSettingRelated().getDeviceList()) {
			if (d.getId() == id) return d;
		}
		// Returns null when no device in the list has the id.
		return null;
	}

	@Test
	public void loginGivesGroupAndGatewayKeyAndARefusalGivesTheGatewayText() throws Exception {
		Response<User> refused = login("admin", "wrong");
		// A refusal gives code 3, the gateway's own message and no user; success gives code 1.
		assertEquals(3, refused.getCode());
		assertEquals("用户名或密码错误", refused.getMessage());
		assertNull(refused.getObject());

		Response<User> ok = login("admin", "admin123");
		assertEquals(1, ok.getCode());
		assertEquals("admin", ok.getObject().getName());
		assertEquals(1, ok.getObject().getGroup());
		assertFalse(StringUtil.isEmpty(ok.getObject().getSessionId()));
		// Login also saves the gateway key under gwk in the default preferences.
		assertEquals("GWK0001", PreferenceManager.getDefaultSharedPreferences(app).getString("gwk", ""));
	}

	@Test
	public void cloudLoginGoesThroughTheRelayWithGatewayKeyAndUuid() throws Exception {
		// login_mode 1 with is_clound_mode true sends the login and the settings read through the
		// relay, with gwk and uuid attached.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("login_mode", 1).putBoolean("is_clound_mode", true)
				.putString("gwk", "GWK0001").putString("uuid", "uuid-1").commit();
		Response<User> ok = login("guest", "guest123");
		assertEquals(1, ok.getCode());
		assertEquals(3, ok.getObject().getGroup());
		assertEquals(1, new SystemSettingDaoImpl().ReadSystemSettings(app).getInt("success"));

		// the relay's session cookie outlives an answer that sets none, and a header given goes out
		String keys = "&gwk=GWK0001&uuid=uuid-1";
		DefaultCloudClient client = new DefaultCloudClient(new BasicCloudParams());
		client.execute(new CloudGet("/dortador.cgi?ActionID=RequestSessionID" + keys));
		// The session id is the first cookie the client stored from RequestSessionID.
		String session = client.getCookieStore().getCookies().get(0).getValue();
		CloudPost certificate = new CloudPost("/dortador.cgi?ActionID=RequestCertificate" + keys);
		certificate.setEntity(new JSONObject().put("user", "guest").put("password", StringUtil.md5("guest123")).toString());
		assertTrue(client.execute(certificate).getResponseData().contains("\"success\":1"));
		// This answer sets no cookie, yet the same client's next request still succeeds with the
		// stored one.
		assertTrue(client.execute(new CloudGet("/dortador.cgi?ActionID=GetSystemUpdateTime" + keys)).getResponseData()
				.contains("\"success\":1"));
		CloudGet withCookie = new CloudGet("/dortador.cgi?ActionID=GetSystemUpdateTime" + keys);
		withCookie.addHeader("Cookie", "SESSIONID=" + session);
		// A new client with an empty cookie store succeeds when the Cookie header is given by
		// hand.
		assertTrue(new DefaultCloudClient(new BasicCloudParams()).execute(withCookie).getResponseData().contains("\"success\":1"));
	}

	@Test
	public void aRestartedAppTakesTheSavedGatewayAndCloudAddresses() {
		// These calls save the hosts; the static fields below are then reset to a new process's
		// values.
		Constants.HttpHost.setHttpHost(app, "127.0.0.1", "8200");
		Constants.HttpHost.setCloudHttpHost(app, "127.0.0.1", "80");
		// the new process's values
		ReflectionHelpers.setStaticField(Constants.HttpHost.class, "ip", "");
		ReflectionHelpers.setStaticField(Constants.HttpHost.class, "port", "");
		ReflectionHelpers.setStaticField(Constants.HttpHost.class, "cloud_ip", "gateway-cloud.example");
		ReflectionHelpers.setStaticField(Constants.HttpHost.class, "cloud_port", "");
		assertEquals("http://127.0.0.1:5003", Constants.HttpHost.keepConnectUrl(app));
		assertEquals("http://127.0.0.1:8200/dortador.cgi", Constants.HttpHost.http_host(app));
		assertEquals("http://127.0.0.1:80/getgwaddress.cgi", Constants.HttpHost.http_host_wan(app));
	}

	@Test
	public void readSystemSettingFillsSystemSettingRelatedAndAChangeShowsInTheNextRead() throws Exception {
		login("guest", "guest123");
		SystemSettingRelated settings = app.getSystemSettingRelated();
		settings.readSystemSetting(app);

		assertEquals(gateway.gateway.settings().getLong("updateTime"), settings.getLastUpdateTime());
		assertEquals("客厅灯", device(101).getName());
		// Both loads of device 101 start off.
		assertArrayEquals(new int[] {0, 0}, device(101).getLoadStatus());
		assertEquals(2, settings.getRegionList().size());
		assertEquals(2, settings.getSystemSceneList().size());
		assertEquals("观影", settings.getUserSceneList().get(0).getName());
		assertTrue(settings.getTimerList().get(0).isEnabled());
		assertEquals(2, settings.getDesktopList().size());
		int ids = 0;
		for (Device d : settings.getUserDevices()) {
			// Only ids below 1000000 are summed: 101+102+103+201 = 507.
			if (d.getId() < 1000000) ids += d.getId();
		}
		assertEquals(101 + 102 + 103 + 201, ids);

		// Load 0 with status 1 switches every load of 101, so the next read shows [1, 1].
		assertTrue(new DeviceDaoImpl().UpdateDeviceStatus(app,
				new JSONObject().put("id", 101).put("type", 1).put("load", 0).put("status", 1)));
		settings.readSystemSetting(app);
		assertArrayEquals(new int[] {1, 1}, device(101).getLoadStatus());
		assertEquals(gateway.gateway.settings().getLong("updateTime"), settings.getLastUpdateTime());

		// the automatic refresh reads a newer change, and a read after destory() fills the lists again
		assertTrue(new DeviceDaoImpl().UpdateDeviceStatus(app,
				new JSONObject().put("id", 101).put("type", 1).put("load", 0).put("status", 0)));
		// judgeReadSystemSetting picks up the newer change by itself and turns both loads off
		// again.
		settings.judgeReadSystemSetting(app);
		assertArrayEquals(new int[] {0, 0}, device(101).getLoadStatus());
		int users = settings.getUserDevices().size();
		settings.destory();
		settings.readSystemSetting(app);
		// destory() empties the lists, and the next read must fill the same number of user
		// devices.
		assertEquals(users, settings.getUserDevices().size());
	}

	@Test
	public void aChangeAtTheGatewayReachesKeepConnectServiceAsATcpDataBroadcast() throws Exception {
		login("admin", "admin123");
		// The service is built without an intent, and the loop gives it up to 10 seconds to
		// connect.
		ServiceController<KeepConnectService> service = Robolectric.buildService(KeepConnectService.class).create().startCommand(0, 1);
		try {
			for (long end = System.currentTimeMillis() + 10000; gateway.pushClients() == 0 && System.currentTimeMillis() < end; ) {
				Thread.sleep(100);
			}
			// Arming device 202 is the change the gateway must push.
			assertTrue(new DeviceDaoImpl().arm(app, new JSONObject().put("ids", new JSONArray().put(202))));

			JSONObject pushed = null;
			for (long end = System.currentTimeMillis() + 10000; pushed == null && System.currentTimeMillis() < end; ) {
				Thread.sleep(100);
				// Idling the main looper lets queued work run before each scan of the sent
				// broadcasts.
				shadowOf(Looper.getMainLooper()).idle();
				for (Intent i : shadowOf(app).getBroadcastIntents()) {
					// Only TCP_DATA broadcasts with type 1 count; their tcp_data extra holds the
					// pushed JSON.
					if ("com.smartphone.action.TCP_DATA".equals(i.getAction()) && i.getIntExtra("type", 0) == 1) {
						pushed = new JSONObject(i.getStringExtra("tcp_data"));
					}
				}
			}
			assertNotNull("no TCP_DATA broadcast", pushed);
			assertEquals(202, pushed.getInt("id"));
			assertEquals(1, pushed.getInt("armed"));
			assertEquals("温湿度", pushed.getString("name"));
		} finally {
			// Destroying the service in finally keeps it from outliving a failed assertion.
			service.destroy();
		}
	}
}
