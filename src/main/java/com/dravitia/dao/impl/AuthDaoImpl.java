/*
 * Handles login, session requests, gateway address lookup, logout and password change against the
 * gateway server. auth first calls getRequestSessionId, then posts the credentials under that
 * session id, and the User it returns carries that session id. The other session-bound calls read
 * the id back through global.getmUser(). getWan and canBaiduCloud instead query the host from
 * Constants.HttpHost.http_host_wan with the gwk as a query parameter. Every method catches all
 * exceptions, logs them and reports failure through its return value.
 */
package com.dravitia.dao.impl;

import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;
import android.util.Log;

import com.dravitia.DraviTiaApp;
import com.dravitia.dao.IAuthDao;
import com.dravitia.http.HttpUtil;
import com.dravitia.model.Response;
import com.dravitia.model.User;
import com.dravitia.sqlite.DataBaseManager;
import com.dravitia.sqlite.GwkUtils;
import com.dravitia.sqlite.MySQLiteOpenHelper;
import com.dravitia.utils.Constants;
import com.dravitia.utils.StringUtil;

import org.json.JSONObject;

public class AuthDaoImpl implements IAuthDao {
    public static final String TAG = "AuthDaoImpl";

    @Override
    public Response<User> auth(DraviTiaApp global, JSONObject json) {
        // The response starts as code 0 with the bad-credentials message, so every path that does
        // not overwrite it, including any thrown exception, returns exactly that.
        Response<User> response = new Response<>();
        response.setCode(0);
        response.setMessage("验证失败，用户名或密码错误");
        String sessionId = getRequestSessionId(global);
        // Without a session id no login request is sent; both the null from a failed session
        // request and the empty string from a reply lacking "sessionId" stop here.
        if (!StringUtil.isEmpty(sessionId)) {
            String url = Constants.HttpHost.http_host(global.getApplicationContext());
            url += "?ActionID=RequestCertificate";

            try {
                // A null json is sent as an empty body, and the user's name, group and gwk
                // handling are then skipped below.
                String result = HttpUtil.httpPost(url, json == null ? "" : json.toString(), sessionId);
                JSONObject resultJson = new JSONObject(result);
                int success = resultJson.optInt("success");
                if (success == 1) {
                    User user = new User();
                    if (json != null) {
                        user.setName(json.optString("user"));
                        // When "data" is absent, optJSONObject returns null and data.has throws;
                        // the catch then leaves the response at code 0 even though the server
                        // reported success.
                        JSONObject data = resultJson.optJSONObject("data");
                        // 未返回用户组时默认为 3
                        if (data.has("group")) {
                            user.setGroup(data.getInt("group"));
                        } else {
                            user.setGroup(3);
                        }
                        if (data.has("gwk")) {
                            String gwk = data.getString("gwk");
                            if (!StringUtil.isEmpty(gwk)) {
                                // The gwk is saved under the key "gwk" in the default
                                // SharedPreferences; commit writes it synchronously before the
                                // database step runs.
                                SharedPreferences mySharedPreferences = PreferenceManager.getDefaultSharedPreferences(global.getApplicationContext());
                                SharedPreferences.Editor editor = mySharedPreferences.edit();
                                editor.putString("gwk", gwk);
                                editor.commit();
                                //如果数据库中网关不存在则新加网关到网关表
                                MySQLiteOpenHelper helper = MySQLiteOpenHelper.getInstance(global.getApplicationContext(), Constants.DB_VERSION);//建立数据库对象
                                DataBaseManager manager = DataBaseManager.getInstance(helper);// 创建管理者
                                SQLiteDatabase db = manager.openDatabase();// 打开数据库
                                // The existence check avoids inserting the same gwk again on every
                                // login; a new one is inserted with empty strings for the other
                                // two arguments.
                                if (!GwkUtils.isExists(db, gwk)) {
                                    GwkUtils.insertGwk(db, gwk, "", "");
                                }
                                manager.closeDatabase();
                            }
                        }
                    }

                    // The session id is set even when json was null, so every successful reply
                    // yields a user that holds the session.
                    user.setSessionId(sessionId);
                    response.setObject(user);
                    response.setCode(1);
                    response.setMessage("登录成功");
                } else {
                    JSONObject errorJson = resultJson.optJSONObject("error");
                    // The server's error id replaces the response code before the message is
                    // picked, so a caller sees, for example, 93 with its matching message; ids 91,
                    // 94 and 95 share one message and unknown ids use the server's txtIDName text.
                    // If "error" is absent, errorJson is null, getInt throws and the code stays 0.
                    int errorCode = errorJson.getInt("id");
                    response.setCode(errorCode);
                    if (errorCode == 90) {
                        response.setMessage("云服务器维护中,请稍候重试");
                    } else if (errorCode == 91 || errorCode == 94 || errorCode == 95) {
                        response.setMessage("云服务器登录异常");
                    } else if (errorCode == 92) {
                        response.setMessage("网关未就绪");
                    } else if (errorCode == 93) {
                        response.setMessage("网关不在线");
                    } else {
                        response.setMessage(errorJson.optString("txtIDName"));
                    }
                    Log.e(TAG, errorJson.optString("txtIDName"));
                }
            } catch (Exception e) {
                Log.e(TAG, "登陆验证失败", e);
            }
        }
        return response;
    }

