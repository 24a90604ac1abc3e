/*
 * Lets the user pick one device from the app's user device list and creates a desktop shortcut for
 * it through a background request. Row clicks and the adapter share isSelected as a single-choice
 * state keyed by position; Save finds the checked position, builds a JSON body and starts
 * AddDesktopFavoriteTask, then dismisses. The task shows a progress dialog, calls the favorite DAO
 * off the main thread, and on a non-null result appends a new Desktop to the app's desktop list
 * and calls listener.refreshDesktop.
 */
package com.dravitia.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.dravitia.R;
import com.dravitia.DraviTiaApp;
import com.dravitia.dao.impl.FavoriteDaoImpl;
import com.dravitia.model.Desktop;
import com.dravitia.model.Device;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 从在线设备列表中选择一个设备，并发送请求将其创建为桌面快捷。
 */

public class OnlineDevicesDialog extends Dialog {

	private String tipTitle = "请选择在线设备";
	private Activity context = null;
	private TextView title = null;
	private TextView noDevice = null;
	private ListView listView = null;
	private Button cancel = null;
	private Button ok = null;
	private int type = 0;
	private CustomerProgressDialog cpd = null;
	/**
	 * Set on Save before the task starts; onPostExecute reads it again to fill in the new Desktop,
	 * so it must still point at the chosen device when the task finishes.
	 */
	private int selectPosition = 0;
	/**
	 * Row position to checked flag; row clicks keep at most one true entry, and absent positions
	 * count as unchecked.
	 */
	public Map<Integer, Boolean> isSelected = new HashMap<Integer, Boolean>();
	private List<Device> list;
	private MyAdapter adapter;
	private SaveFastDialogListener listener;

	public OnlineDevicesDialog(Activity context, int type, SaveFastDialogListener listener) {
		super(context, R.style.tipdialog);
		this.context = context;
		this.type = type;
		this.listener = listener;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.fast_device_dialog);

		title = (TextView) findViewById(R.id.title_fd);
		title.setText(tipTitle);
		noDevice = (TextView) findViewById(R.id.no_device);
		listView = (ListView) findViewById(R.id.listview);
		cancel = (Button) findViewById(R.id.cancelbut_fd);
		cancel.setText("取消");
		ok = (Button) findViewById(R.id.okbut_fd);
		ok.setText("保存");

		// Must run before the adapter is built and before the emptiness check below, since both
		// read list.
		getData();

		adapter = new MyAdapter(context);
		listView.setAdapter(adapter);
		listView.setItemsCanFocus(true);

