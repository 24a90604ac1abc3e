/*
 * Fragment listing recent alarm records in a pull-to-refresh XListView. A LoadTask asks the DAO
 * for records with a count of 20 on a background thread, gives each record the open icon of the
 * device with a matching id, then on the UI thread rebuilds the shared list of maps and notifies
 * the adapter, which binds those maps into rows. A pull-down or a local broadcast with the ALARM
 * action reloads after 500 ms through mHandler. DeleteTask removes one alarm by id and then starts
 * a fresh LoadTask.
 */
package com.dravitia.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dravitia.R;
import com.dravitia.DraviTiaApp;
import com.dravitia.dao.IAlarmInfoDao;
import com.dravitia.dao.impl.AlarmInfoDaoImpl;
import com.dravitia.dialog.CustomerProgressDialog;
import com.dravitia.model.AlarmInfo;
import com.dravitia.model.Device;
import com.dravitia.model.SystemSettingRelated;
import com.dravitia.sqlite.DBUtils;
import com.dravitia.sqlite.DataBaseManager;
import com.dravitia.sqlite.MySQLiteOpenHelper;
import com.dravitia.utils.Constants;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import me.maxwin.view.XListView;
import me.maxwin.view.XListView.IXListViewListener;

import org.json.JSONObject;

/**
 * The list field is shared: LoadTask rewrites it on the UI thread and MyAdapter reads it, so every
 * change to it has to be followed by notifyDataSetChanged.
 */
@SuppressLint("ResourceAsColor")
public class AlarmInfoFragment extends BaseFragment implements IXListViewListener {

	private XListView listView;
	private MyAdapter adapter;
	private LinearLayout noLayout;
	private Handler mHandler;
	private CustomerProgressDialog cpd;
	/**
	 * Each map holds the keys icon (a drawable id as Integer), title, memo, time, id and selected.
	 * getView reads every key except id.
	 */
	private List<Map<String, Object>> list;
	/**
	 * Taken in onCreateView. onActivityCreated registers the receiver with it, and each task
	 * copies it when the task is created.
	 */
	private Activity context = null;

	private IAlarmInfoDao alarmInfoDao = new AlarmInfoDaoImpl();

	/**
	 * Ignores broadcasts once the fragment has no activity; otherwise the ALARM action schedules a
	 * reload through onRefresh.
	 */
	BroadcastReceiver mAlarmReceiver = new BroadcastReceiver(){
		public void onReceive(Context context, Intent intent) {
			String act = intent.getAction();
			if(null == AlarmInfoFragment.this.getActivity()) {
				return;
			}
			if (act != null && act.equals("com.smartphone.action.ALARM")) {
				onRefresh();

			}
		}

	};

	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		this.context = getActivity();

