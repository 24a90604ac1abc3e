/*
 * Shows the user's devices one region at a time: a cover flow of regions chooses which device list
 * the ListView below it shows. splitDeviceArea groups the application's user devices into
 * areaDeviceList by region id. getData maps the cover-flow position through regionIds to one of
 * those lists, which becomes mData and is read by MyAdapter. Dialogs opened from rows edit or
 * delete devices in the selected list, and updateDeviceList writes the flattened map back to the
 * application. Tapping a row icon starts one of three AsyncTasks (arm or disarm, status update,
 * key press); each calls the DAO off the main thread and, on success, sends a local status-change
 * broadcast.
 */
package com.dravitia.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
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
import com.dravitia.adapter.AreaMenuAdapter;
import com.dravitia.dao.IDevicesDao;
import com.dravitia.dao.impl.DeviceDaoImpl;
import com.dravitia.dialog.CallSceneDialogListener;
import com.dravitia.dialog.CustomerProgressDialog;
import com.dravitia.dialog.DeviceOperateDialog;
import com.dravitia.dialog.DeviceViewDialog;
import com.dravitia.model.Device;
import com.dravitia.model.Region;
import com.dravitia.utils.DataUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pl.polidea.coverflow.CoverFlow;

@SuppressLint("ResourceAsColor")
public class DeviceControllerAreaFragment extends BaseFragment {
	private ListView listView = null;
	private Activity context = null;
	private MyAdapter myadapter = null;
	/**
	 * The list shown now, one value of areaDeviceList and not a copy, so edits to it also change
	 * the map; it is null when the selected region id has no key in the map.
	 */
	private List<Device> mData;
	/**
	 * Cover-flow position to region id; empty until setupCoverFlow fills it from AreaMenuAdapter,
	 * so any getData call before then throws.
	 */
	private int[] regionIds = new int[]{};
	private TextView noDevice = null;
	/**
	 * Cover-flow position of the region now shown, used by the dialog callbacks and the receiver
	 * to find the current list.
	 */
	private int selectPosition = 0;

