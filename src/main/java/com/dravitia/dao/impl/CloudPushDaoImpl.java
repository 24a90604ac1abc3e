/*
 * Asks a gateway to turn on custom cloud push. Unlike the other DAOs here, the caller supplies the
 * full url and the session id; a null json throws at toString and, like any exception or an
 * unsuccessful reply, is logged and returns false.
 */
package com.dravitia.dao.impl;

import android.util.Log;

import com.dravitia.dao.ICloudPushDao;
import com.dravitia.http.HttpUtil;

import org.json.JSONObject;

public class CloudPushDaoImpl implements ICloudPushDao {
    private final String TAG = "CloudPushDaoImpl";
    @Override
    public boolean startCloudPush(String url, JSONObject json,String sessionId) {
        try {
            String result = HttpUtil.httpPost(url, json.toString(),sessionId);
            JSONObject resultJson = new JSONObject(result);
            int success = resultJson.optInt("success");
            if (success == 1) {
                return true;
            } else {
                JSONObject error = resultJson.optJSONObject("error");
                Log.e(TAG, "网关开启自定义云推送失败:" + error.optString("txtIDName"));
            }
        } catch (Exception e) {
            Log.e(TAG, "网关开启自定义云推送失败", e);
        }
        return false;
    }
}
