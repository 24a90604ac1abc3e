/*
 * Sends a CloudURLRequest over HTTPS to one configured host and turns the reply into a
 * CloudResponse or an exception. execute checks the path and calls doPost, which never throws: it
 * sends stored cookies, headers and any post data, saves returned cookies and reads one body line,
 * reporting failures as status codes that execute maps to exceptions. Cookies persist in the
 * shared store across requests.
 */
package com.dortador.client;

import com.dortador.client.util.StringUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.net.URLConnection;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.http.client.CookieStore;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.client.BasicCookieStore;

public class DefaultCloudClient {

	/**
	 * Read once at class load from the dortador.cloud.host system property, with a built-in
	 * default.
	 */
	private static final String CLOUD_HOST = System.getProperty("dortador.cloud.host", "203.0.113.10");
	
	private CloudParams mCloudParams = null;
	private CookieStore mCloudCookieStore = new BasicCookieStore();
	
	public DefaultCloudClient(CloudParams cloudParams) {
		this.mCloudParams = cloudParams;
	}
	
	public CloudParams getCloudParams() {
		return this.mCloudParams;
	}
	
	public CookieStore getCookieStore() {
		return this.mCloudCookieStore;
	}
	
	public void setCookieStore(CookieStore cookieStore) {
		this.mCloudCookieStore = cookieStore;
	}
	
	public CloudResponse execute(CloudURLRequest cloudRequest) throws CloudRequestException, CloudConnectionException, CloudSocketTimeout, IOException
	{
		String url = cloudRequest.getRequestURL();
		// The checks only look for substrings, in this order, so "/a?uuid=1" fails on gwk and
		// "/a?gwk=&uuid=" passes with empty values.
		if(!url.startsWith("/"))
		{
			throw new CloudRequestException("请求URL必须以/开头！");
		}
		
		if(url.indexOf("gwk=") == -1)
		{
			throw new CloudRequestException("请求URL必须包含gwk参数！");
		}
		
		if(url.indexOf("uuid=") == -1)
		{
			throw new CloudRequestException("请求URL必须包含uuid参数！");
		}
		
		URL fullURL = new URL("https://" + CLOUD_HOST + url);
		
		CloudResponse response = null;
		
		// Both types go through doPost; a CloudGet passes null post data, so no body is written.
		if(cloudRequest instanceof CloudGet)
		{
			response = this.doPost(fullURL, null, cloudRequest.getRequestHeaders());
		}
		else if(cloudRequest instanceof CloudPost)
		{
			response = this.doPost(fullURL, ((CloudPost)cloudRequest).getPostData(), cloudRequest.getRequestHeaders());
		}
		
		// Every code other than 404 and 502, including 200, is returned to the caller.
		switch(response.getStatusLine().getStatusCode())
		{
		case 404:
			throw new CloudSocketTimeout("云端响应超时！");
		case 502:
			throw new CloudConnectionException("连接云端失败！");
		default:
			return response;
		}
	}
	
	// Status 502 marks a connection/write failure, 404 a missing or unreadable response
	private CloudResponse doPost(URL url, String postData, Map<String, String> headers)
	{
		
		CloudResponse response = null;
		URLConnection urlConnection = null;
		
		try {
			urlConnection = this.getConnection(url);
		} catch (Exception e1) {
			response = new CloudResponse(this);
			response.onResponsed(502, null);
			return response;
		}
		
		List<Cookie> cookies = this.getCookieStore().getCookies();
		if(!cookies.isEmpty())
		{
			// Cookies a=1 and b=2 give "a=1; b=2;": each pair ends with ";", with a space only
			// between pairs.
			String sCookie = "";
			Iterator<Cookie> it = cookies.iterator();
			while(it.hasNext())
			{
				Cookie cookie = it.next();
				sCookie += cookie.getName() + "=" + cookie.getValue() + ";";		
				if(it.hasNext())
				{
					sCookie += " ";
				}
			}
			urlConnection.setRequestProperty("Cookie", sCookie);
		}
		// Set after the cookie header, so a request header named Cookie replaces the store's
		// value.
		for(Map.Entry<String, String> header : headers.entrySet())
		{
			urlConnection.setRequestProperty(header.getKey(), header.getValue());
		}
		
		// All headers must be set before this: getOutputStream connects, after which
		// setRequestProperty throws.
		urlConnection.setDoOutput(true);
		OutputStreamWriter writer = null;
		
		try {
			writer = new OutputStreamWriter(urlConnection.getOutputStream());
		} catch (IOException e1) {
			response = new CloudResponse(this);
			response.onResponsed(502, null);
			return response;
		}
		
		if(!StringUtils.isEmpty(postData))
		{
			try {
				writer.write(postData);
			} catch (IOException e) {
				response = new CloudResponse(this);
				response.onResponsed(502, null);
				return response;
			}
		}
		
		try {
			writer.flush();
			writer.close();
		} 
		catch (IOException e) 
		{
			response = new CloudResponse(this);
			response.onResponsed(502, null);
			return response;
		}
		
		BufferedReader reader = null;
		try {
			// Reader and writer use the platform default charset; an HTTP error status makes
			// getInputStream throw, which also yields 502.
			reader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
		} 
		catch (IOException e) 
		{
			response = new CloudResponse(this);
			response.onResponsed(502, null);
			return response;
		}
		
		// getHeaderField gives only the last Set-Cookie value; its ";"-separated pieces are each
		// parsed, and null results are skipped.
		String sCookie = urlConnection.getHeaderField("Set-Cookie");
		
		CookieStore cookieStore = this.getCookieStore();
		if(sCookie != null)
		{
			String[] aCookies = sCookie.split(";");
			for(String ck : aCookies)
			{
				if(!StringUtils.isEmpty(ck))
				{
					BasicCloudCookie cookie = BasicCloudCookie.fromString(ck);
					if(cookie != null)
					{
						cookieStore.addCookie(cookie);
					}
				}
			}
		}
		
		String line;
		int linecount = 0;
		
		// The first line of the body is the response data
		try
		{
			// linecount starts at 0, so the first line read, even an empty one, is returned with
			// 200 and the rest is left unread.
			while((line = reader.readLine()) != null)
			{
				if(line != null && linecount++ <= 10)
				{
					response = new CloudResponse(this);
					response.onResponsed(200, line);
					return response;
				}
			}			
			reader.close();
		}
		catch (IOException e) 
		{
			response = new CloudResponse(this);
			response.onResponsed(404, null);
			return response;
		}
		
		// Reached only when the body has no lines.
		response = new CloudResponse(this);
		response.onResponsed(404, null);
		return response;
	}
	
	private URLConnection getConnection(URL url) throws IOException, NoSuchAlgorithmException, KeyManagementException {
		// HTTPS keeps the platform's default certificate and host name checks
		URLConnection conn = url.openConnection();
		
		// Milliseconds; 0, the BasicCloudParams default, waits without limit, and a negative value
		// makes these setters throw, which doPost reports as 502.
		conn.setConnectTimeout(this.mCloudParams.getConnectionTimeout());
		conn.setReadTimeout(this.mCloudParams.getSoTimeout());
		
		return conn;
	}

}
