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

import com.dravitia.R;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Menu of scene actions; each row's "type" picks which listener method runs.
 */
public class SceneOperateDialog extends Dialog {
	String tipTitle = "请选择操作类型！";
	Context context = null;
	private TextView title = null;
	private ListView listView = null;
	private Button cancel = null;
	private ArrayList<HashMap<String, Object>> list;
	private SceneOperateListener listener;

	public SceneOperateDialog(Context _context,
			SceneOperateListener listener) {
		super(_context, R.style.tipdialog);
		context = _context;
		this.listener = listener;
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
				// Reads the field list filled by getData() in onCreate, so positions match the
				// adapter's rows.
				HashMap<String, Object> map = list.get(position);
				// Type 1 creates a shortcut, 2 edits and 3 deletes; any other type, or a null
				// listener, only closes the dialog.
				int type = (Integer) map.get("type");
				if (listener != null) {
					if (type == 1) {
						listener.createDestopShortcut();// 创建桌面快捷方式
					} else if (type == 2) {
						listener.editScene();// 编辑自定义场景
					} else if (type == 3) {
						listener.deleteScene();// 删除自定义场景
					}
				}
				// The dialog closes after the listener call returns, whichever row was chosen.
				dismiss();
			}
		});
	}

	/**
	 * Row order sets the list position; each "type" must match a branch in the click handler.
	 */
	public ArrayList<HashMap<String, Object>> getData() {
		list = new ArrayList<HashMap<String, Object>>();
		HashMap<String, Object> map = new HashMap<String, Object>();
		map.put("name", "创建快捷方式");
		map.put("type", 1);
		list.add(map);

		HashMap<String, Object> map1 = new HashMap<String, Object>();
		map1.put("name", "编辑自定义场景");
		map1.put("type", 2);
		list.add(map1);

		HashMap<String, Object> map2 = new HashMap<String, Object>();
		map2.put("name", "删除自定义场景");
		map2.put("type", 3);
		list.add(map2);


		return list;
	}
	
	/**
	 * Callbacks for the three menu rows, one per "type" value.
	 */
	public interface SceneOperateListener {
		// 创建快捷方式
		public void createDestopShortcut();

		// 编辑自定义场景
		public void editScene();

		// 删除自定义场景
		public void deleteScene();
	}
}
