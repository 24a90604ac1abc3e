/*
 * Lists, adds and deletes user accounts through the server, posting with the current user's
 * session id and reading success 1 as the only good reply. Failures are logged and reported as
 * null or false.
 */
package com.dravitia.dao.impl;

import android.util.Log;

import com.dravitia.DraviTiaApp;
import com.dravitia.dao.IUserManagerDao;
import com.dravitia.http.HttpUtil;
import com.dravitia.model.User;
import com.dravitia.utils.Constants;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class UserManagerDaoImpl implements IUserManagerDao {
	private final String TAG = UserManagerDaoImpl.class.getSimpleName();
	/**
	 * Returns null when the request fails and a list, possibly empty, when it succeeds, so callers
	 * can tell an error from a server with no users. Each user carries only the name from the user
	 * field and the group number.
	 */
	@Override
	public List<User> queryUserList(DraviTiaApp app) {
		List<User> userList = new ArrayList<User>();

			String url = Constants.HttpHost.http_host(app
					.getApplicationContext());
			url += "?ActionID=GetUserList";

			try {
				String result = HttpUtil.httpPost(url, "",app
						.getmUser().getSessionId());
				JSONObject obj = new JSONObject(result);

				if (obj.optInt("success") == 1) {
					JSONArray array = obj.getJSONArray("data");
					if (array != null) {
						for (int i = 0; i < array.length(); i++) {
                            User user = new User();
                            // obj is reused for each entry; the reply itself is no longer needed
                            // once data has been read.
                            obj = array.optJSONObject(i);
                            user.setName(obj.getString("user"));
                            user.setGroup(obj.getInt("group"));
                            userList.add(user);
						}
					}
					return userList;
				} else {
					Log.e(TAG,
							obj.optJSONObject("error").optString("txtIDName"));
				}
			} catch (Exception e) {
				Log.e(TAG, "获取用户列表失败", e);
			}
		return null;
	}

	@Override
	public boolean addUser(DraviTiaApp app, JSONObject json) {
		String url = Constants.HttpHost.http_host(app
				.getApplicationContext());
		url += "?ActionID=AddUser";

		try {
			// A null json is posted as an empty body.
			String result = HttpUtil.httpPost(url, json == null ? "" : json
					.toString(), app.getmUser().getSessionId());
			JSONObject obj = new JSONObject(result);

			int code = obj.optInt("success");
			if (code == 1) {
				return true;
			}
			Log.e(TAG, obj.optJSONObject("error").optString("txtIDName"));
		} catch (Exception e) {
			Log.e(TAG, "添加用户失败", e);
		}
		return false;
	}

	/**
	 * Mirrors addUser with the DeleteUser action, including the empty body for a null json.
	 */
	@Override
	public boolean deleteUser(DraviTiaApp app, JSONObject json) {
		String url = Constants.HttpHost.http_host(app
				.getApplicationContext());
		url += "?ActionID=DeleteUser";

		try {
			String result = HttpUtil.httpPost(url, json == null ? "" : json
					.toString(), app.getmUser().getSessionId());
			JSONObject obj = new JSONObject(result);

			int code = obj.optInt("success");
			if (code == 1) {
				return true;
			}
			Log.e(TAG, obj.optJSONObject("error").optString("txtIDName"));
		} catch (Exception e) {
			Log.e(TAG, "删除用户失败", e);
		}
		return false;
	}

}
