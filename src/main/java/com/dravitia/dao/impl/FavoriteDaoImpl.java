/*
 * Adds, updates and deletes desktop favorites on the gateway server, each posting the caller's
 * JSON under the current user's session id with its own ActionID. Update and delete report only
 * success as a boolean, while add returns the reply's "data" object. A null json throws at
 * toString and is caught, so it gives false or null like any failed request.
 */
package com.dravitia.dao.impl;

import android.util.Log;

import com.dravitia.DraviTiaApp;
import com.dravitia.dao.IFavoriteDao;
import com.dravitia.http.HttpUtil;
import com.dravitia.utils.Constants;

import org.json.JSONObject;

public class FavoriteDaoImpl implements IFavoriteDao {

    public static final String TAG = "RegionDaoImpl";

    @Override
    public boolean UpdateDesktopFavorite(DraviTiaApp global, JSONObject json) {
        String url = Constants.HttpHost.http_host(global.getApplicationContext());
        url += "?ActionID=UpdateDesktopFavorite";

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
            Log.e(TAG, "快捷新增或者修改成功", e);
        }

        return false;
    }

    @Override
    public boolean DeleteDesktopFavorite(DraviTiaApp global, JSONObject json) {
        String url = Constants.HttpHost.http_host(global.getApplicationContext());
        url += "?ActionID=DeleteDesktopFavorite";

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
            Log.e(TAG, "快捷删除成功", e);
        }
        return false;
    }

    @Override
    public JSONObject AddDesktopFavorite(DraviTiaApp global, JSONObject json) {
        String url = Constants.HttpHost.http_host(global.getApplicationContext());
        url += "?ActionID=AddDesktopFavorite";

        try {
            String result = HttpUtil.httpPost(url, json.toString(), global.getmUser().getSessionId());
            JSONObject resultJson = new JSONObject(result);
            int success = resultJson.optInt("success");
            if (success == 1) {
                return resultJson.getJSONObject("data");
            } else {
                JSONObject error = resultJson.optJSONObject("error");
                Log.e(TAG, error.optString("txtIDName"));
            }
        } catch (Exception e) {
            Log.e(TAG, "添加快捷失败", e);
        }
        return null;
    }
}
