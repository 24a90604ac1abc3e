/*
 * Collects the current, new and confirmation passwords for the user named in the "user_name" extra
 * and validates them locally. It then sends MD5 hashes of the current and new password to the auth
 * DAO from a background task. On success, if the changed account is the signed-in one, the
 * in-memory User gets the new password in plain form, and the screen closes. On failure the screen
 * stays open for another attempt.
 */
package com.dravitia.activity;

import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.dravitia.R;
import com.dravitia.DraviTiaApp;
import com.dravitia.dao.IAuthDao;
import com.dravitia.dao.impl.AuthDaoImpl;
import com.dravitia.dialog.CustomerProgressDialog;
import com.dravitia.model.User;
import com.dravitia.utils.ActivityUtils;
import com.dravitia.utils.StringUtil;

import org.json.JSONObject;

/**
 *  密码修改界面
 */
public class UserPwdActivity extends FragmentActivity implements View.OnClickListener{

	private boolean isMe = false;
	// 用户名
	private String userName;

	//回退按钮
	private ImageView backView = null;
	// 当前密码输入框
	private EditText pwdEditView = null;
	// 新密码输入框
	private EditText newPwdEditView = null;
	// 确认密码输入框
	private EditText confirmPwdEditView = null;


	/** 保存按钮 */
	private Button saveBtn = null;

	// 进度条对话框
	private CustomerProgressDialog cpd = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ActivityUtils.addAct(this);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.user_pwd);

		// userName stays null when the extra is absent.
		if(getIntent() != null){
			userName = getIntent().getStringExtra("user_name");
			// 自己修改密码
			isMe = getIntent().getBooleanExtra("is_my",false);
		}
		backView = (ImageView) findViewById(R.id.btn_back);
		pwdEditView = (EditText) findViewById(R.id.pwd);
		newPwdEditView = (EditText) findViewById(R.id.ip_edittext);
		confirmPwdEditView = (EditText) findViewById(R.id.id_edittext);
		saveBtn = (Button) findViewById(R.id.save_button);

		backView.setOnClickListener(this);
		saveBtn.setOnClickListener(this);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public void onClick(View v) {
		// All three fields are read before the switch, so they are read for the back button too.
		String pwd = pwdEditView.getText().toString();
		String newPwd = newPwdEditView.getText().toString();
		String confirmPwd = confirmPwdEditView.getText().toString();
		switch (v.getId()) {

			case R.id.btn_back:  // 回退
				finish();
				break;
			case R.id.save_button:  // 保存
				// Checks stop at the first failure. Example: current and new filled but
				// confirmation empty shows only the confirmation prompt and sends nothing.
				if (TextUtils.isEmpty(pwd)) {
					Toast.makeText(getApplicationContext(), "请输入当前密码", Toast.LENGTH_SHORT).show();
				}else if (TextUtils.isEmpty(newPwd)) {
					Toast.makeText(getApplicationContext(), "请输入新密码", Toast.LENGTH_SHORT).show();
				}else if (TextUtils.isEmpty(confirmPwd)) {
					Toast.makeText(getApplicationContext(), "请输入确认密码", Toast.LENGTH_SHORT).show();
				}else if(!newPwd.equals(confirmPwd)){
					Toast.makeText(getApplicationContext(), "两次输入的密码不一致", Toast.LENGTH_SHORT).show();
				}else {
					try{
						JSONObject object = new JSONObject();
						object.put("user",userName);
						object.put("password",StringUtil.md5(pwd));
						// confirmPwd equals newPwd at this point, so hashing either one gives the
						// same value.
						object.put("newPass",StringUtil.md5(confirmPwd));
						new UpdatePwdTask().execute(object);
					}catch (Exception e){
						Toast.makeText(getApplicationContext(), "修改失败", Toast.LENGTH_SHORT).show();
					}
				}
				break;
		}
	}


	class UpdatePwdTask extends AsyncTask<JSONObject,Integer,Boolean>{

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// The dialog is created once and reused by later attempts on this screen.
			if(cpd == null) {
				cpd = new CustomerProgressDialog(UserPwdActivity.this, "修改中...");
			}
			cpd.show();
		}

		@Override
		protected void onPostExecute(Boolean aBoolean) {
			super.onPostExecute(aBoolean);
			cpd.dismiss();
			if(aBoolean){
				Toast.makeText(getApplicationContext(), "修改成功", Toast.LENGTH_SHORT).show();
				DraviTiaApp app = (DraviTiaApp)getApplication();
				User user = app.getmUser();

				// 修改的是当前登录用户时更新保存的密码
				if(user != null && user.getName().equals(userName)) {
					// The confirmation field still holds the confirmed new password here, stored
					// unhashed.
					user.setPassword(confirmPwdEditView.getText().toString());
				}
				finish();
			}else{
				Toast.makeText(getApplicationContext(), "修改失败", Toast.LENGTH_SHORT).show();
			}
		}

		@Override
		protected Boolean doInBackground(JSONObject... params) {
			IAuthDao authDao = new AuthDaoImpl();
			// The DAO's boolean is the task result, which onPostExecute unboxes to choose the
			// toast.
			return  authDao.upadePwd((DraviTiaApp)getApplication(),params[0]);
		}
	}

}
