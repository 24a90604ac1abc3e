/*
 * Sends HTTP GET and POST requests through Apache HttpClient with an 8-second connect timeout and
 * a 10-second read timeout, and returns the body as a URL-decoded string. A non-200 status leaves
 * the result empty, and connect or read timeouts return a JSON failure body from
 * generateHttpFailInfo. httpSessionId stores its client's cookies in the shared static
 * cookieStore, and later requests attach that store only when they are given a non-empty
 * sessionId, so the session call has to come first. Most methods add a gwk query parameter read
 * through the app given to setApp. Most also pass their result to cookieExpire, which sends a
 * restart broadcast on error id 99 and, on id -1, starts NetworkFaultService when the device is
 * offline.
 */
package com.dravitia.http;

import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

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
import java.util.List;
import java.util.zip.GZIPInputStream;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.CookieStore;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.cookie.Cookie;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class LocalHttpUtil {
	private static final String TAG = "LocalHttpUtil";
	/**
	 * Shared by every call and held in static state. It is replaced by the client's own store
	 * after a 200 reply to httpSessionId, and attached to other requests only when they pass a
	 * non-empty sessionId.
	 */
	private static CookieStore cookieStore = new BasicCookieStore();
	/**
	 * Set through setApp. While it is null, getGwk returns an empty string and cookieExpire
	 * neither broadcasts nor starts a service.
	 */
	private static DraviTiaApp app;

	/**
	 * GET that opens a session: on a 200 reply it keeps this client's cookie store as cookieStore
	 * and logs only the cookie names. Unlike httpGet, it does not call cookieExpire.
	 */
	public static String httpSessionId(String url, String decode) {
		String response="";
		DefaultHttpClient httpClient = null;
		try {
			HttpParams httpParameters = new BasicHttpParams();
			int timeoutConnection = 8000;
			HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);   //http连接超时
			int timeoutSocket = 10000; //设置网络超时常量
			HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket); //设置socket超时，服务器链接超时
			httpClient = new DefaultHttpClient(httpParameters);

			String gwk=getGwk();
			if(!StringUtil.isEmpty(gwk)){
				int i = url.indexOf("?");
				if (i == -1) {
					url = url + "?gwk=" + gwk;
				} else {
					url = url + "&gwk=" + gwk;
				}
			}
			Log.d(TAG,url);
			HttpGet httpGet = new HttpGet(url);
			HttpResponse httpResponse = httpClient.execute(httpGet);
			if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				// The store is kept by reference so its cookies outlive this client, whose
				// connection manager is shut down in finally.
				cookieStore = httpClient.getCookieStore();
				List<Cookie> cookies = cookieStore.getCookies();
				for (int i = 0; i < cookies.size(); i++) {
					Cookie cookie = cookies.get(i);
					Log.d(cookie.getName(), "<hidden>");
				}
				// decode is the charset name used to decode the entity.
				response = EntityUtils.toString(httpResponse.getEntity(), decode);
				// URL-decoding the whole body turns %XX into characters and + into spaces. A
				// malformed % sequence throws IllegalArgumentException, which the generic catch
				// logs, leaving response as the undecoded body.
				response = URLDecoder.decode(response, "UTF-8");
			}
		} catch (ConnectTimeoutException ce) {
			Log.d(TAG, "httpGet ConnectTimeout,err=" + ce);
			// Timeouts give the uniform failure JSON so that callers can parse an error. Other
			// exceptions are only logged and keep whatever response last held, usually empty.
			response = generateHttpFailInfo();
		} catch (SocketTimeoutException ce) {
			Log.d(TAG, "httpGet SocketTimeout,err=" + ce);
			response = generateHttpFailInfo();
		} catch (Exception e) {
			Log.d(TAG, "httpGet,err=" + e);
		}finally {
			if (httpClient != null) {
				// Each call builds its own client, so shutting down its connection manager here
				// releases that request's connection on every path.
				httpClient.getConnectionManager().shutdown();
			}
		}
		Log.d(TAG, "httpGet,response=" + response);
		return response;
	}

	/**
	 * Plain GET with no gwk parameter, no cookie store and no cookieExpire check. It otherwise
	 * reads and decodes the body like httpSessionId.
	 */
	public static String httpWan(String url, String decode) {
		String response = "";
		DefaultHttpClient httpClient = null;
		try {
			HttpParams httpParameters = new BasicHttpParams();
			int timeoutConnection = 8000;
			HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);   //http连接超时
			int timeoutSocket = 10000; //设置网络超时常量
			HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket); //设置socket超时，服务器链接超时
			httpClient = new DefaultHttpClient(httpParameters);

			Log.d(TAG, url);
			HttpGet httpGet = new HttpGet(url);
			HttpResponse httpResponse = httpClient.execute(httpGet);
			if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				response = EntityUtils.toString(httpResponse.getEntity(), decode);

				response = URLDecoder.decode(response, "UTF-8");
			}
		} catch (ConnectTimeoutException ce) {
			Log.d(TAG, "httpGet ConnectTimeout,err=" + ce);
			response = generateHttpFailInfo();
		} catch (SocketTimeoutException ce) {
			Log.d(TAG, "httpGet SocketTimeout,err=" + ce);
			response = generateHttpFailInfo();
		} catch (Exception e) {
			Log.d(TAG, "httpGet,err=" + e);
		} finally {
			if (httpClient != null) {
				httpClient.getConnectionManager().shutdown();
			}
		}
		Log.d(TAG, "httpGet,response=" + response);
		return response;
	}

	/**
	 * Sends postContent as the raw request body through StringEntity with that class's default
	 * content type and charset, and reads the reply as UTF-8. UnknownHostException also maps to
	 * the failure JSON here, while the GET methods send it to the generic catch.
	 */
	public static String httpPost(String url, String postContent, String sessionId) {
		String response = "";
		DefaultHttpClient httpClient = null;
		try {
			HttpParams httpParameters = new BasicHttpParams();
			int timeoutConnection = 8000;
			HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);   //http连接超时
			int timeoutSocket = 10000; //设置网络超时常量
			HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket); //设置socket超时，服务器链接超时
			httpClient = new DefaultHttpClient(httpParameters);

			String gwk=getGwk();
			if(!StringUtil.isEmpty(gwk)){
				int i = url.indexOf("?");
				if (i == -1) {
					url = url + "?gwk=" + gwk;
				} else {
					url = url + "&gwk=" + gwk;
				}
			}

			HttpPost httpPost = new HttpPost(url);
			/** post提交方式； */

			Log.d("http post url=", url);
			Log.d("http post params=", postContent);
			StringEntity se = new StringEntity(postContent);
			httpPost.setEntity(se);
			if (!StringUtil.isEmpty(sessionId)) {
				Log.d("sessionId=", "<hidden>");
				// The shared store must be set before execute so the request carries the cookies
				// that httpSessionId saved.
				httpClient.setCookieStore(cookieStore);
			}
			HttpResponse httpResponse = httpClient.execute(httpPost);
			if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				response = EntityUtils.toString(httpResponse.getEntity(), "UTF-8");
				response = URLDecoder.decode(response, "UTF-8");
			}
		} catch (ConnectTimeoutException ce) {
			Log.d(TAG, "httpPost ConnectTimeout,err=" + ce);
			response = generateHttpFailInfo();
		} catch (SocketTimeoutException ce) {
			Log.d(TAG, "httpPost SocketTimeout,err=" + ce);
			response = generateHttpFailInfo();
		}catch (UnknownHostException ce) {
			Log.d(TAG, "httpPost UnknownHost,err=" + ce);
			response = generateHttpFailInfo();
		}catch (Exception e) {
			Log.d(TAG, "httpPost,err=" + e);
		} finally {
			if (httpClient != null) {
				httpClient.getConnectionManager().shutdown();
			}
		}
		Log.d(TAG, "httpPost,response=" + response);
		// Runs after finally on the failure JSON, the body, or an empty string. cookieExpire
		// treats an empty string as the failure JSON.
		cookieExpire(response);
		return response;
	}


	/**
	 * Like httpPost, but it asks for gzip or deflate encoding and inflates a gzip reply itself.
	 * This client is created inside the try, so no finally block refers to it.
	 */
	public static String httpPostGzip(String url, String postContent, String sessionId) {
		String response = "";
		try {
			HttpParams httpParameters = new BasicHttpParams();
			int timeoutConnection = 8000;
			HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);   //http连接超时
			int timeoutSocket = 10000; //设置网络超时常量
			HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket); //设置socket超时，服务器链接超时
			DefaultHttpClient httpClient = new DefaultHttpClient(httpParameters);

			String gwk = getGwk();
			if (!StringUtil.isEmpty(gwk)) {
				int i = url.indexOf("?");
				if (i == -1) {
					url = url + "?gwk=" + gwk;
				} else {
					url = url + "&gwk=" + gwk;
				}
			}

			HttpPost httpPost = new HttpPost(url);
			/** post提交方式； */
			httpPost.addHeader("Accept-Encoding", "gzip, deflate");

			Log.d("http post url=", url);
			Log.d("http post params=", postContent);
			if (!StringUtil.isEmpty(sessionId)) {
				Log.d("sessionId=", "<hidden>");
				httpClient.setCookieStore(cookieStore);
			}
			StringEntity se = new StringEntity(postContent);
			httpPost.setEntity(se);
			HttpResponse httpResponse = httpClient.execute(httpPost);

			if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				boolean isGzip=false;
				// Checks each Content-Encoding header and stops at the first whose whole value
				// equals gzip ignoring case. A header GZIP matches, while a single header reading
				// gzip, deflate does not and goes through EntityUtils.
				Header[] header=httpResponse.getHeaders("Content-Encoding");
				if(header!=null && header.length>0){
					for(int i = 0; i < header.length; i++){
					    if ("gzip".equalsIgnoreCase(header[i].getValue())) {
                            isGzip = true;
                            break;
                        }
					}
				}
				if (isGzip) {
	                //解压缩
	                if(httpResponse.getEntity()==null){
		                response="";
	                }else{
	                	// decompress reads the stream as UTF-8 and closes it. A null entity is
	                	// checked first so that getContent is never called on null.
	                	response = decompress(httpResponse.getEntity().getContent());
	                }
	            } else {
	                //无压缩
	            	response = EntityUtils.toString(httpResponse.getEntity(), "UTF-8");
	            }
				// Decoding follows both branches, so an inflated body is URL-decoded as well.
				response = URLDecoder.decode(response, "UTF-8");
			}
		} catch (ConnectTimeoutException ce) {
			Log.d(TAG, "httpPost ConnectTimeout,err=" + ce);
			response = generateHttpFailInfo();
		} catch (SocketTimeoutException ce) {
			Log.d(TAG, "httpPost SocketTimeout,err=" + ce);
			response = generateHttpFailInfo();
		}catch (UnknownHostException ce) {
			Log.d(TAG, "httpPost UnknownHost,err=" + ce);
			response = generateHttpFailInfo();
		}catch (Exception e) {
			Log.d(TAG, "httpPost,err=" + e);
		}
		// cookieExpire also sees an empty response, which it treats as a communication failure
		// with id -1.
		cookieExpire(response);
		return response;
	}

	/**
	 * Overload that decodes the body as UTF-8.
	 */
	public static String httpGet(String url, String parameters, String sessionId) {
		return httpGet(url,"UTF-8",parameters,sessionId);
	}

	/**
	 * Builds the URL as url, then parameters, then gwk. It attaches the shared cookies when
	 * sessionId is non-empty and, after decoding, rewrites line feeds.
	 */
	public static String httpGet(String url,String decode, String parameters, String sessionId) {
		String response = "";
		DefaultHttpClient httpClient = null;
		try {
			HttpParams httpParameters = new BasicHttpParams();
			int timeoutConnection = 8000;
			HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);   //http连接超时
			int timeoutSocket = 10000; //设置网络超时常量
			HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket); //设置socket超时，服务器链接超时
			httpClient = new DefaultHttpClient(httpParameters);
			// parameters is sent as a query string, not a body. Null skips it; an empty string
			// still adds a bare "?" or "&".
			if (parameters != null) {
				int index = url.indexOf("?");
				if (index == -1) {
					url = url + "?" + parameters;
				} else {
					url = url + "&" + parameters;
				}
			}

			// This runs after parameters is merged, so gwk is always the last parameter and the
			// separator check sees the merged query.
			String gwk = getGwk();
			if (!StringUtil.isEmpty(gwk)) {
				int i = url.indexOf("?");
				if (i == -1) {
					url = url + "?gwk=" + gwk;
				} else {
					url = url + "&gwk=" + gwk;
				}
			}
			Log.d(TAG, url);
			HttpGet httpGet = new HttpGet(url);
			if (!StringUtil.isEmpty(sessionId)) {
				Log.d("sessionId=", "<hidden>");
				httpClient.setCookieStore(cookieStore);
			}
			HttpResponse httpResponse;
			httpResponse = httpClient.execute(httpGet);
			if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				response = EntityUtils.toString(httpResponse.getEntity(), decode);
				response = URLDecoder.decode(response, "UTF-8");
			}
		} catch (ConnectTimeoutException ce) {
			Log.d(TAG, "httpGet ConnectTimeout,err=" + ce);
			response = generateHttpFailInfo();
		} catch (SocketTimeoutException ce) {
			Log.d(TAG, "httpGet SocketTimeout,err=" + ce);
			response = generateHttpFailInfo();
		} catch (Exception e) {
			Log.d(TAG, "httpGet,err=" + e);
		}finally {
			if (httpClient != null) {
				httpClient.getConnectionManager().shutdown();
			}
		}
		// Applies to every path, including the failure JSON, before cookieExpire parses it. For
		// example, a body a\nb is returned as a<br/>b.
		response = response.replaceAll(String.valueOf((char)10), "<br/>");
		Log.d(TAG, "httpGet,response=" + response);
		cookieExpire(response);
		return response;
	}


	/**
	 * UTF-8 overload of the gzip GET.
	 */
	public static String httpGetGzip(String url, String parameters, String sessionId) {
		return httpGetGzip(url, "UTF-8",parameters, sessionId);
	}

	/**
	 * Merges parameters and gwk like httpGet and handles gzip like httpPostGzip. decode applies
	 * only to uncompressed replies, because decompress always reads UTF-8, and line feeds are not
	 * rewritten here.
	 */
	public static String httpGetGzip(String url,String decode,String parameters, String sessionId) {
		String response = "";
		try {
			HttpParams httpParameters = new BasicHttpParams();
			int timeoutConnection = 8000;
			HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);   //http连接超时
			int timeoutSocket = 10000; //设置网络超时常量
			HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket); //设置socket超时，服务器链接超时
			DefaultHttpClient httpClient = new DefaultHttpClient(httpParameters);
			if (parameters != null) {
				// Logged before the merge, so when url already has a query the log shows a ? that
				// the request uses as &.
				Log.d(TAG, url + "?" + parameters);
				int index = url.indexOf("?");
				if (index == -1) {
					url = url + "?" + parameters;
				} else {
					url = url + "&" + parameters;
				}
			}

			String gwk = getGwk();
			if (!StringUtil.isEmpty(gwk)) {
				int i = url.indexOf("?");
				if (i == -1) {
					url = url + "?gwk=" + gwk;
				} else {
					url = url + "&gwk=" + gwk;
				}
			}
			HttpGet httpGet = new HttpGet(url);
			httpGet.addHeader("Accept-Encoding", "gzip, deflate");

			if (!StringUtil.isEmpty(sessionId)) {
				Log.d("sessionId=", "<hidden>");
				httpClient.setCookieStore(cookieStore);
			}
			HttpResponse httpResponse= httpClient.execute(httpGet);
			
			if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				boolean isGzip=false;
				Header[] header=httpResponse.getHeaders("Content-Encoding");
				if(header!=null && header.length>0){
					for(int i = 0; i < header.length; i++){
						// Every header up to and including the first gzip match is logged with its
						// name and value.
						Log.d("header",header[i].getName()+";"+header[i].getValue());
					    if ("gzip".equalsIgnoreCase(header[i].getValue())) {
                            isGzip = true;
                            break;
                        }
					}
				}
				if (isGzip) {
	                //解压缩
	                if(httpResponse.getEntity()==null){
		                response="";
	                }else{
	                	response = decompress(httpResponse.getEntity().getContent());
	                }
	            } else {
	                //无压缩
	            	response = EntityUtils.toString(httpResponse.getEntity(), decode);
	            }
				response = URLDecoder.decode(response, "UTF-8");
			}
		} catch (ConnectTimeoutException ce) {
			Log.d(TAG, "httpGet ConnectTimeout,err=" + ce);
			response = generateHttpFailInfo();
		} catch (SocketTimeoutException ce) {
			Log.d(TAG, "httpGet SocketTimeout,err=" + ce);
			response = generateHttpFailInfo();
		}catch (Exception e) {
			Log.d(TAG, "httpGet,err=" + e);
		}
		cookieExpire(response);
		return response;
	}

	//解压缩函数
	public static String decompress(InputStream in) 
	{
		// Reads the gzip stream line by line as UTF-8 and joins the lines with no separator, so
		// a\nb comes back as ab.
		Log.d("数据解压缩","come in");
		try
		{
			// A stream without a gzip header throws ZipException, an IOException, so the method
			// returns an empty string. The finally block closes the caller's stream in every case.
			GZIPInputStream gis = new GZIPInputStream(in);
			BufferedReader br = new BufferedReader(new InputStreamReader(gis, "UTF-8"));
			StringBuilder all = new StringBuilder();
			String line;
			while ((line = br.readLine()) != null) 
			{
				all.append(line);
			}
			return all.toString();
		}
		catch(IOException e)
		{
			e.printStackTrace();
			return "";
		}
		finally
		{
			try {
				in.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	/**
	 * Reads the stream with the platform default charset, drops line breaks and closes the stream.
	 * On a read error it returns the text read so far.
	 */
	public static String convertStreamToString(InputStream in) {
		BufferedReader reader = new BufferedReader(new InputStreamReader(in));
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
				in.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return sb.toString();
	}

	/**
	 * Builds an object with success 0 and an error object holding id -1 and a txtIDName message,
	 * which cookieExpire and callers read as a communication failure. The result is empty only if
	 * building the JSON throws.
	 */
	private static String generateHttpFailInfo(){
		String json="";
		try {
			JSONObject jObject = new JSONObject();
			jObject.put("success", 0);
			JSONObject error = new JSONObject();
			error.put("id", -1);
			error.put("txtIDName", "通讯故障");
			jObject.put("error", error);
			json = jObject.toString();
		}catch (Exception e) {
			Log.e(TAG,"LocalHttpUtil.generateHttpFailInfo："+e);
		}
		return json;
	}

	/**
	 * Must be called before requests for gwk to be added and for cookieExpire to broadcast or
	 * start the service.
	 */
	public static void setApp(DraviTiaApp app) {
		LocalHttpUtil.app = app;
	}

	/**
	 * Returns the stored gwk only when the default preferences hold is_clound_mode as true.
	 * Otherwise, or with no app, it returns an empty string, which callers take as no parameter.
	 */
	private static String getGwk(){
		String gwk = "";
		if (app != null) {
			SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(app.getApplicationContext());
			boolean isCloud = preferences.getBoolean("is_clound_mode", false);

			if (isCloud) {
				gwk = preferences.getString("gwk", "");
			} else {
				gwk = "";
			}
		}
		return gwk;
	}

	/**
	 * Acts only when success is 0 and an error object is present. Id 99 sends a local RESTART
	 * broadcast, and id -1 starts NetworkFaultService if NetworkCheckUtil reports no connection.
	 * For example, an empty response while offline becomes the failure JSON with id -1 and starts
	 * the service. Non-JSON bodies and all other failures are only logged.
	 */
	private static void cookieExpire( String str){
		if(StringUtil.isEmpty(str)){
			str=generateHttpFailInfo();
		}
		try {
			JSONObject jsonObject = new JSONObject(str);
			if (jsonObject.has("success")) {
				int success = jsonObject.optInt("success");
				if (success == 0) {
					if (jsonObject.has("error")) {
						JSONObject json = jsonObject.optJSONObject("error");
						// getInt throws when id is missing or not numeric, and a non-object error
						// makes json null. The outer catch absorbs both.
						int id = json.getInt("id");
						if (app != null) {
							if (id == 99) {//会话过期
								Log.d(TAG, "会话过期");
								LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(app.getApplicationContext());
								Intent intent = new Intent();
								intent.setAction("com.smartphone.action.RESTART");
								localBroadcastManager.sendBroadcast(intent);
							} else if (id == -1) {//通讯故障
								if (!NetworkCheckUtil.isNetworkConnected(app.getApplicationContext())) {
									Intent intent = new Intent(app.getApplicationContext(), NetworkFaultService.class);
									app.getApplicationContext().startService(intent);
								}
							}
						}
					}
				}
			}
		} catch (Exception e) {
			Log.e(TAG,"判断会话是否过期失败："+e);
		}
	}
}
