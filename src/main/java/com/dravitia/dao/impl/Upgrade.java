/*
 * Compares the installed app version with the version published at the upgrade URL. It keeps the
 * result, the description and the download URL in fields that the getters expose after a check.
 */
package com.dravitia.dao.impl;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import com.dravitia.DraviTiaApp;
import com.dravitia.http.HttpUtil;
import com.dravitia.utils.Constants;

import org.json.JSONException;
import org.json.JSONObject;

public class Upgrade {

	private String updateContent;

	private String updateUrl;

	int versionCode;

	boolean needUpdate = false;

	// 需要升级，则返回true
	public boolean checkVersion(DraviTiaApp app, JSONObject json) {
		// Cleared first, so a true left from an earlier check cannot survive one that fails or
		// finds nothing newer.
		needUpdate = false;
		String result = "";
		try {
			result = HttpUtil.httpGet(Constants.HttpHost.upgrade_url, "", "");
			JSONObject obj = new JSONObject(result);
			long version = obj.getLong("version");
			PackageInfo packageInfo = app.getPackageManager().getPackageInfo(
					app.getPackageName(), 0);
			String[] v = packageInfo.versionName.split("[.]");
			int currentVersion = 0;
			// The version name is packed as major*2^24 + minor*2^16 + patch, so "1.2.3" becomes
			// 16777216 + 131072 + 3 = 16908291, which is compared with the server's numeric
			// version.
			int weight1 = 0x01 << 24;
			int weight2 = 0x01 << 16;
			currentVersion = Integer.parseInt(v[0]) * weight1;
			currentVersion += Integer.parseInt(v[1]) * weight2;
			currentVersion += Integer.parseInt(v[2]);
			if (currentVersion < version) {
				String desc = obj.getString("desc");
				String url = obj.getString("url");
				setNeedUpdate(true);
				setUpdateContent(desc);
				setUpdateUrl(url);
			}
		} catch (JSONException ex) {
			Log.e("Upgrade", "调用接口失败：" + ex);
			ex.printStackTrace();
		} catch (PackageManager.NameNotFoundException nex) {
			Log.e("Upgrade", "取应用程序包信息失败：" + nex);
			nex.printStackTrace();
			needUpdate = false;
		}
		// updateContent and updateUrl are set only when an update is found, so after a negative
		// check they keep their earlier values.
		return needUpdate;
	}
	
	public String getUpdateContent() {
		return updateContent;
	}

	public String getUpdateUrl() {
		return updateUrl;
	}

	public boolean isNeedUpdate() {
		return needUpdate;
	}

	public void setUpdateContent(String updateContent) {
		this.updateContent = updateContent;
	}

	public void setUpdateUrl(String updateUrl) {
		this.updateUrl = updateUrl;
	}

	public void setNeedUpdate(boolean needUpdate) {
		this.needUpdate = needUpdate;
	}

}
