/*
 * Runs blocking HTTP GET and POST requests through the DefaultCloudClient classes and returns each
 * body as a URL-decoded string, or an empty string or a JSON failure record when a request does
 * not succeed. Each call builds its own client with timeouts of 8000 and 10000. Every request
 * method except httpWan appends gwk and uuid query values read from the default shared preferences
 * of the app set through setApp. httpSessionId is the only method that fills the shared static
 * cookie store, and httpPost and httpGet put that store back on their client when given a
 * non-empty sessionId. After httpPost and the four-argument httpGet, cookieExpire inspects the
 * response and may broadcast a restart action or start NetworkFaultService.
 */
package com.dravitia.http;

import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.dortador.client.BasicCloudParams;
import com.dortador.client.CloudConnectionParams;
import com.dortador.client.CloudGet;
import com.dortador.client.CloudParams;
import com.dortador.client.CloudPost;
import com.dortador.client.CloudResponse;
import com.dortador.client.DefaultCloudClient;
import com.dravitia.DraviTiaApp;
import com.dravitia.service.NetworkFaultService;
import com.dravitia.utils.NetworkCheckUtil;
import com.dravitia.utils.StringUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.SocketTimeoutException;
import java.net.URLDecoder;
import java.net.UnknownHostException;
import java.util.zip.GZIPInputStream;

import org.apache.http.client.CookieStore;
import org.apache.http.conn.ConnectTimeoutException;
import org.json.JSONObject;

public class CloudHttpUtil {
	private static final String TAG = "CloudHttpUtil";
	
	/**
	 * Shared by every request method: it stays null until httpSessionId gets a 200 response, then
	 * holds that client's cookies for later calls given a sessionId.
	 */
	private static CookieStore cookieStore = null;
	/**
	 * Set through setApp, which HttpUtil.setApp forwards to; while it is null, getGwk and getUUID
	 * return empty strings and cookieExpire takes no action.
	 */
	private static DraviTiaApp app;
	
	/**
	 * 使用GET获取支持用户登录的网页内容，并保存cookie
	 * @param url
	 * @param decode 解码
	 * @return
	 */
	public static String httpSessionId(String url, String decode) {
		// Stays empty when the status is not 200 or when an exception other than the two timeouts
		// is thrown; the timeouts replace it with the failure JSON from generateHttpFailInfo.
		String response = "";
		CloudParams httpParameters = null;
		DefaultCloudClient httpclient = null;
		CloudGet httpget = null;

		try {
			httpParameters = new BasicCloudParams();
			int timeoutConnection = 8000;
			CloudConnectionParams.setConnectionTimeout(httpParameters,
					timeoutConnection);
			int timeoutSocket = 10000;
			CloudConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
			httpclient = new DefaultCloudClient(httpParameters);
			
			String gwk = getGwk();
			String uuid = getUUID();
			// Appends gwk, then uuid, choosing ? or & by whether the URL already has a query, e.g.
			// "/login" with gwk "k" and uuid "u" becomes "/login?gwk=k&uuid=u"; empty values are
			// skipped.
			if (!StringUtil.isEmpty(gwk)) {
				if(url.indexOf("?") == -1){
					url += "?gwk=" + gwk;
				}else{
					url += "&gwk=" + gwk;
				}
			}
			if (!StringUtil.isEmpty(uuid)) {
				if(url.indexOf("?") == -1){
					url += "?uuid=" + uuid;
				}else{
					url += "&uuid=" + uuid;
				}
			}
			Log.d(TAG, url);
			
			httpget = new CloudGet(url);
            // 执行请求操作，并拿到结果（同步阻塞）
			CloudResponse cloudResponse = httpclient.execute(httpget);
			if (cloudResponse.getStatusLine().getStatusCode() == 200) {
				// Captured only on a 200 response, so a failed login leaves the previous store in
				// place for later session calls.
				cookieStore = httpclient.getCookieStore();

				response = cloudResponse.getResponseData();
				// Decoding also turns each + into a space; if the body holds a malformed percent
				// escape, decode throws and the undecoded body already stored in response is
				// returned.
				response = URLDecoder.decode(response, "UTF-8");
			}
		} catch (ConnectTimeoutException be) {
			Log.d(TAG, "httpGet ConnectTimeout,err=" + be);
			response = generateHttpFailInfo();
		} catch (SocketTimeoutException ste) {
			Log.d(TAG, "httpGet SocketTimeout,err=" + ste);
			response = generateHttpFailInfo();
		} catch (Exception ex) {
			Log.d(TAG, "httpGet,err=" + ex);
		} 
		
		Log.d(TAG,"httpGet,response="+response);
		return response;
	}
	
