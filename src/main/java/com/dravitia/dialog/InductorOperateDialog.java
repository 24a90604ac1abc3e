/*
 * Offers two actions for a device, configuring its device action or its scene action, and routes
 * the user's pick. Device action starts InductorDeviceActionEditActivity with the device id and
 * the constructor's type; scene action opens a trigger-scene dialog when that type is 1 and a
 * release-scene dialog otherwise. Any row click closes this dialog after launching the next step.
 */
package com.dravitia.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.dravitia.R;
import com.dravitia.activity.InductorDeviceActionEditActivity;
import com.dravitia.model.Device;

import java.util.ArrayList;
import java.util.HashMap;

public class InductorOperateDialog extends Dialog {

	String tipTitle = "请选择动作类型！";
	Activity context = null;
	private TextView title = null;    
    private ListView listView = null;
    private Button cancel = null;
    ArrayList<HashMap<String, Object>> list;
    private Device mData;
    /**
     * Passed on as the "type" extra and chooses between the trigger scene dialog (1) and the
     * release scene dialog (anything else).
     */
    private int actType;
	public InductorOperateDialog(Activity context, int type, Device mData) {
		super(context,R.style.tipdialog);
		this.context = context;
		this.mData = mData;
		this.actType = type;
	}
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fast_dialog);
        
        title = (TextView) findViewById(R.id.title);
        title.setText(tipTitle);
        listView = (ListView) findViewById(R.id.listview);
        cancel = (Button) findViewById(R.id.cancelbut);
        cancel.setText("取消");
        // Each row shows only the "name" value of its map, bound to textView1.
        SimpleAdapter adapter = new SimpleAdapter(context,
                getData(), R.layout.fast_dialog_item,
                new String[] { "name" }, new int[] { R.id.textView1});
        
        listView.setAdapter(adapter);
        
        cancel.setOnClickListener(new Button.OnClickListener(){
            public void onClick(View v) {
            	InductorOperateDialog.this.dismiss();
            } 
        });
        
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener(){

			@Override
			public void onItemClick(AdapterView<?> adapterView, View view,
					int position, long id) {
				// getData rebuilds the same two entries in the same order on each call, so
				// position 0 always yields type 1 and position 1 yields type 2; reordering getData
				// changes the rows and this lookup together.
				int type=(Integer)getData().get(position).get("type");
				if(type==1){//动作定制
					Intent intent=new Intent(context,InductorDeviceActionEditActivity.class);
					intent.putExtra("id", mData.getId());
					intent.putExtra("type", actType);
					context.startActivity(intent);
				}else if(type==2){//场景选择
					if(actType==1){
						ConfigTriggerSceneDialog dialog=new ConfigTriggerSceneDialog(context, mData);
						dialog.show();
					}else{
						ConfigReleaseSceneDialog dialog=new ConfigReleaseSceneDialog(context, mData);
						dialog.show();
					}	
				}
				// Dismissed for either type, leaving the launched activity or scene dialog in
				// front.
				InductorOperateDialog.this.dismiss();
			}
		});
    }
	
	/**
	 * Builds the fixed menu of two entries, each with a display "name" and a numeric "type" that
	 * the click handler switches on; the result is also stored in list.
	 */
	public ArrayList<HashMap<String, Object>> getData(){
		//名称和类型的集合  
        list = new ArrayList<HashMap<String, Object>>();  
        HashMap<String, Object> map = new HashMap<String, Object>();  
        map.put("name", "配置设备动作");  
        map.put("type", 1);
        list.add(map);
        
        map = new HashMap<String, Object>();  
        map.put("name", "配置场景动作"); 
        map.put("type", 2);
        list.add(map);

        return list;         
	}
	
}
