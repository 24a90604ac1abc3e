/*
 * Sends scene and desktop-shortcut requests to the home server and turns each JSON reply into a
 * plain result. Every network method builds the URL from the host given by
 * Constants.HttpHost.http_host plus an ActionID query. It posts the caller's JSON with the current
 * user's session id and treats the reply as successful only when its success field is 1. Failures
 * are logged under TAG and reduced to a sentinel value, so callers get false, 0 or -1 rather than
 * an exception.
 */
package com.dravitia.dao.impl;

import android.util.Log;

import com.dravitia.DraviTiaApp;
import com.dravitia.dao.IFavoriteDao;
import com.dravitia.dao.ISceneDao;
import com.dravitia.http.HttpUtil;
import com.dravitia.utils.Constants;

import org.json.JSONObject;

public class SceneDaoImpl implements ISceneDao {
	private final String TAG = SceneDaoImpl.class.getSimpleName();

	/**
	 * Returns the id the server assigned to the new scene. 0 means the post, the reply parse or
	 * the success check failed, so callers must not treat 0 as a real id.
	 */
	@Override
	public int addUserScene(DraviTiaApp app, JSONObject json) {
		String url = Constants.HttpHost.http_host(app
				.getApplicationContext());
		url += "?ActionID=AddUserSceneSetting";

		try {
			String result = HttpUtil.httpPost(url, json.toString(), app
					.getmUser().getSessionId());
			JSONObject obj = new JSONObject(result);

			if (obj.optInt("success") == 1) {
				return obj.getJSONObject("data").getInt("id");
			} else {
				Log.e(TAG, obj.optJSONObject("error").optString("txtIDName"));
			}
		} catch (Exception e) {
			Log.e(TAG, "增加用户自定义场景失败", e);
		}
		return 0;
	}

	@Override
	public boolean updateUserscene(DraviTiaApp app, JSONObject json) {
		String url = Constants.HttpHost.http_host(app
				.getApplicationContext());
		url += "?ActionID=UpdateUserSceneSetting";

		try {
			String result = HttpUtil.httpPost(url, json.toString(), app
					.getmUser().getSessionId());
			JSONObject obj = new JSONObject(result);

			int code = obj.optInt("success");
			if (code == 1) {
				return true;
			}
			Log.e(TAG, obj.optJSONObject("error").optString("txtIDName"));
		} catch (Exception e) {
			Log.e(TAG, "修改用户自定义场景失败", e);
		}
		return false;
	}

	@Override
	public boolean deleteUserScene(DraviTiaApp app, JSONObject json) {
		String url = Constants.HttpHost.http_host(app
				.getApplicationContext());
		url += "?ActionID=DeleteUserSceneSetting";

		try {
			String result = HttpUtil.httpPost(url, json.toString(), app
					.getmUser().getSessionId());
			JSONObject obj = new JSONObject(result);

			int code = obj.optInt("success");
			if (code == 1) {
				return true;
			}
			Log.e(TAG, obj.optJSONObject("error").optString("txtIDName"));
		} catch (Exception e) {
			Log.e(TAG, "删除用户自定义场景失败", e);
		}
		return false;
	}

	/**
	 * Uses the same post-and-check pattern as the methods above; only the ActionID differs.
	 */
	@Override
	public boolean runSystemScene(DraviTiaApp app, JSONObject json) {
		String url = Constants.HttpHost.http_host(app
				.getApplicationContext());
		url += "?ActionID=RunSystemScene";

		try {
			String result = HttpUtil.httpPost(url, json.toString(), app
					.getmUser().getSessionId());
			JSONObject obj = new JSONObject(result);

			int code = obj.optInt("success");
			if (code == 1) {
				return true;
			}
			Log.e(TAG, obj.optJSONObject("error").optString("txtIDName"));
		} catch (Exception e) {
			Log.e(TAG, "执行系统场景失败", e);
		}
		return false;
	}

	@Override
	public boolean runUserScene(DraviTiaApp app, JSONObject json) {
		String url = Constants.HttpHost.http_host(app
				.getApplicationContext());
		url += "?ActionID=RunUserScene";

		try {
			String result = HttpUtil.httpPost(url, json.toString(), app
					.getmUser().getSessionId());
			JSONObject obj = new JSONObject(result);

			int code = obj.optInt("success");
			if (code == 1) {
				return true;
			}
			Log.e(TAG, obj.optJSONObject("error").optString("txtIDName"));
		} catch (Exception e) {
			Log.e(TAG, "执行用户自定义场景失败", e);
		}
		return false;
	}

	/**
	 * Delegates to FavoriteDaoImpl instead of posting itself, and reads the id field of the object
	 * it returns. Unlike addUserScene, failure here is reported as -1, and both a null result and
	 * a thrown exception end in that value.
	 */
	@Override
	public int createDestopFavorite(DraviTiaApp app, JSONObject json) {
		try {
			IFavoriteDao favorite = new FavoriteDaoImpl();
			JSONObject result = favorite.AddDesktopFavorite(app, json);
			if (result != null)
				return result.getInt("id");
			Log.e(TAG, "增加桌面快捷失败");
		} catch (Exception e) {
			Log.e(TAG, "增加桌面快捷失败", e);
		}
		return -1;
	}
}
