package com.dravitia.dao;

import org.json.JSONObject;

/**
 * 推送注册
 */

public interface ICloudPushDao {
    /**
     * This call takes the target URL and session id directly instead of the application object.
     */
    boolean startCloudPush(String url, JSONObject jsonParam,String sessionId);

}
