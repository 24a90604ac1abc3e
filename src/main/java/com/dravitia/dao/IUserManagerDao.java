/*
 * Declares user calls. Add and delete take a JSON object and return booleans; queryUserList takes
 * only the app and returns User models.
 */
package com.dravitia.dao;

import com.dravitia.DraviTiaApp;
import com.dravitia.model.User;

import java.util.List;

import org.json.JSONObject;

public interface IUserManagerDao {

    // 新增用户
    boolean addUser(DraviTiaApp application, JSONObject param);

    // 获取用户
    List<User> queryUserList(DraviTiaApp app);

    boolean deleteUser(DraviTiaApp application, JSONObject param);

}
