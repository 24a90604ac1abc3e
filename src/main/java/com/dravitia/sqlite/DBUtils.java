/*
 * Static helpers run SQL on a caller-supplied SQLiteDatabase for the alarm_data and wifi_device
 * tables; none of them opens or closes the database. Reads map each row to AlarmInfo or
 * WifiDeviceInfo by column position in the select list, newest first. Alarm rows are counted per
 * device_id: alarmExists returns the stored count, insertAlarmInfo starts a row at 1, and
 * updateAlarmInfo overwrites the row for that device, so callers pick insert or update from the
 * count. Deletes take myid lists joined with ";".
 */
package com.dravitia.sqlite;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.dravitia.model.AlarmInfo;
import com.dravitia.model.WifiDeviceInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * Database查询
 */
public class DBUtils {
	
    /**
     * 获取报警统计信息
     * @param offset 分页查询，偏移量
     * @param pageSize 分页查询，要显示记录数
     * */
    public static List<AlarmInfo> queryAlarmInfo(SQLiteDatabase db,int offset,int pageSize){
        List<AlarmInfo> alarmInfos = new ArrayList<>();
        Cursor cursor = null;
        // -1 means "not given". With both given, SQLite "limit a,b" skips a rows and returns b,
        // e.g. offset 20, pageSize 10 gives the 21st to 30th newest alarms.
        if(offset != -1 && pageSize != -1){
            cursor = db.rawQuery("select myid,device_id,device_name,device_type,alarm_time,alarm_info," +
                            "date_in,alarm_count from alarm_data order by alarm_time desc limit ?,?",
                    new String[]{String.valueOf(offset),String.valueOf(pageSize)});
        }else if(offset != -1 && pageSize == -1){
            // With only offset given, offset is used as the row count, not as a skip: offset 50
            // returns the 50 newest alarms. When offset is -1, every row is returned whatever
            // pageSize is.
            cursor = db.rawQuery("select myid,device_id,device_name,device_type,alarm_time,alarm_info," +
                            "date_in,alarm_count from alarm_data order by alarm_time desc limit ?",
                    new String[]{String.valueOf(offset)});
        }else{
            cursor = db.rawQuery("select myid,device_id,device_name,device_type,alarm_time,alarm_info," +
                            "date_in,alarm_count from alarm_data order by alarm_time desc",null);
        }
        AlarmInfo alarmInfo;
        // Indexes 0 to 7 follow the select list order, so any change to the column list must be
        // mirrored here.
        while (cursor.moveToNext()){
            alarmInfo = new AlarmInfo();
            alarmInfo.setMyid(cursor.getInt(0));
            alarmInfo.setDeviceId(cursor.getInt(1));
            alarmInfo.setDeviceName(cursor.getString(2));
            alarmInfo.setDeviceType(cursor.getInt(3));
            alarmInfo.setAlarmTime(cursor.getString(4));
            alarmInfo.setAlarmInfo(cursor.getString(5));
            alarmInfo.setDateIn(cursor.getInt(6));
            alarmInfo.setAlarmCount(cursor.getInt(7));
            alarmInfos.add(alarmInfo);
        }
        if(cursor!=null)
            cursor.close();

        return alarmInfos;
    }

