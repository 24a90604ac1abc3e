/*
 * Declares region add, update and delete. Add returns a JSONObject; the others return booleans.
 */
package com.dravitia.dao;

import com.dravitia.DraviTiaApp;

import org.json.JSONObject;

public interface IRegionDao {

    JSONObject AddRegion(DraviTiaApp application, JSONObject param);

    boolean UpdateRegion(DraviTiaApp application, JSONObject param);

    boolean DeleteRegion(DraviTiaApp application, JSONObject param);

}
