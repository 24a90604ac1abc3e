package com.dravitia.dao;

import org.json.JSONObject;

/**
 * 推送注册
 */

public interface ICloudPushDao {
    /**
     * This call takes the target IP and cookie directly instead of the application object.
     */
    boolean startCloudPush(String ip, JSONObject jsonParam,String cookie);

}