	/**
	 * 获得摄像机信息
	 * */
	public static List<WifiDeviceInfo> queryWifiDeviceInfoInfo(SQLiteDatabase db){
		List<WifiDeviceInfo> wifiDeviceInfos = new ArrayList<>();
		Cursor cursor = null;

			// Cameras are not paged; the latest create_time comes first.
			cursor = db.rawQuery("select myid,device_name,connection,serial_no,ip,port," +
							"user_name,password,max_channel,is_cloud from wifi_device order by create_time desc",null);

		WifiDeviceInfo wifiDeviceInfo;
		while (cursor.moveToNext()){
			wifiDeviceInfo = new WifiDeviceInfo();
			// myid is stored as the device id, which is the key updateWifiDeviceInfo and
			// deleteWifiDeviceInfo match on.
			wifiDeviceInfo.setDeviceId(cursor.getInt(0));
			wifiDeviceInfo.setDeviceName(cursor.getString(1));
			wifiDeviceInfo.setConnection(cursor.getInt(2));
			wifiDeviceInfo.setSerialNo(cursor.getString(3));
			wifiDeviceInfo.setIp(cursor.getString(4));
			wifiDeviceInfo.setPort(cursor.getInt(5));
			wifiDeviceInfo.setUserName(cursor.getString(6));
			wifiDeviceInfo.setPassword(cursor.getString(7));
			wifiDeviceInfo.setMaxChannel(cursor.getInt(8));
			wifiDeviceInfo.setIsCloud(cursor.getInt(9));

			wifiDeviceInfos.add(wifiDeviceInfo);
		}
		if(cursor!=null)
			cursor.close();

		return wifiDeviceInfos;
	}
	
	/**
     * 插入新的报警信息
     * @param device_id 插入的设备ID
     * */
    public static void insertAlarmInfo(SQLiteDatabase db,int device_id,String device_name,int device_type,String alarm_time,String alarm_info,int date_in){
        ContentValues cv = new ContentValues();
        cv.put("device_id",device_id);
        cv.put("device_name",device_name);
        cv.put("device_type",device_type);
        cv.put("alarm_time",alarm_time);
        cv.put("alarm_info",alarm_info);
        cv.put("date_in",date_in);
        // A new alarm row always starts with a count of 1; later alarms for the same device are
        // counted through updateAlarmInfo.
        cv.put("alarm_count",1);
        db.insert("alarm_data",null,cv);
    }


	/**
	 * 添加摄像机信息
	 */
	public static void insertWifiDeviceInfo(SQLiteDatabase db,String device_name,int connection,String serial_no,String ip,int port,String user_name,String password,int max_channel,int is_cloud){
		ContentValues cv = new ContentValues();
		cv.put("device_name",device_name);
		cv.put("connection",connection);
		// connection 1 stores only serial_no; any other value stores only ip and port, leaving the
		// other kind's columns unset in the new row.
		if(connection == 1)
			cv.put("serial_no",serial_no);
		else {
			cv.put("ip",ip);
			cv.put("port",port);
		}
		cv.put("user_name",user_name);
		cv.put("password",password);
		cv.put("max_channel",max_channel);
		cv.put("is_cloud",is_cloud);
		// Milliseconds since the epoch, used as the sort key by queryWifiDeviceInfoInfo.
		cv.put("create_time",System.currentTimeMillis());

		db.insert("wifi_device",null,cv);
	}
    
    /**
     * 更新报警统计(相同设备)
     * @param device_id 更新ID
     * */
    public static void updateAlarmInfo(SQLiteDatabase db,int device_id,String device_name,int device_type,String alarm_time,String alarm_info,int date_in,int alarm_count){
        // Matches on device_id, not myid, so every alarm row of that device is rewritten.
        String where = "device_id = ?";
        String[] whereValue = { device_id+"" };
        ContentValues cv = new ContentValues();
        cv.put("device_name",device_name);
        cv.put("device_type",device_type);
        cv.put("alarm_time",alarm_time);
        cv.put("alarm_info",alarm_info);
        cv.put("date_in",date_in);
        // The count is written as given, not incremented; after alarmExists returned 3, a caller
        // recording another alarm passes 4.
        cv.put("alarm_count",alarm_count);
        db.update("alarm_data", cv, where, whereValue);
    }

