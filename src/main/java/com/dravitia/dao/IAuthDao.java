/*
 * Declares authentication calls. auth returns a Response wrapping a User; the others return
 * booleans and take either a JSON object or a gwk string.
 */
package com.dravitia.dao;

import com.dravitia.DraviTiaApp;
import com.dravitia.model.Response;
import com.dravitia.model.User;

import org.json.JSONObject;

public interface IAuthDao {

    Response<User> auth(DraviTiaApp application, JSONObject param);

    boolean logout(DraviTiaApp application);

    boolean getWan(DraviTiaApp application, String gwk);

    boolean upadePwd(DraviTiaApp application, JSONObject param);

    boolean canBaiduCloud(DraviTiaApp application, String gwk);



}
