/*
 * Lets the user edit an existing scene. It finds the scene whose id matches the intent's "id" in
 * the application's cached scene list and builds one group per device that has at least one
 * editable row, with one child row per load. It shows these in an expandable list whose row
 * widgets write straight back into those maps. groupList is the shared state: getData fills it
 * once in onCreate, the adapter's listeners change it as the user edits, and onClick turns it into
 * the JSON items array. SaveTask sends that JSON through the scene DAO off the UI thread. It then
 * swaps the cached UserScene for one parsed from the same JSON, broadcasts a local intent and
 * closes the screen.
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
import com.dravitia.model.UserSceneAction;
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

/**
 * 编辑情景
 * 
 */
public class SceneEditActivity extends FragmentActivity implements View.OnClickListener{

	/**
	 * 标题栏后退按钮
	 */
	private ImageView backView;

	/**
	 * 标题栏保存按钮
	 */
	private Button saveBut;
	
	
	/**
	 * 情景名称（文本框显示与编辑）
	 */
	private EditText sceneNameView;
	
	
	private SimpleAdapter myadapter;
	
	/**
	 * 调光灯具亮度范围
	 */
	private String[] lightBlock = new String[]{"0%", "10%", "20%", "30%", "40%", "50%", "60%", "70%", "80%", "90%", "100%"};
	
	/**
	 * 尾部扩展列表
	 */
	private ExpandableListView listView = null; 
	
	/**
	 * 组列表数据
	 */
	private List<Map<String,Object>> groupList = new ArrayList<Map<String,Object>>();
	
	/**
	 * 请稍后对话框
	 */
	private CustomerProgressDialog cpd = null;
	
	/**
	 * 情景DAO
	 */
	private ISceneDao sceneDao = new SceneDaoImpl();
	
	/**
	 * 情景id
	 */
	private int sceneId;
	
	/**
	 * 用户情景对象
	 */
	private UserScene userScene;
	
