/*
 * Lets the user pick the scene a sensor device restores to, then saves that choice in the
 * background. The choices are all system scenes followed by all user scenes held by the
 * application object. The adapter's radio buttons write the selection into states and
 * checkPosition. The save button reads these to build a JSON request with the device id, type,
 * actionType and releaseScene. UpdateSensorReleaseActionTask sends it through DeviceDaoImpl while
 * a progress dialog shows, and on success copies actionType onto the device and closes the dialog.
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
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ConfigReleaseSceneDialog extends Dialog {
	private String tipTitle = "请选择恢复动作场景";
	private Button cancel = null;
	private Button ok = null;
	private TextView title = null;
	private ListView listView = null;
	private TextView noSceneTv = null;
	/**
	 * Selection state per row, keyed by position as a string. After any radio click, at most one
	 * value is true. Rows that have never been drawn have no entry.
	 */
	private HashMap<String, Boolean> states = new HashMap<String, Boolean>();
	/**
	 * Holds only SystemScene and UserScene objects, with system scenes first and user scenes
	 * after.
	 */
	private List<Object> sceneList = new ArrayList<Object>();
	private Activity context;
	/**
	 * Index in sceneList of the last clicked row. It starts at 0 but is only used once states
	 * holds a true value.
	 */
	private int checkPosition = 0;
	private Device device;
	/**
	 * Progress dialog created on the first save and reused for later saves.
	 */
	private CustomerProgressDialog cpd = null;

	public ConfigReleaseSceneDialog(Activity context, Device device) {
		super(context, R.style.tipdialog);
		this.context = context;
		this.device = device;

		DraviTiaApp app = (DraviTiaApp) context.getApplication();
		List<SystemScene> sSceneList = app.getSystemSettingRelated()
				.getSystemSceneList();
		// Order matters, because a position in sceneList serves both as the list row and as the
		// checkPosition value.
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
		SceneAdapter sa = new SceneAdapter();
		listView.setAdapter(sa);
		noSceneTv = (TextView) findViewById(R.id.no_scene);
		noSceneTv.setText("暂无场景");

		// With no scenes, the list is hidden and the placeholder text shows instead. sceneList is
		// set at its declaration, so the null test is never true here.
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
				// containsValue(true) means a row is selected. Without this check, the initial
				// checkPosition 0 would be saved even if nothing was chosen.
				if (states.containsValue(true)) {
					// 更新感应器场景动作
					JSONObject jsonObject = new JSONObject();
					try {
						jsonObject.put("id", device.getId());
						jsonObject.put("type", device.getType());
						// actionType is 2 for a system scene and 3 for a user scene, and
						// releaseScene is that scene's id. For example, picking the first user
						// scene after two system scenes gives checkPosition 2 and actionType 3.
						if (sceneList.get(checkPosition) instanceof SystemScene) {
							jsonObject.put("actionType", 2);
						} else {
							jsonObject.put("actionType", 3);
						}

						if (sceneList.get(checkPosition) instanceof SystemScene) {
							jsonObject
									.put("releaseScene",
											((SystemScene) sceneList
													.get(checkPosition))
													.getId());
						} else {
							jsonObject
									.put("releaseScene",
											((UserScene) sceneList
													.get(checkPosition)).getId());
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
					// The request runs off the UI thread. The dialog stays open until
					// onPostExecute reports success.
					new UpdateSensorReleaseActionTask().execute(jsonObject);

				} else {
					Toast.makeText(context, "请选择触发器动作恢复场景！",
							Toast.LENGTH_SHORT).show();
				}
			}
		});

	}

	// 更新感应器场景动作
	class UpdateSensorReleaseActionTask extends
			AsyncTask<Object, String, Object> {
		/**
		 * Keeps the request from doInBackground so onPostExecute can read actionType after the
		 * call finishes.
		 */
		private JSONObject jsonObject;

		protected void onPostExecute(Object result) {
			super.onPostExecute(result);
			// The result is cast to Boolean, so the DAO call must return a non-null Boolean.
			if ((Boolean) result) {

				try {
					// Only the action type is copied onto the in-memory device; the scene id is
					// not stored on it here.
					device.setReleaseActionType(jsonObject
							.getInt("actionType"));
				} catch (JSONException e) {
					e.printStackTrace();
				}

				Toast.makeText(context, "感应器场景配置成功", Toast.LENGTH_SHORT)
						.show();
				dismiss();
			} else {
				Toast.makeText(context, "感应器场景配置失败", Toast.LENGTH_SHORT)
						.show();
			}
			// Closes the progress dialog on both success and failure.
			cpd.dismiss();
		};

		protected void onPreExecute() {
			super.onPreExecute();
			// Reuses the dialog from an earlier save, so repeated saves do not create new ones.
			if (cpd == null) {
				cpd = new CustomerProgressDialog(context, "感应器场景配置中...");
			}
			cpd.show();
		};

		@Override
		protected Object doInBackground(Object... arg0) {
			// Only the first argument is used, and it must be the JSONObject built by the save
			// button.
			jsonObject = (JSONObject) arg0[0];
			DraviTiaApp app = (DraviTiaApp) context.getApplication();
			return new DeviceDaoImpl().UpdateSensorReleaseAction(
					app, jsonObject);
		}
	}

	// viewHolder
	static class ViewHolder {
		/**
		 * Reassigned in every getView call from the row's radio_btn, instead of being cached when
		 * the row is inflated.
		 */
		RadioButton rdBtn;
		TextView sceneName;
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
			// The position serves as the item id.
			return position;
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			final ViewHolder holder;
			// Recycles rows: it inflates only when no view is supplied, and keeps the holder in
			// the view's tag.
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

			final RadioButton radio = (RadioButton) convertView
					.findViewById(R.id.radio_btn);
			holder.rdBtn = radio;
			Object scene = sceneList.get(position);
			if (scene instanceof SystemScene) {
				holder.sceneName.setText(((SystemScene) scene).getName());
			} else {
				holder.sceneName.setText(((UserScene) scene).getName());
			}

			// A new listener is set on each bind and captures this row's position and radio. This
			// way a recycled view never acts for the row it showed before.
			holder.rdBtn.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Clears every recorded row to false, then stores this radio's checked state,
					// so at most one row is true. For example, clicking row 3 after row 1 leaves
					// only key 3 true.
					Iterator iterator = states.keySet().iterator();
					while (iterator.hasNext()) {
						String key = (String) iterator.next();
						states.put(key, false);
					}
					states.put(String.valueOf(position), radio.isChecked());
					checkPosition = position;
					// Redraws the list so rows whose state was reset lose their check mark.
					SceneAdapter.this.notifyDataSetChanged();
				}
			});

			boolean res = false;
			// A missing entry counts as unselected and is written as false, so the clearing loop
			// above can reach it later. The null test runs first, so a missing entry is never
			// compared as a Boolean.
			if (states.get(String.valueOf(position)) == null
					|| states.get(String.valueOf(position)) == false) {
				res = false;
				states.put(String.valueOf(position), false);
			} else
				res = true;

			// Always sets the checked state from states, so a recycled view does not keep the
			// check from its previous row.
			holder.rdBtn.setChecked(res);

			return convertView;
		}
	}

}