	/**
	 * 使用GET获取网页内容
	 * @param url
	 * @param decode 解码
	 * @return
	 */
	public static String httpWan(String url, String decode) {
		// Unlike the other request methods, sends the URL unchanged, with no gwk or uuid, no
		// cookie store and no cookieExpire check afterwards; results follow the same rules as
		// httpSessionId.
		String response = "";
		CloudParams httpParameters = null;
		DefaultCloudClient httpclient = null;
		CloudGet httpget = null;

		try {
			httpParameters = new BasicCloudParams();
			int timeoutConnection = 8000;
			CloudConnectionParams.setConnectionTimeout(httpParameters,
					timeoutConnection);
			int timeoutSocket = 10000;
			CloudConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
			httpclient = new DefaultCloudClient(httpParameters);
			Log.d(TAG, url);

			httpget = new CloudGet(url);
            // 执行请求操作，并拿到结果（同步阻塞）
			CloudResponse cloudResponse = httpclient.execute(httpget);
			if (cloudResponse.getStatusLine().getStatusCode() == 200) {
				response = cloudResponse.getResponseData();
				response = URLDecoder.decode(response, "UTF-8");
			}
		} catch (ConnectTimeoutException be) {
			Log.d(TAG, "httpGet ConnectTimeout,err=" + be);
			response = generateHttpFailInfo();
		} catch (SocketTimeoutException ste) {
			Log.d(TAG, "httpGet SocketTimeout,err=" + ste);
			response = generateHttpFailInfo();
		} catch (Exception ex) {
			Log.d(TAG, "httpGet,err=" + ex);
		} 
		
		Log.d(TAG,"httpGet,response="+response);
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
		// Besides the two timeouts, an UnknownHostException also yields the failure JSON here.
		String response = "";
		CloudParams httpParameters = null;
		DefaultCloudClient httpclient = null;
		CloudPost httppost = null;
		
		try {
			httpParameters = new BasicCloudParams();
			int timeoutConnection = 8000;
			CloudConnectionParams.setConnectionTimeout(httpParameters,
					timeoutConnection);
			int timeoutSocket = 10000;
			CloudConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
			httpclient = new DefaultCloudClient(httpParameters);
			
			String gwk = getGwk();
			String uuid = getUUID();
			if (!StringUtil.isEmpty(gwk)) {
				if(url.indexOf("?") == -1){
					url += "?gwk=" + gwk;
				}else{
					url += "&gwk=" + gwk;
				}
			}
			if (!StringUtil.isEmpty(uuid)) {
				if(url.indexOf("?") == -1){
					url += "?uuid=" + uuid;
				}else{
					url += "&uuid=" + uuid;
				}
			}
			
			httppost = new CloudPost(url);
			// 设置post参数
			Log.d("http post url=", url);
			Log.d("http post params=", params);
			
			httppost.setEntity(params);

			// 设置cookie
			if (!StringUtil.isEmpty(sessionId)) {
				Log.d("sessionId=", "***");
				// Reuses cookies from the last successful httpSessionId; only whether sessionId is
				// empty matters, and its value is not sent.
				httpclient.setCookieStore(cookieStore);
			}

			// 执行请求操作，并拿到结果（同步阻塞）
			CloudResponse cloudResponse = httpclient.execute(httppost);
			if (cloudResponse.getStatusLine().getStatusCode() == 200) {
				response = cloudResponse.getResponseData();
				response = URLDecoder.decode(response, "UTF-8");
			}
		}catch (ConnectTimeoutException be) {
			Log.d(TAG, "httpPost ConnectTimeout,err=" + be);
			response = generateHttpFailInfo();
		} catch (SocketTimeoutException ste) {
			Log.d(TAG, "httpPost SocketTimeout,err=" + ste);
			response = generateHttpFailInfo();
		} catch (UnknownHostException uke) {
			Log.d(TAG, "httpPost UnknownHost,err=" + uke);
			response = generateHttpFailInfo();
		} catch (Exception ex) {
			Log.d(TAG, "httpPost,err=" + ex);
		} 
		
		Log.d(TAG,"httpPost,response="+response);
		// Runs on every outcome, including the empty string, which cookieExpire treats as a
		// network failure.
		cookieExpire(response);
		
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
		// Fixes decode to "UTF-8" and otherwise behaves like the four-argument form.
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
		String response = "";
		CloudParams httpParameters = null;
		DefaultCloudClient httpclient = null;
		CloudGet httpget = null;

		try {
			httpParameters = new BasicCloudParams();
			int timeoutConnection = 8000;
			CloudConnectionParams.setConnectionTimeout(httpParameters,
					timeoutConnection);
			int timeoutSocket = 10000;
			CloudConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
			httpclient = new DefaultCloudClient(httpParameters);

			// Caller parameters go first, then gwk and uuid, e.g. "/list" with "p=1" becomes
			// "/list?p=1&gwk=k&uuid=u"; null parameters are skipped.
			if (parameters != null) {
				if(url.indexOf("?") == -1){
					url += "?" + parameters;
				}else{
					url += "&" + parameters;
				}
				
			}
			String gwk = getGwk();
			String uuid = getUUID();
			if (!StringUtil.isEmpty(gwk)) {
				if(url.indexOf("?") == -1){
					url += "?gwk=" + gwk;
				}else{
					url += "&gwk=" + gwk;
				}
			}
			if (!StringUtil.isEmpty(uuid)) {
				if(url.indexOf("?") == -1){
					url += "?uuid=" + uuid;
				}else{
					url += "&uuid=" + uuid;
				}
			}
			Log.d(TAG, url);

			httpget = new CloudGet(url);

			// 设置cookie
			if (!StringUtil.isEmpty(sessionId)) {
				Log.d("sessionId=", "***");
				httpclient.setCookieStore(cookieStore);
			}
            // 执行请求操作，并拿到结果（同步阻塞）
			CloudResponse cloudResponse = httpclient.execute(httpget);
			if (cloudResponse.getStatusLine().getStatusCode() == 200) {
				response = cloudResponse.getResponseData();
				response = URLDecoder.decode(response, "UTF-8");
			}
		} catch (ConnectTimeoutException be) {
			Log.d(TAG, "httpGet ConnectTimeout,err=" + be);
			response = generateHttpFailInfo();
		} catch (SocketTimeoutException ste) {
			Log.d(TAG, "httpGet SocketTimeout,err=" + ste);
			response = generateHttpFailInfo();
		} catch (Exception ex) {
			Log.d(TAG, "httpGet,err=" + ex);
		} 
		
		// 换行替换为<br/>
		// Each line feed becomes "<br/>", e.g. "a\nb" becomes "a<br/>b"; replaceAll treats the
		// pattern as a regex, and a lone line feed matches itself.
		response = response.replaceAll(String.valueOf((char) 0x0A), "<br/>");
		Log.d(TAG,"httpGet,response="+response);
		cookieExpire(response);
		
		return response;
	}