	/**
	 * getData runs before any view lookup because the adapter and the expand loop below read
	 * groupList. If the id matched no scene, groupList stays empty and onStart closes the screen.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ActivityUtils.addAct(SceneEditActivity.this);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.scene_add);
		Bundle b = getIntent().getExtras();
		// getExtras must not be null here; a missing "id" reads as 0 from getInt.
		sceneId = b.getInt("id");
		getData();
		//初始化标题栏
		backView = (ImageView)findViewById(R.id.btn_back);
		saveBut = (Button)findViewById(R.id.saveBtn);
		sceneNameView = (EditText)findViewById(R.id.scene_name);
		TextView nameTv = (TextView)findViewById(R.id.label_name);
		nameTv.requestFocus();
		TextView title = (TextView)findViewById(R.id.title);
		title.setText("编辑场景");
		backView.setOnClickListener(this);
		saveBut.setOnClickListener(this);
		listView = (ExpandableListView)findViewById(R.id.listview);
		listView.setGroupIndicator(null);
		// FOCUS_AFTER_DESCENDANTS lets each row's delay field and checkboxes take focus before the
		// list itself does.
		listView.setDescendantFocusability(ExpandableListView.FOCUS_AFTER_DESCENDANTS);        
		MyExpandableListAdapter expandableListViewAdapter = new MyExpandableListAdapter();    
		listView.setAdapter(expandableListViewAdapter); 
		// Every group starts expanded, so all load rows are visible without tapping a device.
		for(int i=0;i<groupList.size();i++) {
			listView.expandGroup(i);
		}
		// The name field is filled only when a scene was found; otherwise onStart shows a message
		// and finishes.
		if(userScene != null)
		sceneNameView.setText(userScene.getName());
	}
	
	@Override
	public void onStart() {
		super.onStart();
		// userScene stays null when no cached scene has sceneId, and the screen cannot edit
		// anything without it.
		if(userScene == null) {
			Toast.makeText(SceneEditActivity.this, "获取场景信息失败，请重新选择", Toast.LENGTH_LONG).show();
			this.finish();
		}
		
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}
	

	
	/**
	 * 获取数据
	 */
	private void getData() {
		// Each group map holds "device", "selected" (true when any scene item names that device)
		// and "load", a list of child maps with "selected", "name", "value" and "delay". A child
		// at position j stands for load number j+1. A scene item with load 0 applies to every load
		// of its device.
		DraviTiaApp app = (DraviTiaApp)getApplication();
		List<UserScene> sceneList = app.getSystemSettingRelated().getUserSceneList();
		for(int i=0;sceneList!=null&&i<sceneList.size();i++) {
			if(sceneId == sceneList.get(i).getId()) {
				userScene = sceneList.get(i);
				break;
			}
		}
		if(userScene != null) {
			List<Device> deviceList = app.getSystemSettingRelated().getUserDevices();
			if(deviceList != null&&deviceList.size()>0) {
				List<UserSceneAction> items = userScene.getItems();
				for(int i=0;i<deviceList.size();i++) {
					// Devices with these three ids never appear in the editor, whatever the scene
					// contains.
					if(deviceList.get(i).getId() == 1000002||
					   deviceList.get(i).getId() == 1000001
					   ||deviceList.get(i).getId() == 1000003) {
						continue;
					}
					UserSceneAction usa = null;
					Map<String,Object> groupMap = new HashMap<String,Object>();
					groupMap.put("device", deviceList.get(i));
					groupMap.put("selected", false);
					// Only the first item naming the device is kept in usa. Its load decides
					// between per-load matching and whole-device mode below.
					for(int j=0;items!=null&&j<items.size();j++) {
						if(deviceList.get(i).getId() == items.get(j).getDevice()) {
							groupMap.put("selected",true);
							usa = items.get(j);
							break;
						}
					}
					// status is indexed by the same j as the names, so getLoadStatus must be at
					// least as long as getLoadName. status[j] seeds the value of every load the
					// scene does not name.
					String[] childs = deviceList.get(i).getLoadName();
					int[] status = deviceList.get(i).getLoadStatus();
					List<Map<String,Object>> list = new ArrayList<Map<String,Object>>();
					if(childs!=null&&childs.length>0) {
						for(int j=0;j<childs.length;j++) {
							Map<String,Object> map = new HashMap<String,Object>();
							map.put("selected", false);
							map.put("name", childs[j]);
							map.put("value", status[j]);
							map.put("delay", 0);
							if(usa != null) {
								// A non-zero load in usa means the scene stores loads separately,
								// so child j is matched against an item with load j+1. For
								// example, items for loads 1 and 3 select children 0 and 2, while
								// child 1 keeps its current status and delay 0.
								if(usa.getLoad()!=0) {
									for(int k=0;items!=null&&k<items.size();k++) {
										if(usa.getDevice()==items.get(k).getDevice()&&items.get(k).getLoad()==(j+1)) {
											map.put("selected",true);
											map.put("value", items.get(k).getAction());
											map.put("delay", items.get(k).getDelay());
											break;
										}
									}
								} else {
									// Load 0 means the whole device, so every child is selected
									// and copies that one item's action and delay.
									map.put("selected",true);
									map.put("value", usa.getAction());
									map.put("delay", usa.getDelay());
								}
								
							}
							list.add(map);
						}
					} else { //如果设备不包括回路信息
						// A device without loads gets one child row only when it is a security
						// controller or an environment controller other than type 12. That child's
						// value holds the armed state rather than an action.
						int type = deviceList.get(i).getType();
						if((type!=12&&DataUtils.envControllerMap.containsKey(type))||
						      DataUtils.securityControllerMap.containsKey(type)){ //除类型12外的环境控制器及安防设备，布防撤防
							Map<String,Object> map = new HashMap<String,Object>();
							if(usa != null) {
								for(int k=0;items!=null&&k<items.size();k++) {
									if(usa.getDevice()==items.get(k).getDevice()) {
										map.put("selected",true);
										map.put("value", items.get(k).getArmed());
										map.put("delay", items.get(k).getDelay());
										break;
									}
								}
							} else {
									map.put("selected", false);
									map.put("name", "");
									map.put("value", deviceList.get(i).getArmed());
									map.put("delay", 0);
							}
							list.add(map);
						}
					}
					groupMap.put("load", list);
					// Groups with no child rows are dropped, so positions in groupList do not
					// match positions in deviceList.
					if(list.size()>0)
						groupList.add(groupMap);
				}
			}
		}
	}
	


