/*
 * Declares desktop favorite add, update and delete. Add returns a JSONObject; update and delete
 * return booleans.
 */
package com.dravitia.dao;

import com.dravitia.DraviTiaApp;

import org.json.JSONObject;

public interface IFavoriteDao {
    JSONObject AddDesktopFavorite(DraviTiaApp mApplication, JSONObject jsonParam);

    boolean UpdateDesktopFavorite(DraviTiaApp application, JSONObject jsonParam);

    boolean DeleteDesktopFavorite(DraviTiaApp application, JSONObject jsonParam);

}
