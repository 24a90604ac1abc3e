/*
 * Lists desktop shortcuts, inflating a fresh fast_devices_item row for each one. Type 1 entries
 * are looked up as devices by address through DataUtils and shown with an open or close icon and
 * status text. Types 2 and 3 show the scene icon. exchange swaps two entries in place in the list
 * handed to the constructor, so the caller sees the new order.
 */
package com.dravitia.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dravitia.R;
import com.dravitia.DraviTiaApp;
import com.dravitia.model.Desktop;
import com.dravitia.model.Device;
import com.dravitia.utils.DataUtils;

import java.util.List;

public class FastMenuAdapter extends BaseAdapter {
	private Activity context;
	private List<Desktop> lstDate;
	private List<Device> deviceList;
	public FastMenuAdapter(Activity mContext, List<Desktop> list, List<Device> deviceList) {
		this.context = mContext;
		this.lstDate = list;
		this.deviceList = deviceList;
	}

	@Override
	public int getCount() {
		// A null list reports zero rows.
		return lstDate != null ? lstDate.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		return lstDate.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * Swaps by inserting at each index and then removing the shifted old entry; for example,
	 * [A,B,C] with x=0 and y=2 goes to [C,A,B,C], then [C,B,C], then [C,B,A,C], then [C,B,A]. Both
	 * entries are read first, so the second step does not see the first step's write.
	 */
	public  void exchange(int x, int y){
		Object ySource = getItem(y);  
		Object xSource = getItem(x);  
		lstDate.add(x, (Desktop)ySource);  
		lstDate.remove(x+1);  
		lstDate.add(y, (Desktop)xSource);  
		lstDate.remove(y+1);
		notifyDataSetChanged();
    }
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		// convertView is ignored, so every call inflates a new row.
		View view = LayoutInflater.from(context).inflate(R.layout.fast_devices_item, null);
		Desktop map = lstDate.get(position);
		TextView txtName = (TextView) view.findViewById(R.id.item_text);
		txtName.setText(map.getName());
		ImageView imgView = (ImageView) view.findViewById(R.id.item_img);
		TextView item_status = (TextView)view.findViewById(R.id.item_status);
		int type=lstDate.get(position).getType();
		// For type 1 entries the address is used as the device id.
		int id=lstDate.get(position).getAddress();
		if(type==1){
			Device device = DataUtils.getDeviceById(id, (DraviTiaApp) context.getApplication());
			// A missing device leaves both icon ids at 0.
			int closeImg = device != null ? device.getCloseIcon() : 0;
			int openImg = device != null ? device.getOpenIcon() : 0;
			// Devices with load status show their load state; all others fall to the armed/status
			// branch.
			if(device!=null&&device.getLoadStatus()!=null&&device.getLoadStatus().length>0){
				// Dimmer types count as on when any level is above 0, while other devices count as
				// on only when a value is exactly 1; for example, {0,50} shows on for a dimmer but
				// off otherwise.
				if(DataUtils.changeLightMap.containsKey(device.getType())){//调光灯
					int[] statues = device.getLoadStatus();
					String[] names = device.getStatusName();
					// Joins the status names with "/", so {"A","B"} becomes "A/B".
					StringBuffer sb = new StringBuffer();
					for (int i = 0; i < names.length; i++) {
						if(i!=names.length-1){
							sb.append(names[i]+"/");
						}else{
							sb.append(names[i]);
						}
					}
					boolean flag=false;//运行状态
					for (int i = 0; i < statues.length; i++) {
						if(statues[i]>0){
							flag=true;
							break;
						}
					}
					if(flag){//开
						imgView.setImageResource(openImg);
					}else{//关
						imgView.setImageResource(closeImg);
					}
					item_status.setText(sb.toString());
				} else {
					int[] statues = device.getLoadStatus();
					String[] names = device.getStatusName();
					StringBuffer sb = new StringBuffer();
					for (int i = 0; i < names.length; i++) {
						if(i!=names.length-1){
							sb.append(names[i]+"/");
						}else{
							sb.append(names[i]);
						}
					}
					item_status.setText(sb.toString());
					boolean flag=false;//运行状态
					for (int i = 0; i < statues.length; i++) {
						if(statues[i]==1){
							flag=true;
							break;
						}
					}
					if(flag){//开
						imgView.setImageResource(openImg);
					}else{//关
						imgView.setImageResource(closeImg);
					}
				}
			}else{
				//环境 防护
				if(device!=null&&(DataUtils.envControllerMap.containsKey(device.getType())||DataUtils.securityControllerMap.containsKey(device.getType()))){
					int armed = device.getArmed();
					int status = device.getStatus();
					if(armed==1){					//布防
						txtName.setText(txtName.getText().toString());
						if(status==1){//布防->报警					
							item_status.setText("布防 报警");
							imgView.setImageResource(openImg);
						}else{//布防->正常	
							item_status.setText("布防 正常");
							imgView.setImageResource(closeImg);
						}
					}else{
						imgView.setImageResource(closeImg);
						txtName.setText(txtName.getText().toString());
						item_status.setText("撤防 正常");
					}
				}
				else{
					// Any other device, or a missing one, shows the close icon and "正常".
					imgView.setImageResource(closeImg);
					item_status.setText("正常");
				}
			}		
		}else if(type==2){
			imgView.setImageResource(R.drawable.scene);
		}else if(type==3){
			imgView.setImageResource(R.drawable.scene);
		}
		ImageView delImg=(ImageView) view.findViewById(R.id.delImg);
		// Tags the delete button with its row position.
		delImg.setTag(position);
		delImg.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
			}
		});
		return view;
	}
}