	/**
	 * Rebuilds every region list from the application data and reloads the selected region; it
	 * does not switch between the list and the empty-device text.
	 */
	BroadcastReceiver mDeviceStatusReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			splitDeviceArea( (DraviTiaApp)getActivity().getApplication());
			mData=getData(selectPosition);
			myadapter.notifyDataSetChanged();

		}
	};
	private CustomerProgressDialog cpd = null;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {

		// Kept in a field because the adapter, the dialogs and the tasks all take their
		// Application from it.
		context = getActivity();
		devicesDao=new DeviceDaoImpl();
		View rootView = inflater.inflate(
				R.layout.device_controller_area, container, false);
		CoverFlow cf = (CoverFlow)rootView.findViewById(R.id.fun_coverflow);
		((MainAct) getActivity()).getSlidingMenu().addIgnoredView(cf);
		// Must run before getData(0) below, because it fills regionIds.
		setupCoverFlow(cf,true);

		splitDeviceArea( (DraviTiaApp)context.getApplication());//分区处理, 并将不在分区的设备放在-1的地方
		// Position 0 is the cover flow's first item, the same one setupCoverFlow selects.
		mData=getData(0);

		// This registration is undone in onDetach; the receiver listens only for the "fast"
		// action, not the "device" action sent elsewhere in this class.
		LocalBroadcastManager broadcastManager = LocalBroadcastManager
				.getInstance(getActivity());
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.smartphone.fast.STATUS_CHANGE");
		broadcastManager.registerReceiver(mDeviceStatusReceiver, intentFilter);

		listView = (ListView) rootView.findViewById(R.id.listview);
		listView.setItemsCanFocus(false);
		myadapter = new MyAdapter(getActivity());
		listView.setAdapter(myadapter);

		noDevice = (TextView) rootView.findViewById(R.id.no_device);

		// A null mData falls into the else branch, so the list stays visible and getCount reports
		// 0 rows.
		if (mData != null && mData.size() == 0) {
			listView.setVisibility(View.GONE);
			noDevice.setVisibility(View.VISIBLE);
		} else {
			listView.setVisibility(View.VISIBLE);
			noDevice.setVisibility(View.GONE);
		}
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, final int position,
									long arg3) {
				// Rows are read from mData directly, as MyAdapter.getItem always returns null.
				Device d=mData.get(position);
				// These three fixed ids open their own activities instead of the device dialog.
				if(d.getId()==1000001){
					Intent intent = new Intent(getActivity(),
							DemoMainActivity.class);
					getActivity().startActivity(intent);
				}else if(d.getId()==1000002){
					Intent intent = new Intent(getActivity(),
							PMIActivity.class);
					getActivity().startActivity(intent);
				}else if(d.getId()==1000003){
					Intent intent = new Intent(getActivity(),
							InfraredModelUserActivity.class);
					getActivity().startActivity(intent);
				}else{
					DeviceViewDialog vd=new DeviceViewDialog(context,mData.get(position),new CallSceneDialogListener() {
						@Override
						public void executeSystem(int turns) {
						}
						@Override
						public void updateDevice(Device d) {
							// Replaces the device at the clicked row with the edited one; remove
							// then add at the same index keeps the row order, and position is the
							// one captured when the dialog opened.
							List<Device> dlist=areaDeviceList.get(regionIds[selectPosition]);
							dlist.remove(position);
							dlist.add(position, d);
							areaDeviceList.put(regionIds[selectPosition], dlist);
							mData=dlist;
							// Copies every region list back into the application, so the edit
							// outlives the next splitDeviceArea.
							updateDeviceList();
							myadapter.notifyDataSetChanged();
							LocalBroadcastManager broadcastManager = LocalBroadcastManager
									.getInstance(context);
							Intent intent1 = new Intent();
							intent1.setAction("com.smartphone.device.STATUS_CHANGE");
							broadcastManager.sendBroadcast(intent1);


						}
						@Override
						public void deleteUserDeviceAfter(Device d) {
						}
					});
					vd.show();
				}
			}


		});

		listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> arg0, View arg1,
										   final int position, long arg3) {
					Device d=mData.get(position);
					// The three fixed-id entries get no menu, but the long click is still consumed
					// by the return below.
					if(d.getId()==1000001||d.getId()==1000002||d.getId()==1000003){

					}else{
				String deviceName = mData.get(position).getName();
				DeviceOperateDialog operateDialog = new DeviceOperateDialog(context,
						deviceName, mData.get(position),
						new CallSceneDialogListener() {
							@Override
							public void executeSystem(int turns) {
							}

							@Override
							public void updateDevice(Device d) {
								List<Device> dlist=areaDeviceList.get(regionIds[selectPosition]);
								dlist.remove(position);
								dlist.add(position, d);
								areaDeviceList.put(regionIds[selectPosition], dlist);
								mData=dlist;
								updateDeviceList();
								myadapter.notifyDataSetChanged();
								LocalBroadcastManager broadcastManager = LocalBroadcastManager
										.getInstance(context);
								Intent intent1 = new Intent();
								intent1.setAction("com.smartphone.device.STATUS_CHANGE");
								broadcastManager.sendBroadcast(intent1);


							}
							@Override
							public void deleteUserDeviceAfter(Device d) {
								// Removes the row from the region list, then the first user device
								// with the same id from the application list; updateDeviceList is
								// not called here.
								List<Device> dlist=areaDeviceList.get(regionIds[selectPosition]);
								dlist.remove(position);
								areaDeviceList.put(regionIds[selectPosition], dlist);
								mData=dlist;
								List<Device> list1 = ((DraviTiaApp) context
										.getApplication()).getSystemSettingRelated()
										.getUserDevices();
								for (int i = 0; list1 != null && i < list1.size(); i++) {
									if (d.getId() == list1.get(i).getId()) {
										list1.remove(i);
										break;
									}
								}

								myadapter.notifyDataSetChanged();
								LocalBroadcastManager broadcastManager = LocalBroadcastManager
										.getInstance(context);
								Intent intent1 = new Intent();
								intent1.setAction("com.smartphone.device.STATUS_CHANGE");
								broadcastManager.sendBroadcast(intent1);

							}
						});
				operateDialog.show();
					}
				// Returning true consumes the long click, so no item click follows it.
				return true;
			}

		});

		return rootView;
	}
	@Override
	public void onDetach() {
		// Drops the receiver and view references; tasks still running keep their own context and
		// DAO.
		LocalBroadcastManager broadcastManager = LocalBroadcastManager
				.getInstance(getActivity());
		broadcastManager.unregisterReceiver(mDeviceStatusReceiver);

		listView = null;
		myadapter = null;
		mData = null;
		context = null;
		noDevice = null;
		devicesDao=null;

		super.onDetach();

	}


	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		initViews();
	}

	private void initViews(){
		getView();
	}
	/**
	 * regionIds must come from the same adapter the cover flow shows, so that a position means the
	 * same region in both.
	 */
	private void setupCoverFlow(CoverFlow mCoverFlow,boolean reflect) {
		AreaMenuAdapter areaMenuAdapter=new AreaMenuAdapter(getActivity());
		regionIds=areaMenuAdapter.getRegionId();
		mCoverFlow.setAdapter(areaMenuAdapter);
		mCoverFlow.setSelection(0, true);
		setupListeners(mCoverFlow);
	}
	private void setupListeners(CoverFlow mCoverFlow) {
		mCoverFlow.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, final View view, int position,
									long id) {
			}
		});
		mCoverFlow.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position,
									   long id) {
				// If the region id has no entry, mData becomes null and the size check below
				// throws.
				mData=getData(position);//mData刷新
				// Stored after loading so the dialog callbacks and the receiver use the same
				// region.
				selectPosition=position;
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
	 * Reads rows straight from the fragment's mData, so replacing mData and calling
	 * notifyDataSetChanged is all a refresh needs.
	 */
	public class MyAdapter extends BaseAdapter {
		private LayoutInflater mInflater;

		@Override
		public int getCount() {
			return mData != null ? mData.size() : 0;
		}

		@Override
		public Object getItem(int position) {
			// Callers use mData.get(position) instead.
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		public MyAdapter(Context context) {
			this.mInflater = LayoutInflater.from(context);
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			// These values are captured when the row is bound; the icon listener uses them, not
			// the Device's state at click time.
			int closeImg = mData.get(position).getCloseIcon();
			int openImg = mData.get(position).getOpenIcon();
			final int id = mData.get(position).getId();
			final int type = mData.get(position).getType();
			final int status = mData.get(position).getStatus();
			final int armed = mData.get(position).getArmed();
			// A new row is inflated for every call and convertView is not reused.
			View view = mInflater.inflate(R.layout.fun_listitem2, null);

			final ImageView iconIv = (ImageView) view.findViewById(R.id.img_icon);
			final TextView deviceTv = (TextView) view.findViewById(R.id.area);
			deviceTv.setText(mData.get(position).getName());
			final TextView statusTv = (TextView) view.findViewById(R.id.function);

			RelativeLayout layout = (RelativeLayout) view.findViewById(R.id.layout);

			boolean open = false;
			// Example: loads {0, 50} mark the icon open because 50 is above 0; loads {0, 0} leave
			// it closed.
			final int[] loadStatus = mData.get(position).getLoadStatus();
			// Devices with loads show their status names joined with a trailing space, for example
			// {"A","B"} becomes "A B ". The icon is open if any load is above 0.
			if (loadStatus != null && loadStatus.length > 0) {
				String[] statusNames = mData.get(position).getStatusName();
				String statusText = "";
				for (int i = 0; i < statusNames.length; i++) {
					statusText += statusNames[i] + " ";
				}
				for (int i = 0; i < loadStatus.length; i++) {
					if(loadStatus[i]>0){
						open = true;
						break;
					}
				}
				statusTv.setText(statusText);
			} else if (DataUtils.envControllerMap.containsKey(type)||DataUtils.securityControllerMap.containsKey(type)) {
				// Entry 1000001 always shows open with the 正常 label; an armed device shows open
				// only while its status is 1, and a disarmed one is always closed.
				if(id==1000001){
					open=true;
					statusTv.setText("正常");
				}
				else if(armed==1){
					statusTv.setText("布防");
					if (status == 1) {
						open = true;
					} else {
						open = false;
					}
				}else{
					open=false;
					statusTv.setText("撤防");
				}

			} else {
				statusTv.setText("");
			}



			// The tag "<icon>-<id>" is what the click listener reads to tell which state the icon
			// shows.
			if (open) {
				iconIv.setImageResource(openImg);
				iconIv.setTag(openImg + "-" + id);
			} else {
				iconIv.setImageResource(closeImg);
				iconIv.setTag(closeImg + "-" + id);
			}


			final TextView locationTv = (TextView) view.findViewById(R.id.location);

			// The location label is the name of the region DataUtils finds for the device's region
			// id.
			locationTv.setText(DataUtils.getRegion(
					mData.get(position).getRegion(), (DraviTiaApp) context.getApplication()).getName());


			// Each branch flips the tag first, so a second tap takes the opposite path even before
			// the task finishes.
			iconIv.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// The tag holds "<icon>-<id>"; an open icon means the device is switched off now
					if (v.getTag().toString().split("-")[0].equals(String.valueOf(openImg))) {
						iconIv.setTag(closeImg + "-" + id);
						if(DataUtils.changeLightMap.containsKey(type)){
							statusTv.setText("0%");
							// A dimmable light is switched off by sending status 0 through
							// UpdateDeviceStatusTask.
							loadStatus[0]=0;
							JSONObject jo=new JSONObject();
							try {
								jo.put("id", id);
								jo.put("type", type);
								// "load" is 1 for a single-load device and 0 when it has several
								// loads.
								jo.put("load", loadStatus == null ? 1 : (loadStatus.length == 1?1:0));
								jo.put("status", loadStatus == null ? 0 : loadStatus[0]);
								new UpdateDeviceStatusTask().execute(jo,mData.get(position));
							} catch (JSONException e) {
								e.printStackTrace();
							}

						}else{
						String tempStatus = "";
						if (DataUtils.envControllerMap.containsKey(type)||DataUtils.securityControllerMap.containsKey(type)) {
							// Type 12 cannot be switched from here; only a toast is shown.
							if(type==12){
								String sp=statusTv.getText().toString();
								Toast.makeText(context, "此设备不能调节",
										Toast.LENGTH_SHORT).show();
							}else if(armed==1){
								// An armed device whose icon shows open is disarmed.
								JSONObject jo2=new JSONObject();
								JSONArray array=new JSONArray();
								try {
									array.put(id);
									jo2.put("ids", array);
									new DeviceArmTask(false).execute(jo2,mData.get(position));
								} catch (JSONException e) {
									e.printStackTrace();
								}
							}else{
								// Otherwise the device is armed; with status 1 the open icon is
								// set before the task runs.
								if(status==1){
									iconIv.setImageResource(openImg);
									iconIv.setTag(openImg + "-" + id);
								}
								JSONObject jo2=new JSONObject();
								JSONArray array=new JSONArray();
								try {
									array.put(id);
									jo2.put("ids", array);
									new DeviceArmTask(true).execute(jo2,mData.get(position));
								} catch (JSONException e) {
									e.printStackTrace();
								}
							}
						}
						else if (loadStatus != null && loadStatus.length > 0) {
							// Every load is marked off locally, one "关" per load, before the key
							// press is sent.
							for (int i = 0; loadStatus != null && i < loadStatus.length; i++) {
								tempStatus += "关  ";
								loadStatus[i] = 0;
							}
							statusTv.setText(tempStatus);
							iconIv.setImageResource(closeImg);
							JSONObject jo = new JSONObject();
							try {
								jo.put("id", id);
								// The key is the load count plus one, for example 3 for a two-load
								// device; the switch-on path sends the same key.
								jo.put("key", loadStatus.length + 1);
								new keyPressTask().execute(jo);
							} catch (JSONException e) {
								e.printStackTrace();
							}

						}else{
							Toast.makeText(context, "此设备不能调节",
									Toast.LENGTH_SHORT).show();
						}
						}
					} else {
						// Switch-on path: the icon showed the closed image.
						iconIv.setTag(openImg + "-" + id);
						if(DataUtils.changeLightMap.containsKey(type)){
							statusTv.setText("100%");
							// A dimmable light is switched on at 100, so the task sends status
							// 100.
							loadStatus[0]=100;
							JSONObject jo=new JSONObject();
							try {
								jo.put("id", id);
								jo.put("type", type);
								jo.put("load", loadStatus == null ? 1 : (loadStatus.length == 1?1:0));
								jo.put("status", loadStatus == null ? 1 : loadStatus[0]);
								new UpdateDeviceStatusTask().execute(jo,mData.get(position));
							} catch (JSONException e) {
								e.printStackTrace();
							}

						}else {
							String tempStatus = "";
							if (DataUtils.envControllerMap.containsKey(type)||DataUtils.securityControllerMap.containsKey(type)) {
								if(type==12){
									String sp=statusTv.getText().toString();
									Toast.makeText(context, "此设备不能调节",
											Toast.LENGTH_SHORT).show();
								}else if(armed==1){
									// For an armed device the open icon is set at once and the
									// disarm task follows.
									iconIv.setImageResource(openImg);
									iconIv.setTag(openImg + "-" + id);
									JSONObject jo2=new JSONObject();
									JSONArray array=new JSONArray();
									try {
										array.put(id);
										jo2.put("ids", array);
										new DeviceArmTask(false).execute(jo2,mData.get(position));
									} catch (JSONException e) {
										e.printStackTrace();
									}
								}else{
									JSONObject jo2=new JSONObject();
									JSONArray array=new JSONArray();
									try {
										array.put(id);
										jo2.put("ids", array);
										new DeviceArmTask(true).execute(jo2,mData.get(position));
									} catch (JSONException e) {
										e.printStackTrace();
									}
								}
							}
							else if (loadStatus != null && loadStatus.length > 0) {

								// Every load is marked on locally, one "开" per load.
								for (int i = 0; loadStatus != null && i < loadStatus.length; i++) {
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
			});

			return view;
		}

	}

	/**
	 * "close" highlights the close button; any other value highlights the open button, and a null
	 * status throws.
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

	private List<Device> getData(int item) {
		System.out.println(regionIds[item]);
		// Returns null when regionIds[item] has no key in the map, and throws when item is outside
		// regionIds.
		return areaDeviceList.get(regionIds[item]);
	}

	private IDevicesDao devicesDao;
	/**
	 * Region id to its devices; key -1 holds devices that match no region, or all devices when
	 * there are no regions.
	 */
	private Map<Integer,List<Device>> areaDeviceList=new HashMap<Integer,List<Device>>();
	/**
	 * Example: regions 5 and 7 with devices in regions 5 and 9 give {5: [first], 7: [], -1:
	 * [second]}. Each device goes to the first region whose id equals its region field.
	 */
	public void splitDeviceArea(DraviTiaApp app){
		areaDeviceList.clear();
		List<Device> deviceList=app.getSystemSettingRelated().getUserDevices();
		List<Region> regionList=app.getSystemSettingRelated().getRegionList();
		List<Device> nofpList=new ArrayList<Device>();
		if(regionList!=null&&regionList.size()>0){
			for(int j=0;j<deviceList.size();j++){
				Device device=deviceList.get(j);
				boolean hasFp=false;
				for(int i=0;i<regionList.size();i++){
					Region r=regionList.get(i);
					if(device.getRegion()==r.getId()){
						if(areaDeviceList.get(r.getId())==null){
							List<Device> list=new ArrayList<Device>();
							list.add(device);
							areaDeviceList.put(r.getId(),list);
						}else{
							List<Device> list=areaDeviceList.get(r.getId());
							list.add(device);
							areaDeviceList.put(r.getId(), list);
						}
						hasFp=true;
						break;
					}
				}
				if(!hasFp){
					nofpList.add(device);
				}
			}
			areaDeviceList.put(-1, nofpList);
		}else{
			// With no regions, the application's list object itself is stored under -1.
			areaDeviceList.put(-1,deviceList);

		}

		// Every region gets a list, possibly empty, so getData for a listed region id never
		// returns null.
		for(int i=0;regionList!=null&&i<regionList.size();i++){
			Region r=regionList.get(i);
			if(areaDeviceList.get(r.getId())==null){
				List<Device> list=new ArrayList<Device>();
				areaDeviceList.put(r.getId(),list);
			}
		}
	}
	/**
	 * Concatenates all region lists into a new list that replaces the application's user devices;
	 * the order follows HashMap iteration, not the original order.
	 */
	public void updateDeviceList(){
		List<Device> deviceList=new ArrayList<Device>();
		DraviTiaApp app= (DraviTiaApp) context.getApplication();

		//将刷新过的数据插入
		Iterator<Map.Entry<Integer,List<Device>>> it = areaDeviceList.entrySet().iterator();
		while(it.hasNext()){
			Map.Entry<Integer, List<Device>> e=it.next();
			List<Device> dlist=e.getValue();
			deviceList.addAll(dlist);
		}
		app.getSystemSettingRelated().setUserDevices(deviceList);
	}
	/**
	 * params[0] is a JSONObject with an "ids" array and params[1] is the Device of the row. A
	 * true flag arms and false disarms.
	 */
	class DeviceArmTask extends AsyncTask<Object,Integer,Boolean>
	{
		private JSONObject jsonObject;
		private Device device;
		private boolean arm;
		// The task keeps the activity and DAO it was made with, as onDetach drops the fragment's.
		private Activity context = DeviceControllerAreaFragment.this.context;
		private IDevicesDao devicesDao = DeviceControllerAreaFragment.this.devicesDao;
		/**
		 * The flag chooses between the DAO's arm and disArm calls.
		 */
		public DeviceArmTask(boolean b){
			this.arm=b;
		}

		@Override
		protected Boolean doInBackground(Object... params) {
			jsonObject=(JSONObject)params[0];
			device=(Device)params[1];
			return arm?devicesDao.arm((DraviTiaApp)context.getApplication(),jsonObject):
			devicesDao.disArm((DraviTiaApp)context.getApplication(),jsonObject);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

		}

		@Override
		protected void onPostExecute(Boolean aBoolean) {
			super.onPostExecute(aBoolean);
			// Only on success are the Device's armed flag and label updated and the broadcast
			// sent.
			if (aBoolean) {
				if (device != null) {
					if (arm) {
						device.setArmed(1);
						device.setStatusName(new String[]{"布防"});
					} else {
						device.setArmed(0);
						device.setStatusName(new String[]{"撤防"});
					}
				}
				LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(context);
				Intent intent = new Intent();
				intent.setAction("com.smartphone.device.STATUS_CHANGE");
				broadcastManager.sendBroadcast(intent);
			}
			// The adapter is refreshed even on failure, so the row is rebound from the unchanged
			// Device and any icon set optimistically on click is replaced, unless the fragment has
			// left its activity.
			if (myadapter != null) myadapter.notifyDataSetChanged();

		}
	}
	/**
	 * params[0] is the JSONObject sent to UpdateDeviceStatus and params[1] the row's Device; on
	 * success the Device's labels are rebuilt from the sent status.
	 */
	class UpdateDeviceStatusTask extends AsyncTask {
		private JSONObject jsonObject;
		private Device device;
		// The task keeps the activity and DAO it was made with, as onDetach drops the fragment's.
		private Activity context = DeviceControllerAreaFragment.this.context;
		private IDevicesDao devicesDao = DeviceControllerAreaFragment.this.devicesDao;

		@Override
		protected Object doInBackground(Object... params) {
			jsonObject=(JSONObject)params[0];
			device=(Device) params[1];
			return devicesDao
					.UpdateDeviceStatus(
							((DraviTiaApp) context.getApplication()),
							(JSONObject) params[0]);
		}

		@Override
		protected void onPostExecute(Object result) {
			super.onPostExecute(result);
			// The result is unboxed, so the DAO must return a Boolean.
			if ((boolean) result) {
				if (device != null) {
					// Example: a dimmable light sent status 100 gets the single label "100%".
					int status = jsonObject.optInt("status");
					if(DataUtils.changeLightMap.containsKey(device.getType())){
						String loadStatusName[] = { status + "%" };
						device.setStatusName(loadStatusName);
					}else{
						// Other devices set every load to the sent status, labeled 关 for 0 and 开
						// for anything else.
						int[] loadStatus = device.getLoadStatus();
						if (loadStatus != null&&loadStatus.length>0) {
							String loadStatusName[] = new String[loadStatus.length];
							for (int j = 0; j < loadStatus.length; j++) {
								if (status == 0) {
									loadStatusName[j] = "关";
								} else {
									loadStatusName[j] = "开";
								}
								loadStatus[j] = status;
							}
							device.setStatusName(loadStatusName);
							device.setLoadStatus(loadStatus);
						}
					}
				}
				LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(context);
				Intent intent = new Intent();
				intent.setAction("com.smartphone.device.STATUS_CHANGE");
				broadcastManager.sendBroadcast(intent);
			}

			// Runs on failure too, so the row is redrawn from the Device as it stands.
			if (myadapter != null) myadapter.notifyDataSetChanged();

		}	}
	/**
	 * Sends a key press for params[0] and broadcasts a status change on success; it does not
	 * refresh the adapter itself.
	 */
	class keyPressTask extends AsyncTask {
		// The task keeps the activity and DAO it was made with, as onDetach drops the fragment's.
		private Activity context = DeviceControllerAreaFragment.this.context;
		private IDevicesDao devicesDao = DeviceControllerAreaFragment.this.devicesDao;

		@Override
		protected Object doInBackground(Object... arg0) {

			return devicesDao.keyPress((DraviTiaApp) context.getApplication(),(JSONObject) arg0[0]);
		}

		@Override
		protected void onPostExecute(Object result) {
			super.onPostExecute(result);
			// The result is unboxed, so the DAO must return a Boolean.
			if ((boolean) result) {
				LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(context);
				Intent intent = new Intent();
				intent.setAction("com.smartphone.device.STATUS_CHANGE");
				broadcastManager.sendBroadcast(intent);
			}

		}
	}
}