		return inflater.inflate(R.layout.alarm_info, null);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Registered with the local manager, so only ALARM intents sent through
		// LocalBroadcastManager in this process reach mAlarmReceiver.
		LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(this.context);
		IntentFilter intentfilter = new IntentFilter();
		intentfilter.addAction("com.smartphone.action.ALARM");
		localBroadcastManager.registerReceiver(mAlarmReceiver, intentfilter);
		initViews();
	}

	private void initViews() {
		View parent = getView();
		// Created on the UI thread, so the delayed reload and load-more runnables run there.
		mHandler = new Handler();
		list = new ArrayList<Map<String, Object>>();
		listView = (XListView) parent.findViewById(R.id.xListView);
		// Only pull-down refresh is enabled; load-more stays off, so onLoadMore only resets the
		// indicators if it is ever invoked.
		listView.setPullRefreshEnable(true);
		listView.setPullLoadEnable(false);
		noLayout = (LinearLayout) parent.findViewById(R.id.noLayout);
		adapter = new MyAdapter(getActivity());
		listView.setAdapter(adapter);
		listView.setXListViewListener(this);
		// The first load starts at once, without the 500 ms delay that onRefresh adds.
		new LoadTask().execute();
	}

	/**
	 * Ends both indicators and stamps the header with the current time in yyyy-MM-dd HH:mm:ss
	 * form.
	 */
	private void onLoad() {
		listView.stopRefresh();
		listView.stopLoadMore();
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		listView.setRefreshTime(sdf.format(new Date()));
	}

	@Override
	public void onRefresh() {

			// Each call posts its own runnable, so a pull and a broadcast arriving close together
			// start two LoadTasks.
			mHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					new LoadTask().execute();
				}
			}, 500);


	}

	@Override
	public void onLoadMore() {

			mHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					onLoad();
				}
			}, 500);

	}

	@Override
	public void onClick(View v) {

	}
	
	public void onDetach() {
		// mAlarmReceiver is set by a field initializer and never reassigned, so this check always
		// passes and the receiver is always unregistered.
		if(null != mAlarmReceiver) {
			LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(getActivity());
			localBroadcastManager.unregisterReceiver(mAlarmReceiver);
		}
		listView = null;
		noLayout = null;
		// A reload still waiting its 500 ms would need the views and the activity that go here.
		mHandler.removeCallbacksAndMessages(null);
		mHandler = null;
		cpd = null;
		list = null;
		adapter = null;
		super.onDetach();
	}

	/**
	 * Adapter over the fragment's list field; it holds no rows of its own and reports 0 rows while
	 * list is null.
	 */
	public class MyAdapter extends BaseAdapter {

		private LayoutInflater layoutInflater;
		private Activity context;

		public MyAdapter(Activity context) {
			this.context = context;
			layoutInflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			return list == null ? 0 : list.size();
		}

		@Override
		public Object getItem(int arg0) {
			// Returns the position boxed as an Integer, not the row's map.
			return arg0;
		}

		@Override
		public long getItemId(int arg0) {
			return arg0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup arg2) {
			HolderView holderView = null;
			// A new row is inflated once, with its children stored in the tag; recycled rows reuse
			// them.
			if (convertView == null) {
				holderView = new HolderView();
				convertView = layoutInflater.inflate(R.layout.alarm_info_item,
						null);
				holderView.imageView = (ImageView) convertView.findViewById(R.id.img_icon);
				holderView.deviceTv = (TextView) convertView.findViewById(R.id.title);
				holderView.statusTv = (TextView) convertView.findViewById(R.id.subtitle);
				holderView.timeTv = (TextView) convertView.findViewById(R.id.time);
				holderView.cb = (CheckBox) convertView.findViewById(R.id.cb);
				// The checkbox stays hidden, but its checked state still follows the selected
				// value below.
				holderView.cb.setVisibility(View.GONE);
				holderView.container = (RelativeLayout) convertView.findViewById(R.id.itemContainer);
				convertView.setTag(holderView);
			} else {
				holderView = (HolderView) convertView.getTag();
			}

			Map<String, Object> map = list.get(position);
			// A null title, memo or time in the map throws here on toString.
			holderView.deviceTv.setText(map.get("title").toString());
			map.get("memo").toString();
			holderView.statusTv.setText(map.get("memo").toString());
			holderView.timeTv.setText(map.get("time").toString());
			// icon always holds an Integer: the device icon, or bg_ganying_close when the icon is
			// 0 or less.
			holderView.imageView.setImageResource((Integer) (map.get("icon")));
			String selected = (String) map.get("selected");
			// Only the string "0" unchecks the box; any other value, null included, checks it.
			// LoadTask always stores "0".
			if ("0".equals(selected)) {
				holderView.cb.setChecked(false);
			} else {
				holderView.cb.setChecked(true);
			}
			return convertView;
		}
	}

	/**
	 * Child views of one alarm row, cached in the row's tag.
	 */
	public class HolderView {
		private ImageView imageView;
		private TextView deviceTv;
		private TextView statusTv;
		private TextView timeTv;
		private CheckBox cb;
		private RelativeLayout container;
	}

	/**
	 * 加载任务，获取报警记录
	 *
	 */
	class LoadTask extends AsyncTask<String, Integer, List<AlarmInfo>> {
		// The task keeps the activity it was made with, as onDetach drops the fragment's.
		private Activity context = AlarmInfoFragment.this.context;

		@Override
		protected List<AlarmInfo> doInBackground(String... params) {
			// Stays null if opening the database or reading through the DAO throws, and
			// onPostExecute then shows the empty layout.
			List<AlarmInfo> infoList = null;
			DataBaseManager dbm = null;
			try{
				MySQLiteOpenHelper dbOpenHelper = MySQLiteOpenHelper.getInstance(context, Constants.DB_VERSION);
				dbm = DataBaseManager.getInstance(dbOpenHelper);
				// Opened here and closed in finally whether or not the read succeeds; the DAO gets
				// the application and the JSON params, not this handle.
				dbm.openDatabase();
				//读取最近20条报警记录
				JSONObject param = new JSONObject();
				param.put("count","20");
				infoList = alarmInfoDao.readAlarmRecords((DraviTiaApp)context.getApplication(),param);

				if(infoList != null){
					//添加图标
					DraviTiaApp app = (DraviTiaApp)context.getApplication();
					SystemSettingRelated ssr = app.getSystemSettingRelated();
					List<Device> deviceList = ssr.getDeviceList();
					// Matches every record against every device by id; if several devices match,
					// the last one sets the icon. If this step throws, the records already read
					// are still returned, and some may have no icon.
					for(int i=0; i<infoList.size(); i++){
						for(int j=0; j<deviceList.size(); j++){
							if(infoList.get(i).getDeviceId() == deviceList.get(j).getId()){
								infoList.get(i).setDeviceIcon(deviceList.get(j).getOpenIcon());
							}
						}
					}
				}
			}catch(Exception e){
			}finally{
				if(dbm != null){
					dbm.closeDatabase();
				}
			}
			return infoList;
		}

		@Override
		protected void onPreExecute(){
			super.onPreExecute();
			// Built once and reused for every reload.
			if(cpd == null){
				cpd = new CustomerProgressDialog(getActivity(), "数据加载中...");
			}
			cpd.show();
		}

		@Override
		protected void onPostExecute(List<AlarmInfo> infoList){
			super.onPostExecute(infoList);
			// After onDetach the views, the dialog and the adapter are gone: nothing to show.
			if(null == getActivity()) {
				return;
			}
			if(list == null){
				list = new ArrayList<Map<String, Object>>();
			}

			//清空list
			list.clear();
			if(infoList != null && infoList.size() > 0){
				//添加数据
				for(int i=0; i<infoList.size(); i++){
					AlarmInfo info = infoList.get(i);
					Map<String, Object> map = new HashMap<String, Object>();
					// Example: a record whose deviceIcon is 0 gets bg_ganying_close; one with a
					// positive id keeps its own icon.
					int icon = info.getDeviceIcon()>0?info.getDeviceIcon():R.drawable.bg_ganying_close;
					map.put("icon", icon);
					map.put("title", info.getDeviceName());
					map.put("memo", info.getAlarmInfo());
					map.put("time", info.getAlarmTime());
					map.put("id", info.getMyid());
					map.put("selected", "0");
					list.add(map);
				}
				//设置listview的不同状态下的显示
				noLayout.setVisibility(View.GONE);
			}else{
				//采用空值加载
				noLayout.setVisibility(View.VISIBLE);
			}
			//停止加载
			onLoad();
			cpd.dismiss();
			// Called after list is fully rebuilt, so getCount and getView see the same rows.
			adapter.notifyDataSetChanged();
		}
	}

	/**
	 * 删除任务
	 *
	 */
	class DeleteTask extends AsyncTask<String, Integer, Boolean> {
		// The task keeps the activity it was made with, as onDetach drops the fragment's.
		private Activity context = AlarmInfoFragment.this.context;

		@Override
		protected Boolean doInBackground(String... param) {
			DataBaseManager dbm = null;
			try{
				MySQLiteOpenHelper dbOpenHelper = MySQLiteOpenHelper.getInstance(context, Constants.DB_VERSION);
				dbm = DataBaseManager.getInstance(dbOpenHelper);
				SQLiteDatabase db = dbm.openDatabase();

				//删除报警信息
				DBUtils.deleteAlarmInfo(db, param[0]);
			}catch(Exception e){
			}finally{
				if(dbm != null){
					dbm.closeDatabase();
				}
			}
			// Returns true even when the delete threw, so onPostExecute reloads in either case.
			return true;
		}

		@Override
		protected void onPostExecute(Boolean boo){
			super.onPostExecute(boo);
			//刷新表格
			new LoadTask().execute();
		}
	}
}
