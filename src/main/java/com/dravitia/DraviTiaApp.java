/*
 * Application subclass holding process-wide state that other screens reach by casting
 * getApplication(): the current user, which callers set and read, and the SystemSettingRelated
 * instance taken once at construction. On start it hands itself to HttpUtil and starts Frontia and
 * Umeng analytics. On terminate it clears the user and destroys the settings holder.
 */
package com.dravitia;

import android.app.Application;

import com.baidu.frontia.FrontiaApplication;
import com.dravitia.http.HttpUtil;
import com.dravitia.model.SystemSettingRelated;
import com.dravitia.model.User;
import com.umeng.analytics.MobclickAgent;

public class DraviTiaApp extends Application {
	
	/**
	 * 当前用户
	 */
	private User mUser;

	/**
	 * 系统配置相关
	 */
	private SystemSettingRelated systemSettingRelated = SystemSettingRelated.getInstance();

	@Override
	public void onCreate() {
		super.onCreate();

        HttpUtil.setApp(this);

		//添加统计
		FrontiaApplication.initFrontiaApplication(getApplicationContext());
        MobclickAgent.setCatchUncaughtExceptions(true);
	}

	/**
	 * 获取当前用户
	 * @return
	 */
	public User getmUser() {
		return mUser;
	}

	public void setmUser(User mUser) {
		this.mUser = mUser;
	}

	public SystemSettingRelated getSystemSettingRelated() {
		return systemSettingRelated;
	}
	
	
	@Override
	public void onTerminate() {
		mUser = null;

		if(systemSettingRelated != null) {
			systemSettingRelated.destory();
		}

		// From here on, getSystemSettingRelated returns null.
		systemSettingRelated = null;

		super.onTerminate();
	}

	
}
