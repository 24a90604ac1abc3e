/*
 * Shows one device's loads in a dialog and lets the user switch, dim, or arm and disarm it,
 * sending each change to the devices DAO on an AsyncTask. createView builds the rows: one per load
 * with a switch image, a 0 to 100 slider for types in changeLightMap, and a label; a single arm
 * toggle for types 3 and 4 without loads; or a no-loads message. A successful load update is
 * recorded in the status and updatestatusName arrays, while a failed update or arm call rebuilds
 * the rows from map. A local broadcast for the same device id replaces map and rebuilds the rows;
 * the receiver is registered in onCreate and unregistered on cancel and dismiss. Closing with the
 * button passes the recorded arrays to the listener when a switch or arm toggle was clicked.
 */
package com.dravitia.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.dravitia.R;
import com.dravitia.DraviTiaApp;
import com.dravitia.dao.IDevicesDao;
import com.dravitia.dao.impl.DeviceDaoImpl;
import com.dravitia.model.Device;
import com.dravitia.utils.DataUtils;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DeviceViewDialog_old extends Dialog implements
		DialogInterface.OnCancelListener,DialogInterface.OnDismissListener{
	 
	String tipTitle = "请选择要添加的快捷类型！";
	ArrayList<HashMap<String, Object>> list;
	/**
	 * The activity provides resources, the DraviTiaApp used by every DAO call, and the
	 * LocalBroadcastManager instance.
	 */
	Activity context = null;
	private IDevicesDao devicesDao = new DeviceDaoImpl();
	private TextView title = null;
	private LinearLayout layout = null;
	private Button cancel = null;
	private Button ok = null;
	/**
	 * Replaced when a matching broadcast arrives, so handlers read the device through this field
	 * at event time.
	 */
	private Device map = null;
	/**
	 * Filled from the device in the constructor and by each status broadcast for it.
	 * UpdateDeviceStatusTask writes confirmed results into it by 0-based load index.
	 */
	private int[] status = {}; // 变化状态对应的数组
	/**
	 * Per-load status labels in the same order as status; DeviceArmTask replaces it with a
	 * one-element array.
	 */
	private String[] updatestatusName = {}; // 变化状态名字
	/**
	 * Set by switch and arm clicks only; slider moves leave it false.
	 */
	boolean isChange = false;
	/**
	 * Also handed to DeviceViewOperateDialog on a long press.
	 */
	private CallSceneDialogListener listener; // 事件监听器
	/**
	 * status and updatestatusName start as whatever the device returns, so they must be at least
	 * as long as every load index written later.
	 */
	public DeviceViewDialog_old(Activity context,Device map,CallSceneDialogListener listener) {
		super(context, R.style.tipdialog);
		this.context = context;
		this.map = map;
		this.listener = listener;
		this.status = map.getLoadStatus();
		this.updatestatusName = map.getStatusName();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.device_view);

		String tipTitle = map.getName();
		title = (TextView) findViewById(R.id.title);
		title.setText(tipTitle);
		layout = (LinearLayout) findViewById(R.id.bodyVG);
		layout.setBackgroundResource(R.drawable.alertdlg_item_bg);

		// createView appends to layout, so bodyVG must be looked up first.
		createView();

		cancel = (Button) findViewById(R.id.cancelbut);
		cancel.setText("关闭");
		cancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {

				DeviceViewDialog_old.this.dismiss();
				// Closing writes the recorded arrays back into map and notifies the listener only
				// when isChange is set.
				if(null!=listener && isChange ){
					map.setLoadStatus(status);
					map.setStatusName(updatestatusName);
					listener.updateDevice(map);
				}
			}
		});
		
	   //注册广播
	   LocalBroadcastManager broadcastManager = LocalBroadcastManager
			   .getInstance(context);
	   // Registered with LocalBroadcastManager, so only in-process broadcasts with this action
	   // reach the receiver.
	   IntentFilter intentFilter = new IntentFilter();
	   intentFilter.addAction("com.smartphone.device.STATUS_CHANGE");
	   broadcastManager.registerReceiver(mDeviceStatusReceiver, intentFilter);
	   // Both callbacks unregister the receiver; cancelling a dialog also dismisses it, so both
	   // can run for one close.
	   setOnCancelListener(this);
	   setOnDismissListener(this);
	}

	/**
	 * Appends views without clearing layout; callers that rebuild call layout.removeAllViews
	 * first. A non-empty loadName takes priority; otherwise type 3 or 4, as mapped by
	 * DataUtils.deviceType, gets the arm toggle, and anything else gets the no-loads text.
	 */
	public void createView() {
		// 动态创建布局
		String[] loadName = map.getLoadName();
		int[] loadStatus = map.getLoadStatus();
		String[] statusName = map.getStatusName();
		int type = DataUtils.deviceType(map.getType());
		if (null != loadName && loadName.length > 0) { // 有回路时为每一路动态创建开关
			for (int i = 0; i < loadName.length; i++) {
				final int loadPosition = i;
				// Created for every load so the click handler can move it, but added to the row
				// only for types in changeLightMap.
				final SeekBar ms = new SeekBar(context,null);
				int status = loadStatus[i];
				final String name = loadName[i];
				// loadStatus and statusName are read with the same i, so both must be at least as
				// long as loadName.
				final String name1 = statusName[i];
				LinearLayout ll = new LinearLayout(context);
				LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
						LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
				ll.setLayoutParams(lp);
				ll.setOrientation(LinearLayout.VERTICAL);
				ll.setPadding(15, 15, 15, 15);
				
				// The tag is the only state the click handler reads: a closed load 2 gets the
				// close id, a dash and 2, and a click compares the part before the dash with the
				// close id.
				final ImageView iv = new ImageView(context);
				// 标签格式：图片资源ID-回路序号
				iv.setTag((status == 0 ? R.drawable.device_wallbtn_close
						: R.drawable.device_wallbtn_open)
						+ "-" + i);
				iv.setImageResource(status == 0 ? R.drawable.device_wallbtn_close
						: R.drawable.device_wallbtn_open);
				final TextView tv = new TextView(context);
				LinearLayout.LayoutParams tvlp = new LinearLayout.LayoutParams(
						LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
				tv.setLayoutParams(tvlp);
				tv.setGravity(Gravity.CENTER);

				iv.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						
							// A click flips the tag's image id but keeps its index. It then
							// updates the label and slider at once, before the server answers, and
							// sends status 100 for dimmable types or 1 otherwise when opening, and
							// 0 when closing.
							if (v.getTag().toString().split("-")[0].equals(String.valueOf(R.drawable.device_wallbtn_close))) {
								((ImageView) v).setImageResource(R.drawable.device_wallbtn_open); // 改变图片资源
								v.setTag(R.drawable.device_wallbtn_open + "-"+ v.getTag().toString().split("-")[1]);
								int index = Integer.parseInt(v.getTag().toString().split("-")[1]);
								if(DataUtils.changeLightMap.containsKey(map.getType())){
									tv.setText(loadName[index]+" 100%");
								}else{
									tv.setText(loadName[index]+" 开");
								}
								JSONObject jo = new JSONObject();
								try {
									jo.put("id",map.getId());
									jo.put("type",map.getType());
									// load is 1-based: row 0 is sent as load 1, and
									// UpdateDeviceStatusTask subtracts 1 again.
									jo.put("load",Integer.parseInt(v.getTag().toString().split("-")[1])+1);
									if(DataUtils.changeLightMap.containsKey(map.getType())){
										jo.put("status", 100);
										ms.setProgress(100);
									}else{
										jo.put("status",1);
									}
									UpdateDeviceStatusTask task = new UpdateDeviceStatusTask();
									task.execute(jo);
								} catch (JSONException e) {
									e.printStackTrace();
								}
								// Set as soon as the request is built, whatever the task's result.
								isChange = true;
							} else {
								((ImageView) v).setImageResource(R.drawable.device_wallbtn_close);
								v.setTag(R.drawable.device_wallbtn_close + "-"+ v.getTag().toString().split("-")[1]);
								int index = Integer.parseInt(v.getTag().toString().split("-")[1]);
								if(DataUtils.changeLightMap.containsKey(map.getType())){
									tv.setText(loadName[index]+" 0%");
								}else{
									tv.setText(loadName[index]+" 关");
								}
								JSONObject jo = new JSONObject();
								try {
									jo.put("id",map.getId());
									jo.put("type",map.getType());
									jo.put("load",Integer.parseInt(v.getTag().toString().split("-")[1])+1);
									if(DataUtils.changeLightMap.containsKey(map.getType())){
										jo.put("status", 0);
										ms.setProgress(0);
									}else{
										jo.put("status",0);
									}
									UpdateDeviceStatusTask task = new UpdateDeviceStatusTask();
									task.execute(jo);
								} catch (JSONException e) {
									e.printStackTrace();
								}
								isChange = true;
							}
						
					}
				});
				/**
				 * 灯具长按事件
				 */
				iv.setOnLongClickListener(new View.OnLongClickListener() {
					@Override
					public boolean onLongClick(View arg0) {
						// Hands the same load position and listener to DeviceViewOperateDialog and
						// closes this dialog; returning false leaves the long press unconsumed.
						DeviceViewOperateDialog dialog = new DeviceViewOperateDialog(context,loadPosition,name,map,listener);
						dialog.show();
						DeviceViewDialog_old.this.dismiss();
						return false;
					}
				});

				ll.addView(iv); // 添加灯具 开关

				if (DataUtils.changeLightMap.containsKey(map.getType())) {
					ms.setMax(100);
					
					final Drawable d  = context.getResources().getDrawable(R.drawable.thumb_selector);
					ms.setThumb(d);
					final Drawable drawable  = context.getResources().getDrawable(R.drawable.seekbar_style_1);
					ms.setProgressDrawable(drawable);
					// The slider starts at 5 whatever the load's status; a switch click or the
					// start of a drag moves it to a stored value.
					ms.setProgress(5);
					LinearLayout.LayoutParams mslp = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
					mslp.setMargins(10, 0, 10, 0); // 调整拖动条两边距离
					ms.setLayoutParams(mslp);
					ll.addView(ms); // 添加调光栏

					ms.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

						@Override
						public void onProgressChanged(SeekBar sk, int arg1, boolean arg2) {
							// Also fires for setProgress calls from the switch and from
							// onStartTrackingTouch, so the label follows those too.
							tv.setText(name + " " + sk.getProgress()+"%");
						}

						@Override
						public void onStartTrackingTouch(SeekBar sk) {
							// Each drag starts from the stored status of the slider's own load.
							sk.setProgress(map.getLoadStatus()[loadPosition]);
						}

						@Override
						public void onStopTrackingTouch(SeekBar sk) {
							tv.setText(name + " " + sk.getProgress()+"%");
							JSONObject jo = new JSONObject();
							try {
								jo.put("id",map.getId());
								jo.put("type",map.getType());
								// Slider changes are sent for the slider's load, counted from 1.
								jo.put("load", loadPosition + 1);
								// Sends the final progress, from 0 to 100, as the load's status.
								jo.put("status", sk.getProgress());
							} catch (JSONException e) {
								e.printStackTrace();
							}
							UpdateDeviceStatusTask task = new UpdateDeviceStatusTask();
							task.execute(jo);
						}
					});
				}
				// Dimmable loads show their numeric status, e.g. 40 gives the name followed by
				// 40%, and other loads show the stored status name.
				if(DataUtils.changeLightMap.containsKey(map.getType())){
					tv.setText(name+"  "+map.getLoadStatus()[i]+"%");	
				}else{
					tv.setText(name+"  "+map.getStatusName()[i].toString());	
				}
				
				ll.addView(tv); // 添加 第几路：开关/亮度

				layout.addView(ll);
			}
		}else if(3 == type || 4 == type){
			final int armd = map.getArmed();
			final int status = map.getStatus();
			// 动态创建布局
			LinearLayout ll = new LinearLayout(context);
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
					LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
			ll.setLayoutParams(lp);
			ll.setOrientation(LinearLayout.VERTICAL);
			ll.setPadding(15, 15, 15, 15);
			
			final ImageView iv = new ImageView(context);
			// The tag follows only the armed flag, while the image also needs a nonzero status to
			// show open; armed 1 with status 0 gets an open tag but a closed image.
			iv.setTag((armd == 0 ? R.drawable.device_wallbtn_close
					: R.drawable.device_wallbtn_open)
					+ "-" + 0);
			iv.setImageResource(armd == 0 ? R.drawable.device_wallbtn_close
					: status == 0? R.drawable.device_wallbtn_close
							:R.drawable.device_wallbtn_open);
			final TextView tv = new TextView(context);
			LinearLayout.LayoutParams tvlp = new LinearLayout.LayoutParams(
					LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
			tv.setLayoutParams(tvlp);
			tv.setGravity(Gravity.CENTER);

			iv.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Type 12 devices only get a toast and send nothing.
					if(map.getType() == 12){
						Toast.makeText(context, "此设备不能调节", Toast.LENGTH_SHORT).show();
					}else{
						if (v.getTag().toString().split("-")[0].equals(String.valueOf(R.drawable.device_wallbtn_close))) {
							v.setTag(R.drawable.device_wallbtn_open + "-"+ v.getTag().toString().split("-")[1]);
							// Only the tag and label change here; the request carries just the
							// device id inside an ids array.
							tv.setText(map.getName()+"  布防");		
							//发送布防指令
							JSONObject jo = new JSONObject();
							JSONArray array = new JSONArray();
							try {
								array.put(map.getId());
								jo.put("ids", array);
								DeviceArmTask task = new  DeviceArmTask(true);
								task.execute(jo);
								
							} catch (JSONException e) {
								e.printStackTrace();
							}
							isChange = true;
						} else {
							v.setTag(R.drawable.device_wallbtn_close + "-"+ v.getTag().toString().split("-")[1]);
							tv.setText(map.getName()+"  撤防");
							JSONObject jo = new JSONObject();
							JSONArray array = new JSONArray();
							try {
								array.put(map.getId());
								jo.put("ids", array);
								DeviceArmTask task = new DeviceArmTask(false);
								task.execute(jo);
								
							} catch (JSONException e) {
								e.printStackTrace();
							}
							isChange = true;
						}
							
						}
				}
			});
			// The initial label follows the armed flag alone: 0 shows disarmed, anything else
			// armed.
			tv.setText(map.getName()+"  "+(armd==0?"撤防":"布防"));
			
			ll.addView(iv); // 添加灯具 开关
			ll.addView(tv);
			layout.addView(ll);
		

		}else{
			// 动态创建布局
			TextView tv = new TextView(context);
			LinearLayout.LayoutParams tvlp = new LinearLayout.LayoutParams(
					LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
			tv.setLayoutParams(tvlp);
			tv.setGravity(Gravity.CENTER);
			// Shown when there are no loads and the type is neither 3 nor 4; this branch installs
			// no listeners.
			tv.setText("设备没有回路信息");			
			LinearLayout ll = new LinearLayout(context);
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
					LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
			ll.setLayoutParams(lp);
			ll.setOrientation(LinearLayout.VERTICAL);
			ll.addView(tv);
			layout.addView(ll);
		}
	}

	/**
	 * Raw AsyncTask: execute passes the request JSON as arg0[0], and the Boolean result comes back
	 * as an Object that onPostExecute casts.
	 */
	class UpdateDeviceStatusTask extends AsyncTask {
		@Override
		protected Object doInBackground(Object... arg0) {
			// The DAO call runs on the background thread and needs the activity's application to
			// be a DraviTiaApp.
			boolean result = devicesDao.UpdateDeviceStatus(((DraviTiaApp)context.getApplication()),(JSONObject)arg0[0]);
			if(result){
				JSONObject jo = (JSONObject)arg0[0];
				int s = jo.optInt("status");
				// Example: a dimmer click on row 0 sends load 1 and status 100, so i is 0,
				// status[0] becomes 100 and updatestatusName[0] becomes 100%; a plain switch
				// turned off gets 0 and 关.
				int i = jo.optInt("load")-1;
				int itype = jo.optInt("type");
				status[i] = s;
				if(DataUtils.changeLightMap.containsKey(itype)){
					updatestatusName[i] = s+"%";
				}else if(s==0){
					updatestatusName[i] = "关";
				}else{
					updatestatusName[i] = "开";
				}
			}
			return result;
		}

		@Override
		protected void onPostExecute(Object o) {
			super.onPostExecute(o);
			// On failure the rows are rebuilt from map, replacing the image, label and slider set
			// at click time; on success nothing is redrawn, since the views already show the new
			// value.
			if (!(Boolean) o) {
				layout.removeAllViews();
				createView();
			}
		}
	}
	
	/**
	 * Arms or disarms according to the flag given at construction, for the ids array in the
	 * request.
	 */
	class DeviceArmTask extends AsyncTask<Object, Integer, Boolean>{
		private boolean arm ;	
		/**
		 * 布防，撤防
		 *  arm : true 布防
		 *  arm false 撤防
		 */
		private JSONObject jsonObject;
		public DeviceArmTask(boolean arm) {
			this.arm = arm;
		}
		@Override
		protected Boolean doInBackground(Object... arg0) {
			// Keeps the request in a field for the lifetime of the task.
			jsonObject = (JSONObject) arg0[0];
			if(arm)
				return devicesDao.arm(((DraviTiaApp)context.getApplication()), jsonObject);
			else
				return devicesDao.disArm(((DraviTiaApp)context.getApplication()), jsonObject);
		}
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}
		@Override
		protected void onPostExecute(Boolean aBoolean) {
			super.onPostExecute(aBoolean);
			// On success only map's armed flag and its single status name change, and that name is
			// what close passes on. On failure the views are rebuilt as they were.
			if (aBoolean) {
				Device device = map;
				if(null != device){
					if(arm){
						device.setArmed(1);
						updatestatusName = new String[]{"布防"};
					}else{
						device.setArmed(0);
						updatestatusName = new String[]{"撤防"};
					}
					device.setStatusName(updatestatusName);
				}
			} else {
				layout.removeAllViews();
				createView();
			}
		}
	}
	
	   /**
	    * Ignores intents with no extras, without a change_device entry, or for a device with
	    * another id.
	    */
	   BroadcastReceiver mDeviceStatusReceiver = new BroadcastReceiver(){
		   public void onReceive(Context context,Intent intent){
			   if(intent == null || intent.getExtras() == null){
				   return;
			   }			   
			   Bundle bundle = intent.getExtras();
			   if(null!=bundle.getSerializable("change_device")){
					Device d = (Device)bundle.getSerializable("change_device");
					if(d.getId() == map.getId()){
						// status and updatestatusName follow the new device's arrays.
						map = d;
						status = map.getLoadStatus();
						updatestatusName = map.getStatusName();
						//更新界面
						layout.removeAllViews();
						// Rebuilding replaces any click-time switch or slider state with the
						// broadcast device's values.
						createView();
					}
				}
		   }
	   };

	/**
	 * Same unregister as onDismiss.
	 */
	@Override
	public void onCancel(DialogInterface dialog) {			
		//注销广播
		if(mDeviceStatusReceiver != null){
			LocalBroadcastManager broadcastManager = LocalBroadcastManager
					.getInstance(context);
			broadcastManager.unregisterReceiver(mDeviceStatusReceiver);
		}
	}

	/**
	 * Runs however the dialog closes, including the close button and the long-press handoff to
	 * DeviceViewOperateDialog.
	 */
	@Override
	public void onDismiss(DialogInterface dialog) {
		//注销广播
		if(mDeviceStatusReceiver != null){
			LocalBroadcastManager broadcastManager = LocalBroadcastManager
					.getInstance(context);
			broadcastManager.unregisterReceiver(mDeviceStatusReceiver);
		}
	}
}
