/*
 * Lists the devices found by a network search and lets the user save each as a cloud-mode entry,
 * named by serial number, or a home-mode entry, named by IP address. getData turns the
 * SearchDeviceInfo array into row maps, skipping null entries and repeated serials, and checks the
 * database for both names to label which modes are still missing. Tapping a row not added in both
 * modes opens SelectModeDialog, which offers only the missing modes and starts SaveWifiDeviceTask
 * for the chosen one. The task inserts the row in the background and reports the result with a
 * toast, refreshing the desktop and closing the search dialog on success.
 */
package com.dravitia.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.dravitia.R;
import com.dravitia.sqlite.DBUtils;
import com.dravitia.sqlite.DataBaseManager;
import com.dravitia.sqlite.MySQLiteOpenHelper;
import com.dravitia.utils.Constants;
import com.xm.SearchDeviceInfo;

import java.util.ArrayList;
import java.util.HashMap;

public class WifiDeviceSearchDialog extends Dialog {

	private ArrayList<HashMap<String, Object>> list;
	String tipTitle = "搜索到的设备";
	Activity context = null;
	private TextView title = null;
	private ListView listView = null;
	private Button cancel = null;
	private SaveFastDialogListener listener;
	/**
	 * Raw search results; when null, getData returns an empty list.
	 */
	private SearchDeviceInfo[] sdi;
	private CustomerProgressDialog cpd;