    /**
     * Requests a new session id through HttpUtil.httpSessionId and returns it, or null when the
     * reply is unsuccessful or anything throws; a successful reply without "sessionId" gives an
     * empty string, since optString defaults to "".
     */
    private String getRequestSessionId(DraviTiaApp global) {
        String url = Constants.HttpHost.http_host(global.getApplicationContext());
        url += "?ActionID=RequestSessionID";

        try {
            String result = HttpUtil.httpSessionId(url, "UTF-8");
            JSONObject json = new JSONObject(result);
            int success = json.optInt("success");
            if (success == 1) {
                JSONObject data = json.optJSONObject("data");
                return data.optString("sessionId");
            } else {
                JSONObject error = json.optJSONObject("error");
                Log.e(TAG, error.optString("txtIDName"));
            }
        } catch (Exception e) {
            Log.e(TAG, "请求会话ID失败", e);
        }
        return null;
    }

    @Override
    public boolean getWan(DraviTiaApp global, String gwk) {
        String url = Constants.HttpHost.http_host_wan(global.getApplicationContext());
        url += "?gwk=" + gwk;

        try {
            String result = HttpUtil.httpWan(url, "UTF-8");
            JSONObject json = new JSONObject(result);
            int success = json.optInt("success");
            if (success == 1) {
                JSONObject data = json.optJSONObject("data");
                int ch1 = data.getInt("ch1");
                if (ch1 == 1) {
                    String wan = data.getString("wan");
                    String port = data.getString("port");
                    Constants.HttpHost.setHttpHost(global.getApplicationContext(), wan, port);
                } else {
                    return false;
                }
            } else {
                JSONObject error = json.optJSONObject("error");
                Log.e(TAG, error.optString("txtIDName"));
                return false;
            }
            return true;
        } catch (Exception e) {
            Log.e(TAG, "取wan ip失败:", e);
        }
        return false;
    }

    @Override
    public boolean canBaiduCloud(DraviTiaApp global, String gwk) {
        String url = Constants.HttpHost.http_host_wan(global.getApplicationContext());
        url += "?gwk=" + gwk;

        try {
            String result = HttpUtil.httpWan(url, "UTF-8");
            JSONObject json = new JSONObject(result);
            int success = json.optInt("success");
            if (success == 1) {
                return true;
            } else {
                JSONObject error = json.optJSONObject("error");
                Log.e(TAG, error.optString("txtIDName"));
            }
        } catch (Exception e) {
            Log.e(TAG, "判断网关是否可以通过百度云访问失败:", e);
        }
        return false;
    }

    @Override
    public boolean logout(DraviTiaApp global) {
        String url = Constants.HttpHost.http_host(global.getApplicationContext());
        url += "?ActionID=Logout";

        try {
            String result = HttpUtil.httpPost(url, "", global.getmUser().getSessionId());
            JSONObject json = new JSONObject(result);
            int success = json.optInt("success");
            if (success == 1) {
                return true;
            } else {
                JSONObject error = json.optJSONObject("error");
                Log.e(TAG, error.optString("txtIDName"));
            }
        } catch (Exception e) {
            Log.e(TAG, "登出会话失败", e);
        }
        return false;
    }

    @Override
    public boolean upadePwd(DraviTiaApp global, JSONObject sendJson) {
        String url = Constants.HttpHost.http_host(global.getApplicationContext());
        url += "?ActionID=UpdatePassword";

        try {
            String result = HttpUtil.httpPost(url, sendJson == null ? "" : sendJson.toString(), global.getmUser().getSessionId());
            JSONObject json = new JSONObject(result);
            int success = json.optInt("success");
            if (success == 1) {
                return true;
            } else {
                JSONObject error = json.optJSONObject("error");
                Log.e(TAG, error.optString("txtIDName"));
            }
        } catch (Exception e) {
            Log.e(TAG, "修改密码失败失败", e);
        }
        return false;
    }
}
