/*
 * Shows the app's system scenes and user scenes in a grid and lets the user run a scene, put a
 * scene on the desktop as a shortcut, or edit and delete a user scene. onCreateView creates the
 * backing list and DAO, and onActivityCreated then registers a local receiver for the scene-added
 * action and builds the views. Running, deleting and shortcut creation each use an AsyncTask that
 * calls the scene DAO off the main thread and updates the application's cached lists. The grid
 * list is then rebuilt on the main thread. onDetach unregisters the receiver and nulls the shared
 * fields, and each task's onPostExecute checks the fragment's context so it skips UI work after
 * that.
 */
package com.dravitia.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import com.dravitia.R;
import com.dravitia.DraviTiaApp;
import com.dravitia.broadcast.AddSceneBradcastReceiver;
import com.dravitia.dao.IFavoriteDao;
import com.dravitia.dao.ISceneDao;
import com.dravitia.dao.ITimerDao;
import com.dravitia.dao.impl.FavoriteDaoImpl;
import com.dravitia.dao.impl.SceneDaoImpl;
import com.dravitia.dao.impl.TimerDaoImpl;
import com.dravitia.dialog.CustomerProgressDialog;
import com.dravitia.dialog.SceneExecuteDialog;
import com.dravitia.dialog.SceneOperateDialog;
import com.dravitia.dialog.SystemSceneFavoriteDialog;
import com.dravitia.model.Desktop;
import com.dravitia.model.SystemScene;
import com.dravitia.model.Timer;
import com.dravitia.model.UserScene;
import com.dravitia.utils.DataUtils;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

@SuppressLint("ValidFragment")
public class SceneControllerFragment extends BaseFragment {

	private GridView gridView = null;
	private ImageButton addBtn = null;
	private LinearLayout noLayout = null;

	private Activity context = null;
	/**
	 * Progress dialog shared by every task: each task's onPreExecute assigns a new one and its
	 * onPostExecute dismisses whatever the field holds at that time.
	 */
	private CustomerProgressDialog cpd = null;

	private SimpleAdapter saItem;
	/**
	 * Each row map holds the scene object under idf, plus id, type (2 for system, 3 for user),
	 * name, item_img, item_text and time. It is always refilled in place so the adapter keeps the
	 * same list instance.
	 */
	private ArrayList<HashMap<String, Object>> list;

