/*
 * Shows the app's system scenes and then its user scenes as a single-choice list, and on Save
 * sends the chosen scene to the server as the sensor device's trigger action. The constructor
 * fills sceneList once from the application object. SceneAdapter draws the list and records the
 * tapped row in states and checkPosition. The Save handler reads both to build a JSON request.
 * UpdateSensorTriggerActionTask runs that request off the main thread and shows cpd meanwhile; on
 * success it closes the dialog and stores the action type on the device.
 */
package com.dravitia.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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
import com.dravitia.model.UserScene;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 感应器触发动作场景配置对话框(界面)
 */

public class ConfigTriggerSceneDialog extends Dialog {
	private Activity context;
	private String tipTitle = "请选择触发动作场景";
	private Button cancel = null;
	private Button ok = null;
	private TextView title = null;
	private Device device;
	private ListView listView = null;
	private TextView noSceneTv = null;
	/**
	 * Maps a row position, written as a decimal string, to whether its radio button is checked.
	 * Rows get a false entry the first time they are drawn, and after any click at most one entry
	 * is true.
	 */
	private HashMap<String, Boolean> states = new HashMap<String, Boolean>();
	/**
	 * Holds SystemScene and UserScene objects in one list, so code tells a row's kind apart with
	 * instanceof rather than by its index.
	 */
	private List<Object> sceneList = new ArrayList<Object>();
	/**
	 * Starts at 0, but it is only read when some entry in states is true. The click handler sets
	 * that true entry and this field together, so both always name the same row.
	 */
	private int checkPosition = 0;
	private CustomerProgressDialog cpd = null;

	/**
	 *设备页面感应器编辑对话框的构造方法
	 * 
	 */
	public ConfigTriggerSceneDialog(Activity context, Device device) {
		super(context, R.style.tipdialog);
		this.context = context;
		this.device = device;
		DraviTiaApp app = (DraviTiaApp) context.getApplication();
		List<SystemScene> sSceneList = app.getSystemSettingRelated()
				.getSystemSceneList();
		// System scenes go in before user scenes. With 3 system and 2 user scenes, rows 0–2 are
		// system scenes and rows 3–4 are user scenes.
		sceneList.addAll(sSceneList);
		List<UserScene> uSceneList = app.getSystemSettingRelated()
				.getUserSceneList();
		sceneList.addAll(uSceneList);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.config_trigger_scene);
		title = (TextView) findViewById(R.id.title);
		title.setText(tipTitle);
		listView = (ListView) findViewById(R.id.listview);
		SceneAdapter sceneAdapter = new SceneAdapter();
		listView.setAdapter(sceneAdapter);
		noSceneTv = (TextView) findViewById(R.id.no_scene);
		noSceneTv.setText("暂无场景");
		// With no scenes, the list is hidden and the no-scene text is shown instead. Save then
		// only shows a toast, because states stays empty.
		if (sceneList == null || sceneList.size() == 0) {
			listView.setVisibility(View.GONE);
			noSceneTv.setVisibility(View.VISIBLE);
		} else {
			listView.setVisibility(View.VISIBLE);
			noSceneTv.setVisibility(View.GONE);
		}

		cancel = (Button) findViewById(R.id.cancelbut);
		cancel.setText("取消");
		cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});

		ok = (Button) findViewById(R.id.okbut);
		ok.setText("保存");
		ok.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// An empty or all-false states map means no row was chosen, so a toast asks for a
				// choice and no request is sent.
				if (states.containsValue(true)) {
					JSONObject jsonObject = new JSONObject();
					try {
						jsonObject.put("id", device.getId());
						jsonObject.put("type", device.getType());
						// 2: system scene, 3: user scene
						if (sceneList.get(checkPosition) instanceof SystemScene) {
							jsonObject.put("actionType", 2);
						} else {
							jsonObject.put("actionType", 3);
						}
						if (sceneList.get(checkPosition) instanceof SystemScene) {
							jsonObject.put(
									"triggerScene",
									((SystemScene) (sceneList
											.get(checkPosition))).getId());
						} else {
							jsonObject.put(
									"triggerScene",
									((UserScene) (sceneList.get(checkPosition)))
											.getId());
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
					new UpdateSensorTriggerActionTask().execute(jsonObject);
				} else {
					Toast.makeText(context, "请选择触发器配置的场景！", Toast.LENGTH_SHORT)
							.show();
				}
			}
		});
	}

	class UpdateSensorTriggerActionTask extends AsyncTask {
		private JSONObject jsonObject;

		@Override
		protected Object doInBackground(Object... params) {
			jsonObject = (JSONObject) params[0];
			return new DeviceDaoImpl().UpdateSensorTriggerAction(
					(DraviTiaApp) context.getApplication(), jsonObject);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// cpd is created once per dialog and shown again by any later save.
			if (cpd == null) {
				cpd = new CustomerProgressDialog(context, "感应器场景配置中...");
			}
			cpd.show();
		}

		@Override
		protected void onPostExecute(Object result) {
			super.onPostExecute(result);
			// On success, the device's scene type becomes the actionType that was sent: 2 for a
			// system scene or 3 for a user scene. It is read back from the JSON object the task
			// kept.
			if ((Boolean) result) {
				Toast.makeText(context, "感应器场景配置成功", Toast.LENGTH_SHORT).show();
				dismiss();
				try {
					device.setSceneType(jsonObject.getInt("actionType"));
				} catch (JSONException e) {
					e.printStackTrace();
				}
			} else {
				Toast.makeText(context, "感应器场景配置失败", Toast.LENGTH_SHORT).show();
			}
			cpd.dismiss();
		}
	}

	public class SceneAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return sceneList.size();
		}

		@Override
		public Object getItem(int position) {
			return sceneList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView,
				final ViewGroup parent) {
			final ViewHolder holder;
			if (convertView == null) {
				convertView = LayoutInflater.from(context).inflate(
						R.layout.config_trigger_scene_item, null);
				holder = new ViewHolder();
				holder.sceneName = (TextView) convertView
						.findViewById(R.id.search_user_name);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			// The radio button is looked up and its click listener replaced on every bind, so a
			// recycled row view always reports the position it currently shows.
			final RadioButton radio = (RadioButton) convertView
					.findViewById(R.id.radio_btn);
			holder.rdBtn = radio;
			Object obj = sceneList.get(position);
			if (obj instanceof SystemScene) {
				SystemScene systemScene = (SystemScene) obj;
				holder.sceneName.setText(systemScene.getName());
			} else {
				UserScene userScene = (UserScene) obj;
				holder.sceneName.setText(userScene.getName());
			}

			holder.rdBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// For example, tapping row 2 clears every known key to false and sets "2" to
					// the radio's checked state, which is true after the tap. It stores 2 in
					// checkPosition and redraws, and the code below then unchecks the other
					// visible rows.
					for (String key : states.keySet()) {
						states.put(key, false);
					}
					states.put(String.valueOf(position), radio.isChecked());
					checkPosition = position;
					SceneAdapter.this.notifyDataSetChanged();
				}
			});

			boolean res;
			// A missing or false entry draws the row unchecked and stores false, so every drawn
			// row gets a key that the click handler can later clear.
			if (states.get(String.valueOf(position)) == null
					|| states.get(String.valueOf(position)) == false) {
				res = false;
				states.put(String.valueOf(position), false);
			} else
				res = true;
			holder.rdBtn.setChecked(res);

			return convertView;
		}

	}

	static class ViewHolder {
		RadioButton rdBtn;
		TextView sceneName;
	}
}
