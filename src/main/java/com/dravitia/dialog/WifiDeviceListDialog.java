/*
 * Shows the locally stored Wi-Fi devices in a dialog and passes the one the user taps to a
 * WifiListDialogListener. onCreate wires the back and list buttons, attaches MyAdapter to the
 * ListView, then starts LoadTask, which reads the device rows from SQLite off the UI thread behind
 * a progress dialog. LoadTask refills the shared list field that MyAdapter and the item-click
 * handler both index by position, then switches between the list and the empty-state layout.
 */
package com.dravitia.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dravitia.R;
import com.dravitia.activity.WifiCameraActivity;
import com.dravitia.model.WifiDeviceInfo;
import com.dravitia.sqlite.DBUtils;
import com.dravitia.sqlite.DataBaseManager;
import com.dravitia.sqlite.MySQLiteOpenHelper;
import com.dravitia.utils.Constants;

import java.util.ArrayList;
import java.util.List;

public class WifiDeviceListDialog extends Dialog {

	Activity context = null;
	private ImageView cancel = null;
	private LinearLayout noLayout = null;
	private ListView deviceListView = null;
	private WifiListDialogListener listener;
	/**
	 * Backing data shared by MyAdapter, the item-click handler and LoadTask; after onCreate its
	 * contents are replaced in place, not reassigned.
	 */
	private List<WifiDeviceInfo> list;
	private MyAdapter adapter;
	private ImageView wifiList;
	private CustomerProgressDialog cpd;

	public WifiDeviceListDialog(Activity context, WifiListDialogListener listener) {
		// The activity is kept for starting WifiCameraActivity and for opening the database.
		super(context, R.style.tipdialog);
		this.context = context;
		this.listener = listener;
	}

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.wifi_list);

		cancel = (ImageView) this.findViewById(R.id.btn_back);
		cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});

		wifiList = (ImageView) findViewById(R.id.list_btn);
		wifiList.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Leaves this dialog for WifiCameraActivity; the dialog closes right after
				// starting it.
				Intent i = new Intent(context, WifiCameraActivity.class);
				context.startActivity(i);
				dismiss();
			}
		});

		noLayout = (LinearLayout) this.findViewById(R.id.noLayout);

		deviceListView = (ListView) this.findViewById(R.id.device_listview);
		deviceListView.setClickable(true);
		adapter = new MyAdapter(context);
		deviceListView.setAdapter(adapter);
		// The list must exist before LoadTask's onPostExecute clears and fills it; until then
		// getCount reports zero through its null check.
		list = new ArrayList<WifiDeviceInfo>();
		// The empty argument array is never read by doInBackground.
		new LoadTask().execute(new String[0]);

		deviceListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Positions match list indexes because MyAdapter draws row n from list.get(n).
				WifiDeviceInfo wifi = list.get(position);
				listener.devLogin(wifi);
				dismiss();
			}
		});
	}

	public class HolderView {
		private TextView deviceTv;
		private TextView infoTv;
		private TextView connectionTv;
		private RelativeLayout container;
	}

	/**
	 * Renders each WifiDeviceInfo in list; getItem and getItemId both return the position itself
	 * rather than the device.
	 */
	public class MyAdapter extends BaseAdapter {
		private Activity context;
		private LayoutInflater layoutInflater;

		public MyAdapter(Activity context) {
			this.context = context;
			this.layoutInflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			// 返回列表的子项数
			return list == null ? 0 : list.size();
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View view, ViewGroup parent) {

			HolderView holderview = null;
			// Only a fresh row inflates the layout and looks up its views; a recycled row reuses
			// the HolderView stored in its tag.
			if (view == null) {
				holderview = new HolderView();
				// 获得容器
				view = layoutInflater.inflate(R.layout.wifi_device_item, null);

				holderview.deviceTv = (TextView) view.findViewById(R.id.device_name);

				holderview.infoTv = (TextView) view.findViewById(R.id.info);
				
				holderview.connectionTv = (TextView) view.findViewById(R.id.connectioni);
				
				holderview.container = (RelativeLayout) view.findViewById(R.id.itemContainer);

				view.setTag(holderview);
			} else {
				holderview = (HolderView) view.getTag();
			}
			WifiDeviceInfo device = list.get(position);
			
			holderview.deviceTv.setText(device.getDeviceName());
			if (device.getConnection() == 1) {
				holderview.infoTv.setText(device.getSerialNo());
				holderview.connectionTv.setText("云模式");
			} else {
				holderview.infoTv.setText(device.getIp()+":"+device.getPort());
				holderview.connectionTv.setText("家庭模式");
			}
	
			return view;
		}

	}

	
	/**
	 * Loads every stored Wi-Fi device off the UI thread; on any exception it returns the
	 * still-empty templist, so the dialog shows its empty layout instead of failing.
	 */
	class LoadTask extends AsyncTask<String, Integer, List<WifiDeviceInfo>> {
		@Override
		protected List<WifiDeviceInfo> doInBackground(String... params) {
			DataBaseManager manager = null;
			List<WifiDeviceInfo> templist = new ArrayList<WifiDeviceInfo>();
			try {
				MySQLiteOpenHelper helper = MySQLiteOpenHelper.getInstance(WifiDeviceListDialog.this.context,
						Constants.DB_VERSION);
				manager = DataBaseManager.getInstance(helper);
				SQLiteDatabase database = manager.openDatabase();
				templist = DBUtils.queryWifiDeviceInfoInfo(database);
				return templist;
			} catch (Exception e) {
				return templist;
			} finally {
				// The manager is closed only if it was obtained, so a failure before getInstance
				// returns skips the close.
				if (manager != null) {
					manager.closeDatabase();
				}
			}
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			cpd = new CustomerProgressDialog(context, "数据加载中...");
			cpd.show();
		}

		@Override
		protected void onPostExecute(List<WifiDeviceInfo> infos) {
			super.onPostExecute(infos);
			list.clear();
			list.addAll(infos);
			adapter.notifyDataSetChanged();
			
			// A non-empty result shows the list and hides noLayout; zero rows do the reverse.
			if (list != null && list.size() > 0) {
				deviceListView.setVisibility(View.VISIBLE);
				noLayout.setVisibility(View.GONE);

			} else {
				deviceListView.setVisibility(View.GONE);

				noLayout.setVisibility(View.VISIBLE);

			}
			cpd.dismiss();
		}
	}

}