		cancel.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {
				OnlineDevicesDialog.this.dismiss();
			}
		});

		ok.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {
				// 取得选中的位置
				int key = 0;
				boolean flag = false;
				// Row clicks leave at most one true value, so the first true entry is the
				// selection regardless of HashMap order.
				for (Map.Entry<Integer, Boolean> entry : isSelected.entrySet()) {
					key = entry.getKey();
					Boolean value = entry.getValue();
					if (value) {
						flag = true;
						break;
					}
				}

				if (!flag) {
					Toast.makeText(context, "请选择设备", Toast.LENGTH_SHORT).show();
				} else {
					/**
					 * 向服务器发送请求
					 */
					selectPosition = key;
					// The name is URL-encoded as UTF-8, the type is fixed at 1 and the address is
					// the device id; if a put throws, the exception is only logged and keys after
					// it are left out of the body.
					String name = list.get(selectPosition).getName();
					int favoriteType = 1;
					int address = list.get(selectPosition).getId();
					JSONObject jsonObject = new JSONObject();
					try {
						jsonObject.put("name",
								URLEncoder.encode(name, "UTF-8"));
						jsonObject.put("type", favoriteType);
						jsonObject.put("address", address);
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					} catch (JSONException e) {
						e.printStackTrace();
					}

					// The dialog is dismissed right after starting the task, but the task still
					// uses this instance's list, selectPosition, context and cpd when it
					// completes.
					new AddDesktopFavoriteTask().execute(jsonObject);

					OnlineDevicesDialog.this.dismiss();
				}
			}
		});

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int position,
					long arg3) {
				// 设置list选择
				for (Integer key : isSelected.keySet()) {
					isSelected.put(key, false);
				}
				isSelected.put(position, true);
				adapter.notifyDataSetChanged();
			}
		});

		// 判断设备集合是否为空
		if (list == null || list.size() == 0) {
			// With no devices the list is hidden and the no-device text shown; Save then only
			// shows the select-a-device toast.
			listView.setVisibility(View.GONE);
			noDevice.setVisibility(View.VISIBLE);
		} else {
			listView.setVisibility(View.VISIBLE);
			noDevice.setVisibility(View.GONE);
		}
	}

	public void getData() {
		// list ends up as whatever getUserDevices returns from the application's system-setting
		// holder.
		list = new ArrayList<Device>();
		list = ((DraviTiaApp) context.getApplication())
				.getSystemSettingRelated().getUserDevices();
	}

	/**
	 * getItem returns null and getItemId 0; callers here work from positions only, and rows read
	 * names from list by position.
	 */
	public class MyAdapter extends BaseAdapter {

		private LayoutInflater mInflater;	

		public MyAdapter(Context context) {
			mInflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if(convertView==null){
				convertView = LayoutInflater.from(context).inflate(R.layout.fast_device_dialog_item, null);
				holder = new ViewHolder();				
				holder.name = (TextView)convertView.findViewById(R.id.textView1);	
				convertView.setTag(holder);
				convertView.setBackgroundResource(R.drawable.alertdlg_item_bg);
			}else{
				holder = (ViewHolder)convertView.getTag();
			}
			// The radio is fetched on every bind so holder.rdBtn always matches this row; the
			// containsKey check avoids unboxing null for unclicked rows.
			RadioButton radio = (RadioButton) convertView.findViewById(R.id.cb);
			holder.rdBtn = radio;		
			holder.name.setText(list.get(position).getName());
			boolean res;
			if (isSelected.containsKey(position) && isSelected.get(position)) {
				res = true;
			} else {
				res = false;
			}		
			holder.rdBtn.setChecked(res);
			
			return convertView;
		}

	}

	/**
	 * Raw AsyncTask: params[0] is the JSON body, and the result is whatever AddDesktopFavorite
	 * returns, with null treated as failure.
	 */
	class AddDesktopFavoriteTask extends AsyncTask {

		@Override
		protected void onPostExecute(Object result) {
			super.onPostExecute(result);
			if (result != null) {
				JSONObject object = (JSONObject) result;
				Desktop desktop = new Desktop();
				try {
					// If "id" is missing the exception is logged and the desktop is still added
					// and reported as created.
					desktop.setId(object.getInt("id"));
				} catch (JSONException e) {
					e.printStackTrace();
				}
				// These two lines use the device field list; the local list declared below holds
				// desktops and only shadows the field from its declaration onward.
				desktop.setName(list.get(selectPosition).getName());
				desktop.setType(1);
				desktop.setAddress(list.get(selectPosition).getId());
				DraviTiaApp app = (DraviTiaApp) context.getApplication();
				List<Desktop> list = app.getSystemSettingRelated()
						.getDesktopList();
				list.add(desktop);
				// Tells the caller to redraw after the app's shared desktop list has been changed
				// in place.
				listener.refreshDesktop();
				Toast.makeText(context, "快捷创建成功", Toast.LENGTH_SHORT).show();
			} else {
				Toast.makeText(context, "快捷创建失败", Toast.LENGTH_SHORT).show();
			}
			// Runs on both outcomes so the progress dialog never stays open.
			cpd.dismiss();
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Created once per dialog and reused if another task runs from it.
			if (cpd == null) {
				cpd = new CustomerProgressDialog(context, "设备快捷添加中...");
			}
			cpd.show();
		}

		@Override
		protected Object doInBackground(Object... params) {
			// Runs off the main thread; the request body is exactly the object built in the Save
			// handler.
			return new FavoriteDaoImpl().AddDesktopFavorite(
					(DraviTiaApp) context.getApplication(),
					(JSONObject) params[0]);
		}
	}

	class ViewHolder {
		TextView name;
		RadioButton rdBtn;
	}

}
