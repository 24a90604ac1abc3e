/*
 * Shows a grid of device function tiles held only in memory, and the last tile is always an add
 * tile. Tapping the add tile opens DeviceEditDialog in add mode with position -1. Long-pressing
 * any other tile opens a popup that offers edit or delete. Edit reopens the dialog with that
 * tile's name and position, and delete removes the tile. Each change edits mData in place and then
 * calls notifyDataSetChanged on the shared grid adapter.
 */
package com.dravitia.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.dravitia.R;
import com.dravitia.utils.ActivityUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 设备功能编辑界面
 */
public class DeviceFunEditActivity extends FragmentActivity implements
		View.OnClickListener{
	private GridView gridView = null;
	private SimpleAdapter myadapter;
	/**
	 * Backing list of the grid adapter, where each map holds image, title and type keys. The last
	 * entry must stay the add tile, because both click handlers compare the position against size
	 * - 1.
	 */
	private ArrayList<HashMap<String, Object>> mData;
	private ImageView backView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ActivityUtils.addAct(this);
		requestWindowFeature(Window.FEATURE_NO_TITLE);// 去掉Activity标题
		setContentView(R.layout.device_fun_edit);
		initUi();
	}

	private void initUi() {
		backView = (ImageView) findViewById(R.id.btn_back);
		backView.setOnClickListener(this);
		gridView = (GridView) this.findViewById(R.id.gridView);
		mData = getGridViewData();
		// Only the image and title keys are bound to views; the type key is stored but never
		// displayed.
		myadapter = new SimpleAdapter(this, mData, R.layout.scene_item,
				new String[] { "image", "title" }, new int[] {
						R.id.item_img, R.id.item_text });
		gridView.setAdapter(myadapter);
		
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int position,long id) {
				// A tap on any other tile does nothing. The -1 tells DeviceEditDialog to insert a
				// new tile instead of renaming one.
				if(position == mData.size() -1){ //最后一项为添加
					new DeviceEditDialog(DeviceFunEditActivity.this, "", -1).show();
				}
			}
		});
		
		gridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			
			@Override
			public boolean onItemLongClick(AdapterView<?> arg0, View arg1,
					int position, long arg3) {
				// The add tile gets no popup. Returning true consumes the long press so no
				// ordinary click follows it.
				if(position!=mData.size()-1){
					operatePop(position, (String)mData.get(position).get("title"));
				}
				return true;
			}
		});

	}
	
	
	/**
	 * 编辑、删除弹出框
	 * 
	 * @param position
	 */
	private void operatePop(final int position,final String deviceName) {
		// Each popup row carries a type, 1 for edit and 2 for delete. The row listener below
		// branches on that value, not on the row's position.
		final List<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>();
		HashMap<String, Object> map = new HashMap<String, Object>();
		map.put("name", "编辑");
		map.put("type", 1);
		list.add(map);
		map = new HashMap<String, Object>();
		map.put("name", "删除");
		map.put("type", 2);
		list.add(map);
		LinearLayout pv = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.fast_dialog, null);
		final PopupWindow pw = new PopupWindow(this);
		pw.setBackgroundDrawable(new BitmapDrawable());
		pw.setContentView(pv);
		TextView tvTitle = (TextView) pv.findViewById(R.id.title);
		Button cancelBtn = (Button) pv.findViewById(R.id.cancelbut);
		ListView listView = (ListView) pv.findViewById(R.id.listview);
		SimpleAdapter simpleAdapter = new SimpleAdapter(this, list,
				R.layout.fast_dialog_item, new String[] { "name" },
				new int[] { R.id.textView1 });
		listView.setAdapter(simpleAdapter);
		pw.setWidth(LayoutParams.WRAP_CONTENT);
		pw.setHeight(LayoutParams.WRAP_CONTENT);
		pw.setOutsideTouchable(true);
		pw.setFocusable(true);
		pw.showAtLocation(gridView, Gravity.CENTER, 0, 0);
		tvTitle.setText("操作类型");
		cancelBtn.setText("取消");

		cancelBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				pw.dismiss();
			}
		});
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int pos,
					long arg3) {
				int type = (Integer) list.get(pos).get("type");
				if (type == 1) {
					pw.dismiss();
					// Seeds the dialog with the tile's current title and its grid position, so
					// saving renames that tile in place.
					new DeviceEditDialog(DeviceFunEditActivity.this, deviceName, position).show();
				} else if(type == 2){
					// Removes the tile at the position captured when the long press happened, and
					// later tiles shift down one index.
					mData.remove(position);
					myadapter.notifyDataSetChanged();
				}

				pw.dismiss();
			}
		});
	}
	
	
	/**
	 * Serves both adding, when position is -1, and renaming, when position is 0 or more. It reads
	 * and writes the outer activity's mData and myadapter directly.
	 */
	class DeviceEditDialog extends Dialog {
		String tipTitle = "操作";
		Context context = null;
		private TextView title = null;
		private Button ok = null;
		private Button cancel = null;
		private EditText deviceName = null;
		private String sDeviceName = "";
		private int position;

		public DeviceEditDialog(Context context, String sDeviceName, int position) {
			super(context, R.style.tipdialog);
			this.context = context;
			this.sDeviceName = sDeviceName;
			this.position = position;
		}

		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			this.setContentView(R.layout.eidt_fun_area);
			title = (TextView) findViewById(R.id.title);
			title.setText(tipTitle);
			cancel = (Button) findViewById(R.id.cancelbut);
			cancel.setText("取消");
			ok = (Button) findViewById(R.id.okbut);
			ok.setText("保存");
			this.deviceName = (EditText) findViewById(R.id.scene_name);
			this.deviceName.setText(sDeviceName);
			cancel.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					dismiss();
				}
			});
			ok.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					String sdeviceName = deviceName.getEditableText().toString();
					// Empty input only shows a toast, and the dialog stays open so the user can
					// retry.
					if (sdeviceName == null || sdeviceName.equals("")) {
						Toast.makeText(DeviceFunEditActivity.this, "请输入名称!",
								Toast.LENGTH_SHORT).show();
					} else {
						if (position == -1) {// 添加设备
							HashMap<String, Object> map = new HashMap<String, Object>();
							// The new tile's type is the list size plus one, so with the six
							// starting entries it is 7.
							map.put("type", mData.size()+1);
							map.put("title", sdeviceName);
							map.put("image", R.drawable.devices_health_g);
							// Inserting at size - 1 puts the new tile just before the add tile,
							// which keeps the add tile last. For example, with six entries the new
							// tile lands at index 5 and the add tile moves to index 6.
							mData.add(mData.size()-1, map);
						} else {
							// Only the title changes; the tile's image and type stay as they were.
							mData.get(position).put("title",sdeviceName);
						}
						myadapter.notifyDataSetChanged();
						Toast.makeText(DeviceFunEditActivity.this, "保存成功",Toast.LENGTH_SHORT).show();
						dismiss();
					}

				}
			});

		}
	}
	
	/**
	 * Builds five fixed function tiles with types 1 to 5, followed by the add tile with type 0.
	 * The add tile must be appended last for the position checks in initUi to work.
	 */
	private ArrayList<HashMap<String, Object>> getGridViewData() {
		ArrayList<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>();
		HashMap<String, Object> map = new HashMap<String, Object>();
		map.put("type", 1);
		map.put("title", "照明控制");
		map.put("image", R.drawable.devices_light_g);
		list.add(map);
		map = new HashMap<String, Object>();
		map.put("type", 2);
		map.put("title", "电器控制");
		map.put("image", R.drawable.devices_control_g);
		list.add(map);
		map = new HashMap<String, Object>();
		map.put("type", 3);
		map.put("title", "环境控制");
		map.put("image", R.drawable.devices_environment_g);
		list.add(map);
		map = new HashMap<String, Object>();
		map.put("type", 4);
		map.put("title", "安全防护");
		map.put("image", R.drawable.devices_safeguards_g);
		list.add(map);
		map = new HashMap<String, Object>();
		map.put("type", 5);
		map.put("title", "其他");
		map.put("image", R.drawable.devices_respondservice_g);
		list.add(map);
		map = new HashMap<String, Object>();
		map.put("image", R.drawable.scene_gallery_00);
		map.put("title", "添加");
		map.put("type", 0);
		list.add(map);
		return list;
	}

	@Override
	public void onClick(View v) {
		// Only the back button is routed here; clicks from any other id are ignored.
		switch (v.getId()) {
		case R.id.btn_back:
			finish();
			break;
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}
}
