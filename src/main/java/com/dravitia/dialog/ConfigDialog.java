/*
 * Shows a two-entry menu of shortcut actions in a list. getData builds the entries and also stores
 * them in the list field. The item-click handler indexes that field by position to read each
 * entry's type, so getData must run first, which onCreate ensures. Type 1 opens
 * CallSystemSceneDialog with the same listener; type 2 only shows a toast. This dialog closes
 * after either.
 */
package com.dravitia.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.dravitia.R;

import java.util.ArrayList;
import java.util.HashMap;

public class ConfigDialog extends Dialog {
	String tipTitle = "请选择要添加的快捷类型！";
	/**
	 * Set by getData and read by the click handler; it is null until onCreate has run.
	 */
	ArrayList<HashMap<String, Object>> list;
	Context context = null;
	private TextView title = null;
	private ListView listView = null;
	private Button cancel = null;
	private CallSceneDialogListener listener;

	public ConfigDialog(Context context,CallSceneDialogListener listener) {
		super(context, R.style.tipdialog);
		this.context = context;
		this.listener=listener;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.fast_dialog);
		title = (TextView) findViewById(R.id.title);
		title.setText(tipTitle);
		listView=(ListView) findViewById(R.id.listview);
		cancel = (Button) findViewById(R.id.cancelbut);
		cancel.setText("取消");
		// SimpleAdapter binds each map's name value to textView1 in fast_dialog_item. The type key
		// is never shown and is used only when a row is clicked.
		SimpleAdapter adapter = new SimpleAdapter(context, getData(),
				R.layout.fast_dialog_item, new String[]{"name"}, new int[] {R.id.textView1});
		listView.setAdapter(adapter);
		cancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
		
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// Row positions match indices in list because the adapter was built from that same
				// list. For example, tapping the second row reads type 2.
				int type=(Integer)list.get(position).get("type");
				if (type==1) {
					new CallSystemSceneDialog(context, listener).show();
				}else if (type==2) {
					Toast.makeText(context, "取消场景成功", Toast.LENGTH_SHORT).show();
				}
				// Runs for every type, including values other than 1 and 2.
				dismiss();
			}
		});

	}
	
	/**
	 * Replaces the list field on each call, so a second call resets what the click handler reads.
	 */
	public ArrayList<HashMap<String, Object>> getData() {
		list = new ArrayList<HashMap<String, Object>>();
		HashMap<String, Object> map = new HashMap<String, Object>();
		map.put("name", "调用场景");
		map.put("type", 1);
		list.add(map);
		HashMap<String, Object> map2 = new HashMap<String, Object>();
		map2.put("name", "取消场景");
		map2.put("type", 2);
		list.add(map2);
		return list;
	}
}
