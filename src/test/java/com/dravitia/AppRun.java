package com.dravitia;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import com.dravitia.activity.MainAct;
import com.dravitia.http.CloudConnectServiceHelper;
import com.dravitia.http.KeepConnectServiceHelper;
import com.dravitia.model.SystemSettingRelated;
import com.dravitia.sqlite.DataBaseManager;
import com.dravitia.sqlite.MySQLiteOpenHelper;
import com.dravitia.utils.AlarmNotificationManager;
import com.dravitia.utils.Constants;

import java.security.Permission;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.LockSupport;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowTabHost;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import standin.gateway.StandInGateway;

/**
 * Base of the job tests (extend it): the app run as a user runs it, on a 1000dp tall screen, against
 * the gateway stand-in. Before each test the stand-in of stubs/gateway starts in this JVM on its seed
 * (users admin/admin123, guest/guest123, key GWK0001) and the app is pointed at it as its gateway
 * setup saves it (Constants.HttpHost.setHttpHost: dravitia_http_ip/port 127.0.0.1:8200); after the
 * test MainAct is destroyed and the stand-in stops. Read or change the gateway's state through
 * gateway.gateway (settings(), getDevice(id), sensor(id, status), setOnline(id, online),
 * handle(action, body, session) as the app would send it) and gateway.push(msgType, content).
 * - login(user, password) types both into the real MobileAgent, taps 登录, waits for the login task
 *   and shows the MainAct it starts (field main, its controller), or returns null when refused, with
 *   the reason in ShadowToast.getTextOfLatestToast().
 * - texts(root) lists the texts (or hints) of the TextViews shown on screen under root, in layout
 *   order; tap(root, text) taps the first one shown with that text as a finger would: its nearest
 *   clickable view, else its list row (roots: activity.getWindow().getDecorView(), or
 *   ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView()).
 * - The app's tasks do real HTTP on their own threads: waitFor(condition) idles the main looper in
 *   50 ms steps until it holds (20 s at most); delays after a tap need
 *   shadowOf(Looper.getMainLooper()).idleFor(...).
 * - runService(type) creates and starts the service of that type that the app asked for last, as
 *   the system would (e.g. KeepConnectService, which MainAct starts in local mode); it is destroyed
 *   after the test.
 * - exits() idles the main looper with System.exit trapped (a SecurityManager, so JDK 17) and tells
 *   whether the app called it.
 * Statics that would carry an earlier test into the next (local broadcasts, the shared database,
 * the settings cache that Robolectric's onTerminate empties, the service helpers and the alarm
 * notifier that keep the first test's application) are reset first; TabWidgetOfTheHost lets
 * a fragment's FragmentTabHost find its tabs before it is attached, which Robolectric's shadow cannot.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1000dp", shadows = AppRun.TabWidgetOfTheHost.class)
public abstract class AppRun {

	@Implements(TabHost.class)
	public static class TabWidgetOfTheHost extends ShadowTabHost {
		@RealObject
		private TabHost host;

		@Implementation
		@Override
		protected TabWidget getTabWidget() {
			return (TabWidget) host.findViewById(android.R.id.tabs);
		}
	}

	protected StandInGateway gateway;
	protected DraviTiaApp app;
	protected MobileAgent agent;
	protected ActivityController<MainAct> main;
	private final List<ServiceController<?>> services = new ArrayList<ServiceController<?>>();

	@Before
	public void startGateway() throws Exception {
		ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
		ReflectionHelpers.setStaticField(MySQLiteOpenHelper.class, "slop", null);
		ReflectionHelpers.setStaticField(DataBaseManager.class, "instance", null);
		ReflectionHelpers.setStaticField(KeepConnectServiceHelper.class, "instance", null);
		ReflectionHelpers.setStaticField(CloudConnectServiceHelper.class, "instance", null);
		ReflectionHelpers.setStaticField(AlarmNotificationManager.class, "manager", null);
		ReflectionHelpers.setStaticField(AlarmNotificationManager.class, "pendingIntent", null);
		gateway = StandInGateway.start("stubs/gateway/seed.json");
		app = (DraviTiaApp) RuntimeEnvironment.getApplication();
		ReflectionHelpers.setStaticField(SystemSettingRelated.class, "systemSettingRelated", null);
		ReflectionHelpers.setField(app, "systemSettingRelated", SystemSettingRelated.getInstance());
		Constants.HttpHost.setHttpHost(app, "127.0.0.1", "8200");
	}

	@After
	public void stopGateway() {
		for (ServiceController<?> service : services) {
			service.destroy();
		}
		if (main != null) {
			main.pause().stop().destroy();
		}
		gateway.stop();
	}

	protected MainAct login(String user, String password) {
		agent = Robolectric.setupActivity(MobileAgent.class);
		((EditText) agent.findViewById(R.id.user_name)).setText(user);
		((EditText) agent.findViewById(R.id.password)).setText(password);
		agent.findViewById(R.id.login_button).performClick();
		waitFor(() -> agent.isFinishing() || ShadowToast.getLatestToast() != null);
		if (!agent.isFinishing()) {
			return null;
		}
		main = Robolectric.buildActivity(MainAct.class, shadowOf(agent).getNextStartedActivity()).setup();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		return main.get();
	}

	/** Creates and starts, as the system would, the last service of that type that the app asked for. */
	protected <T extends Service> T runService(Class<T> type) {
		Intent started = null;
		for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
			if (i.getComponent().getClassName().equals(type.getName())) {
				started = i;
			}
		}
		assertNotNull(type.getSimpleName() + " not started", started);
		ServiceController<T> service = Robolectric.buildService(type, started).create().startCommand(0, 1);
		services.add(service);
		return service.get();
	}

	protected static void waitFor(BooleanSupplier done) {
		long end = System.currentTimeMillis() + 20000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			if (done.getAsBoolean()) {
				return;
			}
			assertTrue("timed out", System.currentTimeMillis() < end);
			LockSupport.parkNanos(50000000L);
		}
	}

	protected static boolean exits() {
		System.setSecurityManager(new SecurityManager() {
			@Override
			public void checkPermission(Permission perm) {
			}

			@Override
			public void checkExit(int status) {
				throw new SecurityException("System.exit");
			}
		});
		try {
			shadowOf(Looper.getMainLooper()).idle();
			return false;
		} catch (SecurityException e) {
			return true;
		} finally {
			System.setSecurityManager(null);
		}
	}

	private static boolean shown(View view) {
		return view.isShown() && view.getGlobalVisibleRect(new Rect());
	}

	protected static List<String> texts(View view) {
		List<String> texts = new ArrayList<String>();
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
			}
		} else if (view instanceof TextView && shown(view)) {
			TextView text = (TextView) view;
			CharSequence shown = text.length() > 0 ? text.getText() : text.getHint();
			if (shown != null && shown.length() > 0) {
				texts.add(shown.toString());
			}
		}
		return texts;
	}

	protected static boolean tap(View view, String text) {
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				if (tap(((ViewGroup) view).getChildAt(i), text)) {
					return true;
				}
			}
			return false;
		}
		if (!(view instanceof TextView) || !shown(view) || !text.equals(((TextView) view).getText().toString())) {
			return false;
		}
		for (View v = view; v.getParent() instanceof View; v = (View) v.getParent()) {
			if (v.isClickable()) {
				return v.performClick();
			}
			if (v.getParent() instanceof AdapterView) {
				AdapterView<?> list = (AdapterView<?>) v.getParent();
				int position = list.getPositionForView(v);
				return list.performItemClick(v, position, list.getItemIdAtPosition(position));
			}
		}
		return false;
	}
}
