/*
 * Lets the user pick one row, either the whole device or one of its loops, from a device
 * description map, and returns the pick through the listener. The constructor reads the title and
 * calls getData() to build looplist. FastDeviceAdapter renders looplist with one radio button per
 * row and records choices in isSelected, keyed by row position as a string. The save button reads
 * isSelected and reports the chosen row's icon and name.
 */
package com.dravitia.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.dravitia.R;
import com.dravitia.utils.DataUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class FastDeviceDialog extends Dialog{
	
	Context context = null;
	private TextView title = null;
	private ListView listView = null;
	private Button ok = null;
	private Button cancel = null;
	private SaveFastDialogListener listener ;
	String tipTitle = "";
	/**
	 * Holds the caller's device map only until getData() runs, which reassigns it to the row maps
	 * it builds.
	 */
	private HashMap<String, Object> map;
	private List<HashMap<String, Object>> looplist;
	public Map<String, Boolean> isSelected = new HashMap<>();
	
	public FastDeviceDialog(Context context, HashMap<String, Object> map, SaveFastDialogListener listener) {
		super(context, R.style.tipdialog);
		this.context = context;
		// Read before getData() replaces the map field.
		tipTitle = map.get("name").toString();
		this.map = map;
		getData();
		this.listener = listener;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.fast_device);
		title = (TextView) findViewById(R.id.title_fd);
		title.setText(tipTitle);

		listView = (ListView) findViewById(R.id.listview_fd);
		cancel = (Button) findViewById(R.id.cancelbut_fd);
		cancel.setText("取消");
		ok = (Button) findViewById(R.id.okbut_fd);
		ok.setText("保存");
		FastDeviceAdapter adapter = new FastDeviceAdapter(context);
		
		listView.setAdapter(adapter);
		
		listView.setItemsCanFocus(false);
		
		cancel.setOnClickListener(new android.view.View.OnClickListener() {
			public void onClick(View v) {
				dismiss();
			}
		});
		
		ok.setOnClickListener(new android.view.View.OnClickListener() {
			public void onClick(View v) {
				// isSelected keys are row positions as strings. With no selection, position stays 0 and
				// the first entry is used.
				int position = 0;
				Iterator<Map.Entry<String, Boolean>> ite = isSelected.entrySet().iterator();
				// Only one value can be true at a time, since the radio click handler clears all
				// entries first, so the first true entry found is the selection.
				while (ite.hasNext()) {
					Map.Entry<String, Boolean> entry = ite.next();
					String key = entry.getKey();
					Boolean values = entry.getValue();
					if (values) {
						position = Integer.parseInt(key);
						break;
					}
				}
				dismiss();
				listener.refreshPriorityUI((Integer) looplist.get(position).get("imgIcon"), looplist.get(position).get("name").toString(), 1);
			}
		});
	}
	
	/**
	 * Needs "name", "img_icon", "close_img" and "open_img" in map, plus "loop" whenever
	 * "loop_count" is set; a missing image key fails when unboxed to int.
	 */
	public void getData() {
		looplist = new ArrayList<>();
		
		HashMap<Integer, Object> loopMap = (HashMap<Integer, Object>)map.get("loop");
		int imgIcon = 0, imgBg = 0;
		String name = "";
		int loop_count = 0;
		{
			imgIcon = (Integer) map.get("img_icon");
	    	imgBg = (Integer) map.get("close_img");
	    	imgBg = (Integer) map.get("open_img");
	    	name = map.get("name").toString();
		}
    	if (map.get("loop_count") != null) {
    		loop_count = (Integer) map.get("loop_count");
    		// With loop_count 3 and loops named A, B and C, the rows are name, name-A, name-B and
    		// name-C. With loop_count 1 the whole-device row is skipped and each loop row shows
    		// name alone.
    		if (loop_count > 1) {
    			map = new HashMap<String, Object>();
    			map.put("name", name);
    			map.put("imgIcon", imgIcon);
    			looplist.add(map);
	    	}
    		
    		// Loop entries follow loopMap's HashMap iteration order.
    		for (Iterator<Map.Entry<Integer, Object>> it = loopMap.entrySet().iterator(); it.hasNext();) {
                Map.Entry<Integer, Object> entry = it.next();
                DataUtils.Loop loop = (DataUtils.Loop) entry.getValue();
                map = new HashMap<String, Object>();
                if (loop_count == 1) {
                	map.put("name", name);
                } else {
                	map.put("name", name + "-" + loop.getName());
                }
    			map.put("imgIcon", imgIcon);
    			looplist.add(map);
            }
    	} else {
    		// Without loop_count the device gets a single row.
    		map = new HashMap<String, Object>();
			map.put("name", name);
			map.put("imgIcon", imgIcon);
			looplist.add(map);
    	}
	}
	
	public class FastDeviceAdapter extends BaseAdapter {

		public FastDeviceAdapter(Context context) {
		}

		@Override
		public int getCount() {
			return looplist.size();
		}

		@Override
		public Object getItem(int position) {
			return looplist.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			ViewHolder holder;
			if (convertView == null) {

				convertView = LayoutInflater.from(context).inflate(
						R.layout.fast_device_item, null);
				holder = new ViewHolder();

				holder.name = (TextView) convertView.findViewById(R.id.textView1);
				convertView.setTag(holder);
				convertView.setBackgroundResource(R.drawable.alertdlg_item_bg);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			
			final RadioButton radio = (RadioButton) convertView.findViewById(R.id.cb);
			
			holder.rdBtn = radio;
			
			holder.name.setText(looplist.get(position).get("name")
					.toString());
			final boolean res;
			// Positions not yet seen are stored as false, so isSelected gains a key for each row
			// drawn and the save button's loop sees them.
			if (isSelected.get(String.valueOf(position)) == null || isSelected.get(String.valueOf(position)) == false) {
				res = false;
				isSelected.put(String.valueOf(position), false);
			} else
				res = true;
			
			// The listener is set on every bind because convertView may be reused for another
			// position. Clearing all keys before setting the clicked one keeps a single selection,
			// and notifyDataSetChanged redraws the other radios unchecked.
			holder.rdBtn.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					for(String key : isSelected.keySet()){
						isSelected.put(key, false);
					}
					isSelected.put(String.valueOf(position), radio.isChecked());
					FastDeviceAdapter.this.notifyDataSetChanged();
				}
			});
			
			holder.rdBtn.setChecked(res);
			
			return convertView;
		}

	}
	
	static class ViewHolder {
		TextView name;
		RadioButton rdBtn;
	}
}
