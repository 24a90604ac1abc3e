/*
 * Declares push register and unregister calls, each taking the app and JSON parameters and
 * returning a boolean.
 */
package com.dravitia.dao;

import com.dravitia.DraviTiaApp;

import org.json.JSONObject;

public interface IBaiduOpenDao {

    boolean baiduPushRegister(DraviTiaApp application, JSONObject jsonParam);

    boolean baiduPushUnRegister(DraviTiaApp application, JSONObject jsonParam);

}
