/*
 * Searches for devices, lists them, and lets the user tick devices not yet bound to their account
 * and add them. Searches start in onStart, or from a pull-to-refresh through handler message 1.
 * SearchTask first fills userDevices with the ids the user already owns, then hands each found
 * device to the handler, which appends it to mData on the main thread for MyAdapter to draw. Row
 * taps toggle ids in checkedDevices, and the save button sends those ids through
 * AddUserDeviceTask. The shared isStop flag, set when the progress dialog closes, ends the search
 * loop early.
 */
package com.dravitia.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dravitia.R;
import com.dravitia.DraviTiaApp;
import com.dravitia.dao.IDevicesDao;
import com.dravitia.dao.impl.DeviceDaoImpl;
import com.dravitia.dialog.ConfirmDialog;
import com.dravitia.dialog.CustomerProgressDialog;
import com.dravitia.model.Device;
import com.dravitia.utils.ActivityUtils;
import com.dravitia.utils.DataUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import me.maxwin.view.XListView;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 设备搜索界面
 */
public class DeviceSearchingActivity extends FragmentActivity implements View.OnClickListener,XListView.IXListViewListener{
	private ImageView backView;
	private LinearLayout noLayout;
	private Button saveBtn;
	private XListView listView;
	private MyAdapter adapter;
	private List<Device> mData = new ArrayList<Device>();
	/**
	 * Ids of devices the user already owns. Their rows show an added label with no checkbox, and
	 * taps never put them in checkedDevices.
	 */
	private List<Integer> userDevices = new ArrayList<Integer>();
	/**
	 * Ids ticked for adding. These survive a refresh and are cleared only after a successful add.
	 */
	private List<Integer> checkedDevices = new ArrayList<Integer>();
	private CustomerProgressDialog cpd = null;
	/**
	 * Dialog for the add task only. It has none of the dismiss or cancel listeners that set
	 * isStop.
	 */
	private CustomerProgressDialog cpdialog = null;
	private IDevicesDao devicesDao = new DeviceDaoImpl();
	private boolean isStop = false;//数据是否搜索完毕，stop=true,终止搜索
	private SearchTask searchTask = null;//最近一次搜索
	
