/*
 * Screen for entering, saving and finding a gateway's IP and port. searchGateway resets the shared
 * state and posts GwkRunnable, which starts discovery and shows a progress dialog, plus
 * DelayRunnable as a 10 second timeout. The discovery listener collects unique IPs into dataList
 * and stores new ones in the local gateway table. onEnd, the timeout and closing the progress
 * dialog each end the search, but the expireTime flag lets only the first of them send message 3.
 * Message 3 then shows the found IPs in a picker dialog, or a toast if there are none. The same
 * table feeds the drop-down list, where entries can be picked or deleted.
 */
package com.dravitia.activity;

import android.content.res.Configuration;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.dortador.discovery.GatewayContext;
import com.dortador.discovery.GatewayDiscoverException;
import com.dortador.discovery.GatewayDiscoverListener;
import com.dortador.discovery.QHGWDiscoverManager;
import com.dravitia.R;
import com.dravitia.dialog.CustomerProgressDialog;
import com.dravitia.dialog.GateWayListDialog;
import com.dravitia.http.KeepConnectServiceHelper;
import com.dravitia.sqlite.DataBaseManager;
import com.dravitia.sqlite.GatewayUtils;
import com.dravitia.sqlite.MySQLiteOpenHelper;
import com.dravitia.utils.ActivityUtils;
import com.dravitia.utils.Constants;
import com.dravitia.utils.NetworkCheckUtil;
import com.dravitia.utils.StringUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The activity is the click listener for the back, save, code, search and drop-down views, and
 * onClick dispatches on the view id.
 */
