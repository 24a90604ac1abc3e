/*
 * Lets the user pick which other devices an inductor device should drive when it triggers or when
 * it recovers, then sends that choice off for saving. onCreate reads the device id and action kind
 * from the intent extras, and getData builds groupList: one group per other device, with one child
 * map per load. The expandable list adapter draws that list, and each checkbox, radio, spinner and
 * delay edit writes straight back into those maps. The save button folds groupList into a JSON
 * request, and SaveTask sends it off the main thread, updates the cached Device on success and
 * broadcasts a status change.
 */
package com.dravitia.activity;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Editable;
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
import com.dravitia.dao.IDevicesDao;
import com.dravitia.dao.impl.DeviceDaoImpl;
import com.dravitia.dialog.CustomerProgressDialog;
import com.dravitia.model.Device;
import com.dravitia.model.UserSceneAction;
import com.dravitia.utils.ActivityUtils;
import com.dravitia.utils.DataUtils;
import com.dravitia.utils.StringUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 感应器触发和恢复动作编辑
 */
public class InductorDeviceActionEditActivity extends FragmentActivity implements View.OnClickListener{

	private ImageView backView;
	private Button saveBut;
	
	/**
	 * Read from the "id" extra and matched against getId() of the app's cached user devices in
	 * getData.
	 */
	private int deviceId;//设备id
	/**
	 * The value 1 selects the trigger list, the UpdateSensorTriggerAction call and the
	 * "triggerActions" key; any other value selects the release counterparts.
	 */
	private int actType;//1:触发动作,其他:恢复动作
	/**
	 * Set by getData; it stays null when no cached device has deviceId, and onStart then closes
	 * the activity.
	 */
	private Device device;
	
	private SimpleAdapter myadapter;
	/**
	 * Spinner entries for dimmable devices; picking index i stores the number without the percent
	 * sign, e.g. "70%" stores 70.
	 */
	private String[] lightBlock={"0%","10%","20%","30%","40%","50%","60%","70%","80%","90%","100%"};
	private ExpandableListView listView = null ;
	/**
	 * Each group map holds "device", "selected" (the group checkbox) and "load", a list of child
	 * maps with "selected", "name", "value" and "delay"; the adapter listeners and the save code
	 * read and mutate these same map objects in place.
	 */
	private List<Map<String,Object>> groupList=new ArrayList<Map<String,Object>>();
	
	/**
	 * Created in SaveTask.onPreExecute and dismissed in onPostExecute.
	 */
	private CustomerProgressDialog cpd=null;
	private IDevicesDao devicesDao=new DeviceDaoImpl();
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ActivityUtils.addAct(this);
		// Must come before setContentView, or Android throws when the feature is requested.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		setContentView(R.layout.inductor_device_edit);
		
		//获取传入的参数
		Bundle bundle=getIntent().getExtras();
		deviceId=bundle.getInt("id");
		actType=bundle.getInt("type");
		// Runs before the adapter is attached, so groupList is already filled when the list first
		// asks for its group count.
		getData();
		
		backView=(ImageView)findViewById(R.id.btn_back);
		saveBut=(Button)findViewById(R.id.saveBtn);
		TextView titleLabel=(TextView) findViewById(R.id.title);
		if (actType==1) {
			titleLabel.setText("编辑感应器触发动作");
		} else {
			titleLabel.setText("编辑感应器恢复动作");
		}
		backView.setOnClickListener(this);
		saveBut.setOnClickListener(this);
		
		//获得组合场景列表
		listView=(ExpandableListView)findViewById(R.id.listview);
		listView.setGroupIndicator(null);
		// Lets child widgets such as the delay EditText take focus ahead of the list row itself.
		listView.setDescendantFocusability(ExpandableListView.FOCUS_AFTER_DESCENDANTS);
      	listView.setAdapter(new MyExpandableListAdapter()) ;
      	