	@Override
	public void onClick(View v) {
		switch(v.getId()) {
		case R.id.btn_back:
			finish();
			break;
		case R.id.saveBtn:
			// An empty name stops the save with a prompt before any JSON is built.
			String sceneName = sceneNameView.getText().toString();
			if(TextUtils.isEmpty(sceneName)) {
				Toast.makeText(this, "请输入场景名称", Toast.LENGTH_SHORT).show();
				break;
			}
			try {
				JSONObject jText = new JSONObject();
				// The name is sent URL-encoded as UTF-8. SaveTask puts the raw text back before it
				// builds the cached copy.
				jText.put("name", URLEncoder.encode(sceneName, "UTF-8"));
				jText.put("icon", userScene.getIcon());
				jText.put("id", sceneId);
				JSONArray items = new JSONArray();
				for (int i = 0; i < groupList.size(); i++) {
					Map<String, Object> groupMap = groupList.get(i);
					Device dev = (Device) groupMap.get("device");
					List<Map<String, Object>> lList = (List<Map<String, Object>>) groupMap
							.get("load");
					if (lList != null && lList.size() > 0) {
						// all means every child is selected, and same means they all share action
						// and delay. Both start true and are cleared by the checks below.
						boolean all = true, same = true;
						Map<String, Object> lMap;
						int action = 0, delay = 0;
						if (lList.size() > 1) {
							for (int j = 0; j < lList.size(); j++) {
								lMap = lList.get(j);
								if (!(Boolean) lMap.get("selected")) {
									all = false;
									break;
								}
							}
							// 如果选择全部回路，则判断是否动作值一致
							if (all) {
								for (int j = 0; j < lList.size(); j++) {
									lMap = lList.get(j);
									if (j == 0) {
										action = (Integer) lMap.get("value");
										delay = (Integer) lMap.get("delay");
									} else {
										if (!(action == (Integer) lMap
												.get("value") && delay == (Integer) lMap
												.get("delay"))) {
											same = false;
											break;
										}
									}
								}
							}
						} else {
							// With a single child both flags are cleared, so a fully selected
							// one-load ordinary device is written with load 1, not 0.
							all = false;
							same = false;
						}
						int type = dev.getType();
						// Example: three loads, all selected with value 1 and delay 5, collapse
						// into one item {device, load 0, action 1, delay 5}. If the third had
						// delay 6, same turns false and three items with loads 1, 2 and 3 are
						// written instead.
						if (all && same) { // 全部选择并且动作值一致
							Map<String, Object> lTemp = lList.get(0);
							JSONObject item = new JSONObject();
							item.put("device", dev.getId());
							// For security controllers and environment controllers other than type
							// 12, load and action are JSON null and the child's value goes to
							// armed. Ordinary devices carry the value as action, with armed null.
							if ((type!=12&&DataUtils.envControllerMap.containsKey(type))||
							     DataUtils.securityControllerMap.containsKey(type)) {
								// 异常数据保护
								item.put("load", JSONObject.NULL);
								item.put("action", JSONObject.NULL);
								item.put("armed", lTemp.get("value"));
							} else {
								item.put("load", 0);
								item.put("action", lTemp.get("value"));
								item.put("armed", JSONObject.NULL);
							}
							item.put("delay", lTemp.get("delay"));
							items.put(item);
						} else { // 多个回路对应多个操作
							if ((type!=12&&DataUtils.envControllerMap.containsKey(type))
									||DataUtils.securityControllerMap.containsKey(type)) {
								// These devices have only the one child built in getData, so only
								// child 0 is checked and written when it is selected.
								Map<String, Object> lTemp = lList.get(0);
								if ((Boolean) lTemp.get("selected")) {
									JSONObject item = new JSONObject();
									item.put("device", dev.getId());
									//异常数据保护
									item.put("load", JSONObject.NULL);
									item.put("action", JSONObject.NULL);
									item.put("armed", lTemp.get("value"));
									item.put("delay", lTemp.get("delay"));
									items.put(item);
								}
							} else { //正常能控电器
								// Each selected child becomes its own item, and load j+1 restores
								// the numbering that getData used.
								for (int j = 0; j < lList.size(); j++) {
									Map<String, Object> lTemp = lList.get(j);
									if ((Boolean) lTemp.get("selected")) {
										JSONObject item = new JSONObject();
										item.put("device", dev.getId());
										item.put("load", j + 1);
										item.put("action", lTemp.get("value"));
										item.put("armed", JSONObject.NULL);
										item.put("delay", lTemp.get("delay"));
										items.put(item);
									}
								}
							}
						}
					}
				}
				// When nothing is selected, no request is sent and the screen stays open.
				if (items.length() == 0) {
					Toast.makeText(SceneEditActivity.this, "请选择设备", Toast.LENGTH_SHORT).show();
					break;
				}
				jText.put("items", items);
				new SaveTask().execute(jText);
			} catch (Exception e) {
				// Any exception while building the JSON is logged and reported as a failed save,
				// and nothing is sent.
				Log.e("SceneEditActivity", "组合场景json失败:", e);
				Toast.makeText(SceneEditActivity.this, "保存失败", Toast.LENGTH_SHORT).show();
			}
			break;
		}
	}