public class InitGatewaySetupActivity extends FragmentActivity implements
		View.OnClickListener {
	/**
	 * Rebuilt on every popGwkList call and null until the first one; onKeyDown checks it so Back
	 * closes the list before the screen.
	 */
	private PopupWindow popupWindow;
	
	private ImageView backView;// 后退按钮
	private EditText ipEditView;// IP编辑框
	private EditText portEditView;// 端口编辑框
	private Button saveBtn;// 保存按钮
	private ImageView codeView;// 二维码图片
	private Button codeBtn;// 展示二维码按钮
	private ImageButton dropButton;// 展开下来列表
	private ImageView searchView;// 搜索按钮

	private static final String TAG = "InitGatewaySetupActivity";
	/** 进度条 **/
	private CustomerProgressDialog cpd = null;
	/** 时间是否超时*/
	private boolean expireTime = false;
	/** 是否主动扫描*/
	private boolean startScan = false;
	/** 搜索到的网关集合*/
	private List<String> dataList = new ArrayList<>();
	/**
	 * Shared discovery manager; the listener added in onCreate must be removed in onDestroy.
	 */
	private QHGWDiscoverManager manager = QHGWDiscoverManager.getInstance();
	/**
	 * Kept in a field so onDestroy can remove this exact listener object.
	 */
	private GatewayDiscoverListener discoverListener;
	
	/**
	 * 网关搜索完成后选择网关回掉
	 *
	 */
	public interface GatewayChooseListener{
		/**
		 * The map has an "ip" key and a "search" key, built as in message 3.
		 */
		void gatewayChoose(Map<String, String> hashMap);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 添加页面
		ActivityUtils.addAct(this);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.gateway_setup);
		if(getIntent()!=null){
			// A true "scan" extra starts a search at once, skipping the wifi and stored-gateway
			// checks below.
			startScan = getIntent().getBooleanExtra("scan",false);
		}
		backView = (ImageView) findViewById(R.id.btn_back);
		ipEditView = (EditText) findViewById(R.id.ip_edittext);
		portEditView = (EditText) findViewById(R.id.id_edittext);
		saveBtn = (Button) findViewById(R.id.save_button);
		codeBtn = (Button) findViewById(R.id.code_button);
		codeView = (ImageView) findViewById(R.id.code);
		dropButton = (ImageButton) findViewById(R.id.drop_button);
		searchView = (ImageView) findViewById(R.id.btn_search);
		backView.setOnClickListener(this);
		saveBtn.setOnClickListener(this);
		codeBtn.setOnClickListener(this);
		searchView.setOnClickListener(this);
		dropButton.setOnClickListener(this);
		
		// A login_mode of 1 fills in the cloud host. Any other value, including the default 0 when
		// unset, fills in the stored local host.
		int loginMode = PreferenceManager.getDefaultSharedPreferences(this).getInt("login_mode", 0);
		if(loginMode==1){
			ipEditView.setText(Constants.HttpHost.cloud_ip);
			portEditView.setText(Constants.HttpHost.cloud_port);
		}else{
			ipEditView.setText(Constants.HttpHost.getIp(this));
			portEditView.setText(Constants.HttpHost.getPort(this));
		}
		
		manager.addListener(discoverListener = new GatewayDiscoverListener() {
			@Override
			protected void onMatch(GatewayContext context) {
				// Once the search has ended, late matches are ignored, so the result dialog only
				// lists IPs found before the end.
				if (expireTime) {
					return;
				} else {
					String model = context.getModel();
					String version = context.getVersion();
					String gwk = context.getGatewayKey();
					String ip = context.getGatewayIP();
					// Skips empty IPs and the literal text "null".
					if (!StringUtil.isEmpty(ip) && !ip.equalsIgnoreCase("null")) {
						// dataList removes duplicates within one search, and the isExists check
						// removes them across searches. An IP reported twice in a search is listed
						// and stored once.
						if (!dataList.contains(ip)) {
							dataList.add(ip);
							MySQLiteOpenHelper mySQLiteOpenHelper = MySQLiteOpenHelper
									.getInstance(InitGatewaySetupActivity.this,
											Constants.DB_VERSION);
							DataBaseManager dataBaseManager = DataBaseManager
									.getInstance(mySQLiteOpenHelper);
							SQLiteDatabase sqLiteDatabase = dataBaseManager
									.openDatabase();
							if (!GatewayUtils
									.isExists(sqLiteDatabase, ip)) {
								GatewayUtils.insertGateway(sqLiteDatabase, ip,
										model, version);
							}
							dataBaseManager.closeDatabase();
						}
					}
					Log.d(TAG, "搜索结果:gwk=" + gwk + ";ip=" + ip);
				}
			}

			@Override
			protected void onEnd() {
				// Runs only if no timeout or cancel has ended the search already. It removes the
				// pending start and timeout so they cannot run after the end. Message 3 is sent
				// with no delay, unlike the other two paths, which wait 500 ms.
				if (!expireTime) {
					expireTime = true;
					mHandler.removeCallbacks(GwkRunnable);
					mHandler.removeCallbacks(DelayRunnable);
					mHandler.sendEmptyMessage(3);
				}
				Log.d(TAG, "网关搜索结束.");
			}
		});
		if(startScan){
			searchGateway();
		}else{		
			if (NetworkCheckUtil.isWifiAvailable(this)) {
				// 如果当前是WIFI 状态 ，则自动查找本地网关
				// 首先查询网关库中的网关
				MySQLiteOpenHelper mySQLiteOpenHelper = MySQLiteOpenHelper
						.getInstance(this, Constants.DB_VERSION);
				DataBaseManager dataBaseManager = DataBaseManager
						.getInstance(mySQLiteOpenHelper);
				SQLiteDatabase sqLiteDatabase = dataBaseManager.openDatabase();
				List<String> gateways = GatewayUtils
						.queryGateway(sqLiteDatabase);
				dataBaseManager.closeDatabase();
				// With wifi on, an automatic search runs only when the gateway table is empty.
				// Otherwise the user picks from the drop-down list or presses search.
				if (gateways == null || gateways.size() == 0) {
					// 网关库中无之前本地搜索的网关
					searchGateway();
				}
			} else {
				// wifi不可用 隐藏本地搜索按钮
				searchView.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * 网关搜索时间
	 */
	private static final int GATEWAY_SEARCH_TIME = 10000;// 10s
	/**
	 * A Handler made without a Looper binds to the thread that creates it, here the main thread
	 * during construction. Messages: 1 shows the progress dialog, 2 only dismisses it, 3 dismisses
	 * it and shows the results.
	 */
	Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				// 开始搜索网关
				if (cpd == null) {
					// Created once and reused by later searches; its close listener cancels the
					// search.
					cpd = new CustomerProgressDialog(InitGatewaySetupActivity.this,"正在搜索,请稍候...",
							new MyCloseProgressDialogListener());
					cpd.setCanceledOnTouchOutside(false);
				}
				if (!cpd.isShowing())
					cpd.show();
				break;
			case 2:
				// 停止搜索网关,关闭进度条
				if (cpd != null) {
					if (cpd.isShowing())
						cpd.dismiss();
				}
				break;
			case 3:
				// 网关搜索结束处理
				if (cpd != null) {
					if (cpd.isShowing())
						cpd.dismiss();
				}
				if(dataList == null || dataList.size()==0){
					Toast.makeText(InitGatewaySetupActivity.this, "未找到匹配的网关", Toast.LENGTH_SHORT).show();
				}else{
					// Each IP becomes a map with "search" set to "0". Choosing one fills in only
					// the IP field and leaves the port as it is.
					List<Map<String, String>> mapLst = new ArrayList<>();
					for(int i=0;i<dataList.size();i++){
						Map<String, String> hashMap = new HashMap<>();
						hashMap.put("ip", dataList.get(i));
						hashMap.put("search", "0");
						mapLst.add(hashMap);
					}
					new GateWayListDialog(InitGatewaySetupActivity.this,mapLst, new GatewayChooseListener() {
						@Override
						public void gatewayChoose(Map<String, String> hashMap) {
							ipEditView.setText(hashMap.get("ip"));
						}
					}).show();
				}
				break;
			}
		}
	};

	/**
	 * 搜索线程
	 */
	Runnable GwkRunnable = new Runnable() {
		@Override
		public void run() {
			try {
				// If start throws, the progress dialog never shows, but DelayRunnable is still
				// pending. After 10 s it sends message 3 with an empty list, which shows the "not
				// found" toast.
				manager.start();
				mHandler.sendEmptyMessage(1);
				Log.d(TAG, "开始搜索");
			} catch (GatewayDiscoverException e) {
				Log.e(TAG, "搜索start失败:", e);
			}
		}
	};
	/**
	 * 搜搜延时线程10s
	 */
	Runnable DelayRunnable = new Runnable() {
		@Override
		public void run() {
			Log.d(TAG, "搜索时间到");
			// Skips the timeout if onEnd or a cancel has already ended the search.
			if (expireTime)
				return;
			manager.stop();
			mHandler.removeCallbacks(GwkRunnable);
			expireTime = true;
			// Results are shown 500 ms after discovery is stopped.
			mHandler.sendEmptyMessageDelayed(3, 500);
		}
	};
	
	@Override
	public void onResume() {
		super.onResume();
		// Checked on every return to the screen, so the search button follows the current wifi
		// state.
		if (NetworkCheckUtil.isWifiAvailable(this)) {
			searchView.setVisibility(View.VISIBLE);
		} else {
			searchView.setVisibility(View.GONE);
		}
	}

	/**
	 * 搜索网关
	 */
	private void searchGateway(){
		// Clearing the flag makes the listener accept matches again, and clearing the list drops
		// the previous search's IPs.
		expireTime = false;
		dataList.clear();
		mHandler.post(GwkRunnable);
		// Schedules the timeout for 10000 ms after the start is posted.
		mHandler.postDelayed(DelayRunnable, GATEWAY_SEARCH_TIME);
	}
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public void onClick(View v) {
		// Both fields are read before the switch; only the save and code buttons use them.
		String ip = ipEditView.getText().toString();
		String port = portEditView.getText().toString();
		switch (v.getId()) {
		case R.id.btn_back:
			finish();
			break;
		case R.id.btn_search:
			// 搜索网关
			searchGateway();
			break;
		case R.id.drop_button:
			// 下拉列表
			popGwkList();
			break;
		case R.id.save_button:
			// 保存按钮处理
			if (TextUtils.isEmpty(ip)) {
				Toast.makeText(getApplicationContext(), "请输入网关IP",
						Toast.LENGTH_SHORT).show();
			} else if (TextUtils.isEmpty(port)) {
				Toast.makeText(getApplicationContext(), "请输入网关端口",
						Toast.LENGTH_SHORT).show();
			} else {
				try {
					// Host saving and table insertion are separate try blocks, so a failure in the
					// first still lets the insert run and the screen finish.
					Constants.HttpHost.setHttpHost(getApplicationContext(), ip, port);
					Toast.makeText(getApplicationContext(), "保存成功",
							Toast.LENGTH_SHORT).show();
					KeepConnectServiceHelper.getInstance(InitGatewaySetupActivity.this).stopTcpService(); // 停止TCP连接服务
				} catch (Exception e) {
				}
				try {
					// 保存到网关库
					MySQLiteOpenHelper mySQLiteOpenHelper = MySQLiteOpenHelper
							.getInstance(this, Constants.DB_VERSION);
					DataBaseManager dataBaseManager = DataBaseManager
							.getInstance(mySQLiteOpenHelper);
					SQLiteDatabase sqLiteDatabase = dataBaseManager
							.openDatabase();
					// Manually saved gateways are stored with an empty model and version, unlike
					// discovered ones.
					if (!GatewayUtils.isExists(sqLiteDatabase, ip)) {
						GatewayUtils.insertGateway(sqLiteDatabase, ip, "", "");
					}
					dataBaseManager.closeDatabase();
				} catch (Exception ex) {
				}
				// The screen closes only when both fields are non-empty.
				finish();
			}
			break;
		case R.id.code_button:
			// 生成二维码
			// 目前只对id编辑框做相应地判断
			if (TextUtils.isEmpty(port)) {
				Toast.makeText(getApplicationContext(), "请输入网关端口",
						Toast.LENGTH_SHORT).show();
			} else {
				codeView.setVisibility(View.VISIBLE);
			}
			break;
		}
	}

	/**
	 * 展示网关下拉列表
	 */
	private void popGwkList() {
		DisplayMetrics dm = getResources().getDisplayMetrics();
		int w_screen = dm.widthPixels;
		View view = LayoutInflater.from(InitGatewaySetupActivity.this).inflate(
				R.layout.popup_gwk_list, null);
		MySQLiteOpenHelper mySQLiteOpenHelper = MySQLiteOpenHelper
				.getInstance(this, Constants.DB_VERSION);
		DataBaseManager dataBaseManager = DataBaseManager
				.getInstance(mySQLiteOpenHelper);
		SQLiteDatabase sqLiteDatabase = dataBaseManager.openDatabase();
		// The adapter and the click handler share this list object. Deletions in the adapter
		// remove items from it, so click positions still match the rows left.
		final List<String> list = GatewayUtils.queryGateway(sqLiteDatabase);
		dataBaseManager.closeDatabase();
		GwkAdapter gwkAdapter = new GwkAdapter(list);
		ListView listView = (ListView) view.findViewById(R.id.list);
		listView.setAdapter(gwkAdapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View itemView, int position,
					long itemId) {
				String gwk = list.get(position);
				ipEditView.setText(gwk);
				popupWindow.dismiss();
			}
		});

		LinearLayout emptyLayout = (LinearLayout) view
				.findViewById(R.id.emptyLayout);
		// Shows the empty-state layout when the table has no gateways.
		if (list.size() == 0) {
			emptyLayout.setVisibility(View.VISIBLE);
		}

		// Width is capped at 748 pixels. A 720-pixel-wide screen gets full width; a 1080-pixel one
		// gets 748.
		if (w_screen < 748) {
			popupWindow = new PopupWindow(view, LayoutParams.MATCH_PARENT,
					LayoutParams.WRAP_CONTENT, true);
		} else {
			popupWindow = new PopupWindow(view, 748,
					LayoutParams.WRAP_CONTENT, true);
		}
		// The background drawable and outside-touchable settings are set together so a touch
		// outside closes the popup.
		popupWindow.setBackgroundDrawable(new BitmapDrawable());
		popupWindow.setOutsideTouchable(true);
		popupWindow.setAnimationStyle(android.R.style.Animation_Dialog);
		popupWindow.update();
		popupWindow.setTouchable(true);
		popupWindow.setFocusable(true);
		// Anchored directly below the drop-down button, with no offset.
		popupWindow.showAsDropDown(dropButton, 0, 0);
	
	}

	/**
	 * Adapter over the list shared with popGwkList; row deletes change that list in place.
	 */
	class GwkAdapter extends BaseAdapter {
		private List<String> list;

		public GwkAdapter(List<String> list) {
			this.list = list;
		}

		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public Object getItem(int i) {
			return list.get(i);
		}

		@Override
		public long getItemId(int i) {
			return i;
		}

		@Override
		public View getView(final int i, View view, ViewGroup viewGroup) {
			// A new row is inflated on every call, ignoring the recycled view.
			final View itemView = LayoutInflater
					.from(InitGatewaySetupActivity.this).inflate(
							R.layout.popup_gwk_list_item, null);
			TextView textView = (TextView) itemView
					.findViewById(R.id.item_text);
			final ImageView delView = (ImageView) itemView
					.findViewById(R.id.delImage);
			textView.setText(list.get(i));
			delView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// The row's IP is read from the tag when clicked; the tag is set after this
					// listener is attached.
					String ip = (String)delView.getTag();					
					MySQLiteOpenHelper mySQLiteOpenHelper = MySQLiteOpenHelper
							.getInstance(InitGatewaySetupActivity.this, Constants.DB_VERSION);
					DataBaseManager dataBaseManager = DataBaseManager
							.getInstance(mySQLiteOpenHelper);
					SQLiteDatabase sqLiteDatabase = dataBaseManager
							.openDatabase();
					GatewayUtils
					.deleteGateway(sqLiteDatabase, ip);
					dataBaseManager.closeDatabase();
					// Removing by value removes the first equal string, then the list redraws
					// without it.
					list.remove(ip);
					notifyDataSetChanged();
					Toast.makeText(InitGatewaySetupActivity.this, "删除成功",
							Toast.LENGTH_SHORT).show();
				}
			});
			delView.setTag(list.get(i));
			return itemView;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Back closes an open drop-down first and finishes the screen only when none is
			// showing.
			if (popupWindow != null && popupWindow.isShowing()) {
				popupWindow.dismiss();
			} else {
				this.finish();
			}
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	protected void onDestroy() {
		// A closed screen no longer hears the searches of the next one, nor ends or shows its own.
		manager.removeListener(discoverListener);
		// Drops every pending runnable and message, so no search starts or result dialog appears
		// after destroy.
		mHandler.removeCallbacksAndMessages(null);
		if (cpd != null) {
			if (cpd.isShowing())
				cpd.dismiss();
		}
		super.onDestroy();
	}
	/**
	 * Passed to the progress dialog. When it calls back, the search is stopped and handled as
	 * ended.
	 */
	class MyCloseProgressDialogListener implements CustomerProgressDialog.CloseProgressDialogListener {
		@Override
		public void progressDialogClose() {
			// Ignored if the search has already ended, so message 3 is not sent twice.
			if (expireTime)
				return;
			expireTime = true;// 设置开关
			manager.stop();
			mHandler.removeCallbacks(GwkRunnable);
			mHandler.removeCallbacks(DelayRunnable);
			mHandler.sendEmptyMessageDelayed(3, 500);
		}
	}
}
