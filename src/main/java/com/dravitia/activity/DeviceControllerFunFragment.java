/*
 * Shows the user's devices one category at a time and lets the user switch them, arm or disarm
 * them, edit them in dialogs, or open fixed screens. splitDeviceType sorts the application's
 * device list into five category lists, getData points mData at one of them, and MyAdapter draws
 * mData as rows. The coverflow selection picks the category, while icon taps start DAO requests on
 * AsyncTasks that update the Device on success and broadcast
 * "com.smartphone.device.STATUS_CHANGE". Dialog edits change the category lists, and
 * updateDeviceList writes them back to the application. The receiver registered in onCreateView
 * rebuilds the lists and is unregistered in onDetach.
 */
package com.dravitia.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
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
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.example.netsdkdemo.DemoMainActivity;
import com.dravitia.R;
import com.dravitia.DraviTiaApp;
import com.dravitia.adapter.FunMenuAdapter;
import com.dravitia.dao.IDevicesDao;
import com.dravitia.dao.impl.DeviceDaoImpl;
import com.dravitia.dialog.CallSceneDialogListener;
import com.dravitia.dialog.CustomerProgressDialog;
import com.dravitia.dialog.DeviceOperateDialog;
import com.dravitia.dialog.DeviceViewDialog;
import com.dravitia.model.Device;
import com.dravitia.utils.DataUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pl.polidea.coverflow.CoverFlow;

public class DeviceControllerFunFragment extends BaseFragment {

	private ListView listView = null;
	private Activity context = null;
	private MyAdapter myadapter = null;
	private IDevicesDao devicesDao;
	/**
	 * Points at one of the five category lists rather than a copy, so removing or adding through a
	 * category list changes what the adapter shows; it is null after onDetach.
	 */
	private List<Device> mData;
	private TextView noDevice = null;
	/**
	 * Index of the selected coverflow item, 0 to 4 for light, eletric, env, security and other,
	 * read by the receiver and dialog callbacks to pick the list to edit.
	 */
	private int selectPosition = 0;
	/**
	 * Handles "com.smartphone.fast.STATUS_CHANGE" by re-sorting the application's devices and
	 * showing the current category again; the fragment's own broadcasts use another action, so
	 * they never reach it.
	 */
	BroadcastReceiver mDeviceStatusReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (mData == null) {
				mData = new ArrayList<Device>();
			}
			// This empties whichever category list mData points at; splitDeviceType then clears
			// and refills all five.
			mData.clear();
			splitDeviceType((DraviTiaApp) getActivity().getApplication());
			mData = getData(selectPosition);
			myadapter.notifyDataSetChanged();
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The activity is kept for dialogs, toasts, broadcasts and the AsyncTasks, which copy it
		// when constructed.
		context = getActivity();
		devicesDao = new DeviceDaoImpl();
		View root = inflater.inflate(R.layout.device_controller_fun, container,
				false);
		CoverFlow coverFlow = (CoverFlow) root.findViewById(R.id.fun_coverflow);
		((MainAct) getActivity()).getSlidingMenu().addIgnoredView(
				coverFlow);
		setupCoverFlow(coverFlow, true);
		// The lists must be filled before getData, since getData returns the list objects
		// themselves; index 0 matches the coverflow's initial selection.
		splitDeviceType((DraviTiaApp) getActivity().getApplication());
		mData = getData(0);
		LocalBroadcastManager localBroadcastManager = LocalBroadcastManager
				.getInstance(getActivity());
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.smartphone.fast.STATUS_CHANGE");
		localBroadcastManager.registerReceiver(mDeviceStatusReceiver,
				intentFilter);
		listView = (ListView) root.findViewById(R.id.listview);
		listView.setItemsCanFocus(false);
		// The adapter reads the mData field on every call, so reassigning mData and calling
		// notifyDataSetChanged is enough to switch rows.
		myadapter = new MyAdapter(getActivity());
		listView.setAdapter(myadapter);

