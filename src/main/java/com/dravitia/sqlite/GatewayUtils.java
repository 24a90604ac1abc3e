/*
 * Static helpers that keep gateway records in the my_gateway table, using an SQLiteDatabase the
 * caller supplies and still owns. Rows are added with model and version, listed, tested for
 * existence, updated and deleted by matching the ip column. The schema puts no unique constraint
 * on ip, so callers that want one row per ip call isExists before insertGateway.
 */
package com.dravitia.sqlite;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

public class GatewayUtils {

	public static List<String> queryGateway(SQLiteDatabase db){
		List<String> ips = new ArrayList<String>();
		Cursor c =db.rawQuery("select myid,ip from my_gateway", null);
		while(c.moveToNext()){
			// Index 1 is ip because the query selects myid first, and myid is not used; rows come
			// back in SQLite's default order, since there is no ORDER BY.
			ips.add(c.getString(1));
		}
		if(c!=null){
			c.close();
		}
		return ips;
	}
	
	public static void insertGateway(SQLiteDatabase db,String ip,String model,String version){
		ContentValues cv = new ContentValues();
		cv.put("ip", ip);
		cv.put("model", model);
		cv.put("version", version);
		db.insert("my_gateway", null, cv);
	}
	
	public static void updateGateway(SQLiteDatabase db,String ip,String newModel,String newVersion){
		String whereClause = "ip = ?";
		String[] whereArgs = {ip};
		ContentValues cv = new ContentValues();
		cv.put("model", newModel);
		cv.put("version", newVersion);
		// Every row whose ip matches gets the new model and version; if no row matches, nothing
		// changes.
		db.update("my_gateway", cv, whereClause, whereArgs);
	}
	
	public static boolean isExists(SQLiteDatabase db,String ip){
		boolean isExists = false;
		Cursor c = db.rawQuery("select myid,ip from my_gateway where ip=?", new String[]{String.valueOf(ip)});
		// One matching row is enough, so duplicates still give true.
		if(c.moveToNext()){
			isExists = true;
		}
		if(c!=null){
			c.close();
		}
		return isExists;
	}
	
	public static void deleteGateway(SQLiteDatabase db,String ip){
		String whereClause = "ip = ?";
		// Concatenating with "" turns a null ip into the text "null", so a null bind argument is
		// never passed.
		String args = "" + ip;
		String[] whereArgs = {args};
		db.delete("my_gateway", whereClause, whereArgs);
	}
}
