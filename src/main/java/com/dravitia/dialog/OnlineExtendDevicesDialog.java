/*
 * Builds a dialog with an expandable list: groups come from DataUtils.getInstance().getAllList(),
 * and each group's children come from its "loop" map. getData fills groupList and a parallel
 * childList, and the adapter reads both by the same group index. Each group shows exactly one
 * child row, and that row hosts a nested ListView bound through a SimpleAdapter to all of the
 * group's child entries. onCreate must attach the adapter before it expands the groups, and the
 * cancel button only dismisses the dialog.
 */
package com.dravitia.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.dravitia.R;
import com.dravitia.utils.DataUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class OnlineExtendDevicesDialog extends Dialog {

	String tipTitle = "请选择在线设备"; //显示标题

	Context context = null; //上下文

	// Dialog控件
	private TextView title = null;
	private ExpandableListView listView = null;
	private Button cancel = null;

	/**
	 * Parallel lists: childList.get(i) holds the child rows of groupList.get(i), so getData
	 * appends exactly one list per group to keep the two indexes aligned.
	 */
	private List<HashMap<String, Object>> groupList = new ArrayList<HashMap<String, Object>>(); // 组列表
	private List<List<HashMap<String, Object>>> childList = new ArrayList<List<HashMap<String, Object>>>(); // 子列表

	private int type = 0;

	private SaveFastDialogListener listener;

	public OnlineExtendDevicesDialog(Context context, int type, SaveFastDialogListener listener) {
		super(context, R.style.tipdialog);
		this.context = context;
		this.type = type;
		this.listener = listener;
	}

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.extend_devices_dialog);
		
		title = (TextView) findViewById(R.id.title);
		title.setText(tipTitle);
        
		//加载设备数据
		getData();
		
		listView = (ExpandableListView) findViewById(R.id.listview);
		cancel = (Button) findViewById(R.id.cancelbut);
        cancel.setText("取消");
        
        //设置适配器
        MyExpandableListAdapter adapter = new MyExpandableListAdapter();
		// The adapter's constructor calls getData, so groupList is loaded from DataUtils again
		// before the expand loop below reads its size.
		listView.setAdapter(adapter);
		
		listView.setFocusable(true); 
		//--------------------设置群组分组全部展开--------------------
		for (int i = 0; i < groupList.size(); i++) {
			// expandGroup needs an adapter already set, so this loop must follow setAdapter; with
			// every group open, each group's single child row and its nested list show without a
			// tap.
			listView.expandGroup(i);
		}
		
		// 设置群组展开事件
		listView.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {
			@Override
			public void onGroupExpand(int groupPosition) {
			}
		});
		
		cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				OnlineExtendDevicesDialog.this.dismiss();
			}
		});
	}
	
	/** 
	 * 设置控件数据
	 */
	public void getData() { 
		groupList = new ArrayList<HashMap<String, Object>>(); //初始化组分组
		// Every group map read later must hold a "name" value for getGroupView; "loop" and
		// "loop_count" may be absent.
		groupList = DataUtils.getInstance().getAllList(); //获取组数据
		
		for(int i=0; i<groupList.size(); i++) {
			HashMap<String, Object> gwHashMap = groupList.get(i); // 组数据
				// A group missing either key gets one placeholder child named "test", so its
				// nested list always has one row.
				if(gwHashMap.get("loop")==null||gwHashMap.get("loop_count")==null) {
					List<HashMap<String, Object>> childHashMapList = new ArrayList<HashMap<String, Object>>(); //初始化分回路组分组
					
					HashMap<String, Object> childHashMap = new HashMap<String, Object>();
					childHashMap.put("name", "test");
					childHashMapList.add(childHashMap);
					childList.add(childHashMapList);
				} else {
					// A loop count above 0 lists the loops one by one. A count of 0 takes the
					// single "test" child below.
					if((Integer)gwHashMap.get("loop_count")>0){
						List<HashMap<String, Object>> childHashMapList = new ArrayList<HashMap<String, Object>>(); //初始化分回路组分组
						
						//获取该组下的所有回路集合
						@SuppressWarnings("unchecked")
						Map<Integer, DataUtils.Loop> gwLoopMap = (Map<Integer, DataUtils.Loop>) gwHashMap.get("loop");
						//获取回路总数
						int loopCount = (Integer)gwHashMap.get("loop_count");
						// Loops are read by the keys 1 to loopCount, so the loop map must use
						// 1-based Integer keys with no gap; for a loop_count of 3, the names of
						// loops 1, 2 and 3 are added in that order.
						for(int k=1; k<=loopCount; k++) {
							//获取回路
							DataUtils.Loop loop = gwLoopMap.get(k);
							HashMap<String, Object> childHashMap = new HashMap<String, Object>();
							childHashMap.put("name", loop.getName());
							childHashMapList.add(childHashMap);
						}
						childList.add(childHashMapList); //添加子数据至父集合中
					} else {
						List<HashMap<String, Object>> childHashMapList = new ArrayList<HashMap<String, Object>>(); 
						
						HashMap<String, Object> childHashMap = new HashMap<String, Object>();
						childHashMap.put("name", "test");
						childHashMapList.add(childHashMap);
						childList.add(childHashMapList);
					}
				}
		}
	}

	// 展现列表
	class MyExpandableListAdapter extends BaseExpandableListAdapter {
		
		/**
		 * Constructing the adapter loads groupList from DataUtils again through getData, so the
		 * group count comes from that fresh list.
		 */
		public MyExpandableListAdapter() {
			// 初始化数据
			getData();
		}
		
		// 得到子 item需要关联的数据
		public Object getChild(int groupPosition, int childPosition) {
			// childPosition is always 0 here because getChildrenCount returns 1, so this returns
			// the first child entry of the group.
			return childList.get(groupPosition).get(childPosition);
		}

		// 得到子item的ID
		public long getChildId(int groupPosition, int childPosition) {
			return childPosition;
		}

		// 设置子item的组件
		public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
			ViewChildHolder holder = null;
			System.out.println("groupPosition="+groupPosition+";childPosition="+childPosition);
			if(convertView == null) {
				// The child layout holds a ListView. The holder caches it, so a recycled row only
				// needs a new adapter.
				convertView = LayoutInflater.from(context).inflate(R.layout.extends_device_child, null);
				
				holder = new ViewChildHolder();
				
				holder.listview = (ListView) convertView.findViewById(R.id.listview);

				convertView.setTag(holder);
				//设置背景颜色
				convertView.setBackgroundResource(R.color.color_dortador_yellow);
			} else {
				holder = (ViewChildHolder) convertView.getTag();
			}

			// 填充子数据
			List<HashMap<String, Object>> childMaps = childList.get(groupPosition);
			
			// The nested list gets a new SimpleAdapter on every call, mapping each entry's "name"
			// to textView1 in device_scene_item; with three loops, it shows three rows inside the
			// one child row.
			if(childMaps!=null&&childMaps.size()>0) {
				SimpleAdapter adapter = new SimpleAdapter(
						context, childMaps, R.layout.device_scene_item, new String[] { "name" }, new int[] { R.id.textView1 });
				holder.listview.setAdapter(adapter);
				holder.listview.setItemsCanFocus(true);
			}
			// Multiple choice lets several entries of one group be checked at once in the nested
			// list.
			holder.listview.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
			
			return convertView;
		}

		// 得到子项的个数
		// One child row per group: its nested list already shows every loop of the group.
		public int getChildrenCount(int groupPosition) {
			return 1;
		}

		// 得到分组所对应的数据
		public Object getGroup(int groupPosition) {
			return groupList.get(groupPosition);
		}

		// 分组的个数
		public int getGroupCount() {
			return groupList.size();
		}

		// 组ID
		public long getGroupId(int groupPosition) {
			return groupPosition;
		}

		// 设置组节点的样式
		@SuppressWarnings("unchecked")
		public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			
			if (convertView == null) {
				convertView = LayoutInflater.from(context).inflate(R.layout.extends_dialog_item, null);
				holder = new ViewHolder();
				holder.name = (TextView) convertView.findViewById(R.id.textView1);
				convertView.setTag(holder);
				//设置点击项目后的背景颜色
				convertView.setBackgroundResource(R.drawable.alertdlg_item_bg);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			// The CheckBox is looked up on every call, for recycled rows too, and is not fixed
			// only when the row is inflated.
			CheckBox cb = (CheckBox) convertView.findViewById(R.id.cb);
			holder.cb = cb;

			// 填充组数据
			Map<String, Object> map = (Map<String, Object>) getGroup(groupPosition);
			// Needs a non-null "name" in every group map; toString turns whatever type is stored
			// into the label.
			holder.name.setText(map.get("name").toString());
			return convertView;
		}

		// 发送通知去重新更新列表
		public void notifyDataSetChanged() {
			super.notifyDataSetChanged();
		}

		// 子节点是否可以选择
		public boolean isChildSelectable(int groupPosition, int childPosition) {
			return true;
		}

		public boolean hasStableIds() {
			// Ids are plain positions, so they stay stable only while groupList and childList keep
			// their order.
			return true;
		}
	}
	
	/**
	 * Caches the views of a group row so that recycled rows skip the label lookup.
	 */
	static class ViewHolder {
		TextView name;
		CheckBox cb;
	}

	/**
	 * Caches the nested list of a child row.
	 */
	static class ViewChildHolder {
		ListView listview;
	}
}
