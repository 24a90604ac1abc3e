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
import com.dravitia.model.Device;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 启用全局场景
 */
public class OnlineTypeDialog extends Dialog {
	String tipTitle = "请选择操作类型！";
	Activity context = null;
	private TextView title = null;
	private ListView listView = null;
	private Button cancel = null;
	ArrayList<HashMap<String, Object>> list;
	private Device mData;
	private int loadPosition = 0;

	/**
	 * The device and loadPosition are only passed on to the follow-up scene dialog, which sends
	 * loadPosition as "key".
	 */
	public OnlineTypeDialog(Activity context, Device data, int loadPosition) {
		super(context, R.style.tipdialog);
		this.context = context;
		this.mData = data;
		this.loadPosition = loadPosition;
	}

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.fast_dialog);

		title = (TextView) findViewById(R.id.title);
		title.setText(tipTitle);
		listView = (ListView) findViewById(R.id.listview);
		cancel = (Button) findViewById(R.id.cancelbut);
		cancel.setText("取消");
		SimpleAdapter adapter = new SimpleAdapter(context, getData(),
				R.layout.fast_dialog_item, new String[] { "name" },
				new int[] { R.id.textView1 });
		listView.setAdapter(adapter);
		cancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				dismiss();
			}
		});
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			public void onItemClick(AdapterView<?> arg0, View arg1, int position,
					long arg3) {
				// getData() rebuilds the rows on each click, so position only matches as long as
				// getData() keeps the same row order.
				HashMap<String, Object> map = getData().get(position);
				int type = (Integer) map.get("type");
				// Type 3 opens the custom scene picker and type 2 the system scene picker; any
				// other type only closes this dialog.
				if (type == 3) {
					OnlineTypeSceneDialog dialog = new OnlineTypeSceneDialog(
							context, "请选择自定义场景", mData, loadPosition);// 添加自定义场景对话框
					dialog.show();
				} else if (type == 2) {
					OnlineTypeSystemDialog dialog = new OnlineTypeSystemDialog(
							context, "请选择系统场景", mData, loadPosition);// 添加系统场景对话框
					dialog.show();
				}
				// The follow-up dialog is shown first, then this one closes.
				dismiss();
			}
		});

	}

	/**
	 * Replaces list on every call; row order and "type" values must match the checks in the click
	 * handler.
	 */
	public ArrayList<HashMap<String, Object>> getData() {
		list = new ArrayList<HashMap<String, Object>>();

		HashMap<String, Object> map3 = new HashMap<String, Object>();
		map3.put("name", "自定义场景");
		map3.put("type", 3);
		list.add(map3);

		HashMap<String, Object> map2 = new HashMap<String, Object>();
		map2.put("name", "系统场景");
		map2.put("type", 2);
		list.add(map2);

		return list;
	}
}
