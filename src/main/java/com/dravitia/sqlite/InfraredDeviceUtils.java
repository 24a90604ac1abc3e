/*
 * Reads and writes an infrared catalogue of three tables: classifies, brands within a classify,
 * and models within a brand and classify, linked by classify_id and brand_id. The query methods
 * turn cursor rows into InfraredClassify, InfraredBrand and InfraredModel objects, reading columns
 * by their position in each select. Inserts add one row per call with no duplicate check, and
 * deleteClassify wipes all three tables. The is_user flag marks models that queryUserModels
 * returns.
 */
package com.dravitia.sqlite;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.dravitia.model.InfraredBrand;
import com.dravitia.model.InfraredClassify;
import com.dravitia.model.InfraredModel;

import java.util.ArrayList;
import java.util.List;

public class InfraredDeviceUtils {
	
	public static List<InfraredClassify> queryClassify(SQLiteDatabase db,int offset,int rows){
		List<InfraredClassify> classifys = new ArrayList<InfraredClassify>();
		Cursor c = null;
		// -1 means "not given". With both set, SQLite reads "limit a,b" as skip a and take b, so
		// offset 20 and rows 10 give the 21st to 30th rows.
		if (offset!=-1&&rows!=-1) {
			c =db.rawQuery("select myid,classify_name,classify_id,device_type,icon from infrared_classify limit ?,?", new String[]{String.valueOf(offset),String.valueOf(rows)});
		}else if(offset!=-1&&rows==-1){
			c =db.rawQuery("select myid,classify_name,classify_id,device_type,icon from infrared_classify limit ?", new String[]{String.valueOf(offset)});
		}else{
			c =db.rawQuery("select myid,classify_name,classify_id,device_type,icon from infrared_classify", null);
		}
		while(c.moveToNext()){
			InfraredClassify classify = new InfraredClassify();
			// Indices follow the select list: 1 classify_name, 2 classify_id, 3 device_type, 4
			// icon; myid at 0 is not read.
			classify.setClassifyId(c.getInt(2));
			classify.setClassifyName(c.getString(1));
			classify.setDeviceType(c.getInt(3));
			classify.setIcon(c.getString(4));
			classifys.add(classify);
		}
		if(c!=null){
			c.close();
		}
		return classifys;
	}
	
	public static List<InfraredBrand> queryBrands(SQLiteDatabase db,int classifiId){
		List<InfraredBrand> brands = new ArrayList<InfraredBrand>();
		// The int is written straight into the SQL text, so no bind arguments are passed.
		Cursor c =db.rawQuery("select myid,brand_name,brand_id,spell from infrared_brand where classify_id=" + classifiId, null);
		while(c.moveToNext()){
			InfraredBrand brand = new InfraredBrand();
			brand.setBrandId(c.getInt(2));
			brand.setBrandName(c.getString(1));
			// The classify id comes from the parameter, not the row, since the where clause makes
			// them equal.
			brand.setClassifyId(classifiId);
			brand.setSpell(c.getString(3));
			brands.add(brand);
		}
		if(c!=null){
			c.close();
		}
		return brands;
	}
	
	public static List<InfraredModel> queryModels(SQLiteDatabase db,int classifiId,int brandId){
		List<InfraredModel> models = new ArrayList<InfraredModel>();
		Cursor c =db.rawQuery("select myid,model_name,model_id,region,is_user,device_type from infrared_model where classify_id="+classifiId+" and brand_id="+brandId, null);
		while(c.moveToNext()){
			InfraredModel model = new InfraredModel();
			model.setModelId(c.getInt(2));
			model.setModelName(c.getString(1));
			model.setClassifyId(classifiId);
			// Both ids come from the parameters, which the where clause guarantees match every
			// row.
			model.setBrandId(brandId);
			model.setRegion(c.getInt(3));
			model.setIsUser(c.getInt(4));
			model.setDeviceType(c.getInt(5));
			models.add(model);
		}
		if(c!=null){
			c.close();
		}
		return models;
	}
	public static List<InfraredModel> queryUserModels(SQLiteDatabase db){
		List<InfraredModel> models = new ArrayList<InfraredModel>();
		// Inner join: a user model whose classify or brand row is missing is left out. Brands are
		// joined on brand_id alone, so a model appears once for each brand row sharing that
		// brand_id.
		Cursor c =db.rawQuery("select m.myid,m.model_name,m.model_id,m.region,m.device_type,m.classify_id,c.classify_name,m.brand_id,b.brand_name from infrared_model m,infrared_classify c,infrared_brand b where m.classify_id=c.classify_id and m.brand_id=b.brand_id and m.is_user=1", null);
		while(c.moveToNext()){
			InfraredModel model = new InfraredModel();
			model.setModelId(c.getInt(2));
			model.setModelName(c.getString(1));
			model.setRegion(c.getInt(3));
			// The filter is_user=1 makes every row a user model, so the flag is set without
			// reading it.
			model.setIsUser(1);
			// Positions differ from queryModels: device_type is column 4 here and classify and
			// brand names come from the joined tables.
			model.setDeviceType(c.getInt(4));
			model.setClassifyId(c.getInt(5));
			model.setClassifyName(c.getString(6));
			model.setBrandId(c.getInt(7));
			model.setBrandName(c.getString(8));
			models.add(model);
		}
		if(c!=null){
			c.close();
		}
		return models;
	}

	public static void insertClassify(SQLiteDatabase db,int classifyId,String classifyName,int deviceType,String icon){
		ContentValues cv = new ContentValues();
		cv.put("classify_id", classifyId);
		cv.put("classify_name", classifyName);
		cv.put("device_type", deviceType);
		cv.put("icon", icon);
		db.insert("infrared_classify", null, cv);
	}
	
	public static void insertBrand(SQLiteDatabase db,int brandId,String brandName,int classifyId,String spell){
		ContentValues cv = new ContentValues();
		cv.put("brand_id", brandId);
		cv.put("brand_name", brandName);
		cv.put("classify_id", classifyId);
		cv.put("spell", spell);
		db.insert("infrared_brand", null, cv);
	}
	
	public static void insertModel(SQLiteDatabase db,int modelId,String modelName,int brandId,int classifyId,int deviceType,int region,int isUser){
		ContentValues cv = new ContentValues();
		cv.put("model_id", modelId);
		cv.put("model_name", modelName);
		cv.put("brand_id", brandId);
		cv.put("classify_id", classifyId);
		cv.put("device_type", deviceType);
		cv.put("region", region);
		cv.put("is_user", isUser);
		db.insert("infrared_model", null, cv);
	}
	
	/**
	 * Every row with this model_id changes, whatever its brand or classify.
	 */
	public static void updateIsUserModel(SQLiteDatabase db,int modelId,int isUser){
		// The int is turned into text because whereArgs takes strings.
		String whereClause = "model_id = ?";
		String args = ""+modelId;
		String[] whereArgs = {args};
		ContentValues cv = new ContentValues();
		cv.put("is_user", isUser);
		db.update("infrared_model", cv, whereClause, whereArgs);
	}
	
	/**
	 * Empties all three tables, not only classifies, one delete after another with no transaction
	 * around them.
	 */
	public static void deleteClassify(SQLiteDatabase db){
		db.delete("infrared_classify", null, null);
		db.delete("infrared_brand", null, null);
		db.delete("infrared_model", null, null);
	}
}