	// 解压方法
	public static String decompress(InputStream inputStream) {
		Log.d("数据解压缩", "come in");
		// readLine drops line breaks, so lines are joined directly, e.g. "a\nb" gives "ab"; any
		// IOException, including input that is not gzip, yields an empty string.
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
				// The caller's stream is closed here whether or not decompression succeeded.
				inputStream.close();// 解压缩时关闭流
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return result;
	}

	/**
	 * 把输入流里面的数据以字符串的形式返回
	 * 
	 * @param is
	 * @return
	 */
	public static String convertStreamToString(InputStream is) {
		// Uses the platform default charset and, like decompress, drops line breaks; on an
		// IOException it returns whatever was read before the failure.
		BufferedReader reader = new BufferedReader(new InputStreamReader(is));
		StringBuilder sb = new StringBuilder();
		String line = null;
		try {
			while ((line = reader.readLine()) != null) {
				sb.append(line);
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				is.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return sb.toString();
	}
	
	
	/**
	 * 生成http操作失败结果
	 * @return
	 */
	private static String generateHttpFailInfo(){
		// Builds {"success":0,"error":{"id":-1,...}}, where id -1 is the value cookieExpire treats
		// as a network fault; returns an empty string if building the JSON throws.
		String str = "";
		try {
			JSONObject json = new JSONObject();
			json.put("success", 0);
			JSONObject error = new JSONObject();
			error.put("id", -1);
			error.put("txtIDName", "通讯故障");
			json.put("error", error);
			str = json.toString();
		} catch (Exception ex) {
			Log.e(TAG, "CloudHttpUtil.generateHttpFailInfo：" + ex);
		}
		return str;
	}
	
	/**
	 * Needs to run before requests for gwk, uuid and the cookieExpire side effects to work.
	 */
	public static void setApp(DraviTiaApp app){
		CloudHttpUtil.app = app;
	}
	
	private static String getGwk(){
		// gwk is sent only in cloud mode: an empty string comes back when app is unset or
		// is_clound_mode is false.
		String gwk = "";
        if(app == null){
        	return gwk;
        }
        SharedPreferences pre = PreferenceManager.getDefaultSharedPreferences(app.getApplicationContext());
        boolean isCloud = pre.getBoolean("is_clound_mode", false);
        
        if (isCloud) {
        	gwk = pre.getString("gwk", "");
        } 
        
        return gwk;
	}
	
	private static String getUUID(){
		String uuid = "";
        if(app == null){
        	return uuid;
        }
        SharedPreferences pre = PreferenceManager.getDefaultSharedPreferences(app.getApplicationContext());
        // Unlike gwk, uuid is read regardless of cloud mode.
        uuid = pre.getString("uuid", "");
        
        return uuid;
	}
	
	private static void cookieExpire(String response){
		// An empty response is swapped for the failure JSON in this local variable only, so it
		// takes the network-fault branch while the caller still returns the empty string.
		if(StringUtil.isEmpty(response)){
			response = generateHttpFailInfo();
		}
		
		try {
			// Bodies that are not JSON, or an error object without an integer id, throw and are
			// only logged.
			JSONObject res = new JSONObject(response);
			if (res.has("success")) {
				int success = res.optInt("success");
				if (success == 0) { 
					if (res.has("error")) {
						JSONObject error = res.optJSONObject("error");
						int id = error.getInt("id");
						if(app != null){
							// Error id 99, logged as session expired, sends a local broadcast with
							// the RESTART action to receivers inside this app.
							if(id == 99){
								Log.d(TAG, "会话过期");
					            LocalBroadcastManager broadcast = LocalBroadcastManager.getInstance(app.getApplicationContext());
					            Intent broadcastIntent = new Intent();
					            broadcastIntent.setAction("com.smartphone.action.RESTART");
					            broadcast.sendBroadcast(broadcastIntent);
							}else if(id == -1){ // netFault，网络故障  
								// 网络未连接时启动网络故障服务
								if(!NetworkCheckUtil.isNetworkConnected(app.getApplicationContext())){
									// Starts NetworkFaultService only when id is -1 and the device
									// reports no connection; other ids do nothing.
									Intent intent = new Intent(app.getApplicationContext(), NetworkFaultService.class);
									app.getApplicationContext().startService(intent);
								}
							}
						}
					}
				}
			}
		} catch (Exception ex) {
			Log.e(TAG, "判断会话是否过期失败：" + ex);
		}
	}
}
