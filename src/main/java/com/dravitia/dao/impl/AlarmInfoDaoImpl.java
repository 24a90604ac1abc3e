/*
 * Fetches alarm records from the gateway server and turns them into AlarmInfo objects. It appends
 * ActionID=ReadAlarmRecords to the host address from Constants.HttpHost, posts the caller's JSON
 * under the current user's session id, and maps each element of the reply's "data" array to one
 * AlarmInfo. Any failure is logged and returns whatever list was built so far, so callers never
 * get null.
 */
package com.dravitia.dao.impl;

import android.util.Log;

import com.dravitia.DraviTiaApp;
import com.dravitia.dao.IAlarmInfoDao;
import com.dravitia.http.HttpUtil;
import com.dravitia.model.AlarmInfo;
import com.dravitia.utils.Constants;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class AlarmInfoDaoImpl implements IAlarmInfoDao {
    public static final String TAG = "AlarmInfoDaoImpl";

    public List<AlarmInfo> readAlarmRecords(DraviTiaApp global,JSONObject json) {
        List<AlarmInfo> infoList=new ArrayList<>();
        String url = Constants.HttpHost.http_host(global.getApplicationContext());
        url += "?ActionID=ReadAlarmRecords";
        try {
            String result = HttpUtil.httpPost(url,json.toString(),global.getmUser().getSessionId());
            JSONObject resultJson = new JSONObject(result);
            // A reply whose success flag is not 1 leaves the list empty and is not logged.
            if(resultJson.optInt("success") == 1){
                JSONArray array = resultJson.getJSONArray("data");

                if(array!=null && array.length()>0){
                    for(int index = 0;index<array.length();index++){
                        JSONObject devJson = array.getJSONObject(index);
                        AlarmInfo info = new AlarmInfo();
                        // getInt and getString throw when a key is missing, which ends the loop;
                        // records added before the bad element are still returned because the list
                        // is returned after the catch.
                        info.setMyid(devJson.getInt("Index"));
                        info.setDeviceId(devJson.getInt("DID"));
                        info.setDeviceName(devJson.getString("DName"));
                        info.setDeviceType(devJson.getInt("AType"));
                        info.setAlarmTime(devJson.getString("ATime"));
                        // AType feeds both the device type and the label: a value of 0 picks the
                        // first label and any other value the second.
                        info.setAlarmInfo(devJson.getInt("AType") == 0 ? "报警恢复" : "报警");
                        info.setHid(devJson.getString("HID"));
                        info.setRName(devJson.getString("RName"));
                        infoList.add(info);
                    }
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "获取在线设备列表失败", e);
        }
        return infoList;
    }
}
