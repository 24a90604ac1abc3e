/*
 * Shows the app's cached timers as a list and lets the user add, edit, enable or disable, and
 * delete them. getData turns each Timer from the shared settings object into a row map of text and
 * icons, which MyAdapter draws. The long-press popup and the add button both open EditDialog,
 * whose OK button builds JSON and starts one of the AsyncTask classes. Each task calls ITimerDao
 * in doInBackground. On success it updates the cached Timer list, rebuilds or patches mData and
 * refreshes the adapter. mData, deviceList, modifyTimer and the progress dialog cpd are fields
 * shared by the dialog and the tasks.
 */
package com.dravitia.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SimpleAdapter;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.dravitia.R;
import com.dravitia.DraviTiaApp;
import com.dravitia.dao.ITimerDao;
import com.dravitia.dao.impl.TimerDaoImpl;
import com.dravitia.dialog.CustomerProgressDialog;
import com.dravitia.dialog.TimerAddDialog;
import com.dravitia.dialog.TimerAddDialog.TimerAddListener;
import com.dravitia.model.Device;
import com.dravitia.model.SystemScene;
import com.dravitia.model.Timer;
import com.dravitia.model.UserScene;
import com.dravitia.utils.DataUtils;
import com.dravitia.utils.StringUtil;

import java.math.BigInteger;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

@SuppressLint("ValidFragment")
public class TimerControllerFragment extends BaseFragment{
	/**
	 * Set in onCreateView and cleared in onDetach. The tasks' onPostExecute checks this field for
	 * null to learn whether the page is still attached.
	 */
	private Activity context = null;
	private ListView listView = null;
	/**
	 * Row maps built by getData, one per cached Timer, in the same order as the app's timer list.
	 * Other code reads the keys timer, img_icon, open_icon, close_icon, task_name, device_name,
	 * time, date, status and type. The popup, EditDialog and the tasks identify a timer only by
	 * its index here, so the list must not change order while a task holding an index is running.
	 */
	private List<HashMap<String, Object>> mData;
	private final int[] mRes = new int[]{R.drawable.devicon_xiao_05_01, R.drawable.devicon_xiao_06_02, R.drawable.devicon_xiao_0a_01, R.drawable.devicon_xiao_0b_01, R.drawable.devicon_xiao_1a_01};
	private MyAdapter adapter;
	private LinearLayout noLayout;
	private ImageButton addBtn; 
	/**
	 * Brightness choices in steps of ten. A spinner index becomes a percentage by stripping the
	 * percent sign, so index 3 gives 30.
	 */
	private String lightBlock[];
	/**
	 * Only meaningful while an edit dialog is open or its update is pending; add mode never sets
	 * it.
	 */
	private Timer modifyTimer;
	/**
	 * Spinner items for EditDialog. Edit mode replaces it with a one-element array holding the
	 * timer's target name.
	 */
	private String mExists[];
	/**
	 * Candidate targets for a new timer, refilled by EditDialog from getDeviceData,
	 * getSystemSceneData or getUserSceneData. The dialog's check boxes, radio groups and
	 * brightness spinner mutate the per-load maps inside device entries, and the OK handler reads
	 * those maps back to build the request.
	 */
	private List<HashMap<String, Object>> deviceList = new ArrayList<HashMap<String, Object>>();
	/**
	 * Progress dialog shared by all tasks. Each onPreExecute replaces it, and each onPostExecute
	 * dismisses whatever dialog the field holds at that moment.
	 */
	private CustomerProgressDialog cpd = null;
	/**
	 * Every create, update, enable and delete request goes through this DAO from a task's
	 * doInBackground.
	 */
	private ITimerDao timerDao = new TimerDaoImpl();
    
