/*
 * Lists the Wi-Fi camera devices saved in the local SQLite database and lets the user add, open or
 * manage them. LoadTask runs once at creation, and again whenever a device dialog reports a change
 * through refreshDesktop. It queries on a background thread, refills the shared list in place, and
 * switches between the list and the empty placeholder. Tapping a row hands that WifiDeviceInfo to
 * DemoMainActivity and closes this screen. A long press opens WifiDeviceOperateDialog for the
 * device. The add dialog is given the NetSdk instance obtained in onCreate.
 */
package com.dravitia.activity;

import android.app.Activity;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.example.netsdkdemo.DemoMainActivity;
import com.dravitia.R;
import com.dravitia.dialog.CustomerProgressDialog;
import com.dravitia.dialog.SaveFastDialogListener;
import com.dravitia.dialog.WifiDeviceDialog;
import com.dravitia.dialog.WifiDeviceOperateDialog;
import com.dravitia.model.WifiDeviceInfo;
import com.dravitia.sqlite.DBUtils;
import com.dravitia.sqlite.DataBaseManager;
import com.dravitia.sqlite.MySQLiteOpenHelper;
import com.dravitia.utils.Constants;
import com.xm.NetSdk;

import java.util.ArrayList;
import java.util.List;

public class WifiCameraActivity extends Activity{


	/** 回退按钮 */
	private ImageView btnBack = null;
	/** 为空*/
	private LinearLayout noLayout = null;
	/** 设备列表 */
	private ListView deviceListView = null;
	/** 是否显示列表 */
	private boolean showList = false;

	private MyAdapter adapter;

	private NetSdk mNetSdk = null;

