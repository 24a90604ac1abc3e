/*
 * Declares one read of alarm records, taking the app and a JSON parameter object.
 */
package com.dravitia.dao;

import com.dravitia.DraviTiaApp;
import com.dravitia.model.AlarmInfo;

import java.util.List;

import org.json.JSONObject;

public interface IAlarmInfoDao {
    List<AlarmInfo> readAlarmRecords(DraviTiaApp application, JSONObject param);
}