	//保存情景
	class SaveTask extends AsyncTask<JSONObject, Integer ,Boolean> {
		/**
		 * Kept from doInBackground so that onPostExecute can rebuild the cached scene from the
		 * same JSON that was sent.
		 */
		private JSONObject jsonObject;
		@Override
		protected Boolean doInBackground(JSONObject... params) {
			// Runs off the UI thread, and the DAO's boolean result picks the branch in
			// onPostExecute.
			DraviTiaApp app = (DraviTiaApp)getApplication();
			jsonObject = params[0];
			return sceneDao.updateUserscene(app, jsonObject);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// The dialog appears on the UI thread before the background call and is dismissed
			// first in onPostExecute, whatever the result.
			cpd = new CustomerProgressDialog(SceneEditActivity.this, "保存中，请稍后......");
			cpd.show();
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			cpd.dismiss();
			if(result) {
				DraviTiaApp app = (DraviTiaApp)getApplication();
				JSONArray jArray = new JSONArray();
				try{
					String sceneName = sceneNameView.getText().toString();
					// The sent JSON held the URL-encoded name, so the field's plain text is put
					// back and the cached UserScene shows the name unencoded. If this put fails,
					// the exception is swallowed and the encoded name stays.
					jsonObject.put("name", sceneName);
				} catch (Exception e) {	}
				jArray.put(jsonObject);
				ISystemSettingDao systemSettingDao = new SystemSettingDaoImpl();
				// readUserScenes parses the one-element array, so tempList.get(0) is the edited
				// scene.
				List<UserScene> tempList = systemSettingDao.readUserScenes(jArray);
				List<UserScene> uList = app.getSystemSettingRelated().getUserSceneList();
				// The edited scene replaces the cached entry at the same index, which keeps the
				// list order. When no cached entry has sceneId the list is left as it is, and an
				// empty list gets the new scene appended.
				if(uList != null&&uList.size()!=0) {
					for(int i = 0;i<uList.size();i++) {
						if(sceneId == uList.get(i).getId()) {
							uList.remove(i);
							uList.add(i, tempList.get(0));
							break;
						}
					}
				} else {
					app.getSystemSettingRelated().getUserSceneList().addAll(tempList);
				}
				LocalBroadcastManager localBcManager = LocalBroadcastManager.getInstance(SceneEditActivity.this);
				Intent intent = new Intent();
				intent.setAction("com.dravitia.action.sceneAdd");
				// Receivers registered locally for this action are notified; the intent carries no
				// extras.
				localBcManager.sendBroadcast(intent);
				Toast.makeText(SceneEditActivity.this, "保存成功", Toast.LENGTH_SHORT).show();
				SceneEditActivity.this.finish();
			} else {
				Toast.makeText(SceneEditActivity.this, "保存失败", Toast.LENGTH_SHORT).show();
			}
		}
	}
	
	
	
	/**
	 * 对应于组视图ListView的数据适配器，内置CheckBox
	 *
	 */
	class MyExpandableListAdapter extends BaseExpandableListAdapter {
		 
		@Override
		public Object getChild(int groupPosition, int childPosition) {
			Map<String,Object> gMap = groupList.get(groupPosition);
			List<Map<String,Object>> lList = (List<Map<String, Object>>) gMap.get("load");
			return lList;
		}
 
		@Override
		public long getChildId(int groupPosition, int childPosition) {
			return childPosition;
		}
 
