/*
 * Shows a modal list of gateways, each a string map, lets the user mark one row with a radio
 * button, and hands the chosen map to the caller's GatewayChooseListener on confirm. The row click
 * handler and the adapter share the isSelected map keyed by row position: clicks rewrite it and
 * ask the adapter to redraw, and getView reads it to check each radio. A null or empty gateway
 * list hides the list view and shows a not-found message instead.
 */
package com.dravitia.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.dravitia.R;
import com.dravitia.activity.InitGatewaySetupActivity;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GateWayListDialog extends Dialog{

	String tipTitle = "请选择";
	Activity context = null;
	private TextView title = null;    
    private ListView listView = null;
    private TextView noScene = null;
    private Button cancel = null;
    private Button ok = null;
    private CustomerProgressDialog cpd = null;
    private int selectPosition=0;
    /**
     * Maps row position to its checked flag; row clicks leave at most one true entry, and
     * positions never clicked are absent, which getView treats as unchecked.
     */
    public Map<Integer, Boolean> isSelected = new HashMap<Integer, Boolean>();
    private List<Map<String,String>> list;
    private GatewayAdapter adapter;
    
    private InitGatewaySetupActivity.GatewayChooseListener listener;
    
	/**
	 * The list and listener are kept as given; on confirm the chosen row's map from this list is
	 * passed to listener.gatewayChoose.
	 */
	public GateWayListDialog(Activity context,List<Map<String,String>> list,InitGatewaySetupActivity.GatewayChooseListener listener) {
		super(context,R.style.tipdialog);
		this.context = context;	
		this.listener=listener;		
		this.list = list;
	}
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fast_scene_dialog);
        
        title = (TextView) findViewById(R.id.title_fd);
        title.setText(tipTitle);
        listView = (ListView) findViewById(R.id.listview_fd);
        noScene = (TextView) findViewById(R.id.no_scene);
        cancel = (Button) findViewById(R.id.cancelbut_fd);
        cancel.setText("取消");
        ok = (Button) findViewById(R.id.okbut_fd);
        ok.setText("确定");
        
        // The adapter reads the dialog's list and isSelected directly, so it depends on both being
        // set before the list view first draws.
        adapter = new GatewayAdapter(context) ;
        //设置list属性
        listView.setAdapter(adapter);
        listView.setItemsCanFocus(true);               

        cancel.setOnClickListener(new Button.OnClickListener(){
            public void onClick(View v) {
            	GateWayListDialog.this.dismiss();
            } 
        });
      
        ok.setOnClickListener(new Button.OnClickListener(){
            public void onClick(View v) {
            	//取得选中的位置
            	int key = 0;              	
               	boolean flag = false;
        		// Row clicks leave at most one true value, so the first true entry found is the
        		// selection whatever the HashMap order; key only matters when flag ends up true.
        		for (Map.Entry<Integer, Boolean> entry : isSelected.entrySet()) {
        			key = entry.getKey();
        			Boolean value = entry.getValue();
        			if (value) {
        				flag = true;
        				break;
        			}
        		}
        		
        		if (!flag) {
        			Toast.makeText(context, "请选择控制目标", Toast.LENGTH_SHORT).show();
        		} else {
        			selectPosition = key;
        			// The stored key is a row position, which equals the list index, e.g. clicking
        			// the third row stores key 2 and passes list.get(2).
        			listener.gatewayChoose(list.get(selectPosition));    
        			GateWayListDialog.this.dismiss();
        		}
            } 
        });
        
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int position,
					long arg3) {
				// 设置list选择
				for(Integer key: isSelected.keySet()){					
					isSelected.put(key, false);
				}	
				isSelected.put(position, true);
				// Redraws the rows so each radio is re-read from isSelected.
				adapter.notifyDataSetChanged();
			}
		});
        
        //判断网关集合是否为空
        if(list==null || list.size()==0){
        	// With no gateways the list is hidden and the not-found text takes its place; the
        	// buttons stay, and confirm then shows the select-a-target toast because nothing can
        	// be checked.
        	listView.setVisibility(View.GONE);
        	noScene.setVisibility(View.VISIBLE);
        	noScene.setText("未找到匹配的网关");
        }else{
        	listView.setVisibility(View.VISIBLE);
        	noScene.setVisibility(View.GONE);
        }
    }
	
	/**
	 * Cached child views stored as the row's tag, so recycled rows skip repeated lookups.
	 */
	class ViewHolder{
		TextView name;
		RadioButton rdBtn;
		ImageView imgView;
	}
	
	/**
	 * Adapter over the outer list with position used as item id; each row shows the map's "ip"
	 * value.
	 */
	public class GatewayAdapter extends BaseAdapter{

		public GatewayAdapter(Context context) {
		}

		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public Object getItem(int position) {
			return list.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if(convertView==null){
				convertView = LayoutInflater.from(context).inflate(R.layout.gateway_dialog_item, null);
				holder = new ViewHolder();				
				holder.name = (TextView)convertView.findViewById(R.id.textView1);	
				convertView.setTag(holder);
				convertView.setBackgroundResource(R.drawable.alertdlg_item_bg);
				holder.imgView=(ImageView)convertView.findViewById(R.id.img); 
			}else{
				holder = (ViewHolder)convertView.getTag();
			}
			// The radio is looked up on every bind, not only on inflation, so holder.rdBtn always
			// points at this row's button.
			RadioButton radio = (RadioButton) convertView.findViewById(R.id.cb);
			holder.rdBtn = radio;		
			holder.name.setText(list.get(position).get("ip"));
			boolean res;
			// The containsKey check avoids unboxing a null for positions never clicked.
			if (isSelected.containsKey(position) && isSelected.get(position)) {
				res = true;
			} else {
				res = false;
			}		
			holder.rdBtn.setChecked(res);
			
			String showImg=list.get(position).get("search");
			// Only a "search" value of exactly "1" shows the icon; anything else, including a
			// missing key, makes it INVISIBLE, which keeps its space so row text stays aligned.
			// Both branches set visibility because a recycled row may carry the previous row's
			// state.
			if("1".equals(showImg)){
				holder.imgView.setVisibility(View.VISIBLE);
			}else{
				holder.imgView.setVisibility(View.INVISIBLE);
			}
			
			return convertView;
		}		
	}
	
}
