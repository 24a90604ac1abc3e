/*
 * Offers two actions for one stored Wi-Fi device, edit and delete, as a SimpleAdapter list built
 * by getData. Each row map carries a label under "name" and an action code under "type", and the
 * click handler reads the code back by position. Edit (1) opens WifiDeviceAddDialog with the same
 * device and listener; delete (2) removes the stored row by device id. After either choice the
 * dialog closes and the listener is asked to refresh the desktop.
 */
package com.dravitia.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.dravitia.R;
import com.dravitia.model.WifiDeviceInfo;
import com.dravitia.sqlite.DBUtils;
import com.dravitia.sqlite.DataBaseManager;
import com.dravitia.sqlite.MySQLiteOpenHelper;
import com.dravitia.utils.Constants;

import java.util.ArrayList;
import java.util.HashMap;

public class WifiDeviceOperateDialog extends Dialog {

	ArrayList<HashMap<String, Object>> list;
	String tipTitle = "请选择操作动作";
	Activity context = null;
	private TextView title = null;
	private ListView listView = null;
	private Button cancel = null;
	/**
	 * Handed on to WifiDeviceAddDialog and called after every choice to refresh the desktop.
	 */
	private SaveFastDialogListener listener;
	private WifiDeviceInfo deviceInfo;

	public WifiDeviceOperateDialog(Activity context, WifiDeviceInfo deviceInfo,
			SaveFastDialogListener listener) {
		super(context, R.style.tipdialog);
		this.context = context;
		this.listener = listener;
		this.deviceInfo = deviceInfo;
	}

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.fast_dialog);
		title = (TextView) this.findViewById(R.id.title);
		title.setText(tipTitle);
		listView = (ListView) this.findViewById(R.id.listview);
		cancel = (Button) this.findViewById(R.id.cancelbut);
		cancel.setText("取消");
		// Only the "name" key is bound to the row text; "type" stays as hidden data in the map.
		SimpleAdapter adapter = new SimpleAdapter(this.context, this.getData(),
				R.layout.fast_dialog_item, new String[] { "name" },
				new int[] { R.id.textView1 });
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
				// getData rebuilds the same two rows in the same order, so position 0 is edit and
				// position 1 is delete.
				int type = (Integer) getData().get(position).get("type");
				if (type == 1) {
					WifiDeviceAddDialog dialog = new WifiDeviceAddDialog(
							context, deviceInfo, listener);
					dialog.show();

				} else if (type == 2) {
					DataBaseManager manager = null;
					try {
						MySQLiteOpenHelper helper = MySQLiteOpenHelper
								.getInstance(context, Constants.DB_VERSION);
						manager = DataBaseManager.getInstance(helper);
						SQLiteDatabase database = manager.openDatabase();
						// The id is passed as a string; any database error is swallowed and the
						// dialog still closes and refreshes.
						DBUtils.deleteWifiDeviceInfo(database, String.valueOf(deviceInfo.getDeviceId()));
					} catch (Exception e) {

					} finally {
						if (manager != null) {
							manager.closeDatabase();
						}
					}
				}
				dismiss();
				listener.refreshDesktop();
			}
		});
	}

	/**
	 * Replaces the list field with a fresh two-row list on each call.
	 */
	public ArrayList<HashMap<String, Object>> getData() {
		list = new ArrayList<HashMap<String, Object>>();

		HashMap<String, Object> map = new HashMap<String, Object>();
		map.put("name", "编辑设备");
		map.put("type", 1);
		list.add(map);

		HashMap<String, Object> map1 = new HashMap<String, Object>();
		map1.put("name", "删除设备");
		map1.put("type", 2);
		list.add(map1);

		return list;
	}

}
