/*
 * Shows the user's shortcut entries in a grid and acts on them: a tap on a device entry toggles it
 * or opens a dialog for it, a tap on a scene entry runs that scene, and a long press deletes the
 * entry once the user confirms. The list comes from the app's shared settings object through
 * getDeviceGridViewData, which drops device entries that have no matching device and, after the
 * first load, refills the same list instance that the adapter and click listeners hold. Remote
 * work runs in inner AsyncTask classes; their onPostExecute updates in-memory devices or the list,
 * refreshes the adapter and sends a local broadcast. A local receiver, registered in
 * initDeviceView and unregistered in onDetach, rereads the list on a device status change.
 * onDetach nulls the fragment's fields, and the tasks check the fragment's context before touching
 * the UI.
 */
package com.dravitia.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.dravitia.R;
import com.dravitia.DraviTiaApp;
import com.dravitia.adapter.FastMenuAdapter;
import com.dravitia.dao.IDevicesDao;
import com.dravitia.dao.impl.DeviceDaoImpl;
import com.dravitia.dao.impl.FavoriteDaoImpl;
import com.dravitia.dao.impl.SceneDaoImpl;
import com.dravitia.dialog.CallSceneDialogListener;
import com.dravitia.dialog.CustomerProgressDialog;
import com.dravitia.dialog.DeviceViewDialog;
import com.dravitia.dialog.FastDialog;
import com.dravitia.dialog.SaveFastDialogListener;
import com.dravitia.model.Desktop;
import com.dravitia.model.Device;
import com.dravitia.utils.DataUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FastMenuFragment extends BaseFragment {

	private FastMenuAdapter fastMenuAdapter;
	private GridView topDeviceGridView = null;
	View rootView = null;
	private Activity context = null;
	private ImageButton addFast = null;
	/**
	 * The list the adapter and the click listeners were built with. After the first load,
	 * getDeviceGridViewData refills this instance in place rather than swapping it, so those
	 * holders keep seeing current entries.
	 */
	private List<Desktop> data;
	private TextView noFastsTv = null;
	/**
	 * deletePosition and deleteIndex are set on a long press and read later by
	 * DeleteDesktopFavoriteTask when the delete succeeds.
	 */
	private int deletePosition = 0;
	private int deleteIndex = 0;
	/**
	 * Set on every tap. DeviceArmTask and UpdateDeviceStatusTask read it to find the tapped entry
	 * in data.
	 */
	private int selectPosition = 0;
	private IDevicesDao devicesDao;
	
	/**
	 * Rereads the shortcut list and redraws the grid on each "com.smartphone.device.STATUS_CHANGE"
	 * local broadcast. It is registered in initDeviceView and unregistered in onDetach.
	 */
	BroadcastReceiver mDeviceStatusReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			data = getDeviceGridViewData();
			fastMenuAdapter.notifyDataSetChanged();
		}
	};
	
	private CustomerProgressDialog cpd = null;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.fast_devices, null);
		context = FastMenuFragment.this.getActivity();
		devicesDao = new DeviceDaoImpl();
		// The list must be loaded before initDeviceView, because the adapter and the listeners are
		// built from it there.
		data = getDeviceGridViewData();
		initDeviceView();
		return rootView;
	}
	
	public void initDeviceView(){
		// This is registered with LocalBroadcastManager, so only broadcasts sent inside this app
		// reach the receiver.
		LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(FastMenuFragment.this.getActivity()); 
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.smartphone.device.STATUS_CHANGE"); 
		broadcastManager.registerReceiver(mDeviceStatusReceiver, intentFilter);
		
		noFastsTv = (TextView)rootView.findViewById(R.id.no_fasts);
		
		// The label is only made visible here. Hiding it again is left to the delete and update
		// tasks and to the refresh after an add.
		if(data == null || data.size() == 0){
			noFastsTv.setVisibility(View.VISIBLE);
		}
		topDeviceGridView = (GridView) rootView
				.findViewById(R.id.top_device_gridView);
		DraviTiaApp app = (DraviTiaApp) FastMenuFragment.this.getActivity().getApplication();
		// The adapter gets both the shortcut list and the device list from the same settings
		// object.
		fastMenuAdapter = new FastMenuAdapter(context,
				data,app.getSystemSettingRelated().getDeviceList());
		topDeviceGridView.setAdapter(fastMenuAdapter);
		// Index 1 becomes deleteIndex on a long press. In DeleteDesktopFavoriteTask that value
		// removes the pressed position with no offset.
		listener(topDeviceGridView, data, 1);
		addFast = (ImageButton)rootView.findViewById(R.id.add_fast_btn);
		addFast.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Of the dialog's callbacks, only refreshDesktop does anything here. The scene and
				// priority callbacks are left empty.
				new FastDialog(context,
						new SaveFastDialogListener() {
							
							@Override
							public void refreshDesktop() {
								data = getDeviceGridViewData();
								// After an add, the label is hidden again once at least one entry
								// exists.
								noFastsTv.setVisibility(data.size() == 0 ? View.VISIBLE : View.GONE);
								fastMenuAdapter.notifyDataSetChanged();
							}
							
							@Override
							public void refreshSceneUI(int resid, String displayName,
									int offset) {
								
							}
							
							@Override
							public void refreshPriorityUI(int resid, String displayName,
									int offset) {
								
							}
						}).show();
			}
		});
	}

	public void listener(GridView gridview, List<Desktop> dtData, final int index) {
		final List<Desktop>  dtlist = dtData;
		gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long rowId) {
				
				selectPosition = position;
				
				// dtlist is the list captured when the listener was set. Because
				// getDeviceGridViewData refills that instance, a grid position still points at the
				// matching current entry.
				Desktop map = dtlist.get(position);
				if (map != null) {
					// Entry type 1 is a device, 2 a system scene and 3 a user scene. In each case
					// the address holds the device id or the scene id.
					if (map.getType() == 1) {
						//调设备控制方法
						int id = map.getAddress();
						
						// The device is looked up in the settings' device list. The tasks below
						// update the user device list instead.
						Device device = getDeviceById(id);

						if (device != null) {
							int[] status = device.getLoadStatus();
							// A device with one load toggles directly unless its type is in
							// changeLightMap, which opens a dialog. A device with several loads
							// always opens the dialog. A device with no load status goes to the
							// arm/disarm branch.
							if (status != null && status.length > 0) {
								if (status.length == 1) {
									if (DataUtils.changeLightMap.containsKey(device
											.getType())) {
										// 彩灯弹出框
										new DeviceViewDialog(context, device,
												new CallSceneDialogListener() {
													

													// This rereads and redraws the list, then broadcasts
													// "com.smartphone.fast.STATUS_CHANGE". That is a
													// different action from the one this fragment's
													// receiver listens for, so the broadcast does not
													// trigger the receiver again.
													@Override
													public void updateDevice(
															Device device) {
														data = getDeviceGridViewData();
														fastMenuAdapter.notifyDataSetChanged();
														LocalBroadcastManager broadcastManager = LocalBroadcastManager
																.getInstance(context);
														Intent intent = new Intent();
														intent.setAction("com.smartphone.fast.STATUS_CHANGE");
														broadcastManager.sendBroadcast(intent);
													}

													

													@Override
													public void executeSystem(
															int sysid) {
													}

													@Override
													public void deleteUserDeviceAfter(
															Device device) {
														
													}
												}).show();
									} else {

										JSONObject jo = new JSONObject();

										// The request asks for the opposite of the current state
										// of load 1. For example, a device with id 7 and status
										// {0} sends {"id":7,"type":…,"load":1,"status":1}.
										if (status[0] == 1) {
											try {
												jo.put("id", device.getId());
												jo.put("type", device.getType());
												jo.put("load", 1);
												jo.put("status", 0);
											} catch (JSONException e) {
												e.printStackTrace();
											}
										} else {
											try {
												jo.put("id", device.getId());
												jo.put("type", device.getType());
												jo.put("load", 1);
												jo.put("status", 1);
											} catch (JSONException e) {
												e.printStackTrace();
											}
										}
										// 更新设备状态
										new UpdateDeviceStatusTask().execute(jo);
									}
								} else {
									// 多选框
									new DeviceViewDialog(context, device,
											new CallSceneDialogListener() {
										

												@Override
												public void updateDevice(
														Device device) {
													data = getDeviceGridViewData();
													fastMenuAdapter.notifyDataSetChanged();
													LocalBroadcastManager broadcastManager = LocalBroadcastManager
															.getInstance(context);
													Intent intent = new Intent();
													intent.setAction("com.smartphone.fast.STATUS_CHANGE");
													broadcastManager.sendBroadcast(intent);
													
												}

												

												@Override
												public void executeSystem(
														int sysid) {
												}

												@Override
												public void deleteUserDeviceAfter(
														Device device) {
													
												}
											}).show();
								}
							} else {
								// A device without load status can be adjusted only if its type is
								// in the environment or security controller maps. Even then, type
								// 12 is refused with a toast.
								if (DataUtils.envControllerMap.containsKey(device
										.getType()) || DataUtils.securityControllerMap.containsKey(
										device.getType())) {
									if(device.getType() == 12){
										Toast.makeText(context, "此设备不能调节", Toast.LENGTH_SHORT)
										.show();
									}else{
										//布撤防器
										int armed = device.getArmed();
										// The request body is {"ids":[id]}. An armed value of 0
										// makes the task arm the device; any other value makes it
										// disarm.
										JSONObject jo = new JSONObject(); 
										JSONArray array = new JSONArray();
										try {
											array.put(id);
											jo.put("ids", array);
											new DeviceArmTask(armed == 0).execute(jo);
										} catch (JSONException e) {
											e.printStackTrace();
										}
										
									}
								} else {
									Toast.makeText(context, "此设备不能调节", Toast.LENGTH_SHORT)
											.show();
								}
							}
						}
					} 
					else if (map.getType() == 2) {
						int id = map.getAddress();
						// 系统场景方法
						JSONObject jsonObject = new JSONObject();
						try {
							// The scene id from the entry's address is sent as {"id":id}. A
							// JSONException would leave the object empty, and the task still runs.
							jsonObject.put("id", id);

						} catch (JSONException e) {
							e.printStackTrace();
						}
						new RunSystemSceneTask().execute(
								jsonObject);
						
					} else if (map.getType() == 3) {
						// 自定义场景方法
						int id = map.getAddress();
						JSONObject jsonObject = new JSONObject();
						try {
							jsonObject.put("id", id);

						} catch (JSONException e) {
							e.printStackTrace();
						}
						new RunUserSceneTask().execute(
								jsonObject);

					}
				}
			}
		});
		gridview.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The long press offers deletion for any entry type, whether device or scene.
				AlertDialog.Builder builder = new AlertDialog.Builder(context);
				builder.setMessage("确认删除快捷吗？");
				builder.setTitle("提示");
				
				//得到要删除的快捷id
				deletePosition = position;
				deleteIndex = index;
				
				builder.setPositiveButton("确认",
						new android.content.DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// 远程删除该快捷
								JSONObject jsonObject = new JSONObject();
								
								try {
									// The id of the shortcut entry itself is sent, not its
									// address. deletePosition is read when the user confirms, not
									// when the dialog is built.
									jsonObject.put("id",dtlist.get(deletePosition).getId());
								} catch (JSONException e) {
									e.printStackTrace();
								}
								new DeleteDesktopFavoriteTask().execute(jsonObject);
							}
						});
				builder.setNegativeButton("取消",
						new android.content.DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						});

				builder.create().show();
				// true consumes the long press, so the item click does not also fire for it.
				return true;
			}
			
			});
	}
	
	/**
	 * Builds the shortcut list from the app's desktop list. Device entries (type 1) whose address
	 * resolves to no device through DataUtils.getDeviceById are collected first and then removed
	 * from that same list; scene entries keep their scene id as address. A settings read replaces
	 * the app's list, so the list that the grid and its listeners hold is refilled from it and
	 * handed back to the app; that one is returned. Returns null when getDesktopList() gives null.
	 */
	public List<Desktop> getDeviceGridViewData(){
		//获取desktop表中的数据
		DraviTiaApp app = (DraviTiaApp) FastMenuFragment.this.getActivity().getApplication();
		List<Desktop> deskTopList = app.getSystemSettingRelated().getDesktopList();
		List<Desktop> list = new ArrayList<Desktop>();
		if(deskTopList != null){
			for(int i = 0; i < deskTopList.size(); i++){
				Desktop desktop = deskTopList.get(i);
				// Device entries are checked with DataUtils.getDeviceById. That is a separate
				// lookup from this class's getDeviceById.
				if(desktop.getType() == 1 && DataUtils.getDeviceById(desktop.getAddress(), (DraviTiaApp)context.getApplication()) == null){
					list.add(desktop);
				}
			}
			deskTopList.removeAll(list);
			// If data is the app's list itself, removeAll has already changed it, and clearing it
			// would empty it. Example: on the first call data is null, so the app's list L1 is
			// returned and becomes data. Later, after readSystemSetting installs a new list L2,
			// data (L1) is cleared, filled from L2 and set back as the app's list. From then on,
			// reads return that same instance.
			if (data != null && data != deskTopList) {
				data.clear();
				data.addAll(deskTopList);
				app.getSystemSettingRelated().setDesktopList(data);
				return data;
			}
		}
		//返回整合后的快捷菜单数据
		return deskTopList;
	}
	/**
	 * A linear search by id through the settings' device list. It returns the first match, or null
	 * when the list is null or no id matches.
	 */
	public Device getDeviceById(int id){
		DraviTiaApp app = (DraviTiaApp) context.getApplication();
		List<Device> list = app.getSystemSettingRelated().getDeviceList();
		for (int i = 0; list != null && i < list.size(); i++) {
			Device d = list.get(i);
			if (d.getId() == id) {
				return d;
			}
		}
		return null;
	}
	@Override
	public void onResume(){
		super.onResume();
		// The list is reread each time the fragment resumes. As in initDeviceView, this path only
		// ever shows the empty label and never hides it.
		data = getDeviceGridViewData();
		if(data == null || data.size() == 0){
			noFastsTv.setVisibility(View.VISIBLE);
		}
		fastMenuAdapter.notifyDataSetChanged();
	}
	@Override
	public void onDetach(){
		
		LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(FastMenuFragment.this.getActivity()); 
		broadcastManager.unregisterReceiver(mDeviceStatusReceiver);
		// Nulling these fields is the signal the tasks check, through
		// FastMenuFragment.this.context, before they update the UI.
		topDeviceGridView = null;
		fastMenuAdapter = null;
		rootView = null;
		context = null;
		addFast = null;
		data = null;
		noFastsTv = null;
		
		devicesDao = null;
		
		super.onDetach();
	}
	
	/**
	 * Arms or disarms the devices listed under "ids". The direction is fixed when the task is
	 * constructed.
	 */
	class DeviceArmTask extends AsyncTask<Object, Integer, Boolean>{
		// The task keeps the activity and DAO it was made with, as onDetach drops the fragment's.
		private Activity context = FastMenuFragment.this.context;
		private IDevicesDao devicesDao = FastMenuFragment.this.devicesDao;

		private boolean arm;
		private JSONObject jsonObject;
		public DeviceArmTask(boolean b) {
			arm = b;
		}

		@Override
		protected Boolean doInBackground(Object... params) {
			jsonObject = (JSONObject) params[0];

			if (arm) {
				return devicesDao.arm((DraviTiaApp) context
						.getApplication(), jsonObject);
			} else {
				return devicesDao.disArm((DraviTiaApp) context
						.getApplication(), jsonObject);
			}
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			// onDetach has dropped the context, list and adapter once the screen is left.
			if (FastMenuFragment.this.context == null) {
				return;
			}
			// On success, the device whose id equals the tapped entry's address is looked up in
			// the user device list. Its armed flag and status label are then set to match the
			// direction the task was run with.
			if (result) {
				//修改内存层設備
				Desktop desktop = data.get(selectPosition);
				if(desktop != null){
					DraviTiaApp app = (DraviTiaApp) context
							.getApplication();
					List<Device> deviceList = app.getSystemSettingRelated()
							.getUserDevices();
					if (deviceList != null) {
						Device tempDevice = null;
						for (int i = 0; i < deviceList.size(); i++) {
							// The first user device whose id equals the entry's address is the one
							// changed. If none matches, nothing is changed.
							if(desktop.getAddress() == deviceList.get(i).getId()){
								tempDevice = deviceList.get(i);
								break;
							}
						}
						if(tempDevice != null){
							if (arm) {
								tempDevice.setArmed(1);
								tempDevice.setStatusName(new String[]{"布防"});
							} else {
								tempDevice.setArmed(0);
								tempDevice.setStatusName(new String[]{"撤防"});
							}
						}
					}
				}
				LocalBroadcastManager broadcastManager = LocalBroadcastManager
						.getInstance(context);
				Intent intent = new Intent();
				intent.setAction("com.smartphone.device.STATUS_CHANGE");
			}
			// The grid is redrawn whether the call succeeded or failed.
			fastMenuAdapter.notifyDataSetChanged();
			
		}
		
	}
	
	/**
	 * 更新设备开关状态
	 * 
	 */
	class UpdateDeviceStatusTask extends AsyncTask {
		// The task keeps the activity and DAO it was made with, as onDetach drops the fragment's.
		private Activity context = FastMenuFragment.this.context;
		private IDevicesDao devicesDao = FastMenuFragment.this.devicesDao;
		
		@Override
		protected Object doInBackground(Object... params) {
			// Sends the request built on tap, which carries id, type, load and the wanted status.
			boolean success = devicesDao.UpdateDeviceStatus(
					(DraviTiaApp) context.getApplication(),
					(JSONObject) params[0]);
			// The request JSON is passed on as the result so onPostExecute can read the id and
			// status it sent; null when the update failed, so nothing is changed.
			return success ? (JSONObject) params[0] : null;
		}

		@Override
		protected void onPostExecute(Object result) {
			super.onPostExecute(result);
			// onDetach has dropped the context, list and adapter once the screen is left.
			if (result == null || FastMenuFragment.this.context == null) {
				return;
			}
			
			JSONObject jsonObject = (JSONObject) result;
			try {
				// The id and status are read back from the request that was sent, so they match
				// what the server was asked to do.
				int id = jsonObject.getInt("id");
				int status = jsonObject.getInt("status");
				//更新内存层
				DraviTiaApp app = (DraviTiaApp) context.getApplication();
				List<Device> list = app
						.getSystemSettingRelated().getUserDevices();
				for (int i = 0; i < list.size(); i++) {
					if (list.get(i).getId() == id) {
						Device d = list.get(i);
						// The device's load status becomes a one-element array holding the new
						// status. The status label picks its first text for status 1 and its
						// second for any other value.
						d.setLoadStatus(new int[] { status });
						d.setLoadName(d.getLoadName());

						d.setStatusName(new String[] { status == 1 ? "开"
								: "关" });
						// Removing and re-inserting at the same index keeps the device at its
						// place in the list.
						list.remove(i);
						list.add(i, d);
						break;
					}
				}
				
				// The tapped entry's action is set to the new status before the list is reread and
				// the grid is redrawn.
				Desktop desktop = data.get(selectPosition);
				if(desktop != null){
					desktop.setAction(status);
				}
				data = getDeviceGridViewData();
				fastMenuAdapter.notifyDataSetChanged();
				
				LocalBroadcastManager broadcastManager = LocalBroadcastManager
						.getInstance(context);
				Intent intent = new Intent();
				intent.setAction("com.smartphone.fast.STATUS_CHANGE");
				broadcastManager.sendBroadcast(intent);
			} catch (JSONException e) {
				e.printStackTrace();
			}

		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			
		}

	}
	
	/**
	 * 运行系统场景
	 */
	public class RunSystemSceneTask extends AsyncTask{
		// The task keeps the activity it was made with, as onDetach drops the fragment's.
		private Activity context = FastMenuFragment.this.context;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// cpd is shared by all tasks. Each one reuses it if it exists, and the first one to
			// end dismisses it and sets it to null.
			if (cpd == null) {
				cpd = new CustomerProgressDialog(context, "系统场景运行中......");
			}
			cpd.show();
		}
		
		@Override
		protected void onPostExecute(Object result) {
			super.onPostExecute(result);
			// onDetach has dropped the context, list and adapter once the screen is left.
			if (FastMenuFragment.this.context == null) {
				return;
			}
			// The result is the Boolean from doInBackground. On success, the settings were already
			// reread in the background, so UpdateFastTask(false) rebuilds the list on the main
			// thread without showing its own dialog.
			if((Boolean)result){
				//更新fast
				new UpdateFastTask(false).execute();
				LocalBroadcastManager broadcastManager = LocalBroadcastManager
						.getInstance(context);
				Intent intent = new Intent();
				intent.setAction("com.smartphone.fast.STATUS_CHANGE");
				broadcastManager.sendBroadcast(intent);
				Toast.makeText(context, "系统场景运行成功",
						Toast.LENGTH_SHORT).show();
			}else{
				Toast.makeText(context, "系统场景运行失败",
						Toast.LENGTH_SHORT).show();
			}
			if (cpd != null) {
				cpd.dismiss();
				cpd = null;
			}
		}
		
		@Override
		protected Object doInBackground(Object... params) {
			DraviTiaApp app = (DraviTiaApp)context.getApplication();
			boolean resultFlag = new SceneDaoImpl().runSystemScene(app, (JSONObject)params[0]);
			if(resultFlag){
				// The settings are reread only after the scene ran successfully, so a failure
				// leaves the in-memory settings untouched.
				app.getSystemSettingRelated().readSystemSetting(app);
			}
			return resultFlag;
		}
	}
	
	/**
	 * 删除桌面快捷
	 */
	public class DeleteDesktopFavoriteTask extends AsyncTask{
		// The task keeps the activity it was made with, as onDetach drops the fragment's.
		private Activity context = FastMenuFragment.this.context;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			if (cpd == null) {
				cpd = new CustomerProgressDialog(context, "快捷删除中......");
			}
			cpd.show();
		}
		
		@Override
		protected void onPostExecute(Object result) {
			super.onPostExecute(result);
			// onDetach has dropped the context, list and adapter once the screen is left.
			if (FastMenuFragment.this.context == null) {
				return;
			}
			// deleteIndex chooses the offset added to the pressed position: 1 adds none, 2 adds 3,
			// 3 adds 5, and any other value adds 7. For example, a long press at position 4 with
			// index 1 calls data.remove(4).
			if((Boolean)result){
				//更新列表
				if(deleteIndex == 1 ){
					data.remove(deletePosition);
				}else if(deleteIndex == 2){
					data.remove(deletePosition + 3);
				}else if(deleteIndex == 3){
					data.remove(deletePosition + 5);
				}else{
					data.remove(deletePosition + 7);
				}
				// The entry is removed locally rather than by rereading. Because data is the
				// instance the adapter holds, notifyDataSetChanged is enough to drop the cell.
				fastMenuAdapter.notifyDataSetChanged();
				if(data == null || data.size() == 0){
					noFastsTv.setVisibility(View.VISIBLE);
				}else{
					noFastsTv.setVisibility(View.GONE);
				}
				Toast.makeText(context, "快捷删除成功！", Toast.LENGTH_SHORT).show();
			}else{
				Toast.makeText(context, "快捷删除失败！", Toast.LENGTH_SHORT).show();
			}
			if (cpd != null) {
				cpd.dismiss();
				cpd = null;
			}
		}
		
		@Override
		protected Object doInBackground(Object... params) {
			// The returned Boolean is unboxed in onPostExecute to choose between the success and
			// failure paths.
			return new FavoriteDaoImpl().DeleteDesktopFavorite((DraviTiaApp) context
					.getApplication(), (JSONObject) params[0]);
		}
	}
	
	/**
	 * Follows the same steps as RunSystemSceneTask but calls runUserScene and shows its own
	 * message. It also leaves the shared dialog in the same state: dismissed and null.
	 */
	public class RunUserSceneTask extends AsyncTask{
		// The task keeps the activity it was made with, as onDetach drops the fragment's.
		private Activity context = FastMenuFragment.this.context;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			if (cpd == null) {
				cpd = new CustomerProgressDialog(context, "自定义场景运行中......");
			}
			cpd.show();
		}
		
		@Override
		protected void onPostExecute(Object result) {
			super.onPostExecute(result);
			// onDetach has dropped the context, list and adapter once the screen is left.
			if (FastMenuFragment.this.context == null) {
				return;
			}
			if((Boolean)result){
				//更新fast
				new UpdateFastTask(false).execute();
				LocalBroadcastManager broadcastManager = LocalBroadcastManager
						.getInstance(context);
				Intent intent = new Intent();
				intent.setAction("com.smartphone.fast.STATUS_CHANGE");
				broadcastManager.sendBroadcast(intent);
				Toast.makeText(context, "自定义场景运行成功",
						Toast.LENGTH_SHORT).show();
			}else{
				Toast.makeText(context, "自定义场景运行失败",
						Toast.LENGTH_SHORT).show();
			}
			if (cpd != null) {
				cpd.dismiss();
				cpd = null;
			}
		}
		
		@Override
		protected Object doInBackground(Object... params) {
			DraviTiaApp app = (DraviTiaApp)context.getApplication();
			boolean flag = new SceneDaoImpl().runUserScene(app,
					(JSONObject) params[0]);
			if(flag){
				app.getSystemSettingRelated().readSystemSetting(app);
			}
			return flag;
		}
	}
	/**
	 * Rereads data on the main thread once the (empty) background step is done, unless the page was
	 * left, and updates the empty-state label. The progress dialog is shown only when the
	 * constructor flag is true.
	 */
	public class UpdateFastTask extends AsyncTask{
		/**
		 * This defaults to true, but the constructor always overwrites it. Both scene tasks pass
		 * false.
		 */
		private boolean showProgressDialog = true;
		public UpdateFastTask(boolean b){
			showProgressDialog = b;
		}
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			if(showProgressDialog){
				if (cpd == null) {
					// Unlike the other tasks, this one has no context field of its own, so it uses
					// the fragment's context directly.
					cpd = new CustomerProgressDialog(context, "页面刷新中，请稍后......");
				}

				cpd.show();
			}
			
		}
		
		@Override
		protected void onPostExecute(Object result) {
			super.onPostExecute(result);
			// onDetach has dropped the context, list and adapter once the screen is left.
			if (FastMenuFragment.this.context == null) {
				return;
			}
			//读取desktop表中的数据, on the main thread that draws the grid
			data = getDeviceGridViewData();
			fastMenuAdapter.notifyDataSetChanged();
			
			// The label is set both ways here, unlike in initDeviceView and onResume.
			if(data.size() == 0){
				noFastsTv.setVisibility(View.VISIBLE);
			}else{
				noFastsTv.setVisibility(View.GONE);
			}
			
			// The dialog is dismissed only if this task was the one allowed to show it. When the
			// flag is false, a dialog opened by a caller is left for that caller to dismiss.
			if(showProgressDialog && cpd != null){
				cpd.dismiss();
				cpd = null;
			}
		}
		
		@Override
		protected Object doInBackground(Object... params) {
			return null;
		}
	}

}
