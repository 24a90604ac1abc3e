/*
 * Offers a menu of operations on one load of a device, or on the whole panel, and carries them
 * out. getData() builds the menu from loadPosition, and a tap dispatches on the entry's type. The
 * edit entry opens LoadEditDialog, the global scene entry opens OnlineTypeDialog, and the restore
 * entries start a Resume task that sends a restore request. LoadEditDialog writes the edited name
 * into mData's load names, then UpdateDeviceLoadNameTask saves it and either hands mData to the
 * listener or puts the old name back. All three task classes share one progressDialog: whichever
 * runs first creates it, and later tasks reuse it, so its message stays that first task's text.
 */
package com.dravitia.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.dravitia.R;
import com.dravitia.DraviTiaApp;
import com.dravitia.dao.impl.DeviceDaoImpl;
import com.dravitia.model.Device;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DeviceViewOperateDialog extends Dialog{
	
	String tipTitle = "请选择操作类型！";
	Activity context = null;
	private TextView title = null;
	private ListView listView = null;
	private Button cancel = null;
	private CallSceneDialogListener listener ;
	/**
	 * Current name of the selected load; it is the starting text of the edit dialog and the value
	 * written back when saving fails.
	 */
	private String deviceName = "";
	private int loadPosition = 0;
    /**
     * Created lazily by the first task's onPreExecute and only ever dismissed, never set back to
     * null, so later tasks reuse it.
     */
    private CustomerProgressDialog progressDialog = null;
	/**
	 * Replaced by every getData() call; the adapter keeps the list built in onCreate.
	 */
	ArrayList<HashMap<String, Object>> list;
	private Device mData;
	
	/**
	 * loadPosition is a zero-based load index, or getLoadStatus().length for the panel. Requests
	 * send it as loadPosition + 1; only restoring the panel sends 0.
	 */
	public DeviceViewOperateDialog(Activity context, int loadPosition, String deviceName, Device mData, CallSceneDialogListener listener) {
		super(context, R.style.tipdialog);
		this.context = context;
		this.deviceName = deviceName;
		this.mData = mData;
		this.listener = listener;
		this.loadPosition = loadPosition;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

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
				// getData() rebuilds the same entries in the same order, so position indexes what the
				// adapter shows. The action follows "type", not position, because the edit entry
				// is missing for the panel.
				int type = (Integer) item.get("type");
				// Types come from getData(): 2 edit, 3 global scene, 4 restore this load, 5
				// restore panel. Loads use one-based keys, so index 0 sends 1; the panel cell's
				// key is load count + 1, the key its press sends, and restoring the panel sends 0.
				if (type == 2) {
					// 编辑回路
					LoadEditDialog deviceDialog = new LoadEditDialog(context, deviceName, loadPosition);
					deviceDialog.show();
				} else if (type == 3) {
					// 启用全局场景
					OnlineTypeDialog typeDialog = new OnlineTypeDialog(context, mData, loadPosition + 1);
					typeDialog.show();
				} else if (type == 4) {
					// 恢复回路初始状态
					new Resume().execute(loadPosition + 1);
				} else if (type == 5) {
					// 恢复面板初始状态
					new Resume().execute(0);
				}
				// Dismissing after show() closes only this menu; the edit, scene or progress
				// dialog opened above stays up.
				dismiss();
			}
		});
	}
	
	public ArrayList<HashMap<String, Object>> getData() {
		list = new ArrayList<HashMap<String, Object>>();
		HashMap<String, Object> map;
		
		// Equality with the load count marks the panel. With 4 loads, loadPosition 0 to 3 yields
		// edit, global scene and restore, while loadPosition 4 yields global scene, restore and
		// restore panel, so there are three rows either way.
		if (loadPosition != mData.getLoadStatus().length) {
			map = new HashMap<String, Object>();
			map.put("name", "编辑回路");
			map.put("type", 2);
			list.add(map);
		}
		map = new HashMap<String, Object>();
		map.put("name", "启用全局场景");
		map.put("type", 3);
		list.add(map);
		map = new HashMap<String, Object>();
		map.put("name", "恢复初始功能");
		map.put("type", 4);
		list.add(map);
		if (loadPosition == mData.getLoadStatus().length) {
			map = new HashMap<String, Object>();
			map.put("name", "恢复面板初始功能");
			map.put("type", 5);
			list.add(map);
		}
		
		return list;
	}
	
	/**
	 * 恢复设备初始功能
	 *
	 */
	class Resume extends AsyncTask<Integer, Integer, Boolean> {

		/**
		 * Sends {"id", "key"} with the key given to execute(). Any exception, from building the
		 * JSON or from the DAO, becomes false and so shows the failure toast.
		 */
		@Override
		protected Boolean doInBackground(Integer... params) {
			boolean result = false;
			try {
	            JSONObject jObject = new JSONObject();
	            jObject.put("id", mData.getId());
	            jObject.put("key", params[0].intValue());
	            DeviceDaoImpl daoImpl = new DeviceDaoImpl();
	            result = daoImpl.resume((DraviTiaApp)context.getApplication(), jObject);
	        } catch (Exception e) {
	            result = false;
	        }
			return result;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			if (progressDialog != null) {
				progressDialog.dismiss();
			}
			if (result) {
				Toast.makeText(context, "初始功能恢复成功", Toast.LENGTH_SHORT).show();
			} else {
				Toast.makeText(context, "初始功能恢复失败", Toast.LENGTH_SHORT).show();
			}
		}

		/**
		 * Runs on the UI thread before doInBackground, so the progress dialog is visible while the
		 * request is in flight; onPostExecute dismisses it.
		 */
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			if (progressDialog == null) {
				progressDialog = new CustomerProgressDialog(context, "初始功能恢复中...");
			}
			progressDialog.show();
		}
	}
	
	/**
	 * 启用全局场景
	 *
	 */
	class SwitchToGlobalScene extends AsyncTask<String, Integer, Boolean> {

		/**
		 * The key is taken from the dialog's loadPosition and load count, not from the String
		 * arguments, which are never read.
		 */
		@Override
		protected Boolean doInBackground(String... params) {
			boolean result = false;
			try {
	            JSONObject jObject = new JSONObject();
	            jObject.put("id", mData.getId());
	            // 0 for the panel, otherwise loadPosition + 1.
	            jObject.put("key", loadPosition == mData.getLoadStatus().length ? 0 : loadPosition + 1);
	            DeviceDaoImpl daoImpl = new DeviceDaoImpl();
	            result = daoImpl.switchToGlobalScene((DraviTiaApp)context.getApplication(), jObject);
	        } catch (Exception e) {
	            result = false;
	        }
			return result;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			if (progressDialog != null) {
				progressDialog.dismiss();
			}
			if (result) {
				Toast.makeText(context, "全局场景启用成功", Toast.LENGTH_SHORT).show();
			} else {
				Toast.makeText(context, "全局场景启用失败", Toast.LENGTH_SHORT).show();
			}
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			if (progressDialog == null) {
				progressDialog = new CustomerProgressDialog(context, "全局场景启用中...");
			}
			progressDialog.show();
		}
	}
	
	/**
	 * 更新设备回路信息
	 *
	 */
	class UpdateDeviceLoadNameTask extends AsyncTask{

		@Override
		protected void onPostExecute(Object result) {
			super.onPostExecute(result);
			if (progressDialog != null) {
				progressDialog.dismiss();
			}
			// mData already holds the new name: a failed request puts the load's old name,
			// deviceName, back; only a saved one reaches the listener.
			if (!(Boolean) result) {
				// Resets just the entry at loadPosition, the index LoadEditDialog was opened with,
				// and stores the array back on mData.
				String[] ln = mData.getLoadName();
				ln[loadPosition] = deviceName;
				mData.setLoadName(ln);
				Toast.makeText(context, "保存失败", Toast.LENGTH_SHORT).show();
			} else if (listener != null) {
				listener.updateDevice(mData);
			}
		}

		/**
		 * arg0[0] must be the JSONObject built by LoadEditDialog. Returns the call's result.
		 */
		@Override
		protected Object doInBackground(Object... arg0) {
			JSONObject jObject = (JSONObject)arg0[0];
			// The DAO's return value goes straight to onPostExecute, which casts it to Boolean.
			return new DeviceDaoImpl().UpdateDeviceLoadName((DraviTiaApp)context.getApplication(), jObject);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			if(progressDialog == null){
				progressDialog = new CustomerProgressDialog(context, "设备回路信息更新中...");
			}
			progressDialog.show();
		}
		
	}
	
	/**
	 * Edit box for one load's name: position is the zero-based load index and sDeviceName the text
	 * it starts with. Saving sends every load's name, not only the edited one.
	 */
	class LoadEditDialog extends Dialog {

		String tipTitle = "操作";
		Context context = null;
		private TextView title = null;
		private Button ok = null;
		private Button cancel = null;
		/**
		 * Inside this class this EditText shadows the outer deviceName string, which still holds
		 * the old name used on failure.
		 */
		private EditText deviceName = null;
		private String sDeviceName = "";
		private int position;

		public LoadEditDialog(Context context, String sDeviceName, int position) {
			super(context, R.style.tipdialog);
			this.context = context;
			this.sDeviceName = sDeviceName;
			this.position = position;
		}

		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);

			setContentView(R.layout.eidt_fun_area);
			title = (TextView) findViewById(R.id.title);
			title.setText(tipTitle);
			cancel = (Button) findViewById(R.id.cancelbut);
			cancel.setText("取消");
			ok = (Button) findViewById(R.id.okbut);
			ok.setText("保存");
			deviceName = (EditText) findViewById(R.id.scene_name);
			deviceName.setText(sDeviceName);
			cancel.setOnClickListener(new android.view.View.OnClickListener() {
				public void onClick(View v) {
					dismiss();

				}
			});
			ok.setOnClickListener(new android.view.View.OnClickListener() {
				public void onClick(View v) {
					String sdeviceName = deviceName.getEditableText().toString();

					// Empty input shows a toast and keeps the dialog open for another try.
					if (sdeviceName == null || sdeviceName.equals("")) {
						Toast.makeText(context, "请输入名称!", Toast.LENGTH_SHORT).show();
					} else {
						JSONObject obj = new JSONObject();
						try {
							obj.put("id", mData.getId());
							int[] ls = mData.getLoadStatus();
							String[] ln = mData.getLoadName();
							JSONArray jarray = new JSONArray();
							// One entry per load, counted from loadStatus, so ln needs at least
							// that many names; each is URL-encoded as UTF-8. For names A, B, C
							// with position 1 and input Hall, loadNames becomes [A, Hall, C], and
							// a space would be sent as '+'.
							for(int i = 0; i < ls.length; i++)
							{
								if (position == i) {
									jarray.put(URLEncoder.encode(sdeviceName, "UTF-8"));
									ln[i] = sdeviceName;
								} else {
									jarray.put(URLEncoder.encode(ln[i], "UTF-8"));
								}
							}
							obj.put("loadNames", jarray);
							mData.setLoadName(ln);
						} catch (UnsupportedEncodingException e) {
							e.printStackTrace();
						} catch (JSONException e) {
							e.printStackTrace();
						}
						// Encoding and JSON errors are only logged, so the request still goes out
						// with the fields added before the error. The dialog closes at once
						// because the task shows progress and the result.
						new UpdateDeviceLoadNameTask().execute(obj);
						dismiss();
					}
				}
			});
		}
	}

}