	private CustomerProgressDialog cpd;
	private List<WifiDeviceInfo> list;
	/** 添加设备按钮*/
	private ImageButton addBtn;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.wifi_camera);
		showList = getIntent().getBooleanExtra("show_list",false);
		init();
		// Assigned after init(); mNetSdk is read only when the add button is clicked, which
		// happens after onCreate returns.
		mNetSdk = NetSdk.getInstance();
	}

	/**
	 * 初始化
	 */
	public void init() {
		btnBack = (ImageView) findViewById(R.id.btn_back);
		btnBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		// 设备摄像头为空视图
		noLayout = (LinearLayout) findViewById(R.id.noLayout);
		//设备列表
		deviceListView = (ListView) findViewById(R.id.device_listview);
		deviceListView.setClickable(true);
		adapter = new MyAdapter(this);

		deviceListView.setAdapter(adapter);

		// Created after setAdapter; getCount returns 0 while list is still null. LoadTask fills
		// this same instance.
		list = new ArrayList<WifiDeviceInfo>();

		new LoadTask().execute();

		addBtn = (ImageButton) findViewById(R.id.add_wifi_btn);
		addBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Of the three callbacks only refreshDesktop is used, to reload the device list
				// after the dialog saves.
				new WifiDeviceDialog(WifiCameraActivity.this,mNetSdk,new SaveFastDialogListener() {
					@Override
					public void refreshPriorityUI(int resid, String name, int type) {

					}
					@Override
					public void refreshSceneUI(int resid, String name, int time) {

					}

					@Override
					public void refreshDesktop() {
						new LoadTask().execute();
					}
				}).show();
			}
		});
		deviceListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// A plain ListView has no header row, so position is the list index directly.
				WifiDeviceInfo device = list.get(position);
				Intent mIntent = new Intent(WifiCameraActivity.this,DemoMainActivity.class);
				Bundle mBundle = new Bundle();
				// putSerializable requires WifiDeviceInfo to be Serializable.
				mBundle.putSerializable("device_info", device);
				mIntent.putExtras(mBundle);
				startActivity(mIntent);
				// This screen finishes after starting the camera screen, so going back from there
				// does not return here.
				finish();
			}
		});

		deviceListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				WifiDeviceInfo deviceInfo = list.get(position);
				// After an operation in the dialog, refreshDesktop reloads the list from the
				// database.
				new WifiDeviceOperateDialog(WifiCameraActivity.this,deviceInfo,new SaveFastDialogListener(){

					@Override
					public void refreshPriorityUI(int resid, String name, int type) {

					}

					@Override
					public void refreshSceneUI(int resid, String name, int time) {

					}

					@Override
					public void refreshDesktop() {
						new LoadTask().execute();
					}
				}).show();
				// Returning true consumes the long press so the row's click does not also fire.
				return true;
			}
		});
	}


	@Override
	protected void onDestroy() {
		// Only clears this activity's reference to the shared instance.
		if (mNetSdk != null){
			mNetSdk = null;
		}
		super.onDestroy();
	}

	class LoadTask extends AsyncTask<String,Integer,List<WifiDeviceInfo>>{

		@Override
		protected List<WifiDeviceInfo> doInBackground(String... voids) {
			List<WifiDeviceInfo> templist = null;
			DataBaseManager manager = null;
			try {
				// The helper and manager are singletons. openDatabase is paired with closeDatabase
				// in the finally block, so the database is closed even when the query throws.
				MySQLiteOpenHelper helper = MySQLiteOpenHelper.getInstance(WifiCameraActivity.this, Constants.DB_VERSION);
				manager = DataBaseManager.getInstance(helper);
				SQLiteDatabase database = manager.openDatabase();
				templist = DBUtils.queryWifiDeviceInfoInfo(database);
			}catch (Exception e){

			}finally {
				if (manager != null){
					manager.closeDatabase();
				}
			}
			return templist;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// A new dialog per load; this field always holds the most recent one.
			cpd = new CustomerProgressDialog(WifiCameraActivity.this, "数据加载中...");
			cpd.show();
		}

		@Override
		protected void onPostExecute(List<WifiDeviceInfo> infos) {
			super.onPostExecute(infos);
			// A failed query gives null and leaves the list shown as it was.
			if (infos != null) {
				list.clear();
				list.addAll(infos);
			}
			cpd.dismiss();
			// Notifies even when the query failed, redrawing the unchanged rows.
			adapter.notifyDataSetChanged();
			// list is never null here, since init creates it before the first load. The check
			// chooses between showing rows and showing the placeholder.
			if (list != null && list.size() > 0) {
				deviceListView.setVisibility(View.VISIBLE);
				noLayout.setVisibility(View.GONE);
			} else {
				deviceListView.setVisibility(View.GONE);
				noLayout.setVisibility(View.VISIBLE);
			}
		}
	}

	public class MyAdapter extends BaseAdapter {

		private LayoutInflater layoutInflater = null;

		private Activity context;

		public MyAdapter(Activity context) {
			this.context = context;
			layoutInflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			// Guards the window between setAdapter and the creation of list in init.
			return list == null ? 0:list.size();
		}


		@Override
		public Object getItem(int position) {
			// The position serves as both item and id; rows read the device from list directly.
			return position;
		}


		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View view, final ViewGroup group) {
			HolderView holderView = null;
			// Holder pattern: child views are looked up once per inflated row and kept in its tag,
			// then reused when the ListView recycles the row.
			if (view == null) {
				holderView = new HolderView();
				view = layoutInflater.inflate(R.layout.wifi_device_item, null);
				holderView.deviceTv = (TextView) view.findViewById(R.id.device_name);
				holderView.infoTv = (TextView) view.findViewById(R.id.info);
				holderView.connectionTv = (TextView)view.findViewById(R.id.connectioni);
				holderView.container = (RelativeLayout)view.findViewById(R.id.itemContainer);
				view.setTag(holderView);
			} else {
				holderView = (HolderView) view.getTag();
			}
			WifiDeviceInfo device = list.get(position);
			holderView.deviceTv.setText(device.getDeviceName());
			// Connection value 1 shows the serial number with the cloud label; any other value
			// shows the IP and port joined by a colon with the home label.
			if (device.getConnection() == 1){ // 云连接
				holderView.infoTv.setText(device.getSerialNo());
				holderView.connectionTv.setText("云模式");
			}else{
				holderView.infoTv.setText(device.getIp() + ":" + device.getPort());
				holderView.connectionTv.setText("家庭模式");
			}
			return view;
		}
	}

	/**
	 * Per-row cache of looked-up views, stored as the row view's tag by getView.
	 */
	public class HolderView {
		private TextView deviceTv;
		private TextView infoTv;
		private RelativeLayout container;
		private TextView connectionTv;
	}
}
