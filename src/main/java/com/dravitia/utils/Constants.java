/*
 * Builds the gateway request URLs and holds fixed values such as the database version and the API
 * action names. The HttpHost methods share four static fields (ip, port, cloud_ip, cloud_port),
 * which act as an in-memory cache over the default SharedPreferences. The URL builders fill that
 * cache from preferences only when a field is empty. The setters write the cache and preferences
 * together. The getters read preferences first and fall back to the cache. A "login_mode"
 * preference of 0 selects the local address; any other value selects the relative or cloud form.
 */
package com.dravitia.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;

public class Constants {
    /**
     * Passed to MySQLiteOpenHelper.getInstance, which opens DB_NAME.
     */
    public static final int DB_VERSION = 7;
    public static final String DB_NAME = "dravitia.db";
    public static final int notifyFlag = 110;
    /**
     * Its static fields are shared by every caller in the process, so a value set by one method is
     * seen by all the later URL builders.
     */
    public static class HttpHost {
        /**
         * Fallback host used by every URL builder when no address is cached or stored;
         * default_port is also returned by getPort and getCloudPort when the stored port is
         * missing or empty.
         */
        private static final String default_ip = "203.0.113.10";
        private static final String default_port = "8200";
        /**
         * Used only by keepConnectUrl, which always puts this port after the host and ignores any
         * stored port.
         */
        private static final String default_keep_port = "5003";
        private static final String uri = "dortador.cgi";
        private static final String uri_wan = "getgwaddress.cgi";
        /**
         * Both start empty and are filled either lazily from preferences by http_host and
         * keepConnectUrl, or directly by setHttpHost.
         */
        public static String ip = "";
        public static String port = "";
        public static String cloud_ip = "gateway-cloud.example";
        public static String cloud_port = "";
        public static final String upgrade_url = "http://cloud.example/update/app/version.json";

        public static String http_host(Context context) {
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
            int mode = preferences.getInt("login_mode", 0);
            if (mode == 0) {
                if (StringUtil.isEmpty(ip)) {
                    ip = preferences.getString("dravitia_http_ip", "");
                    port = preferences.getString("dravitia_http_port", "");
                }
                // Reached when neither the cache nor preferences hold an address; the default host
                // and default port are used together.
                if (StringUtil.isEmpty(ip)) {
                    return "http://" + default_ip + ":" + default_port + "/" + uri;
                }
                // An empty port leaves out the colon as well, so the URL uses the scheme's default
                // port.
                String _port = StringUtil.isEmpty(port) ? "" : ":" + port;
                return "http://" + ip + _port + "/" + uri;
            } else {
                // Any non-zero mode gives only a path, with no scheme or host.
                return "/" + uri;
            }
        }

        /**
         * Unlike http_host, this does not check login_mode. If the stored "cloud_http_ip" exists
         * but is empty, cloud_ip becomes "" and the local default host with the WAN path is
         * returned.
         */
        public static String http_host_wan(Context context) {
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
            // cloud_ip starts as the built-in cloud host, so a saved cloud address is read
            // whenever there is one, and the built-in host stays only when none was saved.
            if (StringUtil.isEmpty(cloud_ip) || preferences.contains("cloud_http_ip")) {
                cloud_ip = preferences.getString("cloud_http_ip", "");
                cloud_port = preferences.getString("cloud_http_port", "");
            }
            if (StringUtil.isEmpty(cloud_ip)) {
                return "http://" + default_ip + ":" + default_port + "/" + uri_wan;
            }
            String _port = StringUtil.isEmpty(cloud_port) ? "" : ":" + cloud_port;
            return "http://" + cloud_ip + _port + "/" + uri_wan;
        }

        /**
         * Updates the cache before writing, so the next http_host call uses the new address
         * without reading preferences. commit() writes synchronously, and its result is not
         * checked.
         */
        public static void setHttpHost(Context context, String _ip, String _port) {
            ip = _ip;
            port = _port;
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
            SharedPreferences.Editor editor = preferences.edit();
            editor.putString("dravitia_http_ip", _ip);
            editor.putString("dravitia_http_port", _port);
            editor.commit();
        }

        /**
         * Returns the cached ip only when the key was never stored; a stored empty string is
         * returned as is, and no default host is applied here.
         */
        public static String getIp(Context context){
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
            return preferences.getString("dravitia_http_ip", HttpHost.ip);
        }

        /**
         * Both a missing key with an empty cache and a stored empty string give default_port,
         * because TextUtils.isEmpty treats null and "" alike.
         */
        public static String getPort(Context context){
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
            String po = preferences.getString("dravitia_http_port", HttpHost.port);
            if(TextUtils.isEmpty(po)){
                po = default_port;
            }
            return po;
        }

