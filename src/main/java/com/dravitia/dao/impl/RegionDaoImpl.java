/*
 * Adds, updates and deletes regions on the gateway server through the UpdateRegion, DeleteRegion
 * and AddRegion actions, posting the caller's JSON under the current user's session id. Update and
 * delete return true only when the reply's success flag is 1. Add returns the reply's "data"
 * object, or null on an error reply or any exception. A null json throws at toString and is caught
 * like a network failure.
 */
package com.dravitia.dao.impl;

import android.util.Log;

import com.dravitia.DraviTiaApp;
import com.dravitia.dao.IRegionDao;
import com.dravitia.http.HttpUtil;
import com.dravitia.utils.Constants;

import org.json.JSONObject;

public class RegionDaoImpl implements IRegionDao {
    public static final String TAG = "RegionDaoImpl";

    @Override
    public boolean UpdateRegion(DraviTiaApp global, JSONObject json) {
        String url = Constants.HttpHost.http_host(global.getApplicationContext());
        url += "?ActionID=UpdateRegion";

        try {
            String result = HttpUtil.httpPost(url, json.toString(), global.getmUser().getSessionId());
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
            Log.e(TAG, "区域新增或者修改失败", e);
        }

        return false;
    }

    @Override
    public boolean DeleteRegion(DraviTiaApp global, JSONObject json) {
        String url = Constants.HttpHost.http_host(global.getApplicationContext());
        url += "?ActionID=DeleteRegion";

        try {
            String result = HttpUtil.httpPost(url, json.toString(), global.getmUser().getSessionId());
            JSONObject resultJson = new JSONObject(result);
            int success = resultJson.optInt("success");
            if (success == 1) {
                return true;
            } else {
                JSONObject error = resultJson.optJSONObject("error");
                Log.e(TAG, error.optString("txtIDName"));
            }
        } catch (Exception e) {
            Log.e(TAG, "区域删除失败", e);
        }

        return false;
    }

    @Override
    public JSONObject AddRegion(DraviTiaApp global, JSONObject json) {
        String url = Constants.HttpHost.http_host(global.getApplicationContext());
        url += "?ActionID=AddRegion";

        try {
            String result = HttpUtil.httpPost(url, json.toString(), global.getmUser().getSessionId());
            JSONObject resultJson = new JSONObject(result);
            int success = resultJson.optInt("success");
            if (success == 1) {
                // The reply's "data" object is returned as it is; if the server omits it,
                // getJSONObject throws and the method returns null, which the caller cannot tell
                // apart from a failed add.
                return resultJson.getJSONObject("data");
            } else {
                JSONObject error = resultJson.optJSONObject("error");
                Log.e(TAG, error.optString("txtIDName"));
            }
        } catch (Exception e) {
            Log.e(TAG, "区域添加失败", e);
        }
        return null;
    }
}
