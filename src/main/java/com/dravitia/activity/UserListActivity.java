/*
 * Shows the server's user list in a pull-to-refresh list. The signed-in user can open a password
 * change or delete other users. Which rows they may act on depends on comparing group values: the
 * row labels show 1 as super administrator, 2 as administrator and anything else as ordinary user.
 * Each onResume and each pull refresh starts a LoadUserListTask that replaces the contents of
 * mData in place and notifies the adapter. A long press, once confirmed in a dialog, runs
 * DeleteUserTask, which removes just that one entry on success. mData is the adapter's only
 * source, so it is mutated and never reassigned.
 */
package com.dravitia.activity;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dravitia.R;
import com.dravitia.DraviTiaApp;
import com.dravitia.dao.IUserManagerDao;
import com.dravitia.dao.impl.UserManagerDaoImpl;
import com.dravitia.dialog.ConfirmDialog;
import com.dravitia.dialog.CustomerProgressDialog;
import com.dravitia.model.User;
import com.dravitia.utils.ActivityUtils;
import com.dravitia.utils.StringUtil;

import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import me.maxwin.view.XListView;

import org.json.JSONObject;

/**
 * 用户列表
 */
public class UserListActivity extends FragmentActivity implements View.OnClickListener,
														XListView.IXListViewListener {

	private XListView listView;

	/**
	 * Reads the outer mData directly, so every change to mData must be followed by
	 * notifyDataSetChanged on the UI thread.
	 */
	private MyAdapter adapter = null;

	// 数据列表
	private List<User> mData = new ArrayList<User>();

	/**
	 * Shared by both tasks: each task's onPreExecute assigns a new dialog and its onPostExecute
	 * dismisses whatever this field holds at that moment.
	 */
	private CustomerProgressDialog cpdialog = null;

	// 回退按钮
	private ImageView backView = null;
	// 数据为空时显示的布局
	private LinearLayout noLayout = null;
	// 添加用户按钮
	private ImageButton addBtn = null;


	// 用户管理DAO
	private IUserManagerDao managerDao = new UserManagerDaoImpl();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ActivityUtils.addAct(this);
		// Android requires window features to be requested before setContentView, otherwise the
		// call throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.user_list);

		noLayout = (LinearLayout) findViewById(R.id.noLayout);
		backView = (ImageView) findViewById(R.id.btn_back);
		addBtn = (ImageButton) findViewById(R.id.add_btn);

		listView =  (XListView) findViewById(R.id.timetask_listview);
		// Only pull-down refresh is enabled, and onLoadMore just ends the loading state.
		listView.setPullRefreshEnable(true);
		// 是否可以自加载
		listView.setPullLoadEnable(false);
		
		backView.setOnClickListener(this);
		addBtn.setOnClickListener(this);

		//设置XListView
		adapter = new MyAdapter(this);
		listView.setAdapter(adapter);

		// Routes pull-to-refresh gestures to onRefresh and onLoadMore below.
		listView.setXListViewListener(this);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// XListView counts its refresh header as row 0, so list positions are one ahead of
				// mData; position 1 maps to index 0.
				final User user = mData.get(position-1);
				DraviTiaApp app = (DraviTiaApp)getApplication();
				User u = app.getmUser();
				// The checks run in order. A group 3 user may open only their own row. A group 2
				// user may open group 3 rows and their own row. A group 1 user may open anything
				// except another group 1 account. Example: administrator "a" tapping ordinary user
				// "b" passes all three checks and opens UserPwdActivity with is_my false.
				if(u != null){  // 当前用户非空
					if(u.getGroup()==3 && (user.getGroup() == 1 || user.getGroup() == 2 || !user.getName().equals(u.getName()))){ // 普通用户只能修改自己
						return;
					}
					if(u.getGroup() == 2 && (user.getGroup() == 1 || (user.getGroup() == 2 && !user.getName().equals(u.getName())))){
						// 管理员 不能修改超级管理员 或 其他管理员
						return;
					}
					if(u.getGroup() == 1 && user.getGroup() == 1 && !user.getName().equals(u.getName())){
						// 超级管理员 不能修改其他超级管理员
						return;
					}
					Intent intent = new Intent(UserListActivity.this,UserPwdActivity.class);
					intent.putExtra("user_name",user.getName());
					// is_my is true only when both group and name match the signed-in user.
					if(u.getGroup() == user.getGroup() && u.getName().equals(user.getName())){  // 当前用户修改自己的密码
						intent.putExtra("is_my",true);
					}else{
						intent.putExtra("is_my",false);
					}
					startActivity(intent);
				}

			}
		});
		listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener(){
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				// Same header offset as the click handler.
				final User user = mData.get(position-1);
				DraviTiaApp app = (DraviTiaApp)getApplication();
				User u = app.getmUser();
				// Group 1 rows can never be deleted, not even one's own. Administrators may delete
				// only group 3 rows, and super administrators may delete groups 2 and 3. Example:
				// administrator tapping another administrator returns at the next line without a
				// dialog.
				if(u != null && u.getGroup() != 3){ // 非普通用户才能删除
					if(user.getGroup() == 1 ||  // 不能删除超级用户
							(u.getGroup() == 2 && (user.getGroup() == 2 || user.getGroup() == 1) )||  // 管理员不能删除超级用户或管理员
							(u.getGroup() == 1 && user.getGroup() == 1)  // 超级用户不能删除其他超级用户
							){
						// Returning true consumes the long press, so no item click follows it.
						return true;
					}
					new ConfirmDialog(UserListActivity.this,"删除用户:" + user.getName()+"?",new ConfirmDialog.ConfirmListener() {
						@Override
						public void execute() {
							new DeleteUserTask().execute(user);
						}
					}).show();
				}
				return true;
			}
		});

		// mData is still empty on first creation, so the placeholder shows until the first load
		// completes.
		if (mData == null || mData.size() == 0) {  // 数据为空
			noLayout.setVisibility(View.VISIBLE);
		} else {
			noLayout.setVisibility(View.GONE);
		}

		DraviTiaApp app = (DraviTiaApp)getApplication();
		User u = app.getmUser();
		// 普通用户隐藏,仅超级管理员和管理员
		if(u != null && (u.getGroup() == 1 || u.getGroup() == 2)){
			addBtn.setVisibility(View.VISIBLE);
		}else{
			addBtn.setVisibility(View.GONE);
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Reloading on every resume picks up accounts added in UserAddActivity or passwords
		// changed in UserPwdActivity.
		new LoadUserListTask().execute();
	}

	@Override
	public void onRefresh() {
		new LoadUserListTask().execute();
	}

	/**
	 * Ends both refresh and load-more states and stamps the header with the current time.
	 */
	private void onLoad() {
		listView.stopRefresh();
		listView.stopLoadMore();
		listView.setRefreshTime(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
	}

	@Override
	public void onLoadMore() {
		onLoad();
	}

	/**
	 * Inflates a fresh row on every getView call instead of reusing convertView, and labels the
	 * group from the same 1/2/other mapping used in the permission checks.
	 */
	public class MyAdapter extends BaseAdapter {

		private LayoutInflater mInflater = null;

		public MyAdapter(Context context) {
			// 根据context上下文加载布局
			this.mInflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			return mData.size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			//通过layou布局文件找到控件所在的view 给view填充数据
			View view = mInflater.inflate(R.layout.user_list_item, null);
			TextView userNameTv = (TextView) view.findViewById(R.id.title);
			TextView groupTv = (TextView) view.findViewById(R.id.group);
			userNameTv.setText(mData.get(position).getName());
			int group =mData.get(position).getGroup();
			if(group == 1){
				groupTv.setText("超级管理员");
			}else if(group == 2){
				groupTv.setText("管理员");
			}else{
				groupTv.setText("普通用户");
			}
			return view;
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.btn_back:
				finish();
				break;
			case R.id.add_btn:
				//跳转到添加用户界面
				Intent intent = new Intent(this, UserAddActivity.class);
				startActivity(intent);
				break;
		}
	}


	/**
	 * 删除用户
	 */
	class DeleteUserTask extends AsyncTask<User,Integer,Boolean>{
		private User user = null;
		@Override
		protected Boolean doInBackground(User... params) {
			boolean flag = false;
			// Kept in a field so onPostExecute can remove this same entry; List.remove(Object)
			// removes the first element equal to it.
			user = params[0];
			try {
				DraviTiaApp app = (DraviTiaApp)getApplication();
				JSONObject object = new JSONObject();
				// The request pairs the URL-decoded target name with the signed-in user's stored
				// password run through StringUtil.md5.
				object.put("user", URLDecoder.decode(user.getName(),"UTF-8"));
				object.put("password", StringUtil.md5(app.getmUser().getPassword()));
				flag = managerDao.deleteUser(app,object);
			}catch (Exception e){
				e.printStackTrace();
			}
			return flag;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			cpdialog = new CustomerProgressDialog(UserListActivity.this, "请稍候...");
		}

		@Override
		protected void onPostExecute(Boolean aBoolean) {
			super.onPostExecute(aBoolean);
			cpdialog.dismiss();
			if(aBoolean){
				Toast.makeText(UserListActivity.this,"删除成功",Toast.LENGTH_SHORT).show();
				// On success only this entry is removed locally, without reloading from the
				// server.
				mData.remove(user);
				adapter.notifyDataSetChanged();
			}else{
				Toast.makeText(UserListActivity.this,"删除失败",Toast.LENGTH_SHORT).show();
			}
			if (mData == null || mData.size() == 0) {  // 数据为空
				noLayout.setVisibility(View.VISIBLE);
			} else {
				noLayout.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * 加载用户列表
	 */
	class LoadUserListTask extends AsyncTask<String,Integer,List<User>>{

		@Override
		protected List<User> doInBackground(String... params) {
			List<User> userList = null;
			DraviTiaApp app = (DraviTiaApp)getApplication();
			// A null result is treated as failure in onPostExecute.
			userList = managerDao.queryUserList(app);
			return userList;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			cpdialog = new CustomerProgressDialog(UserListActivity.this, "请稍候...");
			cpdialog.setCanceledOnTouchOutside(false);
		}

		@Override
		protected void onPostExecute(List<User> users) {
			super.onPostExecute(users);
			// On null the existing rows and placeholder state stay as they were; only the dialog
			// is dismissed.
			if(users != null){
				mData.clear();
				mData.addAll(users);
				adapter.notifyDataSetChanged();

				if (mData == null || mData.size() == 0) {  // 数据为空
					noLayout.setVisibility(View.VISIBLE);
				} else {
					noLayout.setVisibility(View.GONE);
				}
				onLoad();
			}
			cpdialog.dismiss();
		}
	}

}
