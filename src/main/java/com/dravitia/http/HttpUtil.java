/*
 * Routes each request to CloudHttpUtil or LocalHttpUtil, re-reading the is_clound_mode preference
 * on every call so a mode change applies to the next request. setApp has to run first: it stores
 * the app here and forwards it to both delegates, and without it every request goes to
 * LocalHttpUtil. Responses from the delegate are returned unchanged, and decompress is a
 * standalone gzip helper that takes no part in the routing.
 */
package com.dravitia.http;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.dravitia.DraviTiaApp;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.zip.GZIPInputStream;

import org.apache.http.client.CookieStore;
import org.apache.http.impl.client.BasicCookieStore;

public class HttpUtil {
	private static final String TAG = "HttpUtil";
	
	private static CookieStore cookieStore = new BasicCookieStore();
	private static DraviTiaApp app;
	
	/**
	 * 使用GET获取支持用户登录的网页内容
	 * @param url
	 * @param decode 解码
	 * @return
	 */
	public static String httpSessionId(String url, String decode) {
		boolean isCloud = isCloud();
		String response = "";
		
		if(isCloud){
			// The cloud path appends gwk and uuid to the URL and, for this method, saves cookies
			// on a 200 response.
			response = CloudHttpUtil.httpSessionId(url, decode);
		}else{
			response = LocalHttpUtil.httpSessionId(url, decode);
		}
		return response;
	}
	
	/**
	 * 使用GET获取网页内容
	 * @param url
	 * @param decode 解码
	 * @return
	 */
	public static String httpWan(String url, String decode) {
		boolean isCloud = isCloud();
		String response = "";
		
		if(isCloud){
			response = CloudHttpUtil.httpWan(url, decode);
		}else{
			response = LocalHttpUtil.httpWan(url, decode);
		}
		return response;
	}

	/**
	 * 使用POST获取网页内容
	 * @param url
	 * @param params
	 * @param sessionId
	 * @return
	 */
	public static String httpPost(String url, String params, String sessionId) {
		boolean isCloud = isCloud();
		String response = "";
		
		if(isCloud){
			response = CloudHttpUtil.httpPost(url, params, sessionId);
		}else{
			response = LocalHttpUtil.httpPost(url, params, sessionId);
		}
		return response;
	}
	
	/**
	 * 使用GET获取网页内容
	 * @param url
	 * @param parameters
	 * @param sessionId
	 * @return
	 */
	public static String httpGet(String url, String parameters, String sessionId) {
		// Fixes decode to "UTF-8" and goes through the same mode check as the four-argument form.
		return httpGet(url, "UTF-8", parameters, sessionId);
	}

	/**
	 * 使用GET获取网页内容
	 * @param url
	 * @param decode 解码
	 * @param parameters
	 * @param sessionId
	 * @return
	 */
	public static String httpGet(String url, String decode, String parameters,
			String sessionId) {
		boolean isCloud = isCloud();
		String response = "";
		
		if(isCloud){
			response = CloudHttpUtil.httpGet(url, decode, parameters, sessionId);
		}else{
			response = LocalHttpUtil.httpGet(url, decode, parameters, sessionId);
		}
		return response;
	}
	
	// 解压方法
	public static String decompress(InputStream inputStream) {
		Log.d("数据解压缩", "come in");
		// Works like CloudHttpUtil.decompress: line breaks are dropped, any IOException such as
		// non-gzip input gives an empty string, and the stream is closed either way.
		String result = "";
		GZIPInputStream gstrm = null;
		BufferedReader reader = null;
		try {
			gstrm = new GZIPInputStream(inputStream);
			reader = new BufferedReader(new InputStreamReader(gstrm, "UTF-8"));
			StringBuilder sb = new StringBuilder();
			String line = null;
			while ((line = reader.readLine()) != null) {
				sb.append(line);
			}
			result = sb.toString();
		} catch (IOException e) {
			result = "";
			e.printStackTrace();
		} finally {
			try {
				inputStream.close();// 解压缩时关闭流
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return result;
	}
	
	/**
	 * Passes app to both delegates so their preference lookups and broadcasts have a context;
	 * calling only CloudHttpUtil.setApp would leave isCloud here false.
	 */
	public static void setApp(DraviTiaApp app){
		HttpUtil.app = app;
		CloudHttpUtil.setApp(app);
		LocalHttpUtil.setApp(app);
	}
	
	/**
	 * Returns false when the app is unset. Uses the same key as CloudHttpUtil.getGwk so both agree
	 * on the mode.
	 */
	private static boolean isCloud(){
		boolean isCloud = false;
        if(app == null){
        	return isCloud;
        }
        SharedPreferences pre = PreferenceManager.getDefaultSharedPreferences(app.getApplicationContext());
        isCloud = pre.getBoolean("is_clound_mode", false);
        
        return isCloud;
	}
	
}
