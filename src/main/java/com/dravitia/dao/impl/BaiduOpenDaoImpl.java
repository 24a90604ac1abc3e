/*
 * Registers and unregisters the app for push notifications with the gateway server, through
 * ActionID=AppRegister and ActionID=AppUnregister, under the current user's session id. Both
 * methods send a null json as an empty body. Each returns true only when the reply's success flag
 * is 1, and logs and returns false on an error reply or any exception.
 */
package com.dravitia.dao.impl;

import android.util.Log;

import com.dravitia.DraviTiaApp;
import com.dravitia.dao.IBaiduOpenDao;
import com.dravitia.http.HttpUtil;
import com.dravitia.utils.Constants;

import org.json.JSONObject;

public class BaiduOpenDaoImpl implements IBaiduOpenDao {

    public final String TAG = "BaiduOpenDaoImpl";

    @Override
    public boolean baiduPushRegister(DraviTiaApp global, JSONObject json) {
        String url = Constants.HttpHost.http_host(global.getApplicationContext());
        url += "?ActionID=AppRegister";

        try {
            // The session id is read from global.getmUser() inside the try, so a failure there is
            // caught and returns false like a failed request.
            String result = HttpUtil.httpPost(url, json == null ? "" : json.toString(), global.getmUser().getSessionId());
            JSONObject resultJson = new JSONObject(result);
            int success = resultJson.optInt("success");
            if (success == 1) {
                return true;
            } else {
                // optJSONObject gives null when "error" is absent, so the log call throws and is
                // caught, still ending in false.
                JSONObject error = resultJson.optJSONObject("error");
                Log.e(TAG, error.optString("txtIDName"));
            }
        } catch (Exception e) {
            Log.e(TAG, "百度云推送注册信息写入失败", e);
        }
        return false;
    }

    @Override
    public boolean baiduPushUnRegister(DraviTiaApp global, JSONObject json) {
        String url = Constants.HttpHost.http_host(global.getApplicationContext());
        url += "?ActionID=AppUnregister";

        try {
            String result = HttpUtil.httpPost(url, json == null ? "" : json.toString(), global.getmUser().getSessionId());
            JSONObject resultJson = new JSONObject(result);
            int success = resultJson.optInt("success");
            if (success == 1) {
                return true;
            } else {
                JSONObject error = resultJson.optJSONObject("error");
                Log.e(TAG, error.optString("txtIDName"));
            }
        } catch (Exception e) {
            Log.e(TAG, "百度云推送注销信息写入失败", e);
        }

        return false;
    }
}
