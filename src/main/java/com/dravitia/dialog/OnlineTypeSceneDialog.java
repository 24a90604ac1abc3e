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
import com.dravitia.model.UserScene;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Lists the user's custom scenes and sends the chosen scene's id to the device as a global scene
 * with actionType "3".
 */
public class OnlineTypeSceneDialog extends Dialog {
	private String tipTitle = "";
	private Activity context = null;
	private TextView title = null;
	private List<UserScene> list;
	private ListView listView = null;
	private TextView noScene;
	private Button cancel = null;
	private FastSceneAdapter adapter;
	private Device mData;
	private int loadPosition = 0;
	private CustomerProgressDialog cpd = null;

	public OnlineTypeSceneDialog(Activity context, String tipTitle,
			Device data, int loadPosition) {
		super(context, R.style.tipdialog);
		this.context = context;
		this.tipTitle = tipTitle;
		this.mData = data;
		this.loadPosition = loadPosition;
		// The scene list is read once, before onCreate, so scenes added later only appear in a
		// newly built dialog.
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
		// A null or empty list hides the list view and shows the "no custom scene" text instead.
		if (list == null || list.size() == 0) {
			listView.setVisibility(View.GONE);
			noScene.setVisibility(View.VISIBLE);
			noScene.setText("暂无自定义场景");
		} else {
			listView.setVisibility(View.VISIBLE);
			noScene.setVisibility(View.GONE);
		}
	}

	class SceneClickListener implements AdapterView.OnItemClickListener {
		public void onItemClick(AdapterView<?> arg0, View arg1, int position,
				long arg3) {
			// position indexes list directly, which holds because the adapter shows list in the same
			// order.
			int nId = list.get(position).getId();
			SwitchToGlobalScene task = new SwitchToGlobalScene();
			// The id is sent as a decimal string, e.g. id 12 becomes "12".
			task.execute(new String[] { String.valueOf(nId) });
			// The dialog closes at once; the task keeps running and reports through the Activity,
			// not this dialog.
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
			// The item layout has a radio button that this picker does not use, so it is hidden on
			// every bind, including recycled rows.
			RadioButton cb = (RadioButton) convertView.findViewById(R.id.cb);
			holder.rdBtn = cb;
			holder.rdBtn.setVisibility(View.GONE);
			holder.name.setText(list.get(position).getName());
			return convertView;
		}
	}

	/**
	 * list ends up as the user scene list held by the application settings; the empty ArrayList is
	 * replaced straight away.
	 */
	public void getData() {
		list = new ArrayList<UserScene>();
		list = ((DraviTiaApp) context.getApplication())
				.getSystemSettingRelated().getUserSceneList();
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
				// Payload: device id, loadPosition as "key", actionType "3" and the scene id
				// string.
				jsonObject.put("id", mData.getId());
				jsonObject.put("key", loadPosition);
				jsonObject.put("actionType", "3");// 3==自定义场景，2==系统场景
				jsonObject.put("scene", params[0]);

				DeviceDaoImpl deviceDaoImpl = new DeviceDaoImpl();
				result = deviceDaoImpl.switchToGlobalScene(
						((DraviTiaApp) context.getApplication()),
						jsonObject);

			} catch (Exception e) {
				// Any exception while building or sending the request counts as failure and shows
				// the failure toast.
				result = false;
			}
			return result;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			// The progress dialog is created once in onPreExecute and reused by later tasks from
			// this dialog.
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
