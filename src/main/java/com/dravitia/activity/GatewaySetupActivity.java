/*
 * Lets the user set the gateway IP and port, pick from or delete previously seen gateway IPs, and
 * discover gateways on the local network. A discovery round runs from searchGateway: GwkRunnable
 * starts the shared discover manager and shows a progress dialog, and the round ends at whichever
 * comes first of the manager's onEnd callback, the 10-second DelayRunnable, or the user closing
 * the dialog. The expireTime flag and dataList are shared by all three paths, and each path sends
 * handler message 3 to show the results. Each discovered IP is also stored in SQLite, and the
 * drop-down list reads its entries back from there.
 */
package com.dravitia.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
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
import com.dravitia.activity.InitGatewaySetupActivity.GatewayChooseListener;
import com.dravitia.dialog.CustomerProgressDialog;
import com.dravitia.dialog.CustomerProgressDialog.CloseProgressDialogListener;
import com.dravitia.dialog.GateWayListDialog;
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

public class GatewaySetupActivity extends FragmentActivity implements
		OnClickListener {
	private ImageView backView;
	private EditText ipEditView;
	private EditText portEditView;
	private Button saveBtn;
	private Button codeBtn;
	private ImageView codeView;
	private ImageButton dropButton;
	private ImageView searchView;
	private CustomerProgressDialog cpd = null;
	private PopupWindow popupWindow;
	/**
	 * True once the current search round has ended by any path. Each ending path checks it first
	 * so that the result dialog is shown only once, and onMatch ignores gateways reported after
	 * the end.
	 */
	private boolean expireTime = false;
	/**
	 * IPs found in the current round, in arrival order; searchGateway clears it, and message 3
	 * builds the result dialog from it.
	 */
	private List<String> dataList = new ArrayList<String>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ActivityUtils.addAct(this);
		// 去掉标题
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.gateway_setup);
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

		// 初始化数据
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(this);
		// A login_mode of 1 prefills the cloud host, and any other value, including a missing key
		// read as 0, prefills the local host.
		int loginMode = prefs.getInt("login_mode", 0);
		if (loginMode == 1) {
			ipEditView.setText(Constants.HttpHost.getCloudIp(this));
			portEditView.setText(Constants.HttpHost.getCloudPort(this));
		} else {
			ipEditView.setText(Constants.HttpHost.getIp(this));
			portEditView.setText(Constants.HttpHost.getPort(this));
		}

		manager.addListener(discoverListener = new GatewayDiscoverListener() {
			@Override
			protected void onMatch(GatewayContext context) {
				// The IP must be non-empty and not the literal text "null". dataList removes
				// duplicates within a round, and the database check keeps the same IP from being
				// stored twice across rounds.
				if (!expireTime) {
					String model = context.getModel();
					String version = context.getVersion();
					String gwKey = context.getGatewayKey();
					String ip = context.getGatewayIP();
					if (!StringUtil.isEmpty(ip)
							&& !ip.equalsIgnoreCase("null")) {
						if (!dataList.contains(ip)) {
							dataList.add(ip);
							MySQLiteOpenHelper helper = MySQLiteOpenHelper
									.getInstance(GatewaySetupActivity.this, Constants.DB_VERSION);
							DataBaseManager dataBaseManager = DataBaseManager
									.getInstance(helper);
							SQLiteDatabase database = dataBaseManager
									.openDatabase();
							boolean isExists = GatewayUtils.isExists(database,
									ip);
							if (!isExists) {
								GatewayUtils.insertGateway(database, ip, model,
										version);
							}
							dataBaseManager.closeDatabase();
						}
					}
					Log.d("GatewaySetupActivity", "搜索结果:gwk=" + gwKey + ";ip="
							+ ip);
				}
			}

			@Override
			protected void onEnd() {
				// The flag keeps this from posting a second result message if the timeout or the
				// dialog close has already ended the round. Removing the pending runnables stops
				// the timeout from firing later.
				if (!expireTime) {
					expireTime = true;
					mHandler.removeCallbacks(GwkRunnable);
					mHandler.removeCallbacks(DelayRunnable);
					mHandler.sendEmptyMessage(3);
				}
				Log.d("GatewaySetupActivity", "网关搜索结束.");
			}
		});

		boolean isWifiAvailable = NetworkCheckUtil
				.isWifiAvailable(GatewaySetupActivity.this);
		// 第一次使用,搜索网关
		if (isWifiAvailable) {
			MySQLiteOpenHelper helper = MySQLiteOpenHelper.getInstance(this, Constants.DB_VERSION);
			DataBaseManager dataBaseManager = DataBaseManager.getInstance(helper);
			SQLiteDatabase database = dataBaseManager.openDatabase();
			List<String> tmpList = GatewayUtils.queryGateway(database);
			dataBaseManager.closeDatabase();
			// Automatic discovery runs only on Wi-Fi and only when no gateway has been stored yet,
			// so later visits rely on the drop-down or the search icon.
			if (tmpList == null || tmpList.size() == 0) {
				searchGateway();
			}
		} else {
			searchView.setVisibility(View.GONE);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		boolean isWifiAvailable = NetworkCheckUtil.isWifiAvailable(this);
		if (isWifiAvailable) {
			// Checked on every resume, so the search icon appears or disappears as Wi-Fi comes and
			// goes while the screen is in the background.
			searchView.setVisibility(View.VISIBLE);
		} else {
			searchView.setVisibility(View.GONE);
		}
	}

	private void searchGateway() {
		// Resets the round state before the start is posted and the 10000 ms timeout is scheduled.
		expireTime = false;
		dataList.clear();
		mHandler.post(GwkRunnable);
		mHandler.postDelayed(DelayRunnable, 10000);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public void onClick(View view) {
		String ip = ipEditView.getText().toString();
		String port = portEditView.getText().toString();
		switch (view.getId()) {
		case R.id.btn_back:// 返回
			finish();
			break;
		case R.id.btn_search:// 搜索
			searchGateway();
			break;
		case R.id.drop_button:// 下拉
			popGwkList();
			break;
		case R.id.save_button:// 保存
			if (TextUtils.isEmpty(ip)) {
				Toast.makeText(getApplicationContext(), "请输入网关IP",
						Toast.LENGTH_SHORT).show();
				return;
			}
			if (TextUtils.isEmpty(port)) {
				Toast.makeText(getApplicationContext(), "请输入网关端口",
						Toast.LENGTH_SHORT).show();
				return;
			}
			// The old local IP is read before setHttpHost overwrites it. The restart broadcast
			// below then fires only when the saved IP differs from it; a change of port alone
			// sends none.
			String srcIP = Constants.HttpHost.getIp(getApplicationContext());
			Constants.HttpHost.setHttpHost(getApplicationContext(), ip, port);
			try {
				MySQLiteOpenHelper helper = MySQLiteOpenHelper.getInstance(
						GatewaySetupActivity.this, Constants.DB_VERSION);
				DataBaseManager dataBaseManager = DataBaseManager
						.getInstance(helper);
				SQLiteDatabase database = dataBaseManager.openDatabase();
				boolean isExists = GatewayUtils.isExists(database, ip);
				if (!isExists) {
					// Typed-in gateways are stored with an empty model and version.
					GatewayUtils.insertGateway(database, ip, "", "");
				}
				dataBaseManager.closeDatabase();
			} catch (Exception e) {
			}
			Toast.makeText(getApplicationContext(), "保存成功", Toast.LENGTH_SHORT)
					.show();
			// IP变更时发送重启广播
			if (!ip.equals(srcIP)) {
				LocalBroadcastManager broadcastManager = LocalBroadcastManager
						.getInstance(this);
				Intent intent = new Intent();
				intent.setAction("com.smartphone.action.RESTART");
				broadcastManager.sendBroadcast(intent);
			}
			finish();
			break;
		case R.id.code_button:// 网关二维码
			// Only the port is checked before the QR code view is shown; the IP field may be
			// empty.
			if (TextUtils.isEmpty(port)) {
				Toast.makeText(getApplicationContext(), "请输入网关端口",
						Toast.LENGTH_SHORT).show();
				return;
			}
			codeView.setVisibility(View.VISIBLE);
			break;
		}
	}

	private void popGwkList() {
		DisplayMetrics dm = getResources().getDisplayMetrics();
		int w_screen = dm.widthPixels;
		View view = LayoutInflater.from(this).inflate(
				R.layout.popup_gwk_list, null);
		MySQLiteOpenHelper helper = MySQLiteOpenHelper.getInstance(this, Constants.DB_VERSION);
		DataBaseManager dataBaseManager = DataBaseManager.getInstance(helper);
		SQLiteDatabase database = dataBaseManager.openDatabase();
		// The same list object is shared with the adapter. Deletions in the adapter remove the
		// entry from it, so the positions read in onItemClick stay aligned with the rows shown.
		final List<String> list = GatewayUtils.queryGateway(database);
		dataBaseManager.closeDatabase();
		GwkAdapter adapter = new GwkAdapter(list);
		ListView listView = (ListView) view.findViewById(R.id.list);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				String gwk = list.get(position);
				ipEditView.setText(gwk);
				popupWindow.dismiss();
			}
		});
		LinearLayout emptyLayout = (LinearLayout) view
				.findViewById(R.id.emptyLayout);
		if (list.size() == 0) {
			emptyLayout.setVisibility(View.VISIBLE);
		}
		// Screens narrower than 748 px get a full-width popup, and wider ones a fixed 748 px. For
		// example, a 720 px screen gets full width and a 1080 px screen gets 748 px.
		if (w_screen < 748) {
			popupWindow = new PopupWindow(view, LayoutParams.FILL_PARENT,
					LayoutParams.WRAP_CONTENT, true);
		} else {
			popupWindow = new PopupWindow(view, 748,
					LayoutParams.WRAP_CONTENT, true);
		}
		// Giving the PopupWindow a background drawable, together with outside-touchable, lets a
		// touch outside the popup dismiss it.
		popupWindow.setBackgroundDrawable(new BitmapDrawable());
		popupWindow.setOutsideTouchable(true);
		popupWindow.setAnimationStyle(android.R.style.Animation_Dialog);
		popupWindow.update();
		popupWindow.setTouchable(true);
		popupWindow.setFocusable(true);
		popupWindow.showAsDropDown(dropButton, 0, 0);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result;
		// Back closes an open drop-down first; only a second press leaves the screen.
		if (keyCode == KeyEvent.KEYCODE_BACK) {// 拦截返回事件
			if (popupWindow != null && popupWindow.isShowing()) {
				popupWindow.dismiss();
			} else {
				this.finish();
			}
			result = true;
		} else {
			result = super.onKeyDown(keyCode, event);
		}
		return result;
	}

	/**
	 * Initialized with the activity object, so it is ready before onCreate registers the listener
	 * on it.
	 */
	QHGWDiscoverManager manager = QHGWDiscoverManager.getInstance();
	private GatewayDiscoverListener discoverListener;

	Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			// Message 1 shows the progress dialog, message 2 hides it, and message 3 hides it and
			// then shows either a no-match toast or a chooser built from dataList.
			switch (msg.what) {
			case 1:
				// The dialog is created once and reused by later rounds.
				if (cpd == null) {
					cpd = new CustomerProgressDialog(
							GatewaySetupActivity.this, "正在搜索,请稍候...",
							new MyCloseProgressDialogListener());
					cpd.setCanceledOnTouchOutside(false);
				}
				if (!cpd.isShowing()) {
					cpd.show();
				}
				break;
			case 2:
				if (cpd != null && cpd.isShowing()) {
					cpd.dismiss();
				}
				break;
			case 3:
				if (cpd != null && cpd.isShowing()) {
					cpd.dismiss();
				}
				if (dataList == null || dataList.size() == 0) {
					Toast.makeText(GatewaySetupActivity.this, "未找到匹配的网关",
							Toast.LENGTH_SHORT).show();
				} else {
					List<Map<String, String>> list = new ArrayList<Map<String, String>>();
					for (int i = 0; i < dataList.size(); i++) {
						Map<String, String> map = new HashMap<String, String>();
						map.put("ip", dataList.get(i));
						// Each result row carries the IP and a "search" value of "0"; choosing a
						// row only copies the IP into the field.
						map.put("search", "0");
						list.add(map);
					}
					new GateWayListDialog(GatewaySetupActivity.this, list,
							new GatewayChooseListener() {

								@Override
								public void gatewayChoose(Map<String, String> map) {
									ipEditView.setText(map.get("ip"));
								}
							}).show();
				}
				break;
			default:
				break;
			}
		}
	};

	Runnable GwkRunnable = new Runnable() {
		public void run() {
			try {
				// If start throws, message 1 is never sent, so no progress dialog appears, but the
				// pending DelayRunnable still ends the round after 10 seconds.
				manager.start();
				mHandler.sendEmptyMessage(1);
				Log.d("GatewaySetupActivity", "开始搜索");
			} catch (GatewayDiscoverException e) {
				Log.e("GatewaySetupActivity", "搜索start失败:", e);
			}
		}
	};

	Runnable DelayRunnable = new Runnable() {
		public void run() {
			Log.d("GatewaySetupActivity", "搜索时间到");
			// Skipped when onEnd or a dialog close has already ended the round. The 500 ms delay
			// before message 3 comes after stopping the manager.
			if (!expireTime) {
				manager.stop();
				mHandler.removeCallbacks(GwkRunnable);
				expireTime = true;
				mHandler.sendEmptyMessageDelayed(3, 500);
			}
		}
	};

	class MyCloseProgressDialogListener implements
			CloseProgressDialogListener {

		@Override
		public void progressDialogClose() {
			// Closing the progress dialog ends the round early by the same steps as the timeout,
			// and also cancels the timeout itself.
			if (!expireTime) {
				expireTime = true;
				manager.stop();
				mHandler.removeCallbacks(GwkRunnable);
				mHandler.removeCallbacks(DelayRunnable);
				mHandler.sendEmptyMessageDelayed(3, 500);
			}
		}

	}

	/**
	 * Backs the drop-down list and deletes gateways from both the database and the shared list.
	 */
	class GwkAdapter extends BaseAdapter {
		private List<String> list;

		public GwkAdapter(List<String> list) {
			this.list = list;
		}

		public int getCount() {
			return this.list.size();
		}

		public Object getItem(int position) {
			return this.list.get(position);
		}

		public long getItemId(int i) {
			return i;
		}

		public View getView(int position, View view, ViewGroup parent) {
			// A fresh row is inflated on every call; the recycled view passed in is not reused.
			View itemView = LayoutInflater.from(GatewaySetupActivity.this)
					.inflate(R.layout.popup_gwk_list_item, null);
			TextView textView = (TextView) itemView
					.findViewById(R.id.item_text);
			final ImageView delView = (ImageView) itemView
					.findViewById(R.id.delImage);
			textView.setText(this.list.get(position));
			delView.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					// The IP comes from the view tag set below, not from position, so it is read
					// at click time for the row that was tapped.
					String ip = (String) delView.getTag();
					MySQLiteOpenHelper helper = MySQLiteOpenHelper
							.getInstance(GatewaySetupActivity.this, Constants.DB_VERSION);
					DataBaseManager dataBaseManager = DataBaseManager
							.getInstance(helper);
					SQLiteDatabase database = dataBaseManager.openDatabase();
					GatewayUtils.deleteGateway(database, ip);
					dataBaseManager.closeDatabase();
					// Removes the entry by value from the list shared with popGwkList, then
					// refreshes the rows.
					list.remove(ip);
					notifyDataSetChanged();
					Toast.makeText(GatewaySetupActivity.this, "删除成功",
							Toast.LENGTH_SHORT).show();
				}
			});
			delView.setTag(this.list.get(position));
			return itemView;
		}
	}

	@Override
	protected void onDestroy() {
		// A closed screen no longer hears the searches of the next one, nor ends or shows its own.
		manager.removeListener(discoverListener);
		// A null token removes every pending runnable and message, so no timeout or result dialog
		// runs after the screen is gone.
		mHandler.removeCallbacksAndMessages(null);
		if (cpd != null && cpd.isShowing()) {
			cpd.dismiss();
		}
		super.onDestroy();
	}

}