	/**
	 * getData must run before MyAdapter is bound, because getCount reads mData.size() as soon as
	 * the list asks for rows. The add button shows TimerAddDialog. Its three callbacks open
	 * EditDialog in add mode (position -1) with kind 1 for a device, 2 for a system scene and 3
	 * for a user scene, the same numbers getData tests on Timer.getType.
	 */
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView  = inflater.inflate(R.layout.timer_controller, null);
		this.context = this.getActivity();
		lightBlock = new String[]{"0%", "10%", "20%", "30%", "40%", "50%", "60%", "70%", "80%", "90%", "100%"};
		mExists = new String[]{"客厅空调", "打开窗帘", "榨汁机", "风扇通风", "做饭"};
		mData = getData();
		noLayout = (LinearLayout)rootView.findViewById(R.id.noLayout);
		listView = (ListView) rootView.findViewById(R.id.timetask_listview);
		listView.setItemsCanFocus(true);
        addBtn   = (ImageButton) rootView.findViewById(R.id.add_btn);
        adapter = new MyAdapter(context);
		listView.setAdapter(adapter);
		// A long press opens the edit and delete popup for that row; the position passed on is an
		// index into mData.
		listView.setOnItemLongClickListener(new OnItemLongClickListener(){
			@Override
			public boolean onItemLongClick(AdapterView<?> arg0, View arg1,
					int position, long arg3) {
				initPop(arg1, position);
				return false;
			}
		});
		addBtn.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View arg0) {
				new TimerAddDialog(context, new TimerAddListener() {
					@Override
					public void addUserSceneTimer() {
						new EditDialog(context, -1, 3).show();
					}
					@Override
					public void addSystemSceneTimer() {
						new EditDialog(context, -1, 2).show();
					}
					@Override
					public void addDeviceTimer() {
						new EditDialog(context, -1, 1).show();
					}
				}).show();
			}
		});
		// Same empty-state rule the add and delete tasks apply after they change mData.
		if(mData != null && mData.size() != 0){
			noLayout.setVisibility(View.GONE);
		}else{
			noLayout.setVisibility(View.VISIBLE);
		}
		return rootView;
	}
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		initViews();
	}
	private void initViews() {
		getView();
	}
	/**
	 * Builds a two-entry popup whose item maps carry a type code, 1 for edit and 2 for delete, so
	 * the click handler chooses by code rather than by label. position is the long-pressed row and
	 * is captured for both actions. Outside touches are allowed and a background drawable is set,
	 * which lets a tap outside close the popup.
	 */
	private void initPop(View v, final int position){
		final List<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>();
		HashMap<String, Object> map = new HashMap<String, Object>();
		map.put("name", "编辑");
		map.put("type", 1);
		list.add(map);
		map = new HashMap<String, Object>();
		map.put("name", "删除");
		map.put("type", 2);
		list.add(map);
		
		LinearLayout pv = (LinearLayout)LayoutInflater.from(getActivity()).inflate(R.layout.fast_dialog, null);
    	final PopupWindow pw = new PopupWindow(getActivity());
    	pw.setBackgroundDrawable(new BitmapDrawable());
    	pw.setContentView(pv);
    	TextView tvTitle = (TextView) pv.findViewById(R.id.title);
    	Button cancelBtn = (Button) pv.findViewById(R.id.cancelbut);
    	ListView listView = (ListView) pv.findViewById(R.id.listview);
		SimpleAdapter simpleAdapter = new SimpleAdapter(context, list, R.layout.fast_dialog_item, new String[]{"name"}, new int[]{R.id.textView1});
		listView.setAdapter(simpleAdapter);
		pw.setWidth(LayoutParams.WRAP_CONTENT);
		pw.setHeight(LayoutParams.WRAP_CONTENT);
		pw.setOutsideTouchable(true);
		pw.setFocusable(true);
		v.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
		// The popup is centred on the fragment's root view, not placed next to the pressed row.
		pw.showAtLocation(getView(), Gravity.CENTER, 0, 0);
    	tvTitle.setText("操作类型");
		cancelBtn.setText("取消");
		cancelBtn.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				pw.dismiss();
			}
		});
		listView.setOnItemClickListener(new OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1,
					int position2, long arg3) {
				// Edit passes the row's stored timer type, so the dialog knows whether to build a
				// device status panel. Delete starts DeleteTimerTask with the same row index.
				int control  = (Integer)list.get(position2).get("type");
				if(control == 1){
					pw.dismiss();
					HashMap<String, Object> map = mData.get(position);
					new EditDialog(getActivity(), position, (Integer)map.get("type")).show();
				}else if(control == 2){
					new DeleteTimerTask(position).execute();
				}
				pw.dismiss();
			}
		});
	}
	
	/**
	 * Builds the add-mode target list for device timers from the user's devices. Each entry holds
	 * the Device, its name and a load list of maps with selected, name and value. There is one map
	 * per load name, using the status at the same index. A device without load names gets a single
	 * unnamed map carrying its armed value, but only when its type qualifies. Devices whose load
	 * list ends up empty are left out, so every returned entry has at least one load.
	 */
	private List<HashMap<String, Object>> getDeviceData(){ 
		List<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>(); 
		DraviTiaApp app = (DraviTiaApp)getActivity().getApplication();
		List<Device> deviceList = app.getSystemSettingRelated().getUserDevices();
		if(deviceList != null && deviceList.size() > 0){
			for(int i=0;i<deviceList.size();i++){
				// Devices with these three ids are never offered as timer targets.
				if (deviceList.get(i).getId() != 1000002 && deviceList.get(i).getId() != 1000001 && deviceList.get(i).getId() != 1000003) {
					HashMap<String, Object> map = new HashMap<String, Object>();
					map.put("device", deviceList.get(i));
					map.put("name", deviceList.get(i).getName());
					
					// loadStatus is read at the same index as loadName, so it needs at least as
					// many entries.
					String[] loadName = deviceList.get(i).getLoadName();
					int[] loadStatus = deviceList.get(i).getLoadStatus();
					List<HashMap<String, Object>> l = new ArrayList<HashMap<String, Object>>();
					if(loadName != null && loadName.length > 0){
						for(int j=0;j<loadName.length;j++){
							HashMap<String, Object> m = new HashMap<String, Object>();
							m.put("selected", false);
							m.put("name", loadName[j]);
							m.put("value", loadStatus[j]);
							l.add(m);
						}
					}else{
						int type = deviceList.get(i).getType();
						// && binds tighter than ||. The test therefore reads: (type is not 12 and
						// the type is a key of envControllerMap) or the type is any key of
						// securityControllerMap.
						if(type != 12 && DataUtils.envControllerMap.containsKey(type) || DataUtils.securityControllerMap.containsKey(type)){
							HashMap<String, Object> m = new HashMap<String, Object>();
							m.put("selected", false);
							m.put("name", "");
							m.put("value", deviceList.get(i).getArmed());
							l.add(m);
						}
					}
					map.put("load", l);
					if(l.size()>0){
						list.add(map); 
					}
				}
			}
		}
		return list; 
	} 
	/**
	 * Wraps each system scene as a map with device and name, in list order, for the add-mode
	 * spinner. A null or empty scene list gives an empty result.
	 */
	private List<HashMap<String, Object>> getSystemSceneData(){ 
		List<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>(); 
		DraviTiaApp app = (DraviTiaApp)getActivity().getApplication();
		List<SystemScene> deviceList = app.getSystemSettingRelated().getSystemSceneList();
		if(deviceList != null && deviceList.size() > 0){
			for(int i=0;i<deviceList.size();i++){
				HashMap<String, Object> map = new HashMap<String, Object>();
				map.put("device", deviceList.get(i));
				map.put("name", deviceList.get(i).getName());
				list.add(map); 
			}
		}
		return list; 
	} 
	/**
	 * Same shape as getSystemSceneData, built from the user scenes.
	 */
	private List<HashMap<String, Object>> getUserSceneData(){ 
		List<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>(); 
		DraviTiaApp app = (DraviTiaApp)getActivity().getApplication();
		List<UserScene> deviceList = app.getSystemSettingRelated().getUserSceneList();
		if(deviceList != null && deviceList.size() > 0){
			for(int i=0;i<deviceList.size();i++){
				HashMap<String, Object> map = new HashMap<String, Object>();
				map.put("device", deviceList.get(i));
				map.put("name", deviceList.get(i).getName());
				list.add(map); 
			}
		}
		return list; 
	} 
	
	/**
	 * Returns the top edge of the window's visible display frame in pixels, which is the space
	 * taken above the content.
	 */
	private int getStateBar() {
		Rect frame = new Rect();
		getActivity().getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);
		return frame.top;
	}
	@Override
	public void onClick(View v) {
	}
	/**
	 * Sets a row's switch, arrow and icon from its status string. "open" selects the on drawables
	 * and the row's open_icon; any other value selects the off drawables and close_icon. p indexes
	 * mData, so that row map must exist.
	 */
	public void enableBtnStatus(ImageButton enableBtn, String status, ImageView arrowView, ImageView iconView, int p ){
		if(status.equals("open")){
			enableBtn.setBackgroundResource(R.drawable.switch_on);
			arrowView.setImageResource(R.drawable.timer_arrow_sel);
			iconView.setImageResource((Integer)mData.get(p).get("open_icon"));
		}else{
			enableBtn.setBackgroundResource(R.drawable.switch_off);
			arrowView.setImageResource(R.drawable.timer_arrow_unsel);
			iconView.setImageResource((Integer)mData.get(p).get("close_icon"));
		}
	}
	/**
	 * Rebuilds every row map from the app's cached timers. Each timer's address is matched to a
	 * device, system scene or user scene to find a display name and icons. Icons default to the
	 * scene drawable and are replaced only for a device timer whose device has an open icon above
	 * zero. A disabled timer shows its close icon. The time is zero-padded, so hour 7 and minute 5
	 * give 07:05.
	 */
	private List<HashMap<String, Object>> getData(){ 
		DraviTiaApp app = (DraviTiaApp)getActivity().getApplication();
		List<Timer> timerList  = app.getSystemSettingRelated().getTimerList();
		// This local deviceList is the full device list, not the fragment field of the same name.
		List<Device> deviceList = app.getSystemSettingRelated().getDeviceList();
		List<SystemScene> systemSceneList = app.getSystemSettingRelated().getSystemSceneList();
		List<UserScene> userSceneList = app.getSystemSettingRelated().getUserSceneList();
		ArrayList<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>(); 
		if(timerList != null && timerList.size() > 0){
			for(int i=0;i<timerList.size();i++){
				Timer timer = timerList.get(i);
				HashMap<String, Object> map = new HashMap<String, Object>(); 
				map.put("timer", timer);
				map.put("img_icon", R.drawable.scene); 
				map.put("open_icon", R.drawable.scene); 
				map.put("close_icon", R.drawable.scene); 
				map.put("task_name", timer.getName());
				// The timer address is matched against the id of a device, system scene or user
				// scene, depending on the timer type. With no match, "device_name" stays empty for
				// types 1 to 3.
				map.put("device_name", "");
				if(timer.getType() == 1){
					for(int j=0;j<deviceList.size();j++){
						if(deviceList.get(j).getId() == timer.getAddress()){
							map.put("device_name", deviceList.get(j).getName());
							if(deviceList.get(j).getOpenIcon() > 0){
								map.put("img_icon", deviceList.get(j).getOpenIcon());
								map.put("open_icon", deviceList.get(j).getOpenIcon());
								map.put("close_icon", deviceList.get(j).getCloseIcon());
							}
							break;
						}
					}
				}else if(timer.getType() == 2){
					for(int j=0;j<systemSceneList.size();j++){
						if(systemSceneList.get(j).getId() == timer.getAddress()){
							map.put("device_name", systemSceneList.get(j).getName());
							break;
						}
					}
				}else if(timer.getType() == 3){
					for(int j=0;j<userSceneList.size();j++){
						if(userSceneList.get(j).getId() == timer.getAddress()){
							map.put("device_name", userSceneList.get(j).getName());
							break;
						}
					}
				}else{
					// A timer of any other type shows its own name as its target.
					map.put("device_name", timer.getName());
				}
				
				String sTime = "";
				sTime = (timer.getHour()<10)?("0"+timer.getHour()):String.valueOf(timer.getHour());	
				sTime+=":";
				sTime += (timer.getMinute()<10)?("0"+timer.getMinute()):String.valueOf(timer.getMinute());
				map.put("time", sTime);
				map.put("type", timer.getType());
				
				int weekday = timer.getWeekday();
				// A disabled timer still gets a row; only its status and icon differ.
				if(!timer.isEnabled()){
					map.put("status", "close"); 
					map.put("img_icon", map.get("close_icon")); 
				}else{
					map.put("status", "open");
				}
			    // Turns the weekday bits into a seven-digit string by reading the binary digits as
			    // a decimal number and zero-padding it. Character 0 is bit 64, Sunday, and
			    // characters 1 to 6 are Monday to Saturday, bits 32 down to 1. For example 34
			    // gives 100010, padded to 0100010, which selects Monday and Friday. Values 0 to
			    // 127 fit in the seven digits.
			    String sBin = String.format("%07d", Integer.parseInt(Integer.toBinaryString(weekday)));
				StringBuffer dateBf = new StringBuffer(); 
				// All seven bits set (127) shows the every-day label instead of a list of days.
				if(sBin.equals("1111111")){
					dateBf.append("每天");
				}else{
					// Monday to Saturday are appended first and Sunday last, separated by commas.
					// EditDialog splits this label on commas to restore its day buttons, so both
					// places must use the same day labels.
					char[] c = sBin.toCharArray();
					if(c[1] == '1'){
						dateBf.append("周一");
					}
					if(c[2] == '1'){
						dateBf.append((dateBf.length()>0?",":"")+"周二");
					}
					if(c[3] == '1'){
						dateBf.append((dateBf.length()>0?",":"")+"周三");
					}
					if(c[4] == '1'){
						dateBf.append((dateBf.length()>0?",":"")+"周四");
					}
					if(c[5] == '1'){
						dateBf.append((dateBf.length()>0?",":"")+"周五");
					}
					if(c[6] == '1'){
						dateBf.append((dateBf.length()>0?",":"")+"周六");
					}
					if(c[0] == '1'){
						dateBf.append((dateBf.length()>0?",":"")+"周日");
					}
				}
				map.put("date", dateBf.toString()); 
				list.add(map); 
			}
		}
		return list; 
	}
	/**
	 * Drops the view and data references. Tasks still running compare the fragment's context with
	 * null in onPostExecute and skip all UI work after this point.
	 */
	@Override
	public void onDetach() {
		mData = null ;
		context = null;
		listView = null;
		adapter = null ;
		noLayout = null ;
		addBtn  = null;
		lightBlock = null ;
		modifyTimer = null ;
		mExists = null ;
		super.onDetach();
	}
	/**
	 * Draws the rows of mData. It returns no item objects and no stable ids, so callers work with
	 * positions only.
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
		public MyAdapter(Context context){
			this.mInflater = LayoutInflater.from(context);
		}
		
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			// A fresh row is inflated on every call and convertView is ignored, so the listeners
			// below always bind to a new view with the current position.
			convertView  = mInflater.inflate(R.layout.timer_listview_item, null);
			//显示图标
			ImageView imageView =  (ImageView) convertView.findViewById(R.id.img_icon);
			imageView.setImageResource((Integer)mData.get(position).get("img_icon")); 
			//显示任务名称
			TextView taskName = (TextView) convertView.findViewById(R.id.timetask_name);
			taskName.setText(mData.get(position).get("task_name").toString()); 
			//显示任务时间
			TextView time = (TextView) convertView.findViewById(R.id.textView1);
			time.setText(mData.get(position).get("time").toString()); 
			//显示任务日期
			TextView date = (TextView) convertView.findViewById(R.id.textView2);
			date.setText(mData.get(position).get("date").toString()); 
			ImageView arrowView  = (ImageView) convertView.findViewById(R.id.imageView2);
			final ImageButton enableBtn = (ImageButton)convertView.findViewById(R.id.button1);
			enableBtnStatus(enableBtn, mData.get(position).get("status").toString(),arrowView, imageView, position );
			
			// The switch asks for the opposite of the row's current status. The row itself changes
			// only when EnabledTimerTask reports success.
			enableBtn.setOnClickListener(new android.view.View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					String status = mData.get(position).get("status").toString();
					boolean enabled = false;
					if(status.equals("open")){
						enabled = false;
					}else{
						enabled = true;
					}
					new EnabledTimerTask(position, enabled).execute();
				}
			});
			return convertView;
		}
	}
	@SuppressLint("ResourceAsColor")
	class EditDialog extends Dialog{
    	Context context = null ;
        EditText nameEdit;
        Spinner spinner;
        Button week1, week2, week3, week4, week5, week6, week7;
        TimePicker picker;
        Button okBtn, cancelBtn;
        LinearLayout statusLayout;
        ArrayAdapter<String> arrayAdapter = null;
        int position, type;
		public EditDialog(Context context, int position, int t) {
			super(context, R.style.tipdialog);
			this.context = context;
			this.position = position;
			this.type = t;
		}
		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			setContentView(R.layout.timer_setup_popup);
			LinearLayout ll = (LinearLayout)findViewById(R.id.layout);
			statusLayout = (LinearLayout)findViewById(R.id.status_layout);
			LayoutParams lp = ll.getLayoutParams();
			// The form is sized to the screen width minus 40 pixels.
			lp.width =  getActivity().getWindowManager().getDefaultDisplay().getWidth() - 40;
			ll.setLayoutParams(lp);
			
			nameEdit = (EditText)findViewById(R.id.nameEdit );
			spinner = (Spinner)findViewById(R.id.spinner);
			week1 = (Button)findViewById(R.id.week1);
			week2 = (Button)findViewById(R.id.week2);
			week3 = (Button)findViewById(R.id.week3);
			week4 = (Button)findViewById(R.id.week4);
			week5 = (Button)findViewById(R.id.week5);
			week6 = (Button)findViewById(R.id.week6);
			week7 = (Button)findViewById(R.id.week7);
			picker = (TimePicker)findViewById(R.id.tp);
			okBtn = (Button)findViewById(R.id.ok);
			cancelBtn = (Button)findViewById(R.id.cancel);
			picker.setIs24HourView(true);
			if(position != -1){
				HashMap<String, Object> map = mData.get(position);
				// modifyTimer is a copy of the Timer held in mData and in the app's timer list:
				// the setters used in this dialog change only the copy, which UpdateTimerTask
				// copies onto the cached timer once the server has taken it.
				Timer cached = (Timer)map.get("timer");
				modifyTimer = new Timer();
				modifyTimer.setName(cached.getName());
				modifyTimer.setAction(cached.getAction());
				modifyTimer.setArmed(cached.getArmed());
				// getData formatted time as hours, colon, minutes, so splitting on the colon gives
				// the two picker values.
				String time = (String)map.get("time");
				String[] arr = time.split(":");
				picker.setCurrentHour(Integer.parseInt(arr[0]));
				picker.setCurrentMinute(Integer.parseInt(arr[1]));
				
				String sWeek = (String)map.get("date");
				// A weekday-only label marks Monday to Friday. The every-day label marks all seven
				// buttons. Any other value is treated as a comma list of day labels.
				if(sWeek.equals("工作日")){
					week1.setBackgroundResource(R.drawable.week_selected);
					week1.setTag("1");
					week2.setBackgroundResource(R.drawable.week_selected);
					week2.setTag("1");
					week3.setBackgroundResource(R.drawable.week_selected);
					week3.setTag("1");
					week4.setBackgroundResource(R.drawable.week_selected);
					week4.setTag("1");
					week5.setBackgroundResource(R.drawable.week_selected);
					week5.setTag("1");
				}else if(sWeek.equals("每天")){
					week1.setBackgroundResource(R.drawable.week_selected);
					week2.setBackgroundResource(R.drawable.week_selected);
					week3.setBackgroundResource(R.drawable.week_selected);
					week4.setBackgroundResource(R.drawable.week_selected);
					week5.setBackgroundResource(R.drawable.week_selected);
					week6.setBackgroundResource(R.drawable.week_selected);
					week7.setBackgroundResource(R.drawable.week_selected);
					week1.setTag("1");
					week2.setTag("1");
					week3.setTag("1");
					week4.setTag("1");
					week5.setTag("1");
					week6.setTag("1");
					week7.setTag("1");
				}else{
					// Each matching day label highlights its button and sets the button's tag to
					// 1, the flag the OK handler reads.
					String[] arr1 = sWeek.split(",");
					for(int i=0;i<arr1.length;i++){
						if(arr1[i].equals("周一")){
							week1.setBackgroundResource(R.drawable.week_selected);
							week1.setTag("1");
						}
						if(arr1[i].equals("周二")){
							week2.setBackgroundResource(R.drawable.week_selected);
							week2.setTag("1");
						}
						if(arr1[i].equals("周三")){
							week3.setBackgroundResource(R.drawable.week_selected);
							week3.setTag("1");
						}
						if(arr1[i].equals("周四")){
							week4.setBackgroundResource(R.drawable.week_selected);
							week4.setTag("1");
						}
						if(arr1[i].equals("周五")){
							week5.setBackgroundResource(R.drawable.week_selected);
							week5.setTag("1");
						}
						if(arr1[i].equals("周六")){
							week6.setBackgroundResource(R.drawable.week_selected);
							week6.setTag("1");
						}
						if(arr1[i].equals("周日")){
							week7.setBackgroundResource(R.drawable.week_selected);
							week7.setTag("1");
						}
					}
				}

				nameEdit.setText(modifyTimer.getName());
				// The spinner gets only the timer's current target name, so editing cannot move a
				// timer to another target, and the search below always ends at index 0.
				mExists=new String[1];
				mExists[0]=(String)map.get("device_name");
				arrayAdapter = new ArrayAdapter<String>(getActivity(),R.layout.spinner_textview, mExists);
				arrayAdapter.setDropDownViewResource(R.layout.spinner_dropdown_textview);
				spinner.setAdapter(arrayAdapter);
				int index = 0;
				String  deviceName =(String)map.get("device_name");
				for(int i=0;i<mExists.length;i++){
					if(deviceName.equals(mExists[i])){
						index = i;
						break;
					}
				}
				spinner.setSelection(index);
				// Scene timers have no per-load state, so the status panel is emptied.
				if(type==2||type==3){
					statusLayout.removeAllViews();
				}else{
					// Looks up the device whose id equals the timer's address among the user's
					// devices. If none matches, no panel is shown and action and armed keep the
					// values copied into modifyTimer.
					Timer timer = (Timer)map.get("timer");
					int address = timer.getAddress();
					List<Device> dlist = ((DraviTiaApp)getActivity().getApplication()).getSystemSettingRelated().getUserDevices();
					Device device = null;
					for(int i=0;dlist != null && i<dlist.size();i++){
						if(dlist.get(i).getId() == address){
							device = dlist.get(i);
							break;
						}
					}
					if(device != null){
						// 左边条的布局
						LinearLayout leftLayout = new LinearLayout(getActivity());
						LinearLayout.LayoutParams topLp = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
						leftLayout.setOrientation(LinearLayout.HORIZONTAL);
						leftLayout.setLayoutParams(topLp);
						
						TextView roadLoop = new TextView(getActivity());
						roadLoop.setText("");
						LinearLayout.LayoutParams roadLoopLp = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
						roadLoopLp.gravity = Gravity.CENTER_VERTICAL; 
						roadLoop.setLayoutParams(roadLoopLp);
						roadLoop.getPaint().setStyle(Paint.Style.STROKE);
						roadLoop.setTextColor(R.color.color_light_green);
						leftLayout.addView(roadLoop);
						// 右边布局
						LinearLayout rightLayout = new LinearLayout(getActivity());
						LinearLayout.LayoutParams rightLp = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
						rightLayout.setOrientation(LinearLayout.VERTICAL);
						rightLayout.setLayoutParams(rightLp);
						// A device type found in changeLightMap gets a brightness spinner preset
						// from the timer's action. Any other type gets a pair of radio buttons.
						if (DataUtils.changeLightMap.containsKey(device.getType())){
							//亮度
							LinearLayout tempL = new LinearLayout(getActivity());
							LinearLayout.LayoutParams tempLp = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
							tempL.setOrientation(LinearLayout.VERTICAL);
							tempL.setGravity(Gravity.CENTER_VERTICAL);
							tempL.setLayoutParams(tempLp);
							TextView statueLable = new TextView(getActivity());
							statueLable.setText("亮度");
							statueLable.setTextColor(R.color.color_black);
							tempL.addView(statueLable);
							
							Spinner spinner = new Spinner(context);
							spinner.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
							ArrayAdapter arrayAdapter = new ArrayAdapter<String>(context,R.layout.spinner_textview, lightBlock);
							arrayAdapter.setDropDownViewResource(R.layout.spinner_dropdown_textview);
							spinner.setAdapter(arrayAdapter);
							
							// The action is matched as a percentage label. A value that is not a
							// multiple of ten from 0 to 100, such as 35, finds no label, and the
							// spinner starts at 0%.
							String val = timer.getAction()+"%";
							int itx = 0;
							for(int i=0;i<lightBlock.length;i++){
								if(lightBlock[i].equals(val)){
									itx = i;
									break;
								}
							}
							spinner.setSelection(itx);
							spinner.setOnItemSelectedListener(new OnItemSelectedListener(){
								@Override
								public void onItemSelected(AdapterView<?> arg0, View arg1, int pos,long arg3) {
									String val = lightBlock[pos];
									// Writes the chosen percentage into the copy only; for
									// example, index 7 sets action 70.
									modifyTimer.setAction(Integer.parseInt(val.replace("%", "")));
								}
								@Override
								public void onNothingSelected(AdapterView<?> arg0) {
									
								}
							});
							tempL.addView(spinner);
							rightLayout.addView(tempL);
						}else{
							String openText = "开";
							String closeText = "关";
							String loadName = "";
							String[] loadArr = device.getLoadName();
							// Load 1 to n names loadArr[load-1], and load 0 gets the all-loads
							// label. Any other value, such as the -1 stored for a JSON null,
							// leaves the label empty.
							if(timer.getLoad() > 0 && timer.getLoad() <= loadArr.length){
								loadName = loadArr[timer.getLoad()-1];
							}else if(timer.getLoad() == 0){
								loadName = "所有回路";
							}
							final int deviceType = device.getType();
							
							int iv = timer.getAction();
							// For types in envControllerMap or securityControllerMap, the pair
							// means arm and disarm. No load label is shown, and the armed value
							// rather than the action decides which button starts checked.
							if(DataUtils.envControllerMap.containsKey(deviceType) || DataUtils.securityControllerMap.containsKey(deviceType)){
								openText = "布防";
								closeText = "撤防";
								loadName = "";
								iv = timer.getArmed();
							}
							
							LinearLayout tempL = new LinearLayout(getActivity());
							LinearLayout.LayoutParams tempLp = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
							tempL.setOrientation(LinearLayout.HORIZONTAL);
							tempL.setGravity(Gravity.CENTER_VERTICAL);
							tempL.setLayoutParams(tempLp);
							TextView statueLable = new TextView(getActivity());
							statueLable.setText(loadName);
							statueLable.setTextColor(R.color.color_black);
							tempL.addView(statueLable);
							
							RadioGroup rg = new RadioGroup(getActivity());
							rg.setOrientation(RadioGroup.HORIZONTAL);
							RadioButton rb1 = new RadioButton(getActivity());
							rb1.setButtonDrawable(R.drawable.radiobutton_selector);
							rb1.setText(openText);
							rb1.setId(1);
							rb1.setTextColor(R.color.color_black);
							
							RadioButton rb2 = new RadioButton(getActivity());
							rb2.setButtonDrawable(R.drawable.radiobutton_selector);
							rb2.setText(closeText);
							rb2.setTextColor(R.color.color_black);
							rb2.setId(2);
							// A value of 1 checks the first button; every other value, -1
							// included, checks the second.
							if(iv == 1){
								rb1.setChecked(true);
							}else{
								rb2.setChecked(true);
							}
							rg.addView(rb1);
							rg.addView(rb2);
							tempL.addView(rg);
							// The first child is rb1. Checking it writes 1 and checking rb2 writes
							// 0, into armed or action, chosen by the same device-type test as
							// above.
							rg.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener(){
								@Override
								public void onCheckedChanged(RadioGroup arg0, int arg1) {
									if(DataUtils.envControllerMap.containsKey(deviceType) || DataUtils.securityControllerMap.containsKey(deviceType)){
										if(arg0.getChildAt(0).getId() == arg1){
											modifyTimer.setArmed(1);
										}else{
											modifyTimer.setArmed(0);
										}
									}else{
										if(arg0.getChildAt(0).getId() == arg1){
											modifyTimer.setAction(1);
										}else{
											modifyTimer.setAction(0);
										}
									}
								}
							});
							
							rightLayout.addView(tempL);
						}
						statusLayout.addView(leftLayout);
						statusLayout.addView(rightLayout);
					}
				}
			}else{
				// Add mode starts the picker at the current time and refills deviceList for the
				// chosen kind. getDeviceData builds new load maps on each call, so selections from
				// an earlier add dialog do not carry over.
				final Calendar calendar = Calendar.getInstance(); 
				int mHour = calendar.get(Calendar.HOUR_OF_DAY); 
				int mMinute = calendar.get(Calendar.MINUTE); 
				picker.setCurrentHour(mHour);
				picker.setCurrentMinute(mMinute);
				
				deviceList.clear();
				if(type == 1){
					deviceList.addAll(getDeviceData());
				}else if(type == 2){
					deviceList.addAll(getSystemSceneData());
				}else if(type == 3){
					deviceList.addAll(getUserSceneData());
				}
				// The spinner shows the names in deviceList order, so a spinner position is also
				// an index into deviceList.
				String[] mNew = new String[deviceList.size()];
				for(int i=0;i<deviceList.size();i++){
					mNew[i] = (String)deviceList.get(i).get("name");
				}
				arrayAdapter = new ArrayAdapter<String>(getActivity(),R.layout.spinner_textview, mNew);
				arrayAdapter.setDropDownViewResource(R.layout.spinner_dropdown_textview);
				spinner.setAdapter(arrayAdapter);
				
				 // p is the spinner's initial position. The load listeners below capture it to
				 // find the device whose load maps they update.
				 int p = spinner.getSelectedItemPosition();
				 if(type == 1){
					if(deviceList.size() > 0){
			    		HashMap<String, Object> deviceMap = deviceList.get(p);
						if(deviceMap != null){
							// 左边条的布局
							LinearLayout leftLayout = new LinearLayout(getActivity());
							LinearLayout.LayoutParams topLp = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
							leftLayout.setOrientation(LinearLayout.HORIZONTAL);
							leftLayout.setLayoutParams(topLp);
							
							TextView roadLoop = new TextView(getActivity());
							roadLoop.setText("");
							LinearLayout.LayoutParams roadLoopLp = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
							roadLoopLp.gravity = Gravity.CENTER_VERTICAL;
							roadLoop.setLayoutParams(roadLoopLp);
							roadLoop.getPaint().setStyle(Paint.Style.STROKE);
							roadLoop.setTextColor(R.color.color_light_green);
							leftLayout.addView(roadLoop);
							// 右边布局
							LinearLayout rightLayout = new LinearLayout(getActivity());
							LinearLayout.LayoutParams rightLp = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
							rightLayout.setOrientation(LinearLayout.VERTICAL);
							rightLayout.setGravity(Gravity.CENTER_VERTICAL);
							rightLayout.setPadding(0, 10, 0, 10);
							rightLayout.setLayoutParams(rightLp);
							Device device = (Device)deviceMap.get("device");
							
							if (DataUtils.changeLightMap.containsKey(device.getType())){
								//亮度
								LinearLayout tempL = new LinearLayout(getActivity());
								LinearLayout.LayoutParams tempLp = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
								tempL.setOrientation(LinearLayout.HORIZONTAL);
								tempL.setGravity(Gravity.CENTER_VERTICAL);
								tempL.setLayoutParams(tempLp);
								TextView statueLable = new TextView(getActivity());
								statueLable.setText("亮度");
								statueLable.setTextColor(R.color.color_black);
								tempL.addView(statueLable);
								
								Spinner spinner = new Spinner(context);
								spinner.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
								ArrayAdapter arrayAdapter = new ArrayAdapter<String>(context,R.layout.spinner_textview, lightBlock);
								arrayAdapter.setDropDownViewResource(R.layout.spinner_dropdown_textview);
								spinner.setAdapter(arrayAdapter);
								List<HashMap<String,Object>> loadList = (List<HashMap<String,Object>>)deviceMap.get("load");
								Map<String, Object> m = loadList.get(0);
								// The brightness spinner has no check box: its one load is the timer's.
								m.put("selected", true);
								// The preset comes from the load's current status; for example, a
								// value of 40 selects 40%.
								String val = m.get("value")+"%";
								int itx = 0;
								for(int i=0;i<lightBlock.length;i++){
									if(lightBlock[i].equals(val)){
										itx = i;
										break;
									}
								}
								spinner.setSelection(itx);
								spinner.setOnItemSelectedListener(new OnItemSelectedListener(){
									@Override
									public void onItemSelected(AdapterView<?> arg0, View arg1, int position, long arg3) {
										String val = lightBlock[position];
										Map<String, Object> m = ((List<HashMap<String,Object>>)deviceList.get(p).get("load")).get(0);
										m.put("value", Integer.parseInt(val.replace("%", "")));
									}
									@Override
									public void onNothingSelected(AdapterView<?> arg0) {}
								});
								tempL.addView(spinner);
								rightLayout.addView(tempL);
							}else{
								List<HashMap<String,Object>> loadList = (List<HashMap<String,Object>>)deviceMap.get("load");
								String openText = "开";
								String closeText = "关";
								if(DataUtils.envControllerMap.containsKey(device.getType()) || DataUtils.securityControllerMap.containsKey(device.getType())){
									openText = "布防";
									closeText = "撤防";
								}
								TableLayout tableLayout = new TableLayout(getActivity());
								tableLayout.setShrinkAllColumns(false);
								tableLayout.setStretchAllColumns(false);
								rightLayout.addView(tableLayout,new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
								
								Paint pFont = new Paint();
								Rect rect = new Rect();
								int maxWidth = 0;
								for(int i=0;i<loadList.size();i++){
									HashMap<String,Object> loadMap = loadList.get(i);
									String s = (String)loadMap.get("name");
									pFont.getTextBounds(s, 0, s.length(), rect);
									if(rect.width() > maxWidth){
										maxWidth = rect.width();
									}
								}
								for(int i=0;i<loadList.size();i++){
									final int pos = i ;
									HashMap<String,Object> loadMap = loadList.get(i);
									TableRow  row = new TableRow(getActivity());
									CheckBox cb = new CheckBox(getActivity());
									// A device with a single load has that load preselected; with
									// several loads, each starts unselected until the user ticks
									// it.
									if(loadList.size() == 1){
										cb.setChecked(true);
										loadMap.put("selected", true);
									}else{
										cb.setChecked(false);
										loadMap.put("selected", false);
									}
									cb.setButtonDrawable(R.drawable.btn_checkbox_selector);
									row.addView(cb);
									TextView statueLable = new TextView(getActivity());
									statueLable.setText((String)loadMap.get("name"));
									statueLable.setTextColor(R.color.color_black);
									statueLable.setPadding(2, 0, 10, 0);
									row.addView(statueLable);
									RadioGroup rg = new RadioGroup(getActivity());
									rg.setOrientation(RadioGroup.HORIZONTAL);
									RadioButton rb1 = new RadioButton(getActivity());
									rb1.setButtonDrawable(R.drawable.radiobutton_selector);
									rb1.setChecked(true);
									rb1.setText(openText);
									rb1.setTextColor(R.color.color_black);
									// Ids 111 and 112 are only compared against getChildAt(0) in
									// the listener, so the check does not depend on their values.
									rb1.setId(111);
									RadioButton rb2 = new RadioButton(getActivity());
									rb2.setButtonDrawable(R.drawable.radiobutton_selector);
									rb2.setText(closeText);
									rb2.setTextColor(R.color.color_black);
									rb2.setId(112);
									
									// value is 1 for on or armed and anything else for off; it
									// decides which button starts checked.
									int iv = (Integer)loadMap.get("value");
									if(iv == 1){
										rb1.setChecked(true);
									}else{	
										rb2.setChecked(true);
									}
									rg.addView(rb1);
									rg.addView(rb2);
									row.addView(rg);
									tableLayout.addView(row,new TableLayout.LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT));
									
									rg.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener(){
										@Override
										public void onCheckedChanged(RadioGroup arg0, int arg1) {
											// The listeners fetch the load map again through
											// deviceList, p and pos, so they write into the same
											// maps the OK handler reads.
											List<HashMap<String,Object>> l = (List<HashMap<String,Object>>)deviceList.get(p).get("load");
											Map<String, Object> m = l.get(pos);
											if(arg0.getChildAt(0).getId() == arg1){
												m.put("value", 1);
											}else{
												m.put("value", 0);
											}
										}
									});
									cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
										@Override
										public void onCheckedChanged(CompoundButton arg0, boolean arg1) {
											List<HashMap<String,Object>> l = (List<HashMap<String,Object>>)deviceList.get(p).get("load");
											Map<String, Object> m = l.get(pos);
											m.put("selected", arg1);
										}
									});
								}
							}
							statusLayout.addView(leftLayout);
							statusLayout.addView(rightLayout);
			    		}
			    	}
				 }
				 
				 // For device timers, each selection rebuilds the status panel for the chosen
				 // device. The old panel is removed, the name field is cleared and the device's
				 // loads are laid out as above, with listeners bound to its index. For scene kinds
				 // a selection only changes which entry the OK handler reads.
				 spinner.setOnItemSelectedListener(new OnItemSelectedListener(){
					@Override
					public void onItemSelected(AdapterView<?> arg0, View arg1, int index, long arg3) {
						if(type==1){
						 HashMap<String, Object> deviceMap = deviceList.get(index);
						 final int p = index ;
						 // This listener is only set in add mode, so position is -1 whenever it
						 // runs.
						 if(position == -1 && deviceMap != null){
							 if(statusLayout.getChildCount() >0){
								 statusLayout.removeAllViews();
							 }
							 nameEdit.setText("");
							 // 左边条的布局
							 LinearLayout leftLayout = new LinearLayout(getActivity());
							 LinearLayout.LayoutParams topLp = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
							 leftLayout.setOrientation(LinearLayout.HORIZONTAL);
							 leftLayout.setLayoutParams(topLp);
							 
							 TextView roadLoop = new TextView(getActivity());
							 roadLoop.setText("");
							 LinearLayout.LayoutParams roadLoopLp = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
							 roadLoopLp.gravity = Gravity.CENTER_VERTICAL;
							 roadLoop.setLayoutParams(roadLoopLp);
							 roadLoop.getPaint().setStyle(Paint.Style.STROKE);
							 roadLoop.setTextColor(R.color.color_light_green);
							 leftLayout.addView(roadLoop);
							 // 右边布局
							 LinearLayout rightLayout = new LinearLayout(getActivity());
							 LinearLayout.LayoutParams rightLp = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
							 rightLayout.setOrientation(LinearLayout.VERTICAL);
							 rightLayout.setGravity(Gravity.CENTER_VERTICAL);
							 rightLayout.setPadding(0, 10, 0, 10);
							 rightLayout.setLayoutParams(rightLp);
							 Device device = (Device)deviceMap.get("device");
							 if (DataUtils.changeLightMap.containsKey(device.getType())){
									//亮度
									LinearLayout tempL = new LinearLayout(getActivity());
									LinearLayout.LayoutParams tempLp = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
									tempL.setOrientation(LinearLayout.HORIZONTAL);
									tempL.setGravity(Gravity.CENTER_VERTICAL);
									tempL.setLayoutParams(tempLp);
									TextView statueLable = new TextView(getActivity());
									statueLable.setText("亮度");
									statueLable.setTextColor(R.color.color_black);
									tempL.addView(statueLable);
									
									Spinner spinner = new Spinner(context);
									spinner.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
									ArrayAdapter arrayAdapter = new ArrayAdapter<String>(context,R.layout.spinner_textview, lightBlock);
									arrayAdapter.setDropDownViewResource(R.layout.spinner_dropdown_textview);
									spinner.setAdapter(arrayAdapter);
									List<HashMap<String,Object>> loadList = (List<HashMap<String,Object>>)deviceMap.get("load");
									Map<String, Object> m = loadList.get(0);
									m.put("selected", true);
									String val = m.get("value")+"%";
									int itx = 0;
									for(int i=0;i<lightBlock.length;i++){
										if(lightBlock[i].equals(val)){
											itx = i;
											break;
										}
									}
									spinner.setSelection(itx);
									spinner.setOnItemSelectedListener(new OnItemSelectedListener(){
										@Override
										public void onItemSelected(AdapterView<?> arg0, View arg1, int position, long arg3) {
											String val = lightBlock[position];
											Map<String, Object> m = ((List<HashMap<String,Object>>)deviceList.get(p).get("load")).get(0);
											m.put("value", Integer.parseInt(val.replace("%", "")));
										}
										@Override
										public void onNothingSelected(AdapterView<?> arg0) {}
									});
									tempL.addView(spinner);
									rightLayout.addView(tempL);
								}else{
									List<HashMap<String,Object>> loadList = (List<HashMap<String,Object>>)deviceMap.get("load");
									String openText = "开";
									String closeText = "关";
									if(DataUtils.envControllerMap.containsKey(device.getType()) || DataUtils.securityControllerMap.containsKey(device.getType())){
										openText = "布防";
										closeText = "撤防";
									}
									TableLayout tableLayout = new TableLayout(getActivity());
									tableLayout.setShrinkAllColumns(false);
									tableLayout.setStretchAllColumns(false);
									tableLayout.setGravity(Gravity.CENTER_VERTICAL);
									rightLayout.addView(tableLayout,new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
									for(int i=0;i<loadList.size();i++){
										final int pos = i;
										HashMap<String,Object> loadMap = loadList.get(i);
										TableRow  row = new TableRow(getActivity());
										row.setGravity(Gravity.CENTER_VERTICAL);
										CheckBox cb = new CheckBox(context);
										if(loadList.size() == 1){
											cb.setChecked(true);
											loadMap.put("selected", true);
										}else{
											cb.setChecked(false);
											loadMap.put("selected", false);
										}
										cb.setButtonDrawable(R.drawable.btn_checkbox_selector);
										row.addView(cb);
										TextView statueLable = new TextView(getActivity());
										statueLable.setText((String)loadMap.get("name"));
										statueLable.setTextColor(R.color.color_black);
										statueLable.setPadding(2, 0, 10, 0);
										row.addView(statueLable);
										
										RadioGroup rg = new RadioGroup(getActivity());
										rg.setOrientation(RadioGroup.HORIZONTAL);
										RadioButton rb1 = new RadioButton(getActivity());
										rb1.setButtonDrawable(R.drawable.radiobutton_selector);
										rb1.setText(openText);
										rb1.setTextColor(R.color.color_black);
										rb1.setId(121);
										RadioButton rb2 = new RadioButton(getActivity());
										rb2.setButtonDrawable(R.drawable.radiobutton_selector);
										rb2.setText(closeText);
										rb2.setTextColor(R.color.color_black);
										rb2.setId(122);
										
										int iv = (Integer)loadMap.get("value");
										if(iv == 1){
											rb1.setChecked(true);
										}else{	
											rb2.setChecked(true);
										}
										rg.addView(rb1);
										rg.addView(rb2);
										row.addView(rg);
										tableLayout.addView(row,new TableLayout.LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT));
										
										rg.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener(){
											@Override
											public void onCheckedChanged(RadioGroup arg0, int arg1) {
												List<HashMap<String,Object>> l = (List<HashMap<String,Object>>)deviceList.get(p).get("load");
												Map<String, Object> m = l.get(pos);
												if(arg0.getChildAt(0).getId() == arg1){
													m.put("value", 1);
												}else{
													m.put("value", 0);
												}
											}
										});
										cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
											@Override
											public void onCheckedChanged(CompoundButton arg0, boolean arg1) {
												List<HashMap<String,Object>> l = (List<HashMap<String,Object>>)deviceList.get(p).get("load");
												Map<String, Object> m = l.get(pos);
												m.put("selected", arg1);
											}
										});
									}
							    }
								statusLayout.addView(leftLayout);
							 	statusLayout.addView(rightLayout);
						 	}
						 }
					 }
					@Override
					public void onNothingSelected(AdapterView<?> arg0) {
					}
					});
				}
			
			okBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					// Builds two forms of the chosen days. weekBuf holds the labels and is used
					// only to check that some day is picked. weekBin is a leading 0 followed by
					// the Sunday bit, then the Monday to Saturday bits. For example, Monday and
					// Friday give 00100010, which parses as 34, the value getData decodes back to
					// those two days.
					StringBuffer weekBuf = new StringBuffer();
					StringBuffer weekBin = new StringBuffer("0");
					// Sunday is appended first so it becomes the highest of the seven bits,
					// matching getData, which reads Sunday from character 0.
					if("1".equals((String)week7.getTag())){
						weekBuf.append(",").append("周日");
						weekBin.append("1");
					}else{
						weekBin.append("0");
					}
					if("1".equals((String)week1.getTag())){
						weekBuf.append(",").append("周一");
						weekBin.append("1");
					}else{
						weekBin.append("0");
					}
					if("1".equals((String)week2.getTag())){
						weekBuf.append(",").append("周二");
						weekBin.append("1");
					}else{
						weekBin.append("0");
					}
					if("1".equals((String)week3.getTag())){
						weekBuf.append(",").append("周三");
						weekBin.append("1");
					}else{
						weekBin.append("0");
					}
					if("1".equals((String)week4.getTag())){
						weekBuf.append(",").append("周四");
						weekBin.append("1");
					}else{
						weekBin.append("0");
					}
					if("1".equals((String)week5.getTag())){
						weekBuf.append(",").append("周五");
						weekBin.append("1");
					}else{
						weekBin.append("0");
					}
					if("1".equals((String)week6.getTag())){
						weekBuf.append(",").append("周六");
						weekBin.append("1");
					}else{
						weekBin.append("0");
					}
					
					// A name and at least one selected day are required before anything is sent.
					if(StringUtil.isEmpty(nameEdit.getText().toString())){
						Toast.makeText(getActivity(),"请输入名称",Toast.LENGTH_SHORT).show();
					}else if(weekBuf.length() == 0){
						Toast.makeText(getActivity(),"请选择日期",Toast.LENGTH_SHORT).show();
					}else{
						weekBuf.substring(1) ;
						int h = picker.getCurrentHour(); 
						int mi = picker.getCurrentMinute();
						// The binary string is parsed in base 2. The leading 0 adds nothing, so
						// all seven days give 127.
						BigInteger decimal = new BigInteger(weekBin.toString(),2);
						// When editing, hour, minute and weekday are written onto the dialog's
						// copy before the request is sent. UpdateTimerTask copies them onto the
						// cached Timer on success.
						if(position != -1 ){
							modifyTimer.setHour(h);
							modifyTimer.setMinute(mi);
							modifyTimer.setWeekday(decimal.intValue());
							HashMap<String, Object> map = mData.get(position);
							try {
								Timer timer = (Timer)map.get("timer");
								JSONObject object = new JSONObject();
								// The update keeps the timer's id, type, address and load, and
								// takes action, armed and the schedule from the copy. A value of
								// -1 in load, action or armed is sent as JSON null. The name is
								// URL-encoded as UTF-8.
								object.put("id",timer.getId());
								object.put("name", URLEncoder.encode(nameEdit.getText().toString(), "UTF-8"));
								object.put("type", timer.getType());
								object.put("address", timer.getAddress());
								object.put("load", timer.getLoad()==-1?JSONObject.NULL:timer.getLoad());
								object.put("action", modifyTimer.getAction()==-1?JSONObject.NULL:modifyTimer.getAction());
								object.put("armed", modifyTimer.getArmed()==-1?JSONObject.NULL:modifyTimer.getArmed());
								object.put("hour", modifyTimer.getHour());
								object.put("minute", modifyTimer.getMinute());
								object.put("weekday", modifyTimer.getWeekday());
								// The plain name is passed separately, so on success the cached
								// Timer gets the unencoded text.
								new UpdateTimerTask(position, nameEdit.getText().toString(), object, EditDialog.this).execute();
							} catch (Exception e) {
								Log.e("TimerControllerFragment-update", "生成数据结构json失败:", e);
								Toast.makeText(context, "保存失败", Toast.LENGTH_SHORT).show();
							}
						}else{
							// Scene timers create one timer through AddTimerTask; device timers
							// may create several through AddBatchTimerTask. An empty deviceList
							// means there is nothing to choose.
							if(deviceList.size() > 0){
								try {
									// The spinner position indexes deviceList, because both were
									// filled in the same order.
									int p = spinner.getSelectedItemPosition();
									JSONObject object = new JSONObject();
									if(type == 2){
										HashMap<String, Object> map = deviceList.get(p);
										SystemScene systemScene = (SystemScene)map.get("device");
										object.put("name", URLEncoder.encode(nameEdit.getText().toString(), "UTF-8"));
										object.put("type", type);
										object.put("address", systemScene.getId());
										object.put("load", JSONObject.NULL);
										object.put("action", JSONObject.NULL);
										object.put("armed", JSONObject.NULL);
										object.put("hour", h);
										object.put("minute", mi);
										object.put("weekday", decimal.intValue());
										new AddTimerTask(position,object,EditDialog.this).execute();
									}else if(type == 3){
										HashMap<String, Object> map = deviceList.get(p);
										UserScene userScene = (UserScene)map.get("device");
										object.put("name", URLEncoder.encode(nameEdit.getText().toString(), "UTF-8"));
										object.put("type", type);
										object.put("address", userScene.getId());
										object.put("load", JSONObject.NULL);
										object.put("action", JSONObject.NULL);
										object.put("armed", JSONObject.NULL);
										object.put("hour", h);
										object.put("minute", mi);
										object.put("weekday", decimal.intValue());
										new AddTimerTask(position,object,EditDialog.this).execute();
									}else{
										HashMap<String, Object> map = deviceList.get(p);
										Device device = (Device)map.get("device");
										List<HashMap<String,Object>> list = (List<HashMap<String,Object>>)map.get("load");
										JSONArray array = new JSONArray();
										// Decides how many timers to request. When a device has
										// several loads, all selected and all set to the same
										// value, one request covers the device. That request uses
										// load 0, or the armed field for the arm-capable types.
										// For example, three loads all on give one request with
										// load 0 and action 1. With values 1, 0 and 1 they give
										// three requests with loads 1, 2 and 3.
										boolean isAll = true ;
										boolean isSameAct = true ;
										if(list.size() > 1){
											int act = 0;
											for(int i=0;i<list.size();i++){
												HashMap<String,Object> loadMap = list.get(i);
												if(!(Boolean)loadMap.get("selected")){
													isAll = false;
													break;
												}
											}
											if(isAll){
												for(int i=0;i<list.size();i++){
													HashMap<String,Object> loadMap = list.get(i);
													if(i == 0){
														act = (Integer)loadMap.get("value");
													}else if(act != (Integer)loadMap.get("value")){
														isSameAct = false;
														break;
													}
												}
											}
										}else{
											// A single-load device never takes the combined path
											// and falls through to the per-type branches below.
											isAll = false ;
											isSameAct = false ;
										}
										
										int deviceType = device.getType();
										if(isAll && isSameAct){
											HashMap<String,Object> loadMap = list.get(0);
											JSONObject object1 = new JSONObject();
											object1.put("name", URLEncoder.encode(nameEdit.getText().toString(), "UTF-8"));
											object1.put("type", type);
											object1.put("address", device.getId());
											if((deviceType != 12 && DataUtils.envControllerMap.containsKey(deviceType)) || DataUtils.securityControllerMap.containsKey(deviceType)){
												object1.put("load", JSONObject.NULL);
												object1.put("action", JSONObject.NULL);
												object1.put("armed", loadMap.get("value"));
											}else{
												object1.put("load", 0);
												object1.put("action", loadMap.get("value"));
												object1.put("armed", JSONObject.NULL);
											}
											object1.put("hour", h);
											object1.put("minute", mi);
											object1.put("weekday", decimal.intValue());
											array.put(object1);
										}else if((deviceType != 12 && DataUtils.envControllerMap.containsKey(deviceType)) || DataUtils.securityControllerMap.containsKey(deviceType)){
											HashMap<String,Object> loadMap = list.get(0);
											if((Boolean)loadMap.get("selected")){
												JSONObject object1 = new JSONObject();
												object1.put("name", URLEncoder.encode(nameEdit.getText().toString(), "UTF-8"));
												object1.put("type", type);
												object1.put("address", device.getId());
												object1.put("load", JSONObject.NULL);
												object1.put("action", JSONObject.NULL);
												object1.put("armed", loadMap.get("value"));
												object1.put("hour", h);
												object1.put("minute", mi);
												object1.put("weekday", decimal.intValue());
												array.put(object1);
											}
										}else{
											// Otherwise there is one request per selected load.
											// Load numbers start at 1, matching the
											// loadArr[load-1] lookup in edit mode.
											for(int i=0;i<list.size();i++){
												HashMap<String,Object> loadMap = list.get(i);
												if((Boolean)loadMap.get("selected")){
													JSONObject object1 = new JSONObject();
													object1.put("name", URLEncoder.encode(nameEdit.getText().toString(), "UTF-8"));
													object1.put("type", type);
													object1.put("address", device.getId());
													object1.put("load", i+1);
													object1.put("action", loadMap.get("value"));
													object1.put("armed", JSONObject.NULL);
													object1.put("hour", h);
													object1.put("minute", mi);
													object1.put("weekday", decimal.intValue());
													array.put(object1);
												}
											}
										}
										// No selected load means no request is sent and the dialog
										// stays open.
										if(array.length() == 0){
											Toast.makeText(context,"请选择设备回路", Toast.LENGTH_SHORT).show();
										}else{
											new AddBatchTimerTask(array, EditDialog.this).execute();
										}
									}
								} catch (Exception e) {
									Log.e("TimerControllerFragment-add", "生成数据结构json失败:",e);
									Toast.makeText(context, "保存失败", Toast.LENGTH_SHORT).show();
								}
							}else{
								Toast.makeText(context, "请选择设备", Toast.LENGTH_SHORT).show();
							}
						}
					}
				}
			});
			
			// Cancelling sends nothing; modifyTimer and the load maps keep whatever the form
			// changed until they are next rebuilt.
			cancelBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					dismiss();
				}
			});
			
			week1.setOnClickListener(weekListener);
			week2.setOnClickListener(weekListener);
			week3.setOnClickListener(weekListener);
			week4.setOnClickListener(weekListener);
			week5.setOnClickListener(weekListener);
			week6.setOnClickListener(weekListener);
			week7.setOnClickListener(weekListener);
		}
	}
	/**
	 * Toggles a week button between selected, tag 1, and unselected, tag 0, along with its
	 * background. The OK handler reads only the tag.
	 */
	private OnClickListener weekListener = new OnClickListener(){
		@Override
		public void onClick(View view) {
			String flag = (String)view.getTag();
			if(flag.equals("0")){
				view.setBackgroundResource(R.drawable.week_selected);
				view.setTag("1");
			}else{
				view.setBackgroundResource(R.drawable.week_default);
				view.setTag("0");
			}
		}
	};
	/**
	 * Sends an edit through timerDao.updateTimer. On success it copies the name, action, armed and
	 * schedule onto the cached Timer found through the row position, rebuilds mData from the cache
	 * and closes the dialog. On failure only the progress dialog closes and the form stays open.
	 */
	class UpdateTimerTask extends AsyncTask<String ,Integer, Boolean>{
		// The task keeps the activity it was made with, as onDetach drops the fragment's.
		private Activity context = TimerControllerFragment.this.context;
		private int pos ;
		private JSONObject object;
		private Dialog dialog;
		private String name ;
		public UpdateTimerTask(int position,String name, JSONObject obj, Dialog d) {
			pos = position ;
			this.object = obj;
			this.dialog = d;
			this.name = name;
		}
		@Override
		protected Boolean doInBackground(String... arg0) {
			DraviTiaApp app = (DraviTiaApp)context.getApplication();
			return timerDao.updateTimer(app,object);
		}
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			cpd = new CustomerProgressDialog(context, "保存中，请稍后......");
			cpd.show();
		}
		@Override
		protected void onPostExecute(Boolean aBoolean) {
			super.onPostExecute(aBoolean);
			// onDetach cleared the list, the adapter and the context: the page was left, so
			// nothing is shown.
			if(TimerControllerFragment.this.context == null){
				return;
			}
			if(aBoolean){
				// The cached Timer is the object held in the app's list, so changing it is enough
				// for getData to show the new values. Type, address and load stay as they were.
				Timer timer = (Timer)mData.get(pos).get("timer");
				timer.setName(name);
				timer.setAction(modifyTimer.getAction());
				timer.setHour(modifyTimer.getHour());
				timer.setArmed(modifyTimer.getArmed());
				timer.setMinute(modifyTimer.getMinute());
				timer.setWeekday(modifyTimer.getWeekday());
				// getData returns a new list; the adapter reads the field, so reassigning it
				// before notifyDataSetChanged is enough.
				mData = getData();
				adapter.notifyDataSetChanged();
				cpd.dismiss();
				dialog.dismiss();
				Toast.makeText(context, "保存成功", Toast.LENGTH_SHORT).show();
			}else{
				cpd.dismiss();
				Toast.makeText(context, "保存失败", Toast.LENGTH_SHORT).show();
			}
		}
	}
	/**
	 * Creates one scene timer. doInBackground decodes the name back from the URL-encoded JSON and
	 * returns the id from timerDao.addTimer, or 0 if an exception was thrown.
	 */
	class AddTimerTask extends AsyncTask<String ,Integer, Integer>{
		// The task keeps the activity it was made with, as onDetach drops the fragment's.
		private Activity context = TimerControllerFragment.this.context;
		private JSONObject object;
		private Dialog dialog;
		private int pos;
		private String name;
		public AddTimerTask(int position, JSONObject obj, Dialog d) {
			this.pos = position;
			this.object = obj;
			this.dialog = d;
		}
		@Override
		protected Integer doInBackground(String... arg0) {
			DraviTiaApp app = (DraviTiaApp)context.getApplication();
			int temp = 0;
			try {
				name = URLDecoder.decode(object.getString("name"), "UTF-8");
				temp = timerDao.addTimer(app, object);
			} catch (Exception e) {
				Log.e("AddTimerTask", "json解析失败:",e);
			}
			return temp;
		}
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			cpd = new CustomerProgressDialog(context, "保存中，请稍后......");
			cpd.show();
		}
		@Override
		protected void onPostExecute(Integer newId) {
			super.onPostExecute(newId);
			// Same detach guard as in UpdateTimerTask.
			if(TimerControllerFragment.this.context == null){
				return;
			}
			// An id above zero counts as success. The Timer is rebuilt from the same JSON, with
			// JSON null stored as -1 and the timer enabled, then appended to the cached list, and
			// the rows are rebuilt. An error while reading the JSON here is swallowed, and the
			// rows are refreshed anyway.
			if(newId>0){
				try {
					Timer timer = new Timer();
					timer.setId(newId);
					timer.setName(name);
					timer.setAddress(object.getInt("address"));
					timer.setType(object.getInt("type"));
					timer.setLoad(object.isNull("load")?-1:object.getInt("load"));
					timer.setAction(object.isNull("action")?-1:object.getInt("action"));
					timer.setArmed(object.isNull("armed")?-1:object.getInt("armed"));
					timer.setHour(object.getInt("hour"));
					timer.setMinute(object.getInt("minute"));
					timer.setWeekday(object.getInt("weekday"));
					timer.setEnabled(true);
					DraviTiaApp app = (DraviTiaApp)context.getApplication();
					app.getSystemSettingRelated().getTimerList().add(timer);
				} catch (Exception e) {}
				
				mData = getData();
				adapter.notifyDataSetChanged();
				cpd.dismiss();
				dialog.dismiss();
				Toast.makeText(context, "保存成功", Toast.LENGTH_SHORT).show();
			}else{
				cpd.dismiss();
				Toast.makeText(context, "保存失败", Toast.LENGTH_SHORT).show();
			}
			// The empty-state layout is updated after both outcomes.
			if(mData != null && mData.size() != 0){
				noLayout.setVisibility(View.GONE);
			}else{
				noLayout.setVisibility(View.VISIBLE);
			}
		}
	}
	
	/**
	 * Sends each JSON object in turn and appends a Timer to the cached list for every request that
	 * returns an id above zero. It reports success when at least one timer was created. With three
	 * requests of which one fails, two timers are added and the dialog closes as a success. An
	 * error in one object is logged and the loop goes on.
	 */
	class AddBatchTimerTask extends AsyncTask<String, Integer, Boolean>{
		// The task keeps the activity it was made with, as onDetach drops the fragment's.
		private Activity context = TimerControllerFragment.this.context;
		private JSONArray array;
		private Dialog dialog;
		public AddBatchTimerTask(JSONArray arr, Dialog d) {
			this.array = arr;
			this.dialog = d;
		}
		@Override
		protected Boolean doInBackground(String... arg0) {
			DraviTiaApp app = (DraviTiaApp)context.getApplication();
			int count = 0 ;
			for (int i = 0; i < array.length(); i++) {
				try {
					JSONObject object = array.optJSONObject(i);
					String name = URLDecoder.decode(object.getString("name"),"UTF-8");
					int integer = timerDao.addTimer(app, object);
					if(integer>0){
						count++;
						Timer timer = new Timer();
						timer.setId(integer);
						timer.setName(name);
						timer.setAddress(object.getInt("address"));
						timer.setType(object.getInt("type"));
						timer.setLoad(object.isNull("load")?-1:object.getInt("load"));
						timer.setAction(object.isNull("action")?-1:object.getInt("action"));
						timer.setArmed(object.isNull("armed")?-1:object.getInt("armed"));
						timer.setHour(object.getInt("hour"));
						timer.setMinute(object.getInt("minute"));
						timer.setWeekday(object.getInt("weekday"));
						timer.setEnabled(true);
						app.getSystemSettingRelated().getTimerList().add(timer);
					}
				} catch (Exception e) {
					Log.e("AddBatchTimerTask", "json解析失败:",e);
				}
			}
			return count>0?true:false;
		}
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			cpd = new CustomerProgressDialog(context, "保存中，请稍后......");
			cpd.show();
		}
		@Override
		protected void onPostExecute(Boolean aBoolean) {
			super.onPostExecute(aBoolean);
			if(TimerControllerFragment.this.context == null){
				return;
			}
			if(aBoolean){
				mData = getData();
				adapter.notifyDataSetChanged();
				cpd.dismiss();
				dialog.dismiss();
				Toast.makeText(context, "保存成功", Toast.LENGTH_SHORT).show();
			}else{
				cpd.dismiss();
				Toast.makeText(context, "保存失败", Toast.LENGTH_SHORT).show();
			}
			if(mData != null && mData.size() != 0){
				noLayout.setVisibility(View.GONE);
			}else{
				noLayout.setVisibility(View.VISIBLE);
			}
		}
	}
	/**
	 * Sets one timer's enabled flag through timerDao.enabledTimer, using the id of the Timer at
	 * pos. On success it sets the flag on the cached Timer and patches that row's status and icon
	 * directly instead of calling getData.
	 */
	class EnabledTimerTask extends AsyncTask<String, Integer, Boolean>{
		// The task keeps the activity it was made with, as onDetach drops the fragment's.
		private Activity context = TimerControllerFragment.this.context;
		private int pos;
		private boolean enabled;
		public EnabledTimerTask(int position, boolean b) {
			this.pos = position;
			this.enabled = b;
		}
		@Override
		protected Boolean doInBackground(String... arg0) {
			DraviTiaApp app = (DraviTiaApp)context.getApplication();
			try {
				JSONObject object = new JSONObject();
				// The id is read from mData inside doInBackground, so the row at pos must still
				// hold the same timer when the task runs.
				object.put("id", ((Timer)mData.get(pos).get("timer")).getId());
				object.put("enabled", enabled);
				return timerDao.enabledTimer(app, object);
			} catch (Exception e) {
				Log.e("EnabledTimerTask", "", e);
			}
			return false ;
		}
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			cpd = new CustomerProgressDialog(context, "请稍后......");
			cpd.show();
		}
		@Override
		protected void onPostExecute(Boolean aBoolean) {
			super.onPostExecute(aBoolean);
			if(TimerControllerFragment.this.context == null){
				return;
			}
			if(aBoolean){
				Timer timer = (Timer)mData.get(pos).get("timer");
				timer.setEnabled(enabled);
				if(enabled){
					mData.get(pos).put("status", "open");
					// getView draws img_icon first, then enableBtnStatus replaces it with the
					// row's open_icon or close_icon for the new status.
					mData.get(pos).put("img_icon", R.drawable.devicon_xiao_05_01);
				}else{
					mData.get(pos).put("status", "close");
					mData.get(pos).put("img_icon", R.drawable.devicon_xiao_05_00);
				}
				adapter.notifyDataSetChanged();
				cpd.dismiss();
				Toast.makeText(context, enabled?"开启成功":"停止成功", Toast.LENGTH_SHORT).show();
			}else{
				cpd.dismiss();
				Toast.makeText(context, "操作失败", Toast.LENGTH_SHORT).show();
			}
		}
	}
	
	/**
	 * Deletes the timer at pos through timerDao.deleteTimer. On success it removes the row from
	 * mData and the same Timer from the app's cached list, so later getData calls no longer show
	 * it, then updates the empty-state layout.
	 */
	class DeleteTimerTask extends AsyncTask<String, Integer, Boolean>{
		// The task keeps the activity it was made with, as onDetach drops the fragment's.
		private Activity context = TimerControllerFragment.this.context;
		private int pos;
		public DeleteTimerTask(int position) {
			this.pos = position;
		}
		@Override
		protected Boolean doInBackground(String... arg0) {
			DraviTiaApp app = (DraviTiaApp)context.getApplication();
			try {
				JSONObject object = new JSONObject();
				object.put("id", ((Timer)mData.get(pos).get("timer")).getId());
				return timerDao.deleteTimer(app, object);
			} catch (Exception e) {
				Log.e("DeleteTimerTask", "", e);
			}
			return false ;
		}
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			cpd = new CustomerProgressDialog(context, "正在删除,请稍后......");
			cpd.show();
		}
		@Override
		protected void onPostExecute(Boolean aBoolean) {
			super.onPostExecute(aBoolean);
			if(TimerControllerFragment.this.context == null){
				return;
			}
			
			if(aBoolean){
				DraviTiaApp app = (DraviTiaApp)context.getApplication();
				// The Timer is read before the row is removed, because after the removal pos
				// refers to the next row.
				Timer timer = (Timer)mData.get(pos).get("timer");
				mData.remove(pos);
				app.getSystemSettingRelated().getTimerList().remove(timer);
				adapter.notifyDataSetChanged();
				cpd.dismiss();
				Toast.makeText(context, "删除成功", Toast.LENGTH_SHORT).show();
				if(mData.size() == 0){
					noLayout.setVisibility(View.VISIBLE);
				}else{
					noLayout.setVisibility(View.GONE);
				}
			}else{
				cpd.dismiss();
				Toast.makeText(context, "删除失败", Toast.LENGTH_SHORT).show();
			}
		}
	}
}
