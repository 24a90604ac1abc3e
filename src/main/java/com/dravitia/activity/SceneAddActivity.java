/*
 * Builds a screen for composing a new scene from the user's devices and saving it. getData turns
 * the app's device list into groupList, with one map per device holding a "load" list of per-load
 * maps (selected, name, value, delay). The expandable list adapter draws that model, and its
 * widget listeners write the user's choices back into the same maps. On save, onClick walks
 * groupList and encodes the selected loads as an "items" array, which SaveTask sends through
 * sceneDao off the UI thread. On a positive result the scene joins the app's in-memory scene list,
 * a local broadcast is sent and the activity closes.
 */
package com.dravitia.activity;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SimpleAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.dravitia.R;
import com.dravitia.DraviTiaApp;
import com.dravitia.dao.ISceneDao;
import com.dravitia.dao.ISystemSettingDao;
import com.dravitia.dao.impl.SceneDaoImpl;
import com.dravitia.dao.impl.SystemSettingDaoImpl;
import com.dravitia.dialog.CustomerProgressDialog;
import com.dravitia.model.Device;
import com.dravitia.model.UserScene;
import com.dravitia.utils.ActivityUtils;
import com.dravitia.utils.DataUtils;
import com.dravitia.utils.StringUtil;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class SceneAddActivity extends FragmentActivity implements View.OnClickListener {

	private ImageView backView;
	private Button saveBut;
	private EditText sceneNameView;
	private SimpleAdapter myadapter;
	/**
	 * Spinner entries for dimmable loads; the stored value is the entry with "%" stripped, so
	 * picking "70%" stores 70.
	 */
	private String[] lightBlock = {"0%","10%","20%","30%","40%","50%","60%","70%","80%","90%","100%"};
	private ExpandableListView listView = null;
	/**
	 * Shared model for the adapter, the listeners and the save step; each entry has keys device,
	 * selected and load, and group positions index straight into it.
	 */
	private List<Map<String,Object>> groupList = new ArrayList<Map<String,Object>>();
	/**
	 * Created in SaveTask.onPreExecute and dismissed in onPostExecute.
	 */
	private CustomerProgressDialog cpd = null;
	private ISceneDao sceneDao = new SceneDaoImpl();
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ActivityUtils.addAct(this);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.scene_add);//把布局文件设置到活动中
		
		// Must run before the adapter is set and before the expand loop, since both read
		// groupList.
		getData();
		backView = (ImageView)findViewById(R.id.btn_back);
		saveBut = (Button)findViewById(R.id.saveBtn);
		sceneNameView = (EditText)findViewById(R.id.scene_name);
		backView.setOnClickListener(this);
		saveBut.setOnClickListener(this);
	
        listView = (ExpandableListView)this.findViewById(R.id.listview);
        listView.setGroupIndicator(null);
        // Lets the checkboxes, radio buttons and delay fields inside rows take focus rather than
        // the list rows themselves.
        listView.setDescendantFocusability(ExpandableListView.FOCUS_AFTER_DESCENDANTS);
        listView.setAdapter(new MyExpandableListAdapter()); //为ListView设置适配器
        // Expands every group so all load rows are visible without tapping each device.
        for(int i = 0; i < groupList.size();i++ ){
            listView.expandGroup(i) ;	
        }
	}
	
	/**
	 * Fills groupList from the application's device list; every entry starts unselected with a
	 * delay of 0, and a device that yields no load entries is left out.
	 */
	private void getData(){
		DraviTiaApp app = (DraviTiaApp)getApplication();
		List<Device> deviceList = app.getSystemSettingRelated().getUserDevices();
		if(deviceList != null && deviceList.size() >0){
			for(int i = 0; i < deviceList.size();i++ ){
				// Devices with these three fixed ids are never offered for a scene.
				if(deviceList.get(i).getId() == 1000002 || deviceList.get(i).getId() == 1000001 || deviceList.get(i).getId() == 1000003) continue;
				Map<String,Object> map = new HashMap<String,Object>();
				map.put("device", deviceList.get(i));//设备对象
				map.put("selected", false);//是否被选中
				
				String[] loadName = deviceList.get(i).getLoadName();//名称
				// Indexed with the same j as loadName, so loadStatus must have at least as many
				// entries as loadName or loadStatus[j] throws.
				int[] loadStatus = deviceList.get(i).getLoadStatus();//状态
				List<Map<String,Object>> l = new ArrayList<Map<String,Object>>();
				if(loadName != null && loadName.length > 0){
					for(int j = 0; j < loadName.length ;j++ ){
						Map<String,Object> m = new HashMap<String,Object>();
						m.put("selected", false);
						m.put("name", loadName[j]);
						m.put("value", loadStatus[j]);
						m.put("delay", 0);
						l.add(m);
					}	
				}else{
					// A device without load names gets one unnamed entry whose value is its armed
					// state, but only for a security-controller type or an environment-controller
					// type other than 12; any other type gets no entry.
					int type = deviceList.get(i).getType();
					if((type != 12 && DataUtils.envControllerMap.containsKey(type)) || DataUtils.securityControllerMap.containsKey(type)){
						Map<String,Object> m = new HashMap<String,Object>();
						m.put("selected", false);
						m.put("name", "");
						m.put("value", deviceList.get(i).getArmed());
						m.put("delay", 0);
						l.add(m);
					}
				}
				map.put("load", l);
				if(l.size() > 0)groupList.add(map);
			}
		}
	}

		
	@Override
	public void onConfigurationChanged( Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

	}
	
	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.btn_back:
			finish();
			break;
		case R.id.saveBtn:
			// Save path: an empty name only shows a toast; otherwise each device's entries are
			// turned into zero or more JSON items.
			String name = sceneNameView.getText().toString();
			if(TextUtils.isEmpty(name)){
				Toast.makeText( SceneAddActivity.this, "请输入场景名称",  Toast.LENGTH_SHORT).show();
			}else{
				try{
				JSONObject object = new JSONObject();
				// The name is URL-encoded for the request; onPostExecute later puts the plain text
				// back before the scene is stored locally.
				object.put("name", URLEncoder.encode(name,"UTF-8"));
				object.put("icon", 12);
				JSONArray array = new JSONArray();
				for(int i = 0 ; i < groupList.size();i++){
					Map<String,Object> gmap = groupList.get(i);
					Device device = (Device)gmap.get("device");
					List<Map<String,Object>> clist = (List<Map<String,Object>>)gmap.get("load");
					if(clist != null && clist.size() > 0){
						// isAll and isSameAct decide whether a device collapses into one item.
						// Example: three loads, all selected, all value 1 and delay 0, give one
						// item with load 0 and action 1; if one load has delay 5, each selected
						// load gets its own item instead.
						boolean isAll = true;
						boolean isSameAct = true;
						// A device with a single entry always takes the per-entry path, even when
						// that entry is selected.
						if(clist.size() > 1){
							int j = 0;
							for(j = 0 ; j < clist.size() ;j++){
								Map<String,Object> cmap = clist.get(j);
								if((Boolean)cmap.get("selected") == false){
									isAll = false;
									break;
								}
							}
							if(isAll){//是否所有负载都是同一个状态和延时
								int act = 0;
								int delay = 0;
								for(j = 0 ; j < clist.size() ;j++){
									Map<String,Object> cmap = clist.get(j);
									if(j == 0){
										act = (Integer)cmap.get("value");
										delay = (Integer)cmap.get("delay");
									}else{
										if(act != (Integer)cmap.get("value") || delay != (Integer)cmap.get("delay")){
											isSameAct = false;
											break;
										}
									}
								}
							}
						}else{
							isAll = false;
							isSameAct = false;
						}
						int deviceType = device.getType();
						if(isAll && isSameAct){
							Map<String,Object> cmap = clist.get(0);
							JSONObject oj = new JSONObject();
							oj.put("device", device.getId());
							//布防撤防
							if((deviceType != 12 && DataUtils.envControllerMap.containsKey(deviceType)) || DataUtils.securityControllerMap.containsKey(deviceType)){
								oj.put("load", JSONObject.NULL);
								oj.put("action", JSONObject.NULL);
								oj.put("armed", cmap.get("value"));
							}else{
								oj.put("load", 0);
								oj.put("action", cmap.get("value"));
								oj.put("armed", JSONObject.NULL);
							}
							oj.put("delay", cmap.get("delay"));
							array.put(oj);
						}else{
							// For arm-type devices only the first entry is read, matching the
							// single entry getData creates for them.
							if((deviceType != 12 && DataUtils.envControllerMap.containsKey(deviceType)) || DataUtils.securityControllerMap.containsKey(deviceType)){
								Map<String,Object> cmap = clist.get(0);
								if((Boolean)cmap.get("selected")){
									JSONObject oj = new JSONObject();
									oj.put("device", device.getId());
									oj.put("load", JSONObject.NULL);
									oj.put("action", JSONObject.NULL);
									oj.put("armed", cmap.get("value"));
									oj.put("delay", cmap.get("delay"));
									array.put(oj);
								}
							}else{
								for(int j = 0 ; j < clist.size() ;j++){
									Map<String,Object> cmap = clist.get(j);
									if((Boolean)cmap.get("selected")){
										JSONObject oj = new JSONObject();
										oj.put("device", device.getId());
										// Per-load items number loads from 1, whereas the
										// collapsed whole-device item uses 0.
										oj.put("load", (j + 1));
										oj.put("action", cmap.get("value"));
										oj.put("armed", JSONObject.NULL);
										oj.put("delay", cmap.get("delay"));
										array.put(oj);
									}
								}
							}
						}
					}
				}
				// No selected entry at all means no item, so the request is not sent.
				if(array.length() == 0){
					Toast.makeText( SceneAddActivity.this, "请选择设备",  Toast.LENGTH_SHORT).show();
				}else{
					object.put("items", array);
					new SaveTask().execute(object);
				}
				}catch(Exception e){
					// Reached by encoding or JSON errors and by failed casts of map values; the
					// user only sees the failure toast.
					Log.e("SceneAddActivity", "组合新场景json失败:", e);
					Toast.makeText( SceneAddActivity.this, "保存失败",  Toast.LENGTH_SHORT).show();
				}
			}
			break;
		}
	}
	
	/**
	 * Sends the scene built by onClick; it must be started with exactly one JSONObject, which is
	 * kept in jsonObject for onPostExecute.
	 */
	class SaveTask extends AsyncTask<JSONObject,Integer,Integer>{
		
		private JSONObject jsonObject;
		@Override
		protected Integer doInBackground(JSONObject... params) {
			DraviTiaApp app = (DraviTiaApp)getApplication();
			jsonObject = params[0];
			// The DAO result is read in onPostExecute: above zero it is used as the new scene's
			// id, otherwise the save counts as failed.
			return sceneDao.addUserScene(app, jsonObject);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			cpd = new CustomerProgressDialog(SceneAddActivity.this,"保存中，请稍后......");
			cpd.show();
		}
		
		@Override
		protected void onPostExecute(Integer integer) {
			super.onPostExecute(integer);
			// The dialog is dismissed before either outcome is handled, so it closes on success
			// and on failure alike.
			cpd.dismiss();
			if(integer > 0){
				DraviTiaApp app = (DraviTiaApp)getApplication();
				JSONArray array = new JSONArray();
				try{
					String name = sceneNameView.getText().toString();
					// Restores the readable name over the URL-encoded one and adds the returned
					// id; any JSON error here is ignored and the object is still used.
					jsonObject.put("name", name);
					jsonObject.put("id", integer);
				}catch(Exception e){
				}
				// Wrapped in a one-element array because readUserScenes takes a JSONArray; the
				// parsed scenes are appended to the app's shared list.
				array.put(jsonObject);
				ISystemSettingDao dao = new SystemSettingDaoImpl();
				List<UserScene> list = dao.readUserScenes(array);
				app.getSystemSettingRelated().getUserSceneList().addAll(list);
				// The local broadcast with this action tells receivers registered in the same
				// process that a scene was added.
				LocalBroadcastManager bManager=LocalBroadcastManager.getInstance(SceneAddActivity.this);
		    	Intent intent2=new Intent();
		    	intent2.setAction("com.dravitia.action.sceneAdd");
		    	bManager.sendBroadcast(intent2);
		    	Toast.makeText( SceneAddActivity.this, "保存成功",  Toast.LENGTH_SHORT).show();
		    	SceneAddActivity.this.finish();
			}else{
				Toast.makeText( SceneAddActivity.this, "保存失败",  Toast.LENGTH_SHORT).show();
			}
		}
		
	}
	
    /**
     * Caches the group row's name view between reuses; cb is reassigned each time the row is
     * bound.
     */
    static class ViewHolder {
        CheckBox cb;
        TextView name;
    }
	
	/**
	 * Reads groupList directly and writes user choices back into its maps, so the model, not the
	 * views, holds all state that save uses.
	 */
	class MyExpandableListAdapter extends BaseExpandableListAdapter{
        public Map<Integer,Boolean> isSelected;
		
		public MyExpandableListAdapter(){
		}

		public Object getChild(int groupPosition, int childPosition) {
			List<Map<String,Object>> l = (List<Map<String,Object>>)(groupList.get(groupPosition)).get("load");
			return l;
		}

		public long getChildId(int groupPosition, int childPosition) {
			return childPosition;
		}

		/**
		 * Inflates a new row on every call without using convertView, so each bind attaches fresh
		 * listeners; gp and cp capture which load map those listeners update.
		 */
		public View getChildView(final int groupPosition,final int childPosition, boolean isLastChild, View convertView,ViewGroup parent) {
			Map<String,Object> map = groupList.get(groupPosition);
			Device device = (Device)map.get("device");
			
			List<Map<String,Object>> l = (List<Map<String,Object>>)map.get("load");
			Map<String,Object> m = l.get(childPosition);
			View v = LayoutInflater.from(SceneAddActivity.this).inflate(R.layout.scene_group_child, null);
			TextView name = (TextView)v.findViewById(R.id.textView1);
			final CheckBox cb = (CheckBox)v.findViewById(R.id.cb);
			final RadioGroup rgb = (RadioGroup)v.findViewById(R.id.myRadioGroup);
			RadioButton openBtn = (RadioButton)v.findViewById(R.id.open);
			RadioButton closeBtn = (RadioButton)v.findViewById(R.id.close);
			final EditText delayEdit = (EditText)v.findViewById(R.id.timeView);
			final Spinner brightness =(Spinner)v.findViewById(R.id.brightness);
			ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(SceneAddActivity.this, R.layout.spinner_textview, lightBlock);
			arrayAdapter.setDropDownViewResource(R.layout.spinner_dropdown_textview);
			brightness.setAdapter(arrayAdapter);
			final int gp = groupPosition;
			final int cp = childPosition;
			// Stores the chosen percentage as an integer, for example position 3 gives "30%" and
			// stores 30.
			brightness.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				public void onItemSelected(AdapterView<?> adapterView, View view,
						int position, long id) {
					String val = lightBlock[position];
					List<Map<String,Object>> l = (List<Map<String,Object>>)(groupList.get(gp)).get("load");
					Map<String,Object> m = l.get(cp);
					m.put("value", Integer.parseInt(val.replace("%", "")));
				}

				public void onNothingSelected(AdapterView<?> adapterView) {
				}
			});
			rgb.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
				public void onCheckedChanged(RadioGroup group, int checkedId) {
					List<Map<String,Object>> l = (List<Map<String,Object>>)(groupList.get(gp)).get("load");
					Map<String,Object> m = l.get(cp);
					// The group's first radio button means value 1 (open or arm) and any other
					// means 0.
					if(group.getChildAt(0).getId() == checkedId){
						m.put("value", 1);
					}else{
						m.put("value", 0);
					}
				}
			});
			// Keeps the device flag in step with its loads: checking any load selects the device,
			// and unchecking the last selected load clears it; the list is refreshed only when
			// that flag actually changes.
			cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView,
						boolean isChecked) {
					List<Map<String,Object>> l = (List<Map<String,Object>>)(groupList.get(gp)).get("load");
					Map<String,Object> m = l.get(cp);
					m.put("selected", isChecked);
					if(!isChecked){
						boolean b = false;
						for(int i = 0 ; i < l.size() ; i++){
							if((Boolean)l.get(i).get("selected")){
								b = true;
								break;
							}
						}
						if(b == false){
							Map<String,Object> map = groupList.get(gp);
							map.put("selected", false);
							notifyDataSetChanged();
						}
					}else{
						Map<String,Object> map = groupList.get(gp);
						boolean b = (Boolean)map.get("selected");
						if(b == false){
							map.put("selected", isChecked);
							notifyDataSetChanged();
						}
					}
				}
			});
			delayEdit.addTextChangedListener(new TextWatcher() {
				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
				}
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count,int after) {
				}
				@Override
				public void afterTextChanged(Editable s) {
					List<Map<String,Object>> l = (List<Map<String,Object>>)(groupList.get(gp)).get("load");
					Map<String,Object> m = l.get(cp);
					String sd = s.toString();
					if(StringUtil.isEmpty(sd)){
						m.put("delay", 0);
					}else{
						try{
							m.put("delay", Integer.parseInt(sd));
						}catch(Exception e){
							m.put("delay", 0);
						}
					}
				}
			});
			// Initial values are set after the listeners are attached, so those listeners may fire
			// and write the same values back into the map.
			name.setText((String)m.get("name"));
			delayEdit.setText(String.valueOf(m.get("delay")));
			//取得类型
			int type = device.getType();
			if(DataUtils.changeLightMap.containsKey(type)){
				rgb.setVisibility(View.GONE);
				brightness.setVisibility(View.VISIBLE);
				// Looks up the stored value as "N%" in lightBlock; a value with no matching entry,
				// such as 35, falls back to index 0.
				String val = String.valueOf((Integer)m.get("value"))+"%";
				int index = 0;
				for(int i = 0 ; i < lightBlock.length ; i++){
					if(lightBlock[i].equals(val)){
						index = i;
						break;
					}
				}
				brightness.setSelection(index,false);
			}else{
				rgb.setVisibility(View.VISIBLE);
				brightness.setVisibility(View.GONE);
				int iv = (Integer)m.get("value");
				if(iv == 1){
					openBtn.setChecked(true);
				}else{
					closeBtn.setChecked(true);
				}
				// Arm-type devices show arm and disarm labels on the same two buttons; the stored
				// values stay 1 and 0.
				if(DataUtils.envControllerMap.containsKey(type) || DataUtils.securityControllerMap.containsKey(type)){
					openBtn.setText("布防");
					closeBtn.setText("撤防");
				}else{
					openBtn.setText("开");
					closeBtn.setText("关");
				}
			}
			// The row is always freshly inflated, so an unselected load needs no explicit
			// unchecking.
			if((Boolean)m.get("selected")){
				cb.setChecked(true);
			}
			return v;
		}

		public int getChildrenCount(int groupPosition) {
			List<Map<String,Object>> l = (List<Map<String,Object>>)(groupList.get(groupPosition)).get("load");
			return l == null ? 0 : l.size();
		}

		public Object getGroup(int groupPosition) {
			return groupList.get(groupPosition);
		}

		public int getGroupCount() {
			return groupList.size();
		}

		public long getGroupId(int groupPosition) {
			return groupPosition;
		}

		/**
		 * Reuses convertView through ViewHolder; its checkbox applies the device's selection to
		 * every one of its loads and refreshes the list so the child rows redraw.
		 */
		public View getGroupView(final int p, boolean isExpanded, View convertView,ViewGroup parent) {
			Map<String,Object> map = groupList.get(p);
			Device device = (Device)map.get("device");
			
			ViewHolder holder;
			if (convertView == null) {
				convertView = LayoutInflater.from(SceneAddActivity.this).inflate(R.layout.scene_group_item, null);
				holder = new ViewHolder();
				holder.name = (TextView)convertView.findViewById(R.id.textView1);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
        	CheckBox cb = (CheckBox)convertView.findViewById(R.id.cb);
        	holder.cb = cb;  
        	holder.name.setText(device.getName()); 
        	// setChecked does not trigger the OnClickListener, so restoring the state here does
        	// not cascade to the loads.
        	holder.cb.setChecked((Boolean)map.get("selected"));
        	cb.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					CheckBox cb = (CheckBox)v;
					boolean isChecked = cb.isChecked();
					Map<String,Object> map = groupList.get(p);
					if(isChecked){
						map.put("selected", true);
					}else{
						map.put("selected", false);
					}
					List<Map<String,Object>> l = (List<Map<String,Object>>)map.get("load");
					if(l != null && l.size() > 0){
						for(int i = 0; i < l.size(); i++ ){
							map = l.get(i);
							map.put("selected", isChecked);
						}
						notifyDataSetChanged();
					} 
				}
			});
			return convertView;
		}
		
		@Override
		public void notifyDataSetChanged() {
			super.notifyDataSetChanged();
		}
		@Override
		public boolean hasStableIds() {
			// Ids are simply the group and child positions, which stay fixed because groupList is
			// only filled once in getData.
			return true;
		}
		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition) {
			return true;
		}
	}
}
