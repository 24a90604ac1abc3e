/*
 * Covers user management: the list, adding, deleting and changing passwords. Results are checked
 * through toasts and through the gateway's own GetUserList under the current session. openSetup
 * logs in and opens 系统配置, openUsers goes on to the user list and waits for it to load, and logsIn
 * closes the current activity before a fresh login. home is kept because next() needs the activity
 * that opened each following screen.
 */
package com.dravitia;

import static org.junit.Assert.*;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;

import com.dravitia.activity.MainAct;
import com.dravitia.activity.UserAddActivity;
import com.dravitia.activity.UserListActivity;
import com.dravitia.activity.UserPwdActivity;
import com.dravitia.dialog.ConfirmDialog;

import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The users of the gateway: the list, adding, deleting, and passwords. */
public class UsersTest extends AppRun {

	private MainAct home;

	private View openSetup(String user, String password) {
		home = login(user, password);
		openMenuRow(home, "系统配置");
		return home.getWindow().getDecorView();
	}

	private UserListActivity openUsers() {
		assertTrue(tap(openSetup("admin", "admin123"), "用户设置"));
		UserListActivity users = next(home, UserListActivity.class);
		// The list fills asynchronously, and guest appearing means it has loaded.
		waitFor(() -> texts(users.getWindow().getDecorView()).contains("guest"));
		return users;
	}

	/** Logs in afresh; gives whether the gateway let the user in. */
	private boolean logsIn(String user, String password) {
		// The old activity is destroyed and toasts are reset, so the result reflects only this
		// login.
		if (main != null) {
			main.pause().stop().destroy();
			main = null;
		}
		ShadowToast.reset();
		return login(user, password) != null;
	}

	private String gatewayUsers() {
		// Asks the gateway directly under the current session, apart from what the app shows.
		return gateway.gateway.handle("GetUserList", "", app.getmUser().getSessionId());
	}

	@Test
	public void anAdminSeesEveryUserAndAddsOneWhoThenLogsIn() {
		UserListActivity users = openUsers();
		assertEquals(List.of("用户设置", "admin", "超级管理员", "guest", "普通用户"), texts(users.getWindow().getDecorView()));
		users.findViewById(R.id.add_btn).performClick();
		UserAddActivity add = next(users, UserAddActivity.class);
		View form = add.getWindow().getDecorView();
		Spinner group = (Spinner) add.findViewById(R.id.spinner);
		assertEquals(2, group.getCount());
		// Position 1 of the two groups is the one stored as group 3, as the later asserts show.
		group.setSelection(1);
		type(form, R.id.name, "guest");
		type(form, R.id.ip_edittext, "mary123");
		type(form, R.id.id_edittext, "mary12");
		assertTrue(tap(form, "保存"));
		// The differing confirmation is refused first; the duplicate name guest is tried only once
		// both passwords match.
		assertEquals("两次输入的密码不一致", ShadowToast.getTextOfLatestToast());
		type(form, R.id.id_edittext, "mary123");
		assertTrue(tap(form, "保存"));
		// the gateway has a guest already
		toast("添加失败");
		type(form, R.id.name, "mary");
		assertTrue(tap(form, "保存"));
		toast("添加成功");
		// The gateway stored group 3, and the new user's login then carries it.
		assertTrue(gatewayUsers().contains("{\"user\":\"mary\",\"group\":3}"));
		assertTrue(logsIn("mary", "mary123"));
		assertEquals(3, app.getmUser().getGroup());
	}

	@Test
	public void anAdminDeletesAGuestButNotTheSuperAdmin() {
		UserListActivity users = openUsers();
		ViewGroup list = (ViewGroup) users.findViewById(R.id.timetask_listview);
		longPress(list, "admin");
		// Long-pressing admin must open no ConfirmDialog, while long-pressing guest does.
		assertFalse(ShadowDialog.getLatestDialog() instanceof ConfirmDialog);
		longPress(list, "guest");
		View confirm = ShadowDialog.getLatestDialog().getWindow().getDecorView();
		assertTrue(texts(confirm).contains("删除用户:guest?"));
		assertTrue(tap(confirm, "确认"));
		toast("删除成功");
		assertFalse(texts(list).contains("guest"));
		assertFalse(gatewayUsers().contains("guest"));
	}

	@Test
	public void aUserChangesTheirOwnPasswordAndLogsInWithTheNewOne() {
		View setup = openSetup("guest", "guest123");
		// a guest manages no users
		assertFalse(texts(setup).contains("用户设置"));
		assertTrue(tap(setup, "密码修改"));
		UserPwdActivity pwd = next(home, UserPwdActivity.class);
		View form = pwd.getWindow().getDecorView();
		type(form, R.id.pwd, "wrong");
		type(form, R.id.ip_edittext, "guest456");
		type(form, R.id.id_edittext, "guest456");
		assertTrue(tap(form, "保存"));
		// A wrong current password is refused; the same new values are then sent with the right
		// one.
		toast("修改失败");
		type(form, R.id.pwd, "guest123");
		assertTrue(tap(form, "保存"));
		toast("修改成功");
		// The app's stored user takes the new password.
		assertEquals("guest456", app.getmUser().getPassword());
		assertFalse(logsIn("guest", "guest123"));
		assertTrue(logsIn("guest", "guest456"));
	}

	@Test
	public void anAdminChangesAGuestsPasswordFromTheList() {
		UserListActivity users = openUsers();
		assertTrue(tap(users.getWindow().getDecorView(), "guest"));
		UserPwdActivity pwd = next(users, UserPwdActivity.class);
		View form = pwd.getWindow().getDecorView();
		type(form, R.id.pwd, "guest123");
		type(form, R.id.ip_edittext, "guest789");
		type(form, R.id.id_edittext, "guest789");
		assertTrue(tap(form, "保存"));
		toast("修改成功");
		// Changing guest's password leaves the logged-in admin's stored password as it was.
		assertEquals("admin123", app.getmUser().getPassword());
		assertTrue(logsIn("guest", "guest789"));
	}
}