        public static String getCloudIp(Context context){
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
            // Before any save, this returns cloud_ip, which starts as the built-in cloud host.
            return preferences.getString("cloud_http_ip", HttpHost.cloud_ip);
        }
        public static String getCloudPort(Context context){
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
            // Same fallback as getPort: an empty result becomes default_port, not the cached
            // cloud_port.
            String po = preferences.getString("cloud_http_port", HttpHost.cloud_port);
            if(TextUtils.isEmpty(po)){
                po = default_port;
            }
            return po;
        }

        /**
         * Later http_host_wan and keepConnectUrl calls reload these same values from preferences,
         * because the key now exists.
         */
        public static void setCloudHttpHost(Context context, String _ip, String _port) {
            cloud_ip = _ip;
            cloud_port = _port;
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
            SharedPreferences.Editor editor = preferences.edit();
            editor.putString("cloud_http_ip", _ip);
            editor.putString("cloud_http_port", _port);
            editor.commit();
        }


        public static String keepConnectUrl(Context context){
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
            String uriString = "";
            int mode = preferences.getInt("login_mode", 0);
            if (mode == 0) {
                if (StringUtil.isEmpty(ip)) {
                    ip = preferences.getString("dravitia_http_ip", "");
                    port = preferences.getString("dravitia_http_port", "");
                }
                String _ip = StringUtil.isEmpty(ip) ? default_ip : ip;
                uriString =  "http://" + _ip + ":" + default_keep_port;
            } else {
                if (StringUtil.isEmpty(cloud_ip) || preferences.contains("cloud_http_ip")) {
                    cloud_ip =  preferences.getString("cloud_http_ip", "");
                    cloud_port = preferences.getString("cloud_http_port", "");
                }
                String _ip = StringUtil.isEmpty(cloud_ip) ? default_ip : cloud_ip;
                uriString =  "http://" + _ip + ":" + default_keep_port;
            }
            return uriString;
        }

    }
    /**
     * Action name strings. The string value, not the constant name, is what the code carries, for
     * example SystemSettingsLastUpdateTime holds "GetSystemUpdateTime".
     */
    public static class ApiAction {
        public static final String User_List = "GetUserList";
        public static final String User_add = "AddUser";
        public static final String User_delete = "DeleteUser";
        public static final String Update_PWD = "UpdatePassword";
        public static final String RequestCertificate = "RequestCertificate";
        public static final String RequestSessionID = "RequestSessionID";
        public static final String StartNetworing = "StartNetworking";
        public static final String StartCloudPush = "StartCloudPush";
        public static final String KeyPress = "KeyPress";
        public static final String Logout = "Logout";
        public static final String LogoutAll = "LogoutAll";

        public static final String UpdateDeviceProfile = "UpdateDeviceProfile";
        public static final String UpdateDeviceStatus = "UpdateDeviceStatus";
        public static final String UpdateDeviceLoadName = "UpdateDeviceLoadName";

        public static final String UpdateSensorTriggerAction = "UpdateSensorTriggerAction";
        public static final String UpdateSensorReleaseAction = "UpdateSensorReleaseAction";

        public static final String Disarm = "Disarm";
        public static final String Arm = "Arm";
        public static final String EnableTrigger = "EnableTrigger";
        public static final String DisableTrigger = "DisableTrigger";
        public static final String EnableRelease = "EnableRelease";
        public static final String DisableRelease = "DisableRelease";
        public static final String Resume = "Resume";

        public static final String ReadOnlineDevices = "ReadOnlineDevices";
        public static final String ReadAlarmRecords = "ReadAlarmRecords";
        public static final String ReadSystemSettings = "ReadSystemSettings";
        public static final String SystemSettingsLastUpdateTime = "GetSystemUpdateTime";
        public static final String Exeucte_SystemScene = "RunSystemScene";

        public static final String AddUserDevices = "AddUserDevices";
        public static final String DeleteUserDevices = "DeleteUserDevices";
        public static final String AddRegion = "AddRegion";
        public static final String UpdateRegion = "UpdateRegion";
        public static final String DeleteRegion = "DeleteRegion";
        public static final String ADD_TimerSetting = "AddTimerSetting";
        public static final String Update_TimerSetting = "UpdateTimerSetting";
        public static final String Enabled_TimerSetting = "SetTimerEnabled";
        public static final String Delete_TimerSetting = "DeleteTimerSetting";

        public static final String Add_UserScene = "AddUserSceneSetting";
        public static final String Update_UserScene = "UpdateUserSceneSetting";
        public static final String Delete_UserScene = "DeleteUserSceneSetting";
        public static final String Execute_UserScene = "RunUserScene";
        public static final String SwitchToGlobalScene = "SwitchToGlobalScene";

        public static final String AddDesktopFavorite = "AddDesktopFavorite";
        public static final String UpdateDesktopFavorite = "UpdateDesktopFavorite";
        public static final String DeleteDesktopFavorite = "DeleteDesktopFavorite";

        public static final String Baidu_Push_Register = "AppRegister";
        public static final String Baidu_Push_Unregister = "AppUnregister";

    }

}
