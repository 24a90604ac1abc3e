/*
 * Posts timer changes to the server: add, update, delete, and enable or disable. Each method
 * appends its ActionID to the host URL and sends the caller's JSON with the current session id. A
 * request counts as done only when the reply's success field is 1; any other outcome is logged and
 * turned into false, or into 0 for an add.
 */
package com.dravitia.dao.impl;

import android.util.Log;

import com.dravitia.DraviTiaApp;
import com.dravitia.dao.ITimerDao;
import com.dravitia.http.HttpUtil;
import com.dravitia.utils.Constants;

import org.json.JSONObject;

public class TimerDaoImpl implements ITimerDao {
	private final String TAG = TimerDaoImpl.class.getSimpleName();

	@Override
	public boolean deleteTimer(DraviTiaApp app, JSONObject json) {
		String url = Constants.HttpHost.http_host(app
				.getApplicationContext());
		url += "?ActionID=DeleteTimerSetting";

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
			Log.e(TAG, "删除定时器失败", e);
		}
		return false;
	}

	/**
	 * Returns the server-assigned id from the reply's data object. 0 stands for failure, whether
	 * the post threw, the reply did not parse, or success was not 1.
	 */
	@Override
	public int addTimer(DraviTiaApp app, JSONObject json) {
		String url = Constants.HttpHost.http_host(app
				.getApplicationContext());
		url += "?ActionID=AddTimerSetting";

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
			Log.e(TAG, "增加定时器失败", e);
		}
		return 0;
	}

	@Override
	public boolean updateTimer(DraviTiaApp app, JSONObject json) {
		String url = Constants.HttpHost.http_host(app
				.getApplicationContext());
		url += "?ActionID=UpdateTimerSetting";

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
			Log.e(TAG, "修改定时器失败", e);
		}
		return false;
	}

	/**
	 * Uses the SetTimerEnabled action; the on or off state travels in the caller's JSON. On
	 * failure it logs the same message that updateTimer uses.
	 */
	@Override
	public boolean enabledTimer(DraviTiaApp app, JSONObject json) {
		String url = Constants.HttpHost.http_host(app
				.getApplicationContext());
		url += "?ActionID=SetTimerEnabled";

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
			Log.e(TAG, "修改定时器失败", e);
		}
		return false;
	}

}
