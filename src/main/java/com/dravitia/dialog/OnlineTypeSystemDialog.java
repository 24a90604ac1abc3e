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
import com.dravitia.dao.impl.DeviceDaoImpl;
import com.dravitia.model.Device;
import com.dravitia.model.SystemScene;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Lists the system scenes and sends the chosen scene's id to the device as a global scene with
 * actionType "2".
 */
public class OnlineTypeSystemDialog extends Dialog {
	private String tipTitle = "";
	private Activity context = null;
	private TextView title = null;
	private List<SystemScene> list;
	private ListView listView = null;
	private TextView noScene;
	private Button cancel = null;
	private FastSceneAdapter adapter;
	private Device mData;
	private int loadPosition = 0;
	private CustomerProgressDialog cpd = null;

	public OnlineTypeSystemDialog(Activity context, String tipTitle,
			Device data, int loadPosition) {
		super(context, R.style.tipdialog);
		this.context = context;
		this.tipTitle = tipTitle;
		this.mData = data;
		this.loadPosition = loadPosition;
		// Loads the list before onCreate; it is not reloaded while this dialog exists.
		getData();
	}

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.fast_dialog);
		title = (TextView) findViewById(R.id.title);
		title.setText(tipTitle);
		listView = (ListView) findViewById(R.id.listview);
		noScene = (TextView) findViewById(R.id.no_scene);
		cancel = (Button) findViewById(R.id.cancelbut);
		cancel.setText("取消");
		adapter = new FastSceneAdapter(context);
		listView.setAdapter(adapter);
		listView.setItemsCanFocus(true);

		cancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				dismiss();
			}
		});
		listView.setOnItemClickListener(new SceneClickListener());
		// With no system scenes, the list is hidden and "no system scene" is shown.
		if (list == null || list.size() == 0) {
			listView.setVisibility(View.GONE);
			noScene.setVisibility(View.VISIBLE);
			noScene.setText("暂无系统场景");
		} else {
			listView.setVisibility(View.VISIBLE);
			noScene.setVisibility(View.GONE);
		}
	}

	class SceneClickListener implements AdapterView.OnItemClickListener {
		public void onItemClick(AdapterView<?> arg0, View arg1, int position,
				long arg3) {
			// position is used as an index into list, matching the adapter's row order.
			int nId = list.get(position).getId();
			SwitchToGlobalScene task = new SwitchToGlobalScene();
			// The scene id goes into the request as a string, e.g. 7 becomes "7".
			task.execute(new String[] { String.valueOf(nId) });
			// Closing here does not stop the task; its toast uses the Activity context.
			dismiss();
		}
	}

	static class ViewHolder {
		TextView name;
		RadioButton rdBtn;
	}

	public class FastSceneAdapter extends BaseAdapter {
		public FastSceneAdapter(Context ctx) {
		}

		public int getCount() {
			return list == null ? 0 : list.size();
		}

		public Object getItem(int position) {
			return list.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				convertView = LayoutInflater.from(context).inflate(
						R.layout.fast_scene_dialog_item, null);
				holder = new ViewHolder();
				holder.name = (TextView) convertView
						.findViewById(R.id.textView1);
				convertView.setTag(holder);
				convertView.setBackgroundResource(R.drawable.alertdlg_item_bg);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			// The shared item layout's radio button is looked up and hidden on each bind, since
			// this picker never selects with it.
			RadioButton cb = (RadioButton) convertView.findViewById(R.id.cb);
			holder.rdBtn = cb;
			holder.rdBtn.setVisibility(View.GONE);
			holder.name.setText(list.get(position).getName());
			return convertView;
		}
	}

	/**
	 * The new ArrayList is overwritten at once by the system scene list from the application
	 * settings.
	 */
	public void getData() {
		list = new ArrayList<SystemScene>();
		list = ((DraviTiaApp) context.getApplication())
				.getSystemSettingRelated().getSystemSceneList();
	}

	/**
	 * 全局场景
	 */
	class SwitchToGlobalScene extends AsyncTask<String, Integer, Boolean> {

		@Override
		protected Boolean doInBackground(String... params) {
			Boolean result = true;
			try {
				JSONObject jsonObject = new JSONObject();
				// Same fields as the custom scene request, but actionType is "2".
				jsonObject.put("id", mData.getId());
				jsonObject.put("key", loadPosition);
				jsonObject.put("actionType", "2");// 2==系统场景
				jsonObject.put("scene", params[0]);

				DeviceDaoImpl deviceDaoImpl = new DeviceDaoImpl();
				result = deviceDaoImpl.switchToGlobalScene(
						((DraviTiaApp) context.getApplication()),
						jsonObject);

			} catch (Exception e) {
				// Any exception becomes false, so the user sees the failure toast.
				result = false;
			}
			return result;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			// cpd is made lazily in onPreExecute and shown again for each later task.
			if (cpd != null) {
				cpd.dismiss();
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
			if (cpd == null) {
				cpd = new CustomerProgressDialog(context, "全局场景启用中...");
			}
			cpd.show();
		}
	}
}