	/**
	 * Used by the tasks' doInBackground methods, so it must be set before any task starts;
	 * onCreateView does that.
	 */
	private ISceneDao sceneDao;
	private AddSceneBradcastReceiver receiver;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.scene_controller,
				null);
		context = getActivity();

		list = new ArrayList<HashMap<String, Object>>();

		sceneDao = new SceneDaoImpl();

		return rootView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The receiver is registered here and unregistered in onDetach; it forwards each
		// scene-added intent to AddSceneBradcastListenerImpl, which starts an UpdateFastTask.
		LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(
				getActivity());
		IntentFilter addSceneIntentFilter = new IntentFilter();
		addSceneIntentFilter.addAction("com.dravitia.action.sceneAdd");
		receiver = new AddSceneBradcastReceiver(
				new AddSceneBradcastListenerImpl());
		lbm.registerReceiver(receiver, addSceneIntentFilter);

		// initViews needs getView(), which returns the inflated root only after onCreateView has
		// returned, so it runs here rather than in onCreateView.
		initViews();
	}

	private void initViews() {

		if (list != null) {
			list.clear();
		}
		// getGridViewData reads context, which onCreateView assigned.
		list.addAll(getGridViewData());

		View parent = getView();

		noLayout = (LinearLayout) parent.findViewById(R.id.noLayout);

		addBtn = (ImageButton) parent.findViewById(R.id.add_fast_btn);
		addBtn.setOnClickListener(this);

		gridView = (GridView) parent.findViewById(R.id.gridView);

		// The adapter binds only item_img and item_text to the two views of scene_item; the other
		// keys in each row are for the click handlers.
		saItem = new SimpleAdapter(context, list,
				com.dravitia.R.layout.scene_item, new String[] {
						"item_img", "item_text" }, new int[] {
						com.dravitia.R.id.item_img, com.dravitia.R.id.item_text });

		gridView.setAdapter(saItem);
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {

				final HashMap<String, Object> map = list.get(position);
				int mapId = (Integer) map.get("id");

				// Rows whose id is -1 ignore taps.
				if (mapId != -1) {

					String msg = "确定执行" + list.get(position).get("name") + "?";
					SceneExecuteDialog sd = new SceneExecuteDialog(context, msg,
							new SceneExecuteDialog.SceneExecuteListener() {

								@Override
								public void execute() {
									// The row is read again when the user confirms, so it comes
									// from the list as it is then, not when the dialog opened.
									final HashMap<String, Object> map = list.get(position);
									// time only changes the progress message, and type chooses
									// between the system and user run calls.
									ExcuteTask task = new ExcuteTask(
											(Integer) map.get("time"),
											(Integer) map.get("type"));
									task.execute(new Integer[] { (Integer) list
											.get(position).get("id") });
								}
							});
					sd.show();
				}
			}
		});

		gridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
										   int position, long id) {

				final HashMap<String, Object> map = list.get(position);

				int mapId = (Integer) map.get("id");

				if (mapId != -1) {

					//判断是否是系统模式  是则弹框是否创建快捷方式
					int type = (Integer) map.get("type");

					// Type 2 rows only offer a desktop shortcut; type 3 rows get the edit, delete
					// and shortcut dialog.
					if (type == 2) {
						SystemSceneFavoriteDialog dialog = new SystemSceneFavoriteDialog(context, "添加到桌面快捷",
								new SystemSceneFavoriteDialog.SystemSceneFavoriteListener() {
									public void favorite() {
										SystemScene scene = (SystemScene) map.get("idf");
										// Arguments go as type, scene id, name, matching params[0]
										// to params[2] in AddDestopFavoriteTask.doInBackground.
										new AddDestopFavoriteTask().execute((Integer)map.get("type"),
												scene.getId(), scene.getName());
									}
								});
						dialog.show();// 显示对话框

					} else {
						SceneOperateDialog dialog = new SceneOperateDialog(context, new SceneOperateDialog.SceneOperateListener() {
							@Override
							public void editScene() {
								UserScene scene = (UserScene) map.get("idf");
								Intent intent = new Intent(context, SceneEditActivity.class);
								Bundle bundle = new Bundle();
								bundle.putInt("id", scene.getId());
								intent.putExtras(bundle);
								context.startActivity(intent);
							}

							@Override
							public void deleteScene() {
								UserScene scene = (UserScene) map.get("idf");
								new DeleteTask().execute(scene.getId());
							}

							@Override
							public void createDestopShortcut() {
								UserScene scene = (UserScene) map.get("idf");
								new AddDestopFavoriteTask().execute((Integer)map.get("type") , scene.getId() , scene.getName());
							}
						});
						dialog.show();
					}
				}
				// Returning true consumes the long press so the normal item click does not also
				// fire.
				return true;
			}
		});

		// The empty-state layout replaces the grid message when neither scene list has entries.
		if (list == null || list.size() == 0) {
			noLayout.setVisibility(View.VISIBLE);
		} else {
			noLayout.setVisibility(View.GONE);
		}
	}

	/**
	 * Builds one row per scene: system scenes first, then user scenes, so grid positions follow
	 * that order. A null or empty list adds nothing. User rows get time 0, which gives the plain
	 * progress message when they are run.
	 */
	public ArrayList<HashMap<String, Object>> getGridViewData() {

		DraviTiaApp draviTiaApp = (DraviTiaApp) context.getApplication();
		ArrayList<HashMap<String, Object>> menuList = new ArrayList<HashMap<String, Object>>();

		// 系统情景模式
		List<SystemScene> systemSceneList = draviTiaApp
				.getSystemSettingRelated().getSystemSceneList();

		if (systemSceneList != null && systemSceneList.size() > 0) {
			for (int i = 0; i < systemSceneList.size(); i++) {

				SystemScene scene = systemSceneList.get(i);

				HashMap<String, Object> userItem = new HashMap<String, Object>();

				userItem.put("idf", scene);
				userItem.put("id", scene.getId());
				userItem.put("type", 2);
				userItem.put("name", scene.getName());
				userItem.put("item_img", com.dravitia.R.drawable.scene);
				userItem.put("item_text", scene.getName());
				userItem.put("time", scene.getTime());

				menuList.add(userItem);
			}
		}

		// 用户自定义模式
		List<UserScene> userSceneList = draviTiaApp
				.getSystemSettingRelated().getUserSceneList();

		if (userSceneList != null && userSceneList.size() > 0) {
			for (int i = 0; i < userSceneList.size(); i++) {

				UserScene scene = userSceneList.get(i);

				HashMap<String, Object> userItem = new HashMap<String, Object>();

				userItem.put("idf", scene);
				userItem.put("id", scene.getId());
				userItem.put("type", 3);
				userItem.put("name", scene.getName());
				userItem.put("item_img", com.dravitia.R.drawable.scene);
				userItem.put("item_text", scene.getName());
				userItem.put("time", 0);

				menuList.add(userItem);
			}
		}

		return menuList;
	}

	/**
	 * doInBackground does nothing; the task exists only so the list rebuild in onPostExecute runs
	 * on the main thread. It is started by the broadcast listener and after a successful run.
	 */
	public class UpdateFastTask extends AsyncTask {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected Object doInBackground(Object... params) {
			return null;
		}

		@Override
		protected void onPostExecute(Object result) {
			super.onPostExecute(result);
			// The grid reads this list on the main thread, so it is refilled here; after onDetach
			// there is no grid.
			if (context == null) {
				return;
			}
			list.clear();
			list.addAll(getGridViewData());
			saItem.notifyDataSetChanged();
		}
	}

	/**
	 * The single parameter is the scene id. The result is true only when the DAO call for type 2
	 * or 3 returns true; any other type stays false and shows the failure toast.
	 */
	public class ExcuteTask extends AsyncTask<Integer, Integer, Boolean> {
		// The task keeps the activity it was made with, as onDetach drops the fragment's.
		private Activity context = SceneControllerFragment.this.context;

		private int time = 0;
		private int type = 1;

		public ExcuteTask(int time, int type) {
			this.time = time;
			this.type = type;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// For example, time 5 gives a message that includes the number 5 and asks the user to
			// wait, while time 0 gives the plain waiting message.
			cpd = new CustomerProgressDialog(context,
					time == 0 ? "正在执行,请稍候..." : "需要执行"
							+ time
							+ "秒,请稍候...");
			cpd.show();
		}

		@Override
		protected Boolean doInBackground(Integer... params) {

			boolean b = false;

			try {
				JSONObject json = new JSONObject();
				// The request body is just the scene id, such as {"id": 4}.
				json.put("id", params[0]);

				DraviTiaApp draviTiaApp = (DraviTiaApp) context
						.getApplication();

				if (type == 2) {
					b = sceneDao.runSystemScene(draviTiaApp, json);
				} else if (type == 3) {
					b = sceneDao.runUserScene(draviTiaApp, json);
				}

				// Settings are reloaded only after a successful run, so the cached scene lists
				// reflect its effect before UpdateFastTask rebuilds the grid.
				if (b) {
					draviTiaApp.getSystemSettingRelated().readSystemSetting(
							draviTiaApp);
				}
			} catch (Exception e) {
				Log.e("SceneControllerFragment", "执行场景失败:", e);
			}

			// An exception thrown before the DAO returns leaves b false, so the user sees the
			// failure toast.
			return b;

		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);

			// onDetach cleared the dialog, context and adapter: the page is gone, nothing to show.
			if (SceneControllerFragment.this.context == null) {
				return;
			}

			cpd.dismiss();

			if (result) {

				LocalBroadcastManager lbm = LocalBroadcastManager
						.getInstance(context);
				Intent intent = new Intent();
				intent.setAction("com.smartphone.fast.STATUS_CHANGE");

				Intent intent2 = new Intent();
				intent2.setAction("com.smartphone.device.STATUS_CHANGE");

				// Rebuilds the grid from the settings reloaded in doInBackground.
				UpdateFastTask task = new UpdateFastTask();
				task.execute();
			}

			Toast.makeText(context, result ? "执行成功" : "执行失败", Toast.LENGTH_SHORT)
					.show();
		}
	}

	/**
	 * Parameters are type, scene id (stored as the desktop address) and name. The result is the
	 * new shortcut id when positive, 0 when a shortcut for that address and type already exists,
	 * and -1 on failure or exception; onPostExecute treats every value of 0 or more as success.
	 */
	class AddDestopFavoriteTask extends AsyncTask<Object, Integer, Integer> {
		// The task keeps the activity it was made with, as onDetach drops the fragment's.
		private Activity context = SceneControllerFragment.this.context;

		@Override
		protected Integer doInBackground(Object... params) {

			DraviTiaApp draviTiaApp = (DraviTiaApp) context.getApplication();

			int result = -1;

			try {
				Desktop desktop = new Desktop();
				desktop.setType((Integer) params[0]);
				desktop.setAddress((Integer) params[1]);
				desktop.setName((String) params[2]);

				JSONObject json = new JSONObject();
				json.put("type", desktop.getType());
				json.put("address", desktop.getAddress());
				// Only the JSON name is URL-encoded as UTF-8; the Desktop object added to the
				// cached list keeps the raw name.
				json.put("name", URLEncoder.encode(desktop.getName(), "UTF-8"));

				// The duplicate check uses address and type, so running this twice for the same
				// scene creates at most one shortcut through the DAO.
				boolean flag = DataUtils.hasExistsDesktop(desktop.getAddress(),
						desktop.getType(), draviTiaApp);

				if (!flag) {
					result = sceneDao.createDestopFavorite(draviTiaApp, json);

					// 创建成功 ，那么向smartDortadorApp添加。
					if (result > 0) {
						List<Desktop> list = draviTiaApp
								.getSystemSettingRelated().getDesktopList();

						// The DAO result becomes the local shortcut's id, so later deletions can
						// send it back to the DAO.
						desktop.setId(result);

						list.add(desktop);
					}
				} else {
					// 桌面快捷已存在。
					result = 0;
				}

			} catch (Exception e) {
				Log.e("AddDestopFavoriteTask", "快捷json组合失败:", e);
				result = -1;
			}

			return result;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			cpd = new CustomerProgressDialog(context, "正在创建快捷方式,请稍候...");
			cpd.show();
		}

		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);

			if (SceneControllerFragment.this.context == null) {
				return;
			}

			cpd.dismiss();

			if (result >= 0) {
				Toast.makeText(context, "场景快捷创建成功", Toast.LENGTH_SHORT)
						.show();

				// 创建成功发送广播。
				LocalBroadcastManager lbm = LocalBroadcastManager
						.getInstance(context);

				// The reload broadcast carries position 0 in a bundle under the key menu_postion.
				Bundle bundle = new Bundle();
				bundle.putInt("position", 0);
				Intent intent = new Intent();
				intent.putExtra("menu_postion", bundle);
				intent.setAction("com.smartphone.menu.RELOADFRAGMENT");

				lbm.sendBroadcast(intent);

			} else {
				Toast.makeText(context, "场景快捷创建失败", Toast.LENGTH_SHORT).show();
			}
		}
	}

	@Override
	public void onDetach() {

		// Unregistering matches the registration in onActivityCreated; nulling context below is
		// the signal every task's onPostExecute checks.
		if (receiver != null) {
			LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(
					getActivity());
			lbm.unregisterReceiver(receiver);
		}

		gridView = null;
		context = null;
		cpd = null;
		saItem = null;
		list = null;
		sceneDao = null;
		addBtn = null;
		noLayout = null;
		super.onDetach();
	}

	/**
	 * Bridges the scene-added receiver to UpdateFastTask so the grid picks up the new scene.
	 */
	class AddSceneBradcastListenerImpl implements AddSceneBradcastReceiver.AddSceneBradcastListener {

		@Override
		public void filterBradcastEvent(Intent intent) {
			new UpdateFastTask().execute();
		}

	}

	/**
	 * Deletes a user scene through the DAO. On success it removes the scene from the cached user
	 * list, then deletes the first type 3 desktop shortcut and the first type 3 timer whose
	 * address equals the scene id. For example, deleting scene 7 sends the id of the shortcut
	 * whose address is 7 to DeleteDesktopFavorite.
	 */
	class DeleteTask extends AsyncTask<Integer, Integer, Boolean> {
		// The task keeps the activity it was made with, as onDetach drops the fragment's.
		private Activity context = SceneControllerFragment.this.context;

		private int id;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			cpd = new CustomerProgressDialog(context, "删除中，请稍后......");
			cpd.show();
		}

		protected Boolean doInBackground(Integer... params) {

			boolean b = false;

			try {
				id = params[0];

				JSONObject json = new JSONObject();
				json.put("id", id);

				DraviTiaApp draviTiaApp = (DraviTiaApp) context
						.getApplication();

				b = sceneDao.deleteUserScene(draviTiaApp, json);

				if (b) {
					List<UserScene> userList = draviTiaApp
							.getSystemSettingRelated().getUserSceneList();

					int index = -1;
					// 找到其所在位置
					for (int i = 0; i < userList.size(); i++) {
						if (id == userList.get(i).getId()) {
							index = i;
							break;
						}
					}

					// If the id is not in the local list, the scene, shortcut and timer lists
					// stay as they are, but the task still reports success.
					if (index != -1) {
						userList.remove(index);

						// 如果用户场景已经设置了快捷方式，那么也把快捷删除
						List<Desktop> desktopList = draviTiaApp
								.getSystemSettingRelated().getDesktopList();

						if (desktopList != null) {
							for (int i = 0; i < desktopList.size(); i++) {
								// Type 3 shortcuts point at user scenes through their address, so
								// the address is compared with the deleted scene id.
								if ((desktopList.get(i).getType() == 3)
										&& (desktopList.get(i).getAddress() == id)) {
									IFavoriteDao favoriteDao = new FavoriteDaoImpl();
									try {
										JSONObject json2 = new JSONObject();
										json2.put("id", desktopList.get(i)
												.getId());

										boolean flag = favoriteDao
												.DeleteDesktopFavorite(
														draviTiaApp, json2);

										if (flag) {
											Log.d("SceneControllerFragment-DeleteTask", "删除场景后删除快捷成功");
										} else {
											Log.e("SceneControllerFragment-DeleteTask","删除场景后删除快捷失败");
										}
									} catch (Exception e) {
										Log.e("SceneControllerFragment-DeleteTask","删除场景后删除快捷失败", e);
									}

									// The shortcut leaves the cached list even when the remote
									// delete fails or throws, and the break limits removal to one
									// shortcut.
									desktopList.remove(i);
									break;
								}
							}
						}
						// 删除场景之后把定时器也删除
						List<Timer> timerList = draviTiaApp.getSystemSettingRelated().getTimerList();
						if (timerList != null) {
							for (int i=0; i< timerList.size(); i++ ) {
								if ((timerList.get(i).getType() == 3) && (id == timerList.get(i).getAddress())) {
									ITimerDao timerDao = new TimerDaoImpl();
									try {
										JSONObject json2 = new JSONObject();
										json2.put("id", timerList.get(i).getId());

										boolean flag = timerDao.deleteTimer(draviTiaApp, json2);
										if (flag) {
											Log.d("SceneControllerFragment-DeleteTask", "删除场景后删除定时器成功");
										} else {
											Log.e("SceneControllerFragment-DeleteTask","删除场景后删除定时器失败");
										}
									} catch (Exception e) {
										Log.e("SceneControllerFragment-DeleteTask","删除场景后删除定时器失败", e);
									}
									// Same rule as for shortcuts: the timer is removed locally
									// whatever the DAO returned, and only the first match is
									// handled.
									timerList.remove(i);
									break;
								}
							}
						}



					}
				}
			} catch (Exception e) {
				Log.e("SceneControllerFragment", "删除场景失败:", e);
				b = false;
			}

			return b;

		}

		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);

			if (SceneControllerFragment.this.context == null) {
				return;
			}

			// The grid's list is rebuilt here, on the main thread that draws it.
			if (result) {
				// The list is rebuilt only after a successful delete; after a failure the grid
				// keeps its rows.
				list.clear();
				list.addAll(getGridViewData());
				saItem.notifyDataSetChanged();
			}

			// The dialog is dismissed after the rebuild, so the progress indicator stays up until
			// the grid is current.
			cpd.dismiss();

			Toast.makeText(context, result ? "删除成功" : "删除失败", Toast.LENGTH_SHORT)
					.show();
		}
	}

	@Override
	public void onClick(View v) {
		// Only the add button is handled; it opens SceneAddActivity using the activity stored in
		// context.
		switch (v.getId()) {
			case R.id.add_fast_btn : {
				Intent intent = new Intent(context, SceneAddActivity.class);
				context.startActivity(intent);
				break;
			}
		}
	}

}