	public WifiDeviceSearchDialog(Activity context,
			SaveFastDialogListener listener, SearchDeviceInfo[] infolist) {
		super(context, R.style.tipdialog);
		this.context = context;
		this.listener = listener;
		this.sdi = infolist;
	}

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.wifi_device_search_dialog);
		title = (TextView) this.findViewById(R.id.title);
		title.setText(tipTitle);
		listView = (ListView) this.findViewById(R.id.listview);
		cancel = (Button) this.findViewById(R.id.cancelbut);
		cancel.setText("取消");
		SimpleAdapter adapter = new SimpleAdapter(this.context, this.getData(),
				R.layout.wifi_search_dialog_item, new String[] { "show", "mode",
						"add" }, new int[] { R.id.textView1, R.id.mode, R.id.add });

		listView.setAdapter(adapter);
		cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// getData is rebuilt here, re-reading the database, so the label reflects the
				// stored state at tap time.
				String mode = getData().get(position).get("add")
						.toString();
				// Rows labelled as added in both modes ignore the tap.
				if (!mode.equals("都已添加")) {
					new SelectModeDialog(context, position, mode).show();
				}
			}
		});
	}

	public ArrayList<HashMap<String, Object>> getData() {
		// Only the keys are used, to record serials already listed.
		HashMap<String, String> seenSerials = new HashMap<String, String>();
		list = new ArrayList<HashMap<String, Object>>();

		MySQLiteOpenHelper helper = MySQLiteOpenHelper.getInstance(context, Constants.DB_VERSION);
		DataBaseManager manager = DataBaseManager.getInstance(helper);
		SQLiteDatabase database = manager.openDatabase();
		for (int i = 0; sdi != null && i < sdi.length; i++) {

			SearchDeviceInfo sd = sdi[i];
			if (sd == null) {
				continue;
			}
			HashMap<String, Object> map = new HashMap<String, Object>();
			String hostip = "无IP地址";
			if (null != sd.HostIP) {
				hostip = sd.HostIP;
			}
			// A missing serial becomes the empty string, so after the first serial-less device any
			// later one counts as a repeat and is skipped.
			String serial = "";
			if (null != sd.sSn) {
				serial = sd.sSn;
			}
			String hostname = "设备名称未定义";
			if (null != sd.HostName) {
				hostname = sd.HostName;
			}
			// A null or empty user name falls back to admin.
			String username = "admin";
			if (null != sd.UserName && !"".equals(sd.UserName)) {
				username = sd.UserName;
			}
			String password = "";
			if (null != sd.PassWord) {
				password = sd.PassWord;
			}
			int port = sd.SSLPort;
			int socketStyle = sd.Socketstyle;
			if (!seenSerials.containsKey(serial)) {
				map.put("hostname", hostname);
				map.put("hostip", hostip);
				map.put("port", port);
				map.put("socketStyle", socketStyle);
				map.put("username", username);
				map.put("password", password);
				map.put("serial", serial);
				map.put("maxChannel", sd.MaxConn);
				map.put("show", hostip + "\n" + serial);
				seenSerials.put(serial, "");

				// Both lookups use the device-name check, matching how SaveWifiDeviceTask names
				// entries: the serial for cloud mode, the host IP for home mode. Example: serial
				// stored but IP not gives cloudExists nonzero and homeExists zero, so the row is
				// labelled home mode not added.
				int cloudExists = DBUtils.wifiDeviceNameExists(database, serial);
				int homeExists = DBUtils.wifiDeviceNameExists(database, hostip);
				if (cloudExists != 0 && homeExists != 0) {
					map.put("add", "都已添加");
				} else if (cloudExists != 0 && homeExists == 0) {
					map.put("add", "家庭模式未添加");
				} else if (cloudExists == 0 && homeExists != 0) {
					map.put("add", "云模式未添加");
				} else {
					map.put("add", "未添加");
				}

				list.add(map);
			}
		}
		// Closed only after every lookup is done; errors on close are ignored.
		if (manager != null) {
			try {
				manager.closeDatabase();
			} catch (Exception e) {

			}
		}
		return list;
	}

	/**
	 * Returns 1 when the row is inserted, 0 when an entry with the chosen name already exists, and
	 * -1 on any exception; onPostExecute maps these codes to toasts.
	 */
	public class SaveWifiDeviceTask extends AsyncTask<Object, Integer, Object> {
		HashMap<String, Object> map = new HashMap<String, Object>();
		private int type;

		public SaveWifiDeviceTask(HashMap<String, Object> map, int type) {
			this.map = map;
			this.type = type;
		}

		@Override
		protected Object doInBackground(Object... params) {
			DataBaseManager manager = null;
			// Home mode keeps the host IP as the name; cloud mode replaces it below with the
			// serial.
			String sDeviceName = map.get("hostip").toString();

			int socketStyle = (Integer) map.get("socketStyle");
			String sSerialNo = "";
			if (map.get("serial") != null) {
				sSerialNo = map.get("serial").toString();
			}
			String sIp = map.get("hostip").toString();
			// Default port when the map has none; home mode sets it to this value regardless.
			int iPort = 34567;
			if (map.get("port") != null) {
				iPort = (Integer) map.get("port");
			}
			String sUsername = "";
			if (map.get("username") != null) {
				sUsername = map.get("username").toString();
			}
			String sPassword = "";
			if (map.get("password") != null) {
				sPassword = map.get("password").toString();
			}
			int connection = 0;
			// Type 1 is cloud mode: connection 1 and the serial as name. Any other type saves a
			// home entry with connection 0, user admin, empty password and port 34567, whatever
			// the search reported.
			if (type == 1) {
				connection = 1;// 云模式
				sDeviceName = sSerialNo;
			} else {
				sUsername = "admin";
				sPassword = "";
				iPort = 34567;
			}
			int iMaxChannel = 0;
			if (map.get("maxChannel") != null) {
				iMaxChannel = (Integer) map.get("maxChannel");
			}
			try {

				MySQLiteOpenHelper helper = MySQLiteOpenHelper.getInstance(
						context, Constants.DB_VERSION);
				manager = DataBaseManager.getInstance(helper);
				SQLiteDatabase database = manager.openDatabase();
				// Checking the name first keeps one entry per serial or IP; a duplicate returns 0
				// before any insert.
				int exist = DBUtils.wifiDeviceNameExists(database, sDeviceName);
				if (exist != 0) {
					return 0;
				}
				DBUtils.insertWifiDeviceInfo(database, sDeviceName, connection,
						sSerialNo, sIp, iPort, sUsername, sPassword,
						iMaxChannel, 1);
			} catch (Exception e) {
				return -1;
			} finally {
				if (manager != null) {
					manager.closeDatabase();
				}
			}

			return 1;
		}

		@Override
		protected void onPostExecute(Object result) {
			super.onPostExecute(result);
			int val = (Integer) result;
			if (val == -1) {

				Toast.makeText(context, "保存失败，请重试!", Toast.LENGTH_SHORT)
						.show();

			} else if (val == 1) {

				Toast.makeText(context, "保存成功！", Toast.LENGTH_SHORT).show();
				listener.refreshDesktop();
				// This dismiss closes the enclosing search dialog, since the task is its inner
				// class; failure and duplicate results leave it open for another choice.
				dismiss();
			} else if (val == 0) {
				Toast.makeText(context, "设备名称已经存在，请重新重新选择设备！",
						Toast.LENGTH_SHORT).show();
			}
			cpd.dismiss();
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			cpd = new CustomerProgressDialog(context, "设备信息保存中...");

		}
	}

	/**
	 * Shows the login modes still missing for one search row, identified by its index into
	 * getData.
	 */
	public class SelectModeDialog extends Dialog {

		ArrayList<HashMap<String, Object>> list;
		String tipTitle = "请选择登录方式";
		Activity context = null;
		private TextView title = null;
		private ListView listView = null;
		private Button cancel = null;
		private int index;
		private String mode;

		public SelectModeDialog(Activity context, int index, String mode) {
			super(context, R.style.tipdialog);
			this.context = context;
			this.index = index;
			this.mode = mode;
		}

		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			setContentView(R.layout.wifi_device_dialog);
			title = (TextView) this.findViewById(R.id.title);
			title.setText(tipTitle);
			listView = (ListView) this.findViewById(R.id.listview);
			cancel = (Button) this.findViewById(R.id.cancelbut);
			cancel.setText("取消");
			SimpleAdapter adapter = new SimpleAdapter(this.context,
					this.getModeData(), R.layout.fast_dialog_item,
					new String[] { "name" }, new int[] { R.id.textView1 });
			listView.setAdapter(adapter);
			cancel.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dismiss();
				}
			});

			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					int type = (Integer) getModeData().get(position).get("type");
					// getData is rebuilt to fetch the row map at index; the chosen type, 1 cloud
					// or 2 home, decides how the task saves it.
					new SaveWifiDeviceTask(getData().get(index), type).execute("");
					dismiss();
				}
			});
		}

		public ArrayList<HashMap<String, Object>> getModeData() {
			list = new ArrayList<HashMap<String, Object>>();
			// The label from getData picks the choices: home mode not added offers only home (2),
			// cloud mode not added only cloud (1), and any other label both, cloud first.
			if (mode.equals("家庭模式未添加")) {
				HashMap<String, Object> map1 = new HashMap<String, Object>();
				map1.put("name", "家庭模式");
				map1.put("type", 2);
				list.add(map1);
			} else if (mode.equals("云模式未添加")) {
				HashMap<String, Object> map = new HashMap<String, Object>();
				map.put("name", "云模式");
				map.put("type", 1);
				list.add(map);
				
			} else {
				HashMap<String, Object> map = new HashMap<String, Object>();
				map.put("name", "云模式");
				map.put("type", 1);
				list.add(map);

				HashMap<String, Object> map1 = new HashMap<String, Object>();
				map1.put("name", "家庭模式");
				map1.put("type", 2);
				list.add(map1);
			}
			return list;
		}
	}
}
