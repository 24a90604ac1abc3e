/*
 * Shows the three kinds of shortcut that can be added (online devices, custom scenes and system
 * scenes) and opens the matching picker dialog when one is tapped. getData() builds the rows, and
 * both the adapter and the click handler use it. The listener passed in is handed on unchanged to
 * whichever picker opens.
 */
package com.dravitia.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.dravitia.R;

import java.util.ArrayList;
import java.util.HashMap;

public class FastDialog extends Dialog{
	
	String tipTitle = "请选择要添加的快捷类型！";
	Activity context = null;
	private TextView title = null;
	private ListView listView = null;
	private Button cancel = null;
	private SaveFastDialogListener listener ;
	/**
	 * Rebuilt by each getData() call.
	 */
	ArrayList<HashMap<String, Object>> list;
	
	public FastDialog(Activity context, SaveFastDialogListener listener) {
		super(context, R.style.tipdialog);
		this.context = context;
		this.listener = listener;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Shares fast_dialog and fast_dialog_item with DeviceViewOperateDialog.
		setContentView(R.layout.fast_dialog);
		title = (TextView) findViewById(R.id.title);
		title.setText(tipTitle);

		listView = (ListView) findViewById(R.id.listview);
		cancel = (Button) findViewById(R.id.cancelbut);
		cancel.setText("取消");
		
		// 建立SimpleAdapter对象
		SimpleAdapter adapter = new SimpleAdapter(context, getData(),
				R.layout.fast_dialog_item, new String[] { "name" },
				new int[] { R.id.textView1 });
		
		listView.setAdapter(adapter);
		
		cancel.setOnClickListener(new android.view.View.OnClickListener() {
			public void onClick(View v) {
				dismiss();
			}
		});
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			public void onItemClick(AdapterView<?> arg0, View arg1, int position,
					long arg3) {
				// 获取点击的是哪一个
				HashMap<String, Object> item = getData().get(position);
				// getData() rebuilds the same three entries, so position matches the shown row.
				int type = (Integer) item.get("type");
				if (type == 1) {
					OnlineDevicesDialog selectDialog = new OnlineDevicesDialog(
							context, 1, listener);
					selectDialog.show();
				} else if (type == 2) {
					OnlineSceneDialog selectDialog = new OnlineSceneDialog(
							context, "请选择自定义场景", listener);
					selectDialog.show();
				} else {
					OnlineSystemDialog selectDialog = new OnlineSystemDialog(
							context, "请选择系统场景", listener);
					selectDialog.show();
				}
				// The picker is shown before this dialog is dismissed, so only this menu closes.
				dismiss();
			}
		});
	}
	
	public ArrayList<HashMap<String, Object>> getData() {
		list = new ArrayList<HashMap<String, Object>>();
		HashMap<String, Object> map = new HashMap<String, Object>();
		map.put("name", "在线设备");
		map.put("type", 1);
		list.add(map);
		map = new HashMap<String, Object>();
		map.put("name", "自定义场景");
		map.put("type", 2);
		list.add(map);
		map = new HashMap<String, Object>();
		map.put("name", "系统场景");
		map.put("type", 3);
		list.add(map);
		
		return list;
	}

}