		/**
		 * Inflates a new row on every call and ignores convertView. It then attaches four
		 * listeners that write into the child map at the captured group and child positions. The
		 * listeners are attached before the widgets get their stored values, so setting the delay
		 * text and the radio button below fires them, and they write back the value just read.
		 */
		@Override
		public View getChildView(final int groupPosition, final int childPosition,
				boolean isLastChild, View convertView, ViewGroup parent) {
			Map<String, Object> groupMap = groupList.get(groupPosition);
			final Device dev = (Device)groupMap.get("device");
			List<Map<String,Object>> lList = (List<Map<String, Object>>) groupMap.get("load");
			Map<String,Object> lMap = lList.get(childPosition);
			convertView = LayoutInflater.from(SceneEditActivity.this).inflate(R.layout.scene_group_child, null);
			TextView name = (TextView)convertView.findViewById(R.id.textView1);
			CheckBox cb = (CheckBox)convertView.findViewById(R.id.cb);
			RadioGroup myRG = (RadioGroup)convertView.findViewById(R.id.myRadioGroup);
			RadioButton openRBtn = (RadioButton)convertView.findViewById(R.id.open);
			RadioButton closeRBtn = (RadioButton)convertView.findViewById(R.id.close);
			EditText timeView = (EditText)convertView.findViewById(R.id.timeView);
			Spinner brightnessBlock = (Spinner)convertView.findViewById(R.id.brightness);
			// Each row gets its own adapter, so spinner position i shows lightBlock[i]. The
			// listener gets the value by stripping the percent sign: position 3 gives "30%" and
			// stores 30.
			ArrayAdapter<String> lightAdapter = new ArrayAdapter<String>(SceneEditActivity.this, R.layout.spinner_textview, lightBlock);
			lightAdapter.setDropDownViewResource(R.layout.spinner_dropdown_textview);
			brightnessBlock.setAdapter(lightAdapter);
			final int gp = groupPosition;
			final int cp = childPosition;
			brightnessBlock.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

				@Override
				public void onItemSelected(AdapterView<?> parent, View view,
						int position, long id) {
					String text  = lightBlock[position];
					Map<String,Object> gMap = groupList.get(gp);
					List<Map<String,Object>> lList = (List<Map<String, Object>>) gMap.get("load");
					Map<String,Object> lTemp = lList.get(cp);
					lTemp.put("value", Integer.parseInt(text.replace("%", "")));
				}

				@Override
				public void onNothingSelected(AdapterView<?> arg0) {
					
				}

			});
			myRG.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