		noDevice = (TextView) root.findViewById(R.id.no_device);
		// Shows the empty-state text instead of the list when the starting category has no
		// devices.
		if (mData.size() == 0) {
			listView.setVisibility(View.GONE);
			noDevice.setVisibility(View.VISIBLE);
		} else {
			listView.setVisibility(View.VISIBLE);
			noDevice.setVisibility(View.GONE);
		}
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int position,
					long arg3) {

				Device d = mData.get(position);
				// Ids 1000001 to 1000003 are fixed entries that open their own screen instead of a
				// device dialog; for example id 1000003 starts InfraredModelUserActivity.
				if (d.getId() == 1000001) {
					Intent intent = new Intent(getActivity(),
							DemoMainActivity.class);
					getActivity().startActivity(intent);
				}else if(d.getId() == 1000002){
					Intent intent = new Intent(getActivity(),
							PMIActivity.class);
					getActivity().startActivity(intent);
				}else if(d.getId() == 1000003){
					Intent intent = new Intent(getActivity(),
							InfraredModelUserActivity.class);
					getActivity().startActivity(intent);
				} else {
					new DeviceViewDialog(context, mData.get(position),
							new CallSceneDialogListener() {

								@Override
								public void updateDevice(Device device) {
									// position indexes mData, which is the list for
									// selectPosition, so remove followed by add at the same index
									// swaps in the edited device and keeps row order; for example
									// position 2 in envList becomes remove(2), add(2, device).
									if (selectPosition == 0) {
										lightList.remove(position);
										lightList.add(position, device);
										mData = lightList;
									} else if (selectPosition == 1) {
										eletricList.remove(position);
										eletricList.add(position, device);
										mData = eletricList;
									} else if (selectPosition == 2) {
										envList.remove(position);
										envList.add(position, device);
										mData = envList;
									} else if (selectPosition == 3) {
										securityList.remove(position);
										securityList.add(position, device);
										mData = securityList;
									} else if (selectPosition == 4) {
										otherList.remove(position);
										otherList.add(position, device);
										mData = otherList;
									}
									// Rebuilds the application's device list from the five lists
									// before the row refresh and the broadcast.
									updateDeviceList();
									myadapter.notifyDataSetChanged();
									Intent intent = new Intent();
									intent.setAction("com.smartphone.device.STATUS_CHANGE");
									LocalBroadcastManager
											.getInstance(context).sendBroadcast(intent);
								}

								@Override
								public void executeSystem(int sytemCode) {
								}

								@Override
								public void deleteUserDeviceAfter(Device device) {
								}
							}).show();
				}
			}

		});

		// Returning true consumes the long press, so the item click listener does not fire
		// afterwards.
		listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> arg0, View arg1,
					int position, long arg3) {
				Device d = mData.get(position);
				// Built-in entries have no operate dialog
				if (d.getId() != 1000001 && d.getId() != 1000002
						&& d.getId() != 1000003) {
					String deviceName = mData.get(position).getName();
					new DeviceOperateDialog(context, deviceName, mData.get(position),
							new CallSceneDialogListener() {

								@Override
								public void updateDevice(Device device) {
									if (selectPosition == 0) {
										lightList.remove(position);
										lightList.add(position, device);
										mData = lightList;
									} else if (selectPosition == 1) {
										eletricList.remove(position);
										eletricList.add(position, device);
										mData = eletricList;
									} else if (selectPosition == 2) {
										envList.remove(position);
										envList.add(position, device);
										mData = envList;
									} else if (selectPosition == 3) {
										securityList.remove(position);
										securityList.add(position, device);
										mData = securityList;
									} else if (selectPosition == 4) {
										otherList.remove(position);
										otherList.add(position, device);
										mData = otherList;
									}
									updateDeviceList();
									myadapter.notifyDataSetChanged();
									Intent intent = new Intent();
									intent.setAction("com.smartphone.device.STATUS_CHANGE");
									LocalBroadcastManager
											.getInstance(context).sendBroadcast(intent);
								}

								@Override
								public void executeSystem(int sytemCode) {
								}

								@Override
								public void deleteUserDeviceAfter(Device device) {
									// Removes the row from the category list by position, then
									// removes the device from the application's list by id; the
									// application list is edited in place instead of being rebuilt
									// through updateDeviceList.
									if (selectPosition == 0) {
										lightList.remove(position);
										mData = lightList;
									} else if (selectPosition == 1) {
										eletricList.remove(position);
										mData = eletricList;
									} else if (selectPosition == 2) {
										envList.remove(position);
										mData = envList;
									} else if (selectPosition == 3) {
										securityList.remove(position);
										mData = securityList;
									} else if (selectPosition == 4) {
										otherList.remove(position);
										mData = otherList;
									}
									
									DraviTiaApp app = (DraviTiaApp) context
											.getApplication();
									List<Device> devices = app
											.getSystemSettingRelated()
											.getUserDevices();
									// Tolerates a null device list and stops at the first matching
									// id, so only one entry is removed.
									for (int i = 0; devices != null
											&& i < devices.size(); i++) {
										if (device.getId() == devices.get(i)
												.getId()) {
											devices.remove(i);
											break;
										}
									}
									myadapter.notifyDataSetChanged();
									Intent intent = new Intent();
									intent.setAction("com.smartphone.device.STATUS_CHANGE");
									LocalBroadcastManager
											.getInstance(context).sendBroadcast(intent);
								}
							}).show();
				}
				return true;
			}
		});
		return root;
	}

	@Override
	public void onDetach() {			
		// Called before super.onDetach, so getActivity() still returns the activity whose
		// LocalBroadcastManager holds the receiver.
		LocalBroadcastManager localBroadcastManager = LocalBroadcastManager
				.getInstance(getActivity());
		// Pairs with the registration in onCreateView; the fields are then cleared, so tasks
		// finishing after this point use the activity, DAO and device they were started with.
		localBroadcastManager.unregisterReceiver(mDeviceStatusReceiver);
		// Cleared fields are why the tasks and the row refresh in their onPostExecute check
		// myadapter for null.
		listView = null;
		myadapter = null;
		mData = null;				
		context = null;								
		noDevice = null;
		devicesDao = null;
		super.onDetach();
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		initViews();
	}

	private void initViews() {
		getView();
	}

	private void setupCoverFlow(CoverFlow coverFlow, boolean reflect) {
		coverFlow.setAdapter(new FunMenuAdapter(getActivity()));
		// Starts on the first category, matching the getData(0) call in onCreateView.
		coverFlow.setSelection(0, true);
		setupListeners(coverFlow);
	}

	/*
	 * 灯光 电器 环境 安防 其他
	 */
	private void setupListeners(CoverFlow coverFlow) {
		// The category changes on selection as the coverflow scrolls; clicking an item does
		// nothing.
		coverFlow.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
			}
		});
		coverFlow.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
					@Override
					public void onItemSelected(AdapterView<?> parent,
							View view, int position, long id) {
						// Switches rows to the newly selected category and records it so later
						// callbacks edit the same list, then toggles the empty-state text.
						mData = getData(position);
						selectPosition = position;
						myadapter.notifyDataSetChanged();
						if (mData.size() == 0) {
							listView.setVisibility(View.GONE);
							noDevice.setVisibility(View.VISIBLE);
						} else {
							listView.setVisibility(View.VISIBLE);
							noDevice.setVisibility(View.GONE);
						}

					}

					@Override
					public void onNothingSelected(AdapterView<?> parent) {
					}
				});
	}

	/**
	 * "close" highlights the close button and any other status highlights the open one; a null
	 * status throws NullPointerException from equals.
	 */
	public void btnStatus(ImageButton closeBtn, ImageButton openBtn,
			String status) {
		if (status.equals("close")) {
			closeBtn.setImageResource(R.drawable.common_close_sel);
			openBtn.setImageResource(R.drawable.common_open_unsel);
		} else {
			closeBtn.setImageResource(R.drawable.common_close_unsel);
			openBtn.setImageResource(R.drawable.common_open_sel);
		}
	}
	
	/**
	 * Rows come straight from mData; getItem and getItemId carry no data, so clicks are resolved
	 * by position.
	 */
	public class MyAdapter extends BaseAdapter {
		private LayoutInflater mInflater;

		@Override
		public int getCount() {		
			
			return mData.size();
		}

		@Override
		public Object getItem(int arg0) {			
			return null;
		}

		@Override
		public long getItemId(int arg0) {			
			return 0;
		}

		public MyAdapter(Context context) {
			mInflater = LayoutInflater.from(context);			
		}
		/**
		 * Inflates a new row on every call and copies the device's values into finals, which the
		 * icon click handler uses as they were at bind time until the next notifyDataSetChanged
		 * rebuilds the row.
		 */
		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			final int closeImg = mData.get(position).getCloseIcon();
			final int openImg = mData.get(position).getOpenIcon();
			final int id = mData.get(position).getId();
			final int type = mData.get(position).getType();
			final int status = mData.get(position).getStatus();
			final int armed = mData.get(position).getArmed();
			View view;
			view = mInflater.inflate(R.layout.fun_listitem2, null);
			// 设备图标
			final ImageView iconIv = (ImageView) view
					.findViewById(R.id.img_icon);
			// 设备名称
			TextView deviceTv = (TextView) view.findViewById(R.id.area);
			deviceTv.setText(mData.get(position).getName());
			// 设备状态
			final TextView statusTv = (TextView) view
					.findViewById(R.id.function);
		
			RelativeLayout layout=(RelativeLayout)view.findViewById(R.id.layout);
			
			// Decides whether the open or closed icon is drawn, from load states, dimmer levels or
			// arm state.
			boolean open = false;
			int[] loadStatus = mData.get(position).getLoadStatus();
			// Devices with loads show either their status names or dimmer levels; environment and
			// security devices without loads show arm state; any other device shows no status
			// text.
			if (loadStatus != null && loadStatus.length > 0) {
				// Status text joins the status names with spaces, and the row counts as on when
				// any load is 1; for example names {"A","B"} with loads {0,1} give "A B " and the
				// open icon.
				if(!DataUtils.changeLightMap.containsKey(type))
				{
				String[] statusNames = mData.get(position).getStatusName();
				String statusText = "";
				int i;
				for (i = 0; i < statusNames.length; i++) {
					statusText += statusNames[i] + " ";
				}
				for (i = 0; i < loadStatus.length; i++) {
					if (loadStatus[i] == 1) {
						open = true;
						break;
					}
				}
				statusTv.setText(statusText);
				}else{
					String statusText = "";
					int i;
					for (i = 0; i < loadStatus.length; i++) {
						statusText += loadStatus[i] + "% ";
					}
					for (i = 0; i < loadStatus.length; i++) {
						if (loadStatus[i] > 0) {
							open = true;
							break;
						}
					}
					statusTv.setText(statusText);
				}
			} else if (DataUtils.envControllerMap.containsKey(type)
					|| DataUtils.securityControllerMap.containsKey(type)) {
				// The fixed entry 1000001 always shows as on; an armed device shows the open icon
				// only when its status is 1, and an unarmed one always shows closed.
				if (id == 1000001) {
					open = true;
					statusTv.setText("正常");
				}else if (armed == 1) {
					statusTv.setText("布防");
					if (status == 1) {
						open = true;
					} else {
						open = false;
					}
				} else {
					open = false;
					statusTv.setText("撤防");
				}
			} else {
				statusTv.setText("");
			}
			if (open) {
				iconIv.setImageResource(openImg);
				// The tag stores the shown icon and the id joined by "-", for example openImg 7
				// and id 5 give "7-5"; the click handler reads the part before "-" to tell the
				// current state.
				iconIv.setTag(openImg + "-" + id);
			} else {
				iconIv.setImageResource(closeImg);
				iconIv.setTag(closeImg + "-" + id);
			}
			// 设备区域
			TextView locationTv = (TextView) view.findViewById(R.id.location);
			locationTv.setText(DataUtils.getRegion(mData.get(position).getRegion(),
					(DraviTiaApp) context.getApplication()).getName());
		
			iconIv.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {				

					// A tag holding openImg means the row is on and this branch turns it off,
					// otherwise the else branch turns it on; if openImg equals closeImg every tap
					// takes this branch.
					if (v.getTag().toString().split("-")[0].equals(openImg+"")) {
                          
						// The tag flips before the request is sent, so a second tap before the
						// task ends goes the opposite way.
						iconIv.setTag(closeImg + "-" + id);
						// A dimmer is set to 0 locally and sent with load 1 when it has a single
						// load, else 0; for example a single-channel dimmer sends id, type, load 1
						// and status 0.
						if(DataUtils.changeLightMap.containsKey(type))
						{
							statusTv.setText("0%");
							loadStatus[0]=0;
							JSONObject jo = new JSONObject();
							try {
								jo.put("id", id);
								jo.put("type", type);
								jo.put("load", (loadStatus==null||loadStatus.length==1)?1:0);
								jo.put("status", (loadStatus==null)? 0:loadStatus[0]);							
								new UpdateDeviceStatusTask().execute(jo,mData.get(position));
							} catch (JSONException e) {
								
								e.printStackTrace();
							}
					
						}else
						{
					       String tempStatus = "";
					       // For environment and security devices the request depends only on
					       // armed: armed devices are disarmed and unarmed ones armed, in both the
					       // off and on branches.
					       if (DataUtils.envControllerMap.containsKey(type)|| DataUtils.securityControllerMap.containsKey(type)) {
							// Type 12 only shows a toast and sends nothing.
							if (type == 12) {
								statusTv.getText().toString();
								Toast.makeText(context, "此设备不能调节", Toast.LENGTH_SHORT)
								.show();
							} else if (armed == 1){
								JSONObject jo = new JSONObject();
								JSONArray array = new JSONArray();
								try {
									array.put(id);
									jo.put("ids", array);
									new DeviceArmTask(false).execute(jo,mData.get(position));
								} catch (JSONException e) {
									e.printStackTrace();
								}
								
								
							}else{
								// The icon is set back to open here when status is 1, and
								// DeviceArmTask refreshes the rows when it finishes.
								if (status == 1) {
									iconIv.setImageResource(openImg);
									iconIv.setTag(openImg + "-" + id);
								} 
								JSONObject jo = new JSONObject();
								JSONArray array = new JSONArray();
							    try {
									array.put(id);
									jo.put("ids", array);
									new DeviceArmTask(true).execute(jo,mData.get(position));
								} catch (JSONException e) {
									e.printStackTrace();
								}
							    
						}		
						} else {	
							// Every load is set to 0 locally with one off label per load, and a
							// key press is sent with key equal to the load count plus one, so
							// three loads send key 4; the on branch sends the same key.
							if (loadStatus != null && loadStatus.length > 0) {
								for (int i = 0; loadStatus!=null && i < loadStatus.length; i++) {
									tempStatus += "关  ";
									loadStatus[i] = 0;
								}
								statusTv.setText(tempStatus);
								iconIv.setImageResource(closeImg);
								JSONObject jo = new JSONObject();
								try {
									jo.put("id", id);
									jo.put("key", loadStatus.length + 1);
									new keyPressTask().execute(jo);
								} catch (JSONException e) {
									e.printStackTrace();
								}
							} else {
								// A device without loads cannot be switched from here and only
								// shows a toast.
								Toast.makeText(context, "此设备不能调节",
										Toast.LENGTH_SHORT).show();
							}
						}
					}
					} else {
						iconIv.setTag(openImg + "-" + id);
						if(DataUtils.changeLightMap.containsKey(type))
						{
							// The on branch mirrors the off branch, setting the dimmer to 100 and
							// sending status 100.
							statusTv.setText("100%");
							loadStatus[0]=100;
							JSONObject jo = new JSONObject();
							try {
								jo.put("id", id);
								jo.put("type", type);
								jo.put("load", (loadStatus==null||loadStatus.length==1)?1:0);
								jo.put("status", (loadStatus==null)? 1:loadStatus[0]);
								new UpdateDeviceStatusTask().execute(jo,mData.get(position));
							} catch (JSONException e) {
								
								e.printStackTrace();
							}
					
						}else
						{
						 String tempStatus = "";
					       if (DataUtils.envControllerMap.containsKey(type)|| DataUtils.securityControllerMap.containsKey(type)) {
							if (type == 12) {
								statusTv.getText().toString();
								Toast.makeText(context, "此设备不能调节", Toast.LENGTH_SHORT)
								.show();
							} else if (armed == 1){
								// An armed device is shown open at once, before the disarm request
								// returns.
								iconIv.setImageResource(openImg);
								iconIv.setTag(openImg + "-" + id);
								JSONObject jo = new JSONObject();
								JSONArray array = new JSONArray();
								try {
									array.put(id);
									jo.put("ids", array);
									new DeviceArmTask(false).execute(jo,mData.get(position));
								} catch (JSONException e) {
									e.printStackTrace();
								}
								
								
							}else{
								JSONObject jo = new JSONObject();
								JSONArray array = new JSONArray();
							    try {
									array.put(id);
									jo.put("ids", array);
									new DeviceArmTask(true).execute(jo,mData.get(position));
								} catch (JSONException e) {
									e.printStackTrace();
								}
						
						}		
						} else {	
							// Every load is set to 1 locally with one on label per load, and the
							// same key, load count plus one, is sent as in the off branch.
							if (loadStatus != null && loadStatus.length > 0) {
								for (int i = 0; loadStatus!=null && i < loadStatus.length; i++) {
									tempStatus += "开  ";
									loadStatus[i] = 1;
								}
								statusTv.setText(tempStatus);
								iconIv.setImageResource(openImg);
								JSONObject jo = new JSONObject();
								try {
									jo.put("id", id);
									jo.put("key", loadStatus.length + 1);
									new keyPressTask().execute(jo);
								} catch (JSONException e) {
									e.printStackTrace();
								}
							} else {
								Toast.makeText(context, "此设备不能调节",
										Toast.LENGTH_SHORT).show();
							}
						}
					}
					}

				}

			});
			return view;
		}
	}

	/**
	 * Sends a key press in the background; the row was already changed locally, so success only
	 * broadcasts the device status change.
	 */
	class keyPressTask extends AsyncTask {
		// The task keeps the activity and DAO it was made with, as onDetach drops the fragment's.
		private Activity context = DeviceControllerFunFragment.this.context;
		private IDevicesDao devicesDao = DeviceControllerFunFragment.this.devicesDao;

		@Override
		protected Object doInBackground(Object... arg0) {
			return devicesDao.keyPress((DraviTiaApp) context
					.getApplication(), (JSONObject) arg0[0]);
		}

		@Override
		protected void onPostExecute(Object o) {
			super.onPostExecute(o);
			// The cast and unboxing need the DAO to return a non-null Boolean.
			if ((Boolean) o) {
				Intent intent = new Intent();
				intent.setAction("com.smartphone.device.STATUS_CHANGE");
				LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
			}
		}
	}

	/**
	 * Arguments are the JSON payload and the Device of the row, in that order.
	 */
	class UpdateDeviceStatusTask extends AsyncTask {     
		/**
		 * Both fields are set in doInBackground and read in onPostExecute, which AsyncTask runs
		 * afterwards on the main thread.
		 */
		private JSONObject jsonObject;
		private Device device;
		// The task keeps the activity and DAO it was made with, as onDetach drops the fragment's.
		private Activity context = DeviceControllerFunFragment.this.context;
		private IDevicesDao devicesDao = DeviceControllerFunFragment.this.devicesDao;
		@Override
		protected Object doInBackground(Object... arg0) {
			this.jsonObject = (JSONObject)arg0[0];
			this.device = (Device)arg0[1];
			return devicesDao.UpdateDeviceStatus((DraviTiaApp) context
					.getApplication(), (JSONObject) arg0[0]);
		}

		@Override
		protected void onPostExecute(Object o) {
			super.onPostExecute(o);
			// device is the one whose icon was tapped, whatever category is selected when the task
			// ends.
			if ((Boolean) o) {
			
				if (device != null) {
					// optInt gives 0 when "status" is missing, which counts as off.
					int loadStatus = jsonObject.optInt("status");
					
					 // A dimmer's status name becomes its level, such as "60%"; other devices get
					 // every load set to the sent value and an off label for 0 or an on label for
					 // any other value.
					 if(DataUtils.changeLightMap.containsKey(device.getType())){
	                       String[] loadStatusName = {loadStatus+"%"};
	                       device.setStatusName(loadStatusName);
					 }else
					 {
						int[] status = device.getLoadStatus();
						if (status != null && status.length > 0) {
							String[] sname = new String[status.length];
							for (int j = 0; j < status.length; j++) {
								if (loadStatus == 0) {
									sname[j] = "关";
								} else {
									sname[j] = "开";
								}
								status[j] = loadStatus;
							}
							device.setStatusName(sname);
							device.setLoadStatus(status);
							
						}
				}
					if (myadapter != null) myadapter.notifyDataSetChanged();
					
			}
				// Broadcast on success even when no device was passed.
				Intent intent = new Intent();
				intent.setAction("com.smartphone.device.STATUS_CHANGE");
				LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
			}
		}
	}

	/**
	 * Arguments are the JSON payload with an "ids" array and the Device of the row, in that order.
	 */
	class DeviceArmTask extends AsyncTask<Object, Integer, Boolean> {

		private boolean arm;
		private JSONObject jsonObject;
		private Device device;
		// The task keeps the activity and DAO it was made with, as onDetach drops the fragment's.
		private Activity context = DeviceControllerFunFragment.this.context;
		private IDevicesDao devicesDao = DeviceControllerFunFragment.this.devicesDao;
		/**
		 * true makes the task arm the ids in the payload, false disarms them.
		 */
		public DeviceArmTask(boolean b) {
			this.arm = b;
		}

		@Override
		protected Boolean doInBackground(Object... params) {
			this.jsonObject = (JSONObject) params[0];
			this.device = (Device)params[1];
			// arm true arms the ids, false disarms them; success updates the armed flag and status
			// name of the device.
			return (arm) ? devicesDao.arm((DraviTiaApp) context
					.getApplication(), jsonObject)
					: devicesDao.disArm((DraviTiaApp) context
							.getApplication(), jsonObject);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected void onPostExecute(Boolean aBoolean) {
			super.onPostExecute(aBoolean);
			if (aBoolean) {				
				if (device != null) {
					if (arm) {
						// Only the armed flag and the single status name change; the device's
						// status value stays as it was.
						device.setArmed(1);
						device.setStatusName(new String[] { "布防" });
					} else {
						device.setArmed(0);
						device.setStatusName(new String[] { "撤防" });
					}
				}
				Intent intent = new Intent();
				intent.setAction("com.smartphone.device.STATUS_CHANGE");
				LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
			}
			// Runs even on failure so rows are rebuilt from the device data, replacing the icon
			// the click already changed, unless the fragment has left its activity.
			if (myadapter != null) myadapter.notifyDataSetChanged();
		}
	}

	/**
	 * Rereads the system settings in the background behind a progress dialog, then sorts the
	 * devices again and redraws the current category.
	 */
	class ReLoadSystemSetting extends AsyncTask<String, Integer, Boolean> {

		@Override
		protected Boolean doInBackground(String... params) {
			DraviTiaApp application = (DraviTiaApp) getActivity()
					.getApplication();
			application.getSystemSettingRelated().readSystemSetting(application);
			return true;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			Log.d("DeviceControllerFunFragment", "开始重读系统配置");
			// Kept in the cpd field so onPostExecute can dismiss it.
			cpd = new CustomerProgressDialog(context, "设备更新...");
		}

		@Override
		protected void onPostExecute(Boolean aBoolean) {
			super.onPostExecute(aBoolean);
			Log.d("DeviceControllerFunFragment", "重读完成");
			cpd.dismiss();
			splitDeviceType((DraviTiaApp) getActivity().getApplication());
			mData = getData(selectPosition);
			myadapter.notifyDataSetChanged();
		}
	}

	// 灯光
	private List<Device> lightList = new ArrayList<Device>();
	// 电气
	private List<Device> eletricList = new ArrayList<Device>();
	// 环境
	private List<Device> envList = new ArrayList<Device>();
	// 安防
	private List<Device> securityList = new ArrayList<Device>();
	// 其他
	private List<Device> otherList = new ArrayList<Device>();

	/**
	 * Progress dialog of ReLoadSystemSetting, set in onPreExecute and dismissed in onPostExecute.
	 */
	private CustomerProgressDialog cpd = null;

	/*
	 * 灯光 电器 环境 安防 其他
	 */
	// 根据设备类型分割显示不同的view
	public void splitDeviceType(DraviTiaApp app) {
		// Clearing first keeps repeated calls from adding devices twice, and mData keeps pointing
		// at the same list objects.
		lightList.clear();
		eletricList.clear();
		envList.clear();
		securityList.clear();
		otherList.clear();
		// Unlike the delete callback, this loop needs a non-null device list.
		List<Device> deviceList = app.getSystemSettingRelated().getUserDevices();

		// Each device goes into at most one list; a device whose category is none of the five is
		// not shown, and it is left out when updateDeviceList rebuilds the application list.
		for (int i = 0; i < deviceList.size(); i++) {
			Device device = deviceList.get(i);
			if (DataUtils.deviceType(device.getType()) == DataUtils.LIGHT_CONTROLL) {
				lightList.add(device);
			} else if (DataUtils.deviceType(device.getType()) == DataUtils.ELETRIC_CONTROLL) {
				eletricList.add(device);
			} else if (DataUtils.deviceType(device.getType()) == DataUtils.ENV_CONTROLL) {
				envList.add(device);
			} else if (DataUtils.deviceType(device.getType()) == DataUtils.SERCURITY_CONTROLL) {
				securityList.add(device);
			} else if (DataUtils.deviceType(device.getType()) == DataUtils.OTHER) {
				otherList.add(device);
			}
		}

	}

	/*
	 * 灯光 电器 环境 安防 其他
	 */
	private List<Device> getData(int item) {
		// Indexes 0 to 4 return the category list itself; any other index returns a new empty list
		// tied to no category.
		return (item == 0 ? lightList : (item == 1 ? eletricList
				: (item == 2 ? envList : (item == 3 ? securityList
						: (item == 4 ? otherList : new ArrayList<Device>())))));
	}

	// 更新设备缓存
	public void updateDeviceList() {
		DraviTiaApp app = (DraviTiaApp) context.getApplication();
		// The new list holds the same Device objects, ordered light, eletric, env, security,
		// other, so the application list follows category order after an edit.
		List<Device> deviceList = new ArrayList<Device>();
		deviceList.addAll(lightList);
		deviceList.addAll(eletricList);
		deviceList.addAll(envList);
		deviceList.addAll(securityList);
		deviceList.addAll(otherList);
		app.getSystemSettingRelated().setUserDevices(deviceList);
	}
}
