/*
 * A single SQLiteOpenHelper for the app's database file, named by Constants.DB_NAME, which the
 * sqlite utility classes work against through the SQLiteDatabase it opens. On first creation it
 * makes eight tables for alarms, gwk values, gateways, wifi devices, the three infrared catalogue
 * tables and devices. On a version change it drops my_gwk and reruns onCreate, whose "if not
 * exists" statements rebuild my_gwk empty and leave the other tables and their rows as they were.
 */
package com.dravitia.sqlite;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.dravitia.utils.Constants;

public class MySQLiteOpenHelper extends SQLiteOpenHelper {
	
	/**
	 * One shared helper, so every caller opens dravitia.db through the same instance.
	 */
	private static MySQLiteOpenHelper instance = null;

	private MySQLiteOpenHelper(Context context, int version) {
		super(context, Constants.DB_NAME, null,version);
		// 构造函数
	}

	/**
	 * The context and version of the first call are kept; later calls get that same instance
	 * whatever version they pass. synchronized stops two threads from both building one.
	 */
	public static synchronized MySQLiteOpenHelper getInstance(Context context,int version) {
		if (instance == null) {
			instance = new MySQLiteOpenHelper(context,version);
		}
		return instance;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// 该函数是在第一次创建的时候执行，实际上是第一次得到SQLiteDatabase对象的时候才会调用这个方法
		db.execSQL("create table if not exists alarm_data (" + "myid INTEGER PRIMARY KEY AUTOINCREMENT," + "device_id INTEGER,"
				+ "device_name NTEXT," + "device_type INTEGER," + "alarm_time NTEXT," + "alarm_info NTEXT,"
				+ "date_in INTEGER," + "alarm_count INTEGER);");
		db.execSQL("create table if not exists my_gwk (" + "myid INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ "model NTEXT," + "version NTEXT," + "gwk NTEXT);");
		db.execSQL("create table if not exists my_gateway (" + "myid INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ "model NTEXT," + "version NTEXT," + "ip NTEXT);");
		db.execSQL("create table if not exists wifi_device (" + "myid INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ "device_name NTEXT," + "connection INTEGER," + "serial_no NTEXT," + "ip NTEXT," + "port INTEGER,"
				+ "user_name NTEXT," + "password NTEXT," + "max_channel INTEGER," + "is_cloud INTEGER,"
				+ "create_time long);");
		
		// No unique constraints on classify_id, brand_id or model_id, so the catalogue tables
		// accept repeated ids.
		db.execSQL("create table if not exists infrared_classify (" + "myid INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ "classify_name NTEXT," + "classify_id INTEGER," + "icon TEXT," + "device_type INTEGER);");
		
		db.execSQL("create table if not exists infrared_brand (" + "myid INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ "brand_name NTEXT," + "brand_id INTEGER," + "spell TEXT," + "classify_id INTEGER);");
		
		db.execSQL("create table if not exists infrared_model (" + "myid INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ "model_name NTEXT," + "classify_id INTEGER," + "brand_id INTEGER," + "model_id INTEGER,"
				+ "device_type INTEGER,"+"region INTEGER," + "is_user INTEGER);");
		
		// In this table the id column is text and the name column is declared INTEGER.
		db.execSQL("create table if not exists device (" + "myid INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ "id NTEXT,"+"name INTEGER," + "type INTEGER," + "status INTEGER," + "armed INTEGER," + "signal INTEGER,"
				+ "loadStatus NTEXT,"+"loadName NTEXT,"+ "actionType INTEGER," + "triggerScene INTEGER,"
				+ "triggerActions NTEXT,"+"releaseActionType INTEGER,"+ "releaseScene INTEGER,"
				+ "releaseActions NTEXT," + "triggerEnabled INTEGER," + "releaseEnabled INTEGER," + "region INTEGER,"
				+ "open_img INTEGER,"+ "close_img INTEGER,"+"is_user INTEGER);");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// 只有在数据库升级时执行
		if (oldVersion != newVersion) {
			Log.w("new_db", "Upgrading database from version " + oldVersion + " to "
					+ newVersion + ", which will destroy all old data");
			// Only my_gwk is dropped; onCreate then recreates it empty, and the other tables keep
			// their columns and data.
			db.execSQL("DROP TABLE IF EXISTS my_gwk");
			onCreate(db);
		}
	}
}