				@Override
				public void onCheckedChanged(RadioGroup group, int checkedId) {
					Map<String,Object> gMap = groupList.get(gp);
					List<Map<String,Object>> lList = (List<Map<String, Object>>) gMap.get("load");
					Map<String,Object> lTemp = lList.get(cp);
					// The first child of the radio group counts as on and stores 1, and any other
					// checked button stores 0. For controller devices the same 1 and 0 are the
					// armed and disarmed states.
					if(group.getChildAt(0).getId() == checkedId) {
						lTemp.put("value", 1);
					} else {
						lTemp.put("value", 0);
					}
				}
				
			});
			// Keeps the device flag in step with its loads. Unchecking the last selected load
			// clears the device's flag, and checking any load sets it. Each change is followed by
			// a refresh so the group checkbox redraws.
			cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView,
						boolean isChecked) {
					Map<String,Object> gMap = groupList.get(gp);
					List<Map<String,Object>> lList = (List<Map<String, Object>>) gMap.get("load");
					Map<String,Object> lTemp = lList.get(cp);
					lTemp.put("selected", isChecked);
					//如果没有选中,则直接返回
					if(!isChecked) { 
						boolean temp = false;
						for(int i=0;i<lList.size();i++) {
							lTemp = lList.get(i);
							if((Boolean)lTemp.get("selected")) {
								temp = true;
								break;
							}
						}
						if(!temp) {
							gMap = groupList.get(gp);
							gMap.put("selected", false);
							MyExpandableListAdapter.this.notifyDataSetChanged();
						}
						return;
					}
					//如果选中设备没有选中,则选中
					gMap = groupList.get(gp);
					boolean temp = (Boolean)gMap.get("selected");
					if(!temp) {
						gMap.put("selected", isChecked);
						MyExpandableListAdapter.this.notifyDataSetChanged();
					}
				}
			});
			timeView.addTextChangedListener(new TextWatcher() {
				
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
					Map<String,Object> gMap = groupList.get(gp);
					List<Map<String,Object>> lList = (List<Map<String, Object>>) gMap.get("load");
					Map<String,Object> lTemp = lList.get(cp);
					String text = s.toString();
					// Empty or non-numeric text stores delay 0: "12" stores 12, while "1a" throws
					// inside parseInt and stores 0.
					if(StringUtil.isEmpty(text)) {
						lTemp.put("delay", 0);
					} else {
						try {
							lTemp.put("delay", Integer.parseInt(text));
						} catch(Exception e){
							lTemp.put("delay", 0);
						}
					}
				}
			});
			name.setText((String)lMap.get("name"));
			timeView.setText(String.valueOf(lMap.get("delay")));
			int type = dev.getType();
			// Dimmable types show the brightness spinner instead of the radio buttons. The stored
			// value is matched to its "n%" entry, and a value with no entry, such as 45, leaves
			// position 0.
			if(DataUtils.changeLightMap.containsKey(type)) {
				myRG.setVisibility(View.GONE);
				brightnessBlock.setVisibility(View.VISIBLE);
				String brightnessText = String.valueOf((Integer)lMap.get("value"))+"%";
				int position = 0;
				for(int i = 0;i<lightBlock.length;i++)	{
					if(lightBlock[i].equals(brightnessText)) {
						position = i;
						break;
					}
				}
				brightnessBlock.setSelection(position, false);
			} else {
					myRG.setVisibility(View.VISIBLE);
					brightnessBlock.setVisibility(View.GONE);
					// A value other than 0 or 1 leaves both radio buttons unchecked.
					if((Integer)lMap.get("value")==1) {
						openRBtn.setChecked(true);
					} else if((Integer)lMap.get("value")==0){
						closeRBtn.setChecked(true);
					}
					// Every environment or security controller type gets arm and disarm labels,
					// and other devices get on and off.
					if(DataUtils.envControllerMap.containsKey(type)||
						      DataUtils.securityControllerMap.containsKey(type)){
						openRBtn.setText("布防");
						closeRBtn.setText("撤防");
					} else {
						openRBtn.setText("开");
						closeRBtn.setText("关");
					}
			}
			// A freshly inflated row starts unchecked, so only selected children need setChecked.
			// This also fires the checkbox listener, which marks the device selected if it is not
			// already.
			if((Boolean)lMap.get("selected"))	{
				cb.setChecked(true);
			}
			return convertView;
		}
 
		@Override
		public int getChildrenCount(int groupPosition) {
			Map<String,Object> gMap = groupList.get(groupPosition);
			List<Map<String,Object>> lList = (List<Map<String, Object>>) gMap.get("load");
			// A group with no "load" list reports no children.
			return lList==null?0:lList.size();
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
		
 
		/**
		 * Reuses convertView through ViewHolder for the name. The checkbox's click listener is
		 * replaced on every bind, so it always targets the current position.
		 */
		@Override
		public View getGroupView(final int p, boolean isExpanded,
				View convertView, ViewGroup parent) {
			Map<String,Object> groupMap = groupList.get(p);
			Device dev = (Device)groupMap.get("device");
			ViewHolder holder;
			if(convertView==null){
				convertView = LayoutInflater.from(SceneEditActivity.this).inflate(R.layout.scene_group_item, null);
				holder = new ViewHolder();
				holder.name = (TextView)convertView.findViewById(R.id.textView1);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder)convertView.getTag();
			}
		 // 减少内存消耗，重复利用化convertView参数
			CheckBox mycb = (CheckBox)convertView.findViewById(R.id.cb);
			holder.cb = mycb;
			holder.name.setText(dev.getName());
			holder.cb.setChecked((Boolean)groupMap.get("selected"));
			final int groupPosition = p;
			// A click listener reacts only to user taps, unlike a checked-change listener, so
			// setChecked during binding does not cascade into the children. A tap copies the new
			// state to every load of the device and refreshes the list.
			mycb.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					CheckBox cb= (CheckBox)v;
					Map<String,Object> groupMap = groupList.get(groupPosition);
					boolean isChecked =cb.isChecked();
					if(isChecked)	{
						groupMap.put("selected",true);
					} else {
						groupMap.put("selected",false);
					}
					//同步设置该设备下所有回路的选中状态
					List<Map<String, Object>> children = (List<Map<String, Object>>) groupMap.get("load");
					if(children != null && children.size() > 0) {
						for(int cNum=0;cNum<children.size();cNum++){
							Map<String, Object> childMap =children.get(cNum);
							childMap.put("selected",isChecked);
						}
						MyExpandableListAdapter.this.notifyDataSetChanged();
					}
				}
			});
			return convertView;
		}
 
		/**
		 * Ids are list positions. They stay stable because groups and loads are only added in
		 * getData and are never removed or reordered afterwards.
		 */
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
	
	/**
	 * Holds the group row's name view in the row's tag; cb is reassigned on every bind.
	 */
	static class ViewHolder{
		CheckBox cb;
		TextView name;
	}
	
}
