/*
 * onCreate restores the mode checkbox from login_mode. onClick sends the gateway button to a setup
 * screen, and sends the login button, once both fields are filled, to LoginTask. LoginTask works
 * on a background thread. It writes the mode preferences, then either checks the gateway in cloud
 * mode or fetches the home address. It then authenticates, stores the user on the application and
 * reads the settings. Only a null result moves on to MainAct.
 */
package com.dravitia;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Toast;

import com.dravitia.activity.GwkSetupActivity;
import com.dravitia.activity.InitGatewaySetupActivity;
import com.dravitia.activity.MainAct;
import com.dravitia.dao.IAuthDao;
import com.dravitia.dao.impl.AuthDaoImpl;
import com.dravitia.dialog.CustomerProgressDialog;
import com.dravitia.model.Response;
import com.dravitia.model.User;
import com.dravitia.utils.Constants;
import com.dravitia.utils.DeviceUUID;
import com.dravitia.utils.StringUtil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The launcher and login. At home (login_mode 0, is_clound_mode false) the app talks to the
 * gateway's address; remotely (1, true) to the cloud relay, with the gateway key gwk and this
 * install's uuid. The gateway button opens the setup of the address or of the key for the mode
 * ticked, searching at once while none is set. After the login the settings are read and MainAct
 * opens.
 */
public class MobileAgent extends Activity implements View.OnClickListener {

	private EditText userEdit, pwdEdit;
	private CheckBox cloudCheck;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.login);
		userEdit = (EditText) findViewById(R.id.user_name);
		pwdEdit = (EditText) findViewById(R.id.password);
		cloudCheck = (CheckBox) findViewById(R.id.cloud_check);
		// Ticked only when the saved mode is 1; the default 0 and any other value leave it
		// unticked.
		cloudCheck.setChecked(PreferenceManager.getDefaultSharedPreferences(this).getInt("login_mode", 0) == 1);
		findViewById(R.id.login_button).setOnClickListener(this);
		findViewById(R.id.gateway_button).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.gateway_button) {
			Intent intent;
			if (cloudCheck.isChecked()) {
				String gwk = PreferenceManager.getDefaultSharedPreferences(this).getString("gwk", "");
				intent = new Intent(this, GwkSetupActivity.class).putExtra("scan", StringUtil.isEmpty(gwk));
			} else {
				intent = new Intent(this, InitGatewaySetupActivity.class).putExtra("scan", StringUtil.isEmpty(Constants.HttpHost.getIp(this)));
			}
			startActivity(intent);
		} else if (TextUtils.isEmpty(userEdit.getText()) || TextUtils.isEmpty(pwdEdit.getText())) {
			Toast.makeText(this, "请输入用户名和密码", Toast.LENGTH_SHORT).show();
		} else {
			// The mode is read at the click and fixed for the task, so toggling the box during a
			// login does not change it.
			new LoginTask(cloudCheck.isChecked()).execute(userEdit.getText().toString(), pwdEdit.getText().toString());
		}
	}

	/**
	 * Logs in with the user name and the plain password; the result is null on success, else the
	 * message to show.
	 */
	class LoginTask extends AsyncTask<String, Integer, String> {

		private final boolean cloud;
		private CustomerProgressDialog cpd;

		LoginTask(boolean cloud) {
			this.cloud = cloud;
		}

		@Override
		protected void onPreExecute() {
			// Shown on the UI thread; onPostExecute dismisses it on every path, whether the login
			// succeeded or a message is shown.
			cpd = new CustomerProgressDialog(MobileAgent.this, "正在登录...");
			cpd.show();
		}

		@Override
		protected String doInBackground(String... params) {
			DraviTiaApp app = (DraviTiaApp) getApplication();
			IAuthDao dao = new AuthDaoImpl();
			SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(MobileAgent.this);
			String gwk = preferences.getString("gwk", "");
			// The cloud's gateway directory answers plain HTTP only, so it is asked in home mode.
			preferences.edit().putInt("login_mode", 0).putBoolean("is_clound_mode", false).commit();
			// In cloud mode the gateway check comes first, and mode 1 is saved only after it
			// passes. If the gateway is offline, home mode stays saved and the login stops with a
			// message.
			if (cloud) {
				if (!dao.canBaiduCloud(app, gwk)) {
					return "网关不在线";
				}
				preferences.edit().putInt("login_mode", 1).putBoolean("is_clound_mode", true)
						.putString("uuid", DeviceUUID.getMyUUID(MobileAgent.this)).commit();
			} else if (StringUtil.isEmpty(Constants.HttpHost.getIp(MobileAgent.this)) && !StringUtil.isEmpty(gwk)) {
				// No address at home yet: the directory gives the one of the known gateway.
				dao.getWan(app, gwk);
			}
			// The password is sent through StringUtil.md5, while the User object gets the typed
			// text afterwards.
			JSONObject json = new JSONObject();
			try {
				json.put("user", params[0]);
				json.put("password", StringUtil.md5(params[1]));
			} catch (JSONException e) {
				return e.getMessage();
			}
			Response<User> response = dao.auth(app, json);
			// Any code other than 1 is a failure, and its message becomes the toast.
			if (response.getCode() != 1) {
				return response.getMessage();
			}
			User user = response.getObject();
			// Overwrites whatever password the response carried with the one the user typed.
			user.setPassword(params[1]);
			app.setmUser(user);
			// Runs on this worker thread, so the settings are loaded before MainAct opens.
			app.getSystemSettingRelated().readSystemSetting(app);
			return null;
		}

		@Override
		protected void onPostExecute(String message) {
			cpd.dismiss();
			if (message != null) {
				Toast.makeText(MobileAgent.this, message, Toast.LENGTH_SHORT).show();
				return;
			}
			Intent intent = new Intent(MobileAgent.this, MainAct.class);
			// Forwards is_alarm_lanucher from the intent that opened this screen, or false when it
			// is absent.
			intent.putExtra("is_alarm_lanucher", getIntent().getBooleanExtra("is_alarm_lanucher", false));
			startActivity(intent);
			// finish() removes the login screen, so Back from MainAct does not return to it.
			finish();
		}
	}
}
