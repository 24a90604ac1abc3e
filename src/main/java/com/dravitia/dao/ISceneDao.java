/*
 * Declares scene calls that each take the app and a JSON object. addUserScene and
 * createDestopFavorite return an int; the remaining four return booleans.
 */
package com.dravitia.dao;

import com.dravitia.DraviTiaApp;

import org.json.JSONObject;

public interface ISceneDao {

    int addUserScene(DraviTiaApp application, JSONObject param);

    boolean deleteUserScene(DraviTiaApp application, JSONObject jsonParam);

    boolean updateUserscene(DraviTiaApp application, JSONObject jsonParam);

    boolean runUserScene(DraviTiaApp application, JSONObject jsonParam);

    boolean runSystemScene(DraviTiaApp application, JSONObject jsonParam);

    int createDestopFavorite(DraviTiaApp application, JSONObject jsonParam);

}
