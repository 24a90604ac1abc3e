/*
 * Declares timer calls, each taking the app and a JSON object. addTimer returns an int; update,
 * delete and enable return booleans.
 */
package com.dravitia.dao;

import com.dravitia.DraviTiaApp;

import org.json.JSONObject;

public interface ITimerDao {
    int addTimer(DraviTiaApp application, JSONObject param);

    boolean updateTimer(DraviTiaApp application, JSONObject param);

    boolean deleteTimer(DraviTiaApp application, JSONObject param);

    boolean enabledTimer(DraviTiaApp application, JSONObject param);

}
