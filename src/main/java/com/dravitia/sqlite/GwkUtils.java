/*
 * Static helpers that store gwk values with model and version in the my_gwk table, through an
 * SQLiteDatabase the caller opens. Rows can be listed, tested, updated and deleted by matching the
 * gwk column. Nothing stops two rows with the same gwk, so callers check isExists before
 * insertGwk.
 */
package com.dravitia.sqlite;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

public class GwkUtils {

	public static List<String> queryGwk(SQLiteDatabase db){
		List<String> gwks = new ArrayList<String>();
		Cursor c =db.rawQuery("select myid,gwk from my_gwk", null);
		while(c.moveToNext()){
			// Column 1 is gwk, following the select order myid, gwk.
			gwks.add(c.getString(1));
		}
		if(c!=null){
			c.close();
		}
		return gwks;
	}
	
	public static void insertGwk(SQLiteDatabase db,String gwk,String model,String version){
		ContentValues cv = new ContentValues();
		cv.put("gwk", gwk);
		cv.put("model", model);
		cv.put("version", version);
		db.insert("my_gwk", null, cv);
	}
	
	public static void updateGwk(SQLiteDatabase db,String gwk,String newModel,String newVersion){
		String whereClause = "gwk = ?";
		String[] whereArgs = {gwk};
		ContentValues cv = new ContentValues();
		cv.put("model", newModel);
		cv.put("version", newVersion);
		// Every row whose gwk matches is rewritten; no match leaves the table unchanged.
		db.update("my_gwk", cv, whereClause, whereArgs);
	}
	
	public static boolean isExists(SQLiteDatabase db,String gwk){
		boolean isExists = false;
		// String.valueOf makes a null gwk the text "null", so the bind argument is never null.
		Cursor c = db.rawQuery("select myid,gwk from my_gwk where gwk=?", new String[]{String.valueOf(gwk)});
		if(c.moveToNext()){
			isExists = true;
		}
		if(c!=null){
			c.close();
		}
		return isExists;
	}
	
	public static void deleteGwk(SQLiteDatabase db,String gwk){
		String whereClause = "gwk = ?";
		// A null gwk becomes the text "null" here, so only a row holding that text would be
		// deleted.
		String args = "" + gwk;
		String[] whereArgs = {args};
		db.delete("my_gwk", whereClause, whereArgs);
	}
}