      	//初始所有分组展开  
      	for(int i=0; i<groupList.size(); i++) {  
            // All groups start expanded so every load row is visible without tapping.
            listView.expandGroup(i);  
        } 
		
	}
	
	@Override
	public void onStart() {
		super.onStart();
		// onStart follows onCreate, so a device that was not found closes the screen before save
		// can dereference the null device.
		if (device==null) {
			Toast.makeText(this, "获取设备信息失败，请重新选择", Toast.LENGTH_LONG).show();
			finish();
		}
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}
	
	/**
	 * 加载需要的参数
	 */
	private void getData() {
		//获取设备
		DraviTiaApp app=(DraviTiaApp)getApplication();
		List<Device> userDevicesList=app.getSystemSettingRelated().getUserDevices();
		// The null check sits in the loop condition, so a null cache simply leaves device null.
		for (int i = 0; userDevicesList!=null&&i < userDevicesList.size(); i++) {
			if (deviceId==userDevicesList.get(i).getId()) {
    			device=userDevicesList.get(i);
    			break;
			}
		}
		
		if (device!=null) {
			List<Device> deviceList=app.getSystemSettingRelated().getUserDevices();
			if (deviceList!=null&&deviceList.size()>0) {
				
				//已关联的联动动作列表
				List<UserSceneAction> actionList;
				// Picks which existing action list preselects the rows below.
				if (actType==1) {
					actionList=device.getTriggerActions();
				} else {
					actionList=device.getReleaseActions();
				}
			
				for (int i = 0; i < deviceList.size(); i++) {
			
					// The inductor itself is left out, so it cannot be chosen as its own target.
					if (deviceList.get(i).getId()==device.getId()) {//过滤当前设备
						continue;
					}
					
					Map<String, Object> map=new HashMap<String, Object>();
					map.put("device", deviceList.get(i));
					map.put("selected", false);
					
					UserSceneAction action=null;
					
					// Only the first action for this device is kept; further per-load actions for
					// the same device are looked up again in the k loop.
					for (int j = 0; actionList!=null&&j < actionList.size(); j++) {
						if (deviceList.get(i).getId()==actionList.get(j).getDevice()) {
							map.put("selected", true);//选中状态初始值
							action=actionList.get(j);
							break;
						}
					}
					
					String[] loadName=deviceList.get(i).getLoadName();
					// Read in parallel with loadName by index, so loadStatus needs at least as
					// many entries as loadName.
					int[] loadStatus=deviceList.get(i).getLoadStatus();//负载状态
					
					List<Map<String ,Object>> l=new ArrayList<Map<String,Object>>();//动作列表
					
					// Each load gets a row that defaults to unselected, the load's current status
					// and a zero delay.
					if (loadName!=null&&loadName.length>0) {//多路设备
						for (int j = 0; j < loadName.length; j++) {
		            		Map<String, Object> m=new HashMap<String, Object>();
		            		
		            		m.put("selected", false);
		            		m.put("name", loadName[j]);
		            		m.put("value", loadStatus[j]);
		            		m.put("delay", 0);
		            		
		            		if (action!=null) {
		            			// Load 0 marks one action for the whole device, so every load row
		            			// takes its value and delay; otherwise row j matches load j+1,
		            			// e.g. the second row matches load 2.
		            			if (action.getLoad()==0) {//当前状态为单路设备控制
		            				m.put("selected", true);
		            				m.put("value", action.getAction());
		            				m.put("delay", action.getDelay());
		            			} else {
		            				for (int k = 0; actionList!=null&&k < actionList.size(); k++) {
										if (action.getDevice()==actionList.get(k).getDevice()
												&&actionList.get(k).getLoad()==j+1) {
											m.put("selected", true);
											m.put("value", actionList.get(k).getAction());
		            						m.put("delay", actionList.get(k).getDelay());
		            						break;
										}
									}
		            			}
		            		}
		            		
		            		l.add(m);
						}
					} else {//单路设备
						
						int type=deviceList.get(i).getType();
						
						//兼容环境控制器(类型12除外)和安防器件
						if ((type!=12&&DataUtils.envControllerMap.containsKey(type))
								||DataUtils.securityControllerMap.containsKey(type)) {
							Map<String, Object> m=new HashMap<String, Object>();
							
							if (action!=null) {
								// An existing action sets the row to selected with its armed value
								// and delay.
								for (int k = 0; actionList!=null&&k < actionList.size(); k++) {
									if (action.getDevice()==actionList.get(k).getDevice()) {
										m.put("selected", true);
										m.put("value", actionList.get(k).getArmed());
		            					m.put("delay", actionList.get(k).getDelay());
		            					break;
									}
								}
							} else {
								// Without an action the row is unselected and shows the device's
								// current armed state.
								m.put("selected", false);
			            		m.put("name", "");
			            		m.put("value", deviceList.get(i).getArmed());
			            		m.put("delay", 0);
							}
							
			            	l.add(m);
						}
						
					}
					
		            map.put("load", l);		            
		            // Groups with no rows are not added, so they never appear in the list or the
		            // request.
		            if (l.size()>0) {
		            	groupList.add(map);
					}
				}
			}
		} 
	}
	
	static class ViewHolder{
		TextView name;
		CheckBox cb;
	}
	
	class MyExpandableListAdapter extends BaseExpandableListAdapter {

		@Override
		public Object getChild(int groupPosition, int childPosition) {
			// Returns the group's whole load list, not one child map; childPosition is not used.
			List<Map<String ,Object>> l=(List<Map<String, Object>>) groupList.get(groupPosition).get("load");
			return l;
		}

		@Override
		public long getChildId(int groupPosition, int childPosition) {
			// Ids are plain positions, which hasStableIds reports as stable.
			return childPosition;
		}

		@Override
		public View getChildView(final int groupPosition, final int childPosition,
				boolean isLastChild, View convertView, ViewGroup parent) {
			Map<String, Object> map=groupList.get(groupPosition);//关联设备
			Device device=(Device)map.get("device");
			List<Map<String,Object>> l=(List<Map<String, Object>>) map.get("load");
			Map<String, Object> m=l.get(childPosition);
			
			// A fresh view is inflated on every call and convertView is ignored, so each call
			// attaches new listeners to new widgets.
			View view=LayoutInflater.from(InductorDeviceActionEditActivity.this).inflate(R.layout.scene_group_child, null);
			TextView name=(TextView)view.findViewById(R.id.textView1);
			CheckBox cb=(CheckBox)view.findViewById(R.id.cb);
			RadioGroup rgb=(RadioGroup)view.findViewById(R.id.myRadioGroup);
			RadioButton openBtn=(RadioButton)view.findViewById(R.id.open);
			RadioButton closeBtn=(RadioButton)view.findViewById(R.id.close);
			final EditText delayEdit=(EditText)view.findViewById(R.id.timeView);
			
			final Spinner brightness=(Spinner)view.findViewById(R.id.brightness);
			ArrayAdapter<String> arrayAdapter=new ArrayAdapter<String>(InductorDeviceActionEditActivity.this, R.layout.spinner_textview, lightBlock);
            arrayAdapter.setDropDownViewResource(R.layout.spinner_dropdown_textview);
            brightness.setAdapter(arrayAdapter);
           
            // Copies of the positions let every listener below write back to this same child map.
            final int gp=groupPosition;
            final int cp=childPosition;
            brightness.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

				@Override
				public void onItemSelected(AdapterView<?> parent, View view,
						int position, long id) {
					String val=lightBlock[position];
					List<Map<String ,Object>> l=(List<Map<String, Object>>) groupList.get(gp).get("load");
					Map<String, Object> m=l.get(cp);
					// Strips the percent sign so the map stores an integer from 0 to 100.
					m.put("value", Integer.parseInt(val.replace("%", "")));
				}

				@Override
				public void onNothingSelected(AdapterView<?> parent) {
				}
			});
		  			
            
            rgb.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

				@Override
				public void onCheckedChanged(RadioGroup group, int checkedId) {
					List<Map<String ,Object>> l=(List<Map<String, Object>>) groupList.get(gp).get("load");
					Map<String, Object> m=l.get(cp);
					
					// The first radio button in the group stores 1 (on or arm); any other button
					// stores 0.
					if (group.getChildAt(0).getId()==checkedId) {
						m.put("value", 1);
					} else {
						m.put("value", 0);
					}
				}
			});
            
            cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					List<Map<String ,Object>> l=(List<Map<String, Object>>) groupList.get(gp).get("load");
					Map<String, Object> m=l.get(cp);
					m.put("selected", isChecked);//选中状态和状态必须同时存储
					
					// When the last checked row in a group is unchecked, the group checkbox is
					// cleared and the list redrawn.
					if (isChecked==false) {
						boolean b=false;
						for (int i = 0; i < l.size(); i++) {
							boolean isSelected=(Boolean)l.get(i).get("selected");
							if (isSelected) {
								b=true;
								break;
							}
						}
						if (b==false) {
							Map<String, Object> map=groupList.get(gp);
							map.put("selected", false);
							
							MyExpandableListAdapter.this.notifyDataSetChanged();//刷新数组
						}
						// Unchecking never needs the group-selection step below.
						return;//减少执行
					}
					
					//处理群组状态
					Map<String, Object> map=groupList.get(gp);
					boolean b=(Boolean)map.get("selected");
					if (b==false) {
						map.put("selected", isChecked);
						
						MyExpandableListAdapter.this.notifyDataSetChanged();//刷新数组
					}
				}
			});
            
            delayEdit.addTextChangedListener(new TextWatcher() {
				@Override
				public void onTextChanged(CharSequence s, int start, int before,
						int count) {
				}
				
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count,
						int after) {
				}
				
				@Override
				public void afterTextChanged(Editable s) {
					// Empty or non-numeric text stores a delay of 0, e.g. "15" stores 15 and "abc"
					// stores 0.
					List<Map<String ,Object>> l=(List<Map<String, Object>>) groupList.get(gp).get("load");
					Map<String, Object> m=l.get(cp);
					String sd=s.toString();
					if (StringUtil.isEmpty(sd)) {
						m.put("delay", 0);
					} else {
						try {
							m.put("delay", Integer.parseInt(sd));
						} catch (Exception e) {
							m.put("delay", 0);
						}
					}
				}
			});

			
			name.setText((String)m.get("name"));
    		// Set after the watcher is added, so afterTextChanged runs and writes the same delay
    		// back into the map.
    		delayEdit.setText(String.valueOf(m.get("delay")));
    		
			int type=device.getType();
			// Dimmable types show the brightness spinner in place of the radio group.
			if (DataUtils.changeLightMap.containsKey(type)) {//判断是否为变光设备
				rgb.setVisibility(View.GONE);
				brightness.setVisibility(View.VISIBLE);
				
        		// The value is matched to a spinner entry by its text; a value with no entry, such
        		// as 35, falls back to index 0 ("0%").
        		String val=String.valueOf((Integer)m.get("value"))+"%";
        		int index=0;
        		for (int i = 0; i < lightBlock.length; i++) {
        			if (lightBlock[i].equals(val)) {
						index=i;
						break;
					}
				}
        		brightness.setSelection(index, false);
        		
			} else {
				rgb.setVisibility(View.VISIBLE);
				brightness.setVisibility(View.GONE);
			
        		// A value of 1 checks the first button and 0 the second; any other value leaves
        		// both unchecked.
        		if ((Integer)m.get("value")==1) {
        			openBtn.setChecked(true);
				} else if ((Integer)m.get("value")==0) {
					closeBtn.setChecked(true);
				}
        		
        		// Environment and security devices label the buttons arm and disarm; all others
        		// use on and off.
        		if (DataUtils.envControllerMap.containsKey(type)||DataUtils.securityControllerMap.containsKey(type)) {
        			openBtn.setText("布防");
            		closeBtn.setText("撤防");
				}
        		else {//默认
        			openBtn.setText("开");
            		closeBtn.setText("关");
				}
			}
    
    		// Runs after the checkbox listener is set, so checking it here also marks the group
    		// selected if it was not already.
    		if ((Boolean)m.get("selected")) {
    			cb.setChecked(true);
			}
    
			return view;
		}

		@Override
		public int getChildrenCount(int groupPosition) {
			List<Map<String ,Object>> l=(List<Map<String, Object>>) groupList.get(groupPosition).get("load");
			// A missing load list counts as zero children.
			return l == null ? 0 : l.size();
		}

		@Override
		public Object getGroup(int groupPosition) {
			return groupList.get(groupPosition);
		}

		@Override
		public int getGroupCount() {
			return groupList.size();
		}

		@Override
		public long getGroupId(int groupPosition) {
			return groupPosition;
		}

		@Override
		public View getGroupView(final int groupPosition, boolean isExpanded,
				View convertView, ViewGroup parent) {
			Map<String, Object> map=groupList.get(groupPosition);//关联设备
			Device d=(Device)map.get("device");
			
			ViewHolder holder;
			if (convertView == null) {
				convertView = LayoutInflater.from(InductorDeviceActionEditActivity.this).inflate(R.layout.scene_group_item, null);
				
				holder = new ViewHolder();
				holder.name=(TextView)convertView.findViewById(R.id.textView1);
				convertView.setTag(holder);
			}else {
	             holder = (ViewHolder) convertView.getTag();
	        }
			
			// The checkbox is found again on every call rather than taken from the holder.
			CheckBox cb=(CheckBox)convertView.findViewById(R.id.cb);
			holder.cb=cb;
			holder.name.setText(d.getName());
			// Set before the click listener is attached, and click listeners fire only on taps, so
			// this does not cascade to the children.
			holder.cb.setChecked((Boolean)map.get("selected"));
			
			final int p=groupPosition;
			// A tap on the group copies its checked state to every row and redraws so the rows
			// show it.
			holder.cb.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					CheckBox cb=(CheckBox)v;
					Map<String, Object> map=groupList.get(p);
					boolean isChecked=cb.isChecked();
					if (isChecked) {
						map.put("selected", true);
					} else {
						map.put("selected", false);
					}
					
					//子对象处理
					List<Map<String, Object>> l=(List<Map<String, Object>>) map.get("load");
					if (l!=null&&l.size() > 0) {
						for (int i = 0; i < l.size(); i++) {
							// The map variable is reused here to hold each child map in turn.
							map=l.get(i);
							map.put("selected", isChecked);
						}
						notifyDataSetChanged();//刷新数组
					}
				}
			});
			
			return convertView;
		}

		@Override
		public boolean hasStableIds() {
			return true;
		}

		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition) {
			return true;
		}

		@Override
		public void notifyDataSetChanged() {
			super.notifyDataSetChanged();
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_back:
			InductorDeviceActionEditActivity.this.finish();
			break;
		case R.id.saveBtn:
			
			try {
				
				JSONObject object=new JSONObject();
				// The request carries the inductor's type, actionType 1, its id, and later the
				// trigger or release action array.
				object.put("type", device.getType());
				object.put("actionType", 1);
				object.put("id", deviceId);
				
				JSONArray array=new JSONArray();
            	
				// Only the child "selected" flags decide what is sent; the group flag is not read
				// here.
				for (int i = 0; i < groupList.size(); i++) {
					Map<String, Object> gmap=groupList.get(i);
					Device device=(Device) gmap.get("device");
					
					List<Map<String ,Object>> clist=(List<Map<String, Object>>)gmap.get("load");
					if (clist!=null&&clist.size()>0) {
						
						// When every row is selected with identical value and delay, the group
						// collapses into a single whole-device entry.
						boolean isAll=true;
						boolean isSameAct=true;
						
						// Only groups with more than one row can collapse; a single row always
						// goes through the per-row branch.
						if (clist.size()>1) {
							for (int j = 0; j < clist.size(); j++) {
								Map<String, Object> cmap=clist.get(j);
								boolean b=(Boolean)cmap.get("selected");  
								
								if (b==false) {//判断是否全部选中
									isAll=false;
									break;
								}
							}
							
							if (isAll) {//判断动作是否完全相同	           				
								int act=0;//状态
								int delay=0;//延时
	            				
								// Every row is compared with the first, e.g. rows (1, delay 5) and
								// (1, delay 5) collapse, while (1, 5) and (0, 5) do not.
								for (int j = 0; j < clist.size(); j++) {
									Map<String, Object> cmap=clist.get(j);
									if (j==0) {
										act=(Integer)cmap.get("value");
										delay=(Integer)cmap.get("delay");
	            					} else {
	            						if (act!=(Integer)cmap.get("value")
	            								||delay!=(Integer)cmap.get("delay")) {//动作或时间不同
	            							isSameAct=false;
	            							break;
	            						}
	            					}
								}
	            			}
	            		} else {
	            			isAll=false;
							isSameAct=false;
	            		}
						
						int deviceType=device.getType();
						
						// Load 0 is the same whole-device marker that getData reads back.
						if (isAll&&isSameAct) {
							Map<String, Object> cmap=clist.get(0);
							
							JSONObject oj=new JSONObject();
							oj.put("device", device.getId());
							
	            			if ((deviceType!=12&&DataUtils.envControllerMap.containsKey(deviceType))
	            	            			||DataUtils.securityControllerMap.containsKey(deviceType)) {//兼容环境控制器(类型12除外)和安防器件
			        			// Environment and security entries send the armed value, with load
			        			// and action as JSON null.
			        			oj.put("load", JSONObject.NULL);
			        			oj.put("action", JSONObject.NULL);
			        			oj.put("armed", cmap.get("value"));
							} else {//默认
								oj.put("load", 0);
			        			oj.put("action", cmap.get("value"));
			        			oj.put("armed", JSONObject.NULL);
							}
							
							oj.put("delay", cmap.get("delay"));
							
							array.put(oj);
						} else {
		            		if ((deviceType!=12&&DataUtils.envControllerMap.containsKey(deviceType))
	            	            			||DataUtils.securityControllerMap.containsKey(deviceType)) {//兼容环境控制器(类型12除外)和安防器件
	            				// These devices only ever have the single row built in getData.
	            				Map<String, Object> cmap=clist.get(0);
	            				
	            				if ((Boolean)cmap.get("selected")) {//选中状态
									JSONObject oj=new JSONObject();
	            					oj.put("device", device.getId());
	            					oj.put("load", JSONObject.NULL);
		        					oj.put("action", JSONObject.NULL);
		        					oj.put("armed", cmap.get("value"));
									oj.put("delay", cmap.get("delay"));
									
									array.put(oj);
								}
	            			} else {
		            			// One entry per selected row, with load number j+1.
		            			for (int j = 0; j < clist.size(); j++) {
		            				Map<String, Object> cmap=clist.get(j);
		            				
		            				if ((Boolean)cmap.get("selected")) {
		            					JSONObject oj=new JSONObject();
		            					oj.put("device", device.getId());
		            					oj.put("load", j+1);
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
					
			    // With no entries the action key is set to JSON null so the stored actions are
			    // cleared; both branches start the same task.
			    if (array.length()==0) {
					if (actType==1) {
						object.put("triggerActions", JSONObject.NULL);
					} else {
						object.put("releaseActions", JSONObject.NULL);
					}
					new SaveTask().execute(object);
				} else {
					if (actType==1) {
						object.put("triggerActions", array);
					} else {
						object.put("releaseActions", array);
					}
					new SaveTask().execute(object);
				}
			    
			} catch (Exception e) {
				Log.e("InductorDeviceActionEditActivity", "组合场景json失败:", e);
				Toast.makeText(this, "保存失败", Toast.LENGTH_SHORT).show();
			}
			
			break;
		default:
			break;
		}
	}
	
	class SaveTask extends AsyncTask<JSONObject , Integer, Boolean>{
    	
    	/**
    	 * Kept so onPostExecute can rebuild the cached action list from exactly what was sent.
    	 */
    	private JSONObject jsonObject;

		@Override
		protected Boolean doInBackground(JSONObject... params) {
			DraviTiaApp app=(DraviTiaApp)getApplication();
			jsonObject=params[0];
			
			// Runs on the background thread; actType picks the DAO call, whose boolean result goes
			// to onPostExecute.
			return (actType==1?devicesDao.UpdateSensorTriggerAction(app,jsonObject)
					:devicesDao.UpdateSensorReleaseAction(app,jsonObject));
		}
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Shown on the UI thread before doInBackground starts.
			cpd=new CustomerProgressDialog(InductorDeviceActionEditActivity.this, "保存中，请稍后......");
			cpd.show();
		}
		
		@Override
		protected void onPostExecute(Boolean b) {
			super.onPostExecute(b);
			cpd.dismiss();
			// The Boolean result is unboxed here, so a null result would throw.
			if (b) {
				
				DraviTiaApp application=(DraviTiaApp) getApplication();
				
				if (actType==1) {
					// optJSONArray gives null when the key holds JSON null, so clearing all
					// actions yields a null or empty list and sets the scene type to 0.
					List<UserSceneAction> actionList=devicesDao.actionList(jsonObject.optJSONArray("triggerActions"));
					device.setTriggerActions(actionList);
					if (actionList==null||actionList.size()==0) {
						device.setSceneType(0);
					} else {
						device.setSceneType(1);
					}
				} else {
					// Release results set the release action type instead of the scene type, using
					// the same 0 or 1 rule.
					List<UserSceneAction> actionList=devicesDao.actionList(jsonObject.optJSONArray("releaseActions"));
					device.setReleaseActions(actionList);
					if (actionList==null||actionList.size()==0) {
						device.setReleaseActionType(0);
					} else {
						device.setReleaseActionType(1);
					}
				}

				//通知改变刷新页面
				LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(InductorDeviceActionEditActivity.this);
				Intent intent = new Intent();
				// Sent through LocalBroadcastManager, so only receivers registered in this app for
				// this action hear it.
				intent.setAction("com.smartphone.device.STATUS_CHANGE");
				broadcastManager.sendBroadcast(intent);
				
				Toast.makeText(InductorDeviceActionEditActivity.this, "保存成功", Toast.LENGTH_SHORT).show();
				// The screen closes only after a successful save; on failure it stays open for
				// another try.
				InductorDeviceActionEditActivity.this.finish();
			} else {
				Toast.makeText(InductorDeviceActionEditActivity.this, "保存失败", Toast.LENGTH_SHORT).show();
			}
		}
    }
}