	/**
	 * 改变wifi设备信息
	 */
	public static void updateWifiDeviceInfo(SQLiteDatabase db, int device_id, String device_name, int connection,
											String serial_no , String ip, int port, String user_name, String password, int max_channel,int is_cloud){
		String where = "myid = ?";
		String[] whereValue = { device_id+"" };
		ContentValues cv = new ContentValues();
		cv.put("device_name",device_name);
		cv.put("connection",connection);
		// Only the columns for the chosen connection kind are written, so switching to serial
		// keeps the old ip and port in the row.
		if(connection == 1)
			cv.put("serial_no",serial_no);
		else {
			cv.put("ip",ip);
			cv.put("port",port);
		}
		cv.put("user_name",user_name);
		cv.put("password",password);
		cv.put("max_channel",max_channel);
		cv.put("is_cloud",is_cloud);
		// Refreshing create_time moves an edited camera to the top of queryWifiDeviceInfoInfo's
		// ordering.
		cv.put("create_time",System.currentTimeMillis());

		db.update("wifi_device", cv, where, whereValue);
	}
    
    /**
     * 判断是否存在此设备ID的报警
     * @return 存在，返回报警次数，不存在，返回0
     * */
    public static int alarmExists(SQLiteDatabase db,int device_id){
        // Only the first matching row is read; 0 is returned both when no row exists and when the
        // stored count is 0.
        Cursor cursor = db.rawQuery("select alarm_count from alarm_data where device_id=?", new String[]{device_id+""});
        int alarm_count = 0;
        if(cursor.moveToNext()){
            alarm_count = cursor.getInt(0);
        }
        cursor.close();

        return alarm_count;
    }

	/**
	 * 判断摄像机设备是否存在
	 * @return 存在，返回myid，不存在，返回0
	 */
	public static int wifiDeviceNameExists(SQLiteDatabase db,String device_name){
		// Concatenating with "" turns a null name into the text "null", which is then searched
		// for. 0 is returned when no row matches.
		Cursor cursor = db.rawQuery("select myid from wifi_device where device_name=?", new String[]{device_name+""});
		int myid = 0;
		if(cursor.moveToNext()){
			myid = cursor.getInt(0);
		}
		cursor.close();

		return myid;
	}
    
    /**
     * 删除统计信息
     * @param date_in 删除表示此时间之前的报警信息
     * */
    public static void deleteAlarmInfoHis(SQLiteDatabase db,int date_in){
        // The comparison is strict, so with date_in 20 rows at 19 and below go, and rows at 20
        // stay.
        String where = "date_in < ?";
        String[] whereValue = { date_in+"" };
        db.delete("alarm_data", where, whereValue);
    }
    
    
    /**
     * 删除报警统计信息
     * @param ids 以";"分隔的myid
     * */
    public static void deleteAlarmInfo(SQLiteDatabase db,String ids){
        // Builds one placeholder per id, e.g. "3;7;9" gives "myid in(?,?,?)" bound to 3, 7 and 9,
        // so the ids are never spliced into the SQL text.
        String[] arr = ids.split(";");
        String where = "";
        String[] whereValue = null;
        if(arr != null && arr.length > 0){
            whereValue = new String[arr.length];
            where = "myid in(";
            for (int i=0;i<arr.length;i++){
                if(i < arr.length - 1)
                    where += "?,";
                else
                    where += "?";
                whereValue[i] = arr[i];
            }
            where += ")";
        }

        db.delete("alarm_data", where, whereValue);
    }

	/**
	 * 删除摄像机设备
	 * @param ids 以";"分隔的myid
	 */
	public static void deleteWifiDeviceInfo(SQLiteDatabase db,String ids){
		// Same placeholder building as deleteAlarmInfo, applied to the wifi_device table.
		String[] arr = ids.split(";");
		String where = "";
		String[] whereValue = null;
		if(arr != null && arr.length > 0){
			whereValue = new String[arr.length];
			where = "myid in(";
			for (int i=0;i<arr.length;i++){
				if(i < arr.length - 1)
					where += "?,";
				else
					where += "?";
				whereValue[i] = arr[i];
			}
			where += ")";
		}

		db.delete("wifi_device", where, whereValue);
	}
}