	/**
	 * Created on the activity's main thread, so every case runs there even when SearchTask's
	 * background thread sends the message.
	 */
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 1: // 刷新数据
				// Refresh resets the flag and empties both lists, because the search only appends
				// to them. onLoad closes the pull header before the new search starts.
				isStop = false;
				mData.clear();
				userDevices.clear();
				adapter.notifyDataSetChanged();
				onLoad();
				searchTask = new SearchTask();
				searchTask.execute();
				break;
			case 2: // 刷新页面
				if(cpd.isShowing())
					cpd.dismiss();
				adapter.notifyDataSetChanged();
				break;
			case 3:
				adapter.notifyDataSetChanged();
				break;
			case 4: // 搜到的设备在主线程加入列表
				// The device is appended here, not in doInBackground, so the list the adapter
				// reads changes only on the main thread.
				mData.add((Device) msg.obj);
				adapter.notifyDataSetChanged();
				break;
			}
		};
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ActivityUtils.addAct(this);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.device_searching);
		noLayout = (LinearLayout) this.findViewById(R.id.noLayout);
		backView = (ImageView) this.findViewById(R.id.btn_back);
		saveBtn = (Button) this.findViewById(R.id.saveBtn);
		listView = (XListView) this.findViewById(R.id.timetask_listview);
		listView.setPullRefreshEnable(true);
		listView.setPullLoadEnable(false);
		
		backView.setOnClickListener(this);
		saveBtn.setOnClickListener(this);
		adapter = new MyAdapter(this);
		listView.setAdapter(adapter);
		listView.setXListViewListener(this);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// 列表首项为下拉刷新头部
				Device device = mData.get(position-1);
				// A tap toggles the id. An owned device is never ticked, so tapping its row only
				// redraws.
				if(checkedDevices.contains(device.getId()))
					checkedDevices.remove((Integer)device.getId());
				else{
					if(!userDevices.contains(device.getId()))
						checkedDevices.add(device.getId());
				}
				adapter.notifyDataSetChanged();
			}
		});
		cpd = new CustomerProgressDialog(this, "正在搜索,请稍候...");
		// cpd is dismissed in onPostExecute too, so isStop ends up set after each search.
		// Cancelling the dialog stops the loop before the next device.
		cpd.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				isStop = true;
			}
		});
		cpd.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				isStop = true;
			}
		});
	}

	@Override
	public void onStart() {
		super.onStart();
		// The search runs each time the activity becomes visible, unless the last one still runs
		// and goes on filling the list. The flag is cleared here because the previous search's
		// dismiss left it set.
		isStop = false;
		if(searchTask == null || searchTask.getStatus() == AsyncTask.Status.FINISHED){
			// Emptied as for a refresh, since the search only appends to both lists.
			mData.clear();
			userDevices.clear();
			adapter.notifyDataSetChanged();
			searchTask = new SearchTask();
			searchTask.execute();
		}
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	public class MyAdapter extends BaseAdapter {
		private LayoutInflater mInflater;

		public MyAdapter(Context context) {
			this.mInflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			return mData.size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			// Each call inflates a fresh row and ignores convertView.
			final int closeImg = mData.get(position).getCloseIcon();
			final int openImg = mData.get(position).getOpenIcon();
			convertView = this.mInflater.inflate(R.layout.device_searching_item,
					null);
			ImageView imgIcon = (ImageView) convertView.findViewById(R.id.image);
			TextView tvtitle = (TextView) convertView.findViewById(R.id.title);
			TextView hasAddStatus = (TextView) convertView.findViewById(R.id.hasAdd);
			TextView status = (TextView) convertView.findViewById(R.id.status);
			CheckBox cb = (CheckBox) convertView.findViewById(R.id.cb);
			tvtitle.setText(mData.get(position).getName());
			int type = mData.get(position).getType();
			boolean isOpen = false;
			int[] loadStatus = mData.get(position).getLoadStatus();
			// With load status: if the type is not in changeLightMap, the text joins all status
			// names, each followed by a space, and the row counts as open if any entry is 1 (e.g.
			// {0,1} is open). For changeLightMap types, the text is the first value as a
			// percentage (60 shows "60%") and isOpen stays false.
			if (loadStatus != null && loadStatus.length > 0) {
					if (!DataUtils.changeLightMap.containsKey(type)) {
						String[] statusName = mData.get(position).getStatusName();
						String name = "";
						for (int i = 0; i < statusName.length; i++) {
							name += statusName[i] + " ";
						}
						for (int i = 0; i < loadStatus.length; i++)
							if (loadStatus[i] == 1) {
								isOpen = true;
								break;
							}
						status.setText(name);
					} else {
						status.setText(loadStatus[0] + "%");
					}
				} else {
					// Without load status, only environment or security controller types have a
					// state. Armed == 1 means armed and open. The first status name is shown, or
					// the armed or disarmed label when there is none.
					if (DataUtils.envControllerMap.containsKey(type)
							|| DataUtils.securityControllerMap.containsKey(type)) {
						int armed = mData.get(position).getArmed();
						String[] result = mData.get(position).getStatusName();
						if(armed == 1){//布防
							isOpen = true;
							status.setText((result != null && result.length >= 1) ? result[0] : "布防");
						}else{//撤防
							isOpen = false;
							status.setText((result != null && result.length >= 1) ? result[0] : "撤防");
						}
					} else {
						status.setText("未知");
					}
				}
			

			if (userDevices.contains(mData.get(position).getId())){
				hasAddStatus.setText("已添加");
				hasAddStatus.setVisibility(View.VISIBLE);
				cb.setVisibility(View.GONE);
			}else{
				hasAddStatus.setText("");
				hasAddStatus.setVisibility(View.GONE);
				cb.setVisibility(View.VISIBLE);
				if(checkedDevices.contains(mData.get(position).getId()))
					cb.setChecked(true);
				else
					cb.setChecked(false);
			}

			// A device that counts as on gets the open icon.
			if (isOpen)
				imgIcon.setImageResource(openImg);
			else
				imgIcon.setImageResource(closeImg);
			return convertView;
		}
	}

	class SearchTask extends AsyncTask<String, Integer, String> {
		@Override
		protected String doInBackground(String... params) {
			// Owned ids are gathered before any device is posted, so each row's added state is
			// known when it first draws.
			List<Device> userDeviceList = ((DraviTiaApp)getApplication()).getSystemSettingRelated().getUserDevices();
			for(int i=0;userDeviceList!=null && i<userDeviceList.size();i++)
				userDevices.add(userDeviceList.get(i).getId());
			List<Device> list = DeviceSearchingActivity.this.devicesDao.ReadOnlineDevices((DraviTiaApp)DeviceSearchingActivity.this.getApplication());
			// If no online devices come back, the search shows the stored system device list
			// instead.
			if(list == null || list.size()==0)
				list = ((DraviTiaApp)getApplication()).getSystemSettingRelated().getDeviceList();
			List<Device> sysList = ((DraviTiaApp)getApplication()).getSystemSettingRelated().getDeviceList();
			// The list is redrawn before item i is added, at i = 0, 5, 10 and so on, followed by a
			// one-second pause. With 12 devices that means three pauses. Each item is added to the
			// list by the main thread, which redraws it then, so items 0 to 4 appear after the
			// first pause.
			for (int i=0;i<list.size()&&!isStop;i++) {
				// 每5个设备停顿一次
				if(i%5==0){
					handler.sendEmptyMessage(3);
					try {
						Thread.sleep(1000);
					} catch (Exception e) {}
				}
				handler.obtainMessage(4, list.get(i)).sendToTarget();
				boolean isExists = false;
				// Scans the system list by id and appends found devices that are missing, so the
				// stored list grows with each search. When the fallback made list and sysList the
				// same list, every id matches.
				for(int j=0;j<sysList.size();j++){
					if(list.get(i).getId()==sysList.get(j).getId()){
						isExists = true;
						break;
					}
				}
				if(!isExists)
					sysList.add(list.get(i));
			}
			return null;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			cpd.show();
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			if(cpd!=null && cpd.isShowing())
				cpd.dismiss();
			adapter.notifyDataSetChanged();
			// The empty-state layout shows when no device reached mData, including when isStop
			// ended the search before the first one.
			if(mData==null || mData.size()==0)
				noLayout.setVisibility(View.VISIBLE);
			else
				noLayout.setVisibility(View.GONE);
		}
	}
	class AddUserDeviceTask extends AsyncTask<String,Integer,Boolean>{
		@Override
		protected Boolean doInBackground(String... params) {
			try{
				DraviTiaApp app = (DraviTiaApp)getApplication();
				JSONArray array = new JSONArray();
				// The request body takes the form {"ids":[id, ...]}, in the order the ids were
				// ticked.
				for(int i=0;i<checkedDevices.size();i++)
					array.put(checkedDevices.get(i));
				JSONObject jsonObject = new JSONObject();
				jsonObject.put("ids", array);
				boolean flag = devicesDao.addUserDevice(app, jsonObject);
				// Only on success is each id recorded in the app settings and in userDevices, so
				// those rows redraw as added.
				if(flag){
					for(int i=0;i<checkedDevices.size();i++){
						app.getSystemSettingRelated().addUserDevice(checkedDevices.get(i));
						userDevices.add(checkedDevices.get(i));
					}
				}
				return flag;
			}catch(Exception e){
				return false;
			}
		}
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			cpdialog = new CustomerProgressDialog(DeviceSearchingActivity.this, "请稍候...");
		}
		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			cpdialog.dismiss();
			if(result){
				// Ticks are cleared only on success, so after a failure the same selection can be
				// saved again.
				checkedDevices.clear();
				Toast.makeText(DeviceSearchingActivity.this, "添加成功", Toast.LENGTH_SHORT).show();
				adapter.notifyDataSetChanged();
			}else
				Toast.makeText(DeviceSearchingActivity.this, "添加失败", Toast.LENGTH_SHORT).show();
		}
	}
	
	@Override
	public void onRefresh() {
		// Pull-to-refresh waits two seconds, then sends message 1, which restarts the search.
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				handler.sendEmptyMessage(1);
			}
		}, 2000);
	}

	/**
	 * Ends both the refresh and load-more animations and stamps the current time as the last
	 * refresh time.
	 */
	private void onLoad() {
		listView.stopRefresh();
		listView.stopLoadMore();
		listView.setRefreshTime(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
				.format(new Date()));
	}

	@Override
	public void onLoadMore() {
		// Load-more is disabled in onCreate. If triggered, this only ends the animation after two
		// seconds.
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				onLoad();
			}
		}, 2000);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_back:
			this.finish();
			break;
		case R.id.saveBtn:
			// With nothing ticked, only a toast shows. Otherwise the add task starts only after
			// the user confirms.
			if(checkedDevices.size()==0)
				Toast.makeText(DeviceSearchingActivity.this, "请选择设备", Toast.LENGTH_SHORT).show();
			else
				new ConfirmDialog(DeviceSearchingActivity.this, "确认添加到用户设备？", new ConfirmDialog.ConfirmListener() {
					@Override
					public void execute() {
						new AddUserDeviceTask().execute();
					}
				}).show();
			break;
		}
	}
}
