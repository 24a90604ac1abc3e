/*
 * Lets the user manage the list of regions kept in the application's system settings, shown as an
 * icon grid whose last cell is always an "添加" add tile. A tap on the add tile opens a menu for a
 * preset or custom region, and a long press on any other cell opens an edit/delete menu. Each
 * change is sent to the server through RegionDaoImpl inside an AsyncTask. Only after the server
 * accepts it does onPostExecute update both mData and the app's region list. Dialogs pass the
 * chosen name and id to the tasks through the shared fields sdeviceName and sdeviceId.
 */
package com.dravitia.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.dravitia.R;
import com.dravitia.DraviTiaApp;
import com.dravitia.dao.impl.RegionDaoImpl;
import com.dravitia.dialog.CustomerProgressDialog;
import com.dravitia.model.Region;
import com.dravitia.utils.ActivityUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 系统设置，区域编辑
 *
 */
public class DeviceAreaEditActivity  extends FragmentActivity implements OnClickListener{
	/**
	 * Displays mData through myadapter; cell positions are the indices used by every task below.
	 */
	private GridView gridView=null;
	private ImageView backView ;
	/**
	 * Grid rows keyed "id", "name" and "image"; the first n rows match the app's region list index
	 * for index, and the add tile with id -1 is always last.
	 */
	private ArrayList<HashMap<String, Object>> mData;
	private SimpleAdapter myadapter;
	/**
	 * Filled by setRegionMap; names not in it fall back to defaultIcon when a row is built.
	 */
	private Map<String,Integer> regionImgMap = new HashMap<String, Integer>(); //区域与图片对应Map
	/**
	 * Last name chosen or typed in a dialog; AddRegionTask and UpdateRegionTask read it in
	 * onPostExecute to build the local Region and grid row.
	 */
	private String sdeviceName=""; //需要操作的设备名称
	/**
	 * Set by DeviceEditDialog from the edited row just before UpdateRegionTask runs, and read back
	 * when the update succeeds.
	 */
	private int sdeviceId = 0;//需要操作的设备id
	private int defaultIcon= R.drawable.region_09;//默认图标
	/**
	 * Created lazily by whichever of AddRegionTask or UpdateRegionTask runs first, then reused, so
	 * its text stays the one given at creation.
	 */
	private CustomerProgressDialog cpd = null;
	
	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Registers this activity with ActivityUtils before any view setup.
		ActivityUtils.addAct(this);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.device_fun_edit);
		backView = (ImageView) findViewById(R.id.btn_back);
		backView.setOnClickListener(this);
		gridView=(GridView) findViewById(R.id.gridView);
		// Must run before getGridViewData, which looks up each region's icon in regionImgMap.
		setRegionMap();
		mData=getGridViewData();
		// Column "image" feeds item_img and "name" feeds item_text; "id" is carried in the row but
		// not shown.
		myadapter=new SimpleAdapter(this, mData, R.layout.area_editor_item, new String[]{"image","name"},new int[]{R.id.item_img,R.id.item_text});
		gridView.setAdapter(myadapter);
		
		//可选区域添加，自定义区域添加
		gridView.setOnItemClickListener(new OnItemClickListener() {
			@Override 
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Only the add tile reacts to a plain tap; with three regions mData has size 4 and
				// only position 3 opens the add menu.
				if(position == mData.size()-1)
					operatePop(); 
			}
		}); 
		//区域编辑、删除
		gridView.setOnItemLongClickListener(new OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The add tile ignores long presses, so it can never be edited or deleted.
				if(position != (mData.size()-1)){
					operatePop(position , (String) mData.get(position).get("name"));
				}
				// Returning true consumes the long press, so the plain click handler does not also
				// fire.
				return true;
			}
		});
	}
	
	/**
	 * The eight names here are the same eight offered by SelectAreaDialog.getData, so every preset
	 * region gets its own icon.
	 */
	private void setRegionMap(){
		regionImgMap.put("餐厅", R.drawable.region_01);
		regionImgMap.put("厨房", R.drawable.region_02);
		regionImgMap.put("客厅", R.drawable.region_03);
		regionImgMap.put("书房", R.drawable.region_04);
		regionImgMap.put("卫生间", R.drawable.region_05);
		regionImgMap.put("卧室", R.drawable.region_06);
		regionImgMap.put("阳台", R.drawable.region_07);
		regionImgMap.put("娱乐室", R.drawable.region_08);
	}
	
	@Override
	public void onResume() {
		super.onResume();
	}
	
	//区域编辑、删除菜单
	private void operatePop(final int position, final String deviceName){
		// Menu rows carry a "type" code, 1 for edit and 2 for delete, which the item click handler
		// switches on instead of the label.
		final List<HashMap<String,Object>> list = new ArrayList<HashMap<String,Object>>();
		HashMap <String,Object> map = new HashMap<String,Object>();
		map.put("name","编辑");
		map.put("type",1);
		list.add(map);
		HashMap <String,Object> map1 = new HashMap<String,Object>();
		map1.put("name","删除");
		map1.put("type",2);
		list.add(map1);
		
		// Reuses the fast_dialog layout (title, list, cancel button) that SelectAreaDialog also
		// uses.
		LinearLayout pv = (LinearLayout)LayoutInflater.from(this).inflate(R.layout.fast_dialog,null);
		final PopupWindow pw = new PopupWindow(DeviceAreaEditActivity.this);
		pw.setBackgroundDrawable(new BitmapDrawable());
		pw.setContentView(pv);
		TextView tvTitle = (TextView)pv.findViewById(R.id.title);
		Button cancelBtn = (Button) pv.findViewById(R.id.cancelbut);
		ListView listView = (ListView)pv.findViewById(R.id.listview);
		SimpleAdapter simpleAdapter = new SimpleAdapter(this,list,R.layout.fast_dialog_item,new String[]{"name"},new int[]{R.id.textView1});
		listView.setAdapter(simpleAdapter);
		pw.setWidth(WindowManager.LayoutParams.WRAP_CONTENT);
		pw.setHeight(WindowManager.LayoutParams.WRAP_CONTENT);
		pw.setOutsideTouchable(true); //设置点击窗口外边窗口消失  
		pw.setFocusable(true);
		// Anchored to the grid only to get a window token; Gravity.CENTER with zero offsets
		// centres the popup on screen.
		pw.showAtLocation(gridView, Gravity.CENTER, 0, 0);
		tvTitle.setText("操作类型");
		cancelBtn.setText("取消");
		cancelBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				pw.dismiss();//取消按钮事件
			}
		});
		
		//操作选择
		listView.setOnItemClickListener(new OnItemClickListener() {
			@Override 
			public void onItemClick(AdapterView<?> parent, View view, int p,
                                    long id) {
				// position is the long-pressed grid cell captured from the outer method; p is only
				// the row picked in this small menu.
				int type = (Integer) list.get(p).get("type");
				if(type ==1){ //edit
					pw.dismiss();
					// Opens the edit dialog prefilled with the current name; a non-negative
					// position makes it send an update rather than an add.
					new DeviceEditDialog(DeviceAreaEditActivity.this , (String)mData.get(position).get("name"),position).show();
				}else if(type == 2){ //delete
		            JSONObject jsonObject = new JSONObject();
					try {
						// Sends the server id stored in the row, not the grid position.
						jsonObject.put("id", (Integer)mData.get(position).get("id"));
					} catch (JSONException e) {
						e.printStackTrace();
					}
					
					// The row and the region are removed by DeleteRegionTask, only once the server
					// has taken the delete.
		            DeleteRegionTask deleteRegionTask = new DeleteRegionTask(position);
		            // Grid and region list are left untouched here; DeleteRegionTask changes them
		            // only if the server reports success.
		            deleteRegionTask.execute(jsonObject);
				}
				pw.dismiss();
			}
		});
	}
	
	/**
	 * Same popup construction as the two-argument overload, but its rows choose between a preset
	 * region and a custom name.
	 */
	private void operatePop(){
		final List<HashMap<String,Object>> list = new ArrayList<HashMap<String,Object>>();
		HashMap <String,Object> map = new HashMap<String,Object>();
		map.put("name","可选区域"); 
		map.put("type",1);
		list.add(map);
		HashMap <String,Object> map1 = new HashMap<String,Object>();
		map1.put("name","自定义区域");
		map1.put("type",2);
		list.add(map1);
		
		LinearLayout pv = (LinearLayout)LayoutInflater.from(this).inflate(R.layout.fast_dialog,null);
		final PopupWindow pw = new PopupWindow(DeviceAreaEditActivity.this);
		pw.setBackgroundDrawable(new BitmapDrawable());
		pw.setContentView(pv);
		TextView tvTitle = (TextView)pv.findViewById(R.id.title);
		Button cancelBtn = (Button) pv.findViewById(R.id.cancelbut);
		ListView listView = (ListView)pv.findViewById(R.id.listview);
		SimpleAdapter simpleAdapter = new SimpleAdapter(this,list,R.layout.fast_dialog_item,new String[]{"name"},new int[]{R.id.textView1});
		listView.setAdapter(simpleAdapter);
		pw.setWidth(WindowManager.LayoutParams.WRAP_CONTENT);
		pw.setHeight(WindowManager.LayoutParams.WRAP_CONTENT);
		pw.setOutsideTouchable(true); //设置点击窗口外边窗口消失  
		pw.setFocusable(true);
		pw.showAtLocation(gridView, Gravity.CENTER, 0, 0);
		tvTitle.setText("操作类型");
		cancelBtn.setText("取消");
		cancelBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				pw.dismiss();//取消按钮事件
			}
		});
		
		//区域选择
		listView.setOnItemClickListener(new OnItemClickListener() {
			@Override 
			public void onItemClick(AdapterView<?> parent, View view, int p,
                                    long id) {
				int type = (Integer) list.get(p).get("type");
				if(type ==1){ //choose from available region list
					pw.dismiss();
					// Picking a preset name in this dialog starts AddRegionTask directly.
					new SelectAreaDialog(DeviceAreaEditActivity.this).show();
				}else if(type == 2){ //custom
					pw.dismiss();
					// An empty name and position -1 tell DeviceEditDialog to add a new region
					// instead of updating a row.
					new DeviceEditDialog(DeviceAreaEditActivity.this , "",-1).show();
				}
			}
		});
	}
	
	/**
	 * Builds one row per region from the app's settings in list order, then appends the add tile,
	 * so an empty or null list still yields a grid holding only the tile.
	 */
	private ArrayList<HashMap<String, Object>> getGridViewData(){
		ArrayList<HashMap<String, Object>> list = new ArrayList<HashMap<String,Object>>();
		List<Region> regionList =((DraviTiaApp)getApplication()).getSystemSettingRelated().getRegionList();
		HashMap<String, Object> map = new HashMap<String, Object>();
		if(regionList!=null && regionList.size() >0){
			for(int i=0;i<regionList.size();i++){
				map = new HashMap<String, Object>();
				Region region = regionList.get(i);
				map.put("id", region.getId());
				map.put("name", region.getName());
				// A region named "厨房" gets region_02; any name outside regionImgMap gets
				// defaultIcon.
				map.put("image", regionImgMap.containsKey(region.getName()) ? regionImgMap.get(region.getName()) : defaultIcon);
				list.add(map);
			}
		}
		// The add tile's id of -1 never reaches the server, since both grid listeners treat the
		// last position specially.
		map = new HashMap<String, Object>();
		map.put("image", R.drawable.region_00);
		map.put("name", "添加");
		map.put("id", -1);
		list.add(map);
		return list;
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.btn_back:
			finish();
			break;
		}
	}

	/**
	 * Checks whether reading the system settings moved the stored last-update time forward.
	 */
	class ReLoadSystemSetting extends AsyncTask<String, Integer, Boolean> {
		@Override
		protected Boolean doInBackground(String... params) {

			DraviTiaApp app = (DraviTiaApp)getApplication();
			// Captured before judgeReadSystemSetting so the two timestamps can be compared
			// afterward.
			long previousUpdateTime = app.getSystemSettingRelated().getLastUpdateTime();
			app.getSystemSettingRelated().judgeReadSystemSetting(app);
			long lastUpdateTime = app.getSystemSettingRelated().getLastUpdateTime();
			// Returns true only when the time strictly increased; an equal time yields false.
			if(lastUpdateTime > previousUpdateTime)
				return true;
			else
				return false;
		}
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			Log.d("AptitudeHomeFragment", "开始判断系统配置修改时间");
		}
		@Override
		protected void onPostExecute(Boolean aBoolean) {
			super.onPostExecute(aBoolean);
			Log.d("AptitudeHomeFragment", "系统配置有修改");
		}
	}

	/**
	 * Lists the eight preset region names; choosing one sends an add request with that name and
	 * closes the dialog.
	 */
	public class SelectAreaDialog extends Dialog{

        private List<String> list;
        private String tipTitle = "请选择区域";
        private Activity context = null;
        private TextView title = null;
        private ListView listView = null;
        private Button cancel = null;

        /**
         * context is kept for MyAdapter, which inflates its rows from it.
         */
        public SelectAreaDialog(Activity context) {
            super(context,R.style.tipdialog);
            this.context = context;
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
            // Must run before the adapter is created, because MyAdapter reads list in getCount and
            // getView.
            getData();
            MyAdapter adapter = new MyAdapter(context);
            listView.setAdapter(adapter);
            cancel.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    SelectAreaDialog.this.dismiss();
                }
            });
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view,
                                        int position, long id) {
                    // The position indexes list directly, since MyAdapter shows list in the same
                    // order.
                    sdeviceName = list.get(position);
        			JSONObject jsonObject = new JSONObject();
        			try {
        				// The name is URL-encoded as UTF-8 before sending, so "my room" goes out
        				// as "my+room"; the local Region later stores the unencoded sdeviceName.
        				jsonObject.put("name", URLEncoder.encode(sdeviceName, "UTF-8"));
        			} catch (UnsupportedEncodingException e) {
        				e.printStackTrace();
        			} catch (JSONException e) {
        				e.printStackTrace();
        			}
        			// Dismissing right after execute does not cancel the task; AddRegionTask still
        			// updates the grid when it finishes.
        			new AddRegionTask().execute(jsonObject);
                    SelectAreaDialog.this.dismiss();
                }
            });
        }

        /**
         * Rebuilds the list on each call, so calling it again does not duplicate names.
         */
        public void getData(){
            list = new ArrayList<String>();
            list.add("餐厅");
            list.add("厨房");
            list.add("客厅");
            list.add("书房");
            list.add("卫生间");
            list.add("卧室");
            list.add("阳台");
            list.add("娱乐室");
        }

        /**
         * Adapter over the dialog's name list; clicks read list by position and do not go through
         * getItem or getItemId.
         */
        public class MyAdapter extends BaseAdapter {

            private LayoutInflater mInflater;
            @Override
            public int getCount() {
                return list.size();
            }

            @Override
            public Object getItem(int position) {
                return null;
            }

            @Override
            public long getItemId(int position) {
                return 0;
            }

            public MyAdapter(Context context) {
                this.mInflater = LayoutInflater.from(context);
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // Inflates a new row on every call instead of reusing convertView; with only eight
                // rows this is a short list.
                View view = mInflater.inflate(R.layout.fast_dialog_item, null);
                TextView tv = (TextView) view.findViewById(R.id.textView1);
                tv.setText(list.get(position).toString());
                return view;
            }
        }

    }
	
	/**
	 * Sends the delete with the region id as JSON. On success it removes grid position p and the
	 * region at the same index, which must still match the same row in both lists.
	 */
	class DeleteRegionTask extends AsyncTask{
		/**
		 * Grid position of the deleted row, also used as the index into the app's region list.
		 */
		private int p=0;
		public DeleteRegionTask(int position ){
			p= position;
		}
		   @Override
		   protected void onPostExecute(Object result) {
		    super.onPostExecute(result);
			// The DAO result is unboxed as a Boolean, where true means the server accepted the
			// delete.
			if((Boolean) result ){
				mData.remove(p);
				myadapter.notifyDataSetChanged();
				DraviTiaApp app =(DraviTiaApp) getApplication();
				List<Region> regionList = app.getSystemSettingRelated().getRegionList();
				// Removing the same index p as in mData keeps the two lists aligned; for example,
				// deleting cell 1 of three regions drops region 1 from both.
				regionList.remove(p);
				app.getSystemSettingRelated().setRegionList(regionList);
				Toast.makeText(DeviceAreaEditActivity.this, "区域删除成功！",Toast.LENGTH_SHORT).show();
			}else{
				Toast.makeText(DeviceAreaEditActivity.this, "区域删除失败！",Toast.LENGTH_SHORT).show();
			}
		   }

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			
		}

		@Override
		protected Object doInBackground(Object... params) {
			// Runs off the main thread; params[0] is the JSON object holding only the region id.
			return new RegionDaoImpl().DeleteRegion((DraviTiaApp)getApplication() , (JSONObject) params[0]) ;
		}
	}
	
	/**
	 * Sends a rename and, on success, replaces row p in both mData and the app's region list,
	 * using sdeviceId and sdeviceName as set by DeviceEditDialog.
	 */
	class UpdateRegionTask extends AsyncTask{
		private int p=0;
		public UpdateRegionTask(int position ){  
			p= position;
		}
		@Override
		protected void onPostExecute(Object result) {
			super.onPostExecute(result);
			// Like the delete task, this expects the DAO to return a Boolean success flag.
			if((Boolean) result ){
				Region region = new Region();
				region.setId(sdeviceId);
				region.setName(sdeviceName);
				
				HashMap<String, Object> map = new HashMap<String, Object>();
				map.put("id", sdeviceId);
				map.put("name", sdeviceName);
				// A rename can change the icon, because the icon is looked up again from the new
				// name.
				map.put("image", regionImgMap.containsKey(sdeviceName) ? regionImgMap.get(sdeviceName) : defaultIcon);
				// Replacing by remove then add at p keeps the row in place, so the grid order
				// stays the same.
				mData.remove(p);
				mData.add(p, map);
				myadapter.notifyDataSetChanged();
				Toast.makeText(DeviceAreaEditActivity.this, "更新成功!",Toast.LENGTH_SHORT).show();
				
				DraviTiaApp app = (DraviTiaApp)getApplication();
				List<Region> regionList = app.getSystemSettingRelated().getRegionList();
				// Same index replacement on the region list, which keeps both lists aligned at p.
				regionList.remove(p);
				regionList.add(p, region);
				app.getSystemSettingRelated().setRegionList(regionList);
			}else{
				Toast.makeText(DeviceAreaEditActivity.this, "更新失败!",Toast.LENGTH_SHORT).show();
			}
			// Dismissed on both outcomes, since onPreExecute always showed it.
			cpd.dismiss();
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// The dialog is created only once, so if an add ran first the "设备正在添加..." text is
			// shown here too.
			if(cpd == null)
				cpd = new CustomerProgressDialog(DeviceAreaEditActivity.this,"设备正在更新...");
			cpd.show();
		}

		@Override
		protected Object doInBackground(Object... params) {
			return new RegionDaoImpl().UpdateRegion((DraviTiaApp)getApplication() , (JSONObject) params[0]) ;
		}
	}

	/**
	 * Adds a region from a JSON object holding the encoded name; the DAO returns the server's JSON
	 * reply, or null on failure.
	 */
	class AddRegionTask extends AsyncTask{
		@Override
		protected void onPostExecute(Object result) {
			super.onPostExecute(result);
			// Success is judged by a non-null reply, not by a Boolean as in the other two tasks.
			if(result != null ){
				// optInt returns 0 when the reply has no "id" key, so the new row would then carry
				// id 0.
				int id = ((JSONObject) result).optInt("id");
				Region region = new Region();
				region.setId(id);
				region.setName(sdeviceName);

				// The add tile is removed first, so the new region can be appended at the same
				// index it will have in the app's region list.
				mData.remove(mData.size()-1);

				HashMap<String, Object> map = new HashMap<String, Object>();
				map.put("id",id);
				map.put("name", sdeviceName);
				map.put("image", regionImgMap.containsKey(sdeviceName) ? regionImgMap.get(sdeviceName) : defaultIcon);
				mData.add(map);
				
				map = new HashMap<String, Object>();
				map.put("image", R.drawable.region_00);
				map.put("name", "添加");
				map.put("id", -1);
				// A fresh add tile is put back at the end so the last-position checks in both grid
				// listeners still find it.
				mData.add(map);

				myadapter.notifyDataSetChanged();
				Toast.makeText(DeviceAreaEditActivity.this, "添加成功!",Toast.LENGTH_SHORT).show();

				DraviTiaApp app = (DraviTiaApp)getApplication();
				List<Region> regionList = app.getSystemSettingRelated().getRegionList();
				// Appending here mirrors the append to mData, so both lists keep matching indices.
				regionList.add(region);
				app.getSystemSettingRelated().setRegionList(regionList);

			}else{
				Toast.makeText(DeviceAreaEditActivity.this, "添加失败!",Toast.LENGTH_SHORT).show();
			}
			// Dismissed on both outcomes to match the show in onPreExecute.
			cpd.dismiss();
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Reuses an existing cpd, which keeps the text it was created with.
			if(cpd == null)
				cpd = new CustomerProgressDialog(DeviceAreaEditActivity.this,"设备正在添加...");
			cpd.show();
		}

		@Override
		protected Object doInBackground(Object... params) {
			return new RegionDaoImpl().AddRegion((DraviTiaApp)getApplication() , (JSONObject) params[0]) ;
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	
    /**
     * Edit dialog for one region name; position -1 means add, and any other value is the grid row
     * to rename.
     */
    class DeviceEditDialog extends Dialog{
        
        String  tipTitle = "操作";
        Context context=null;

        private TextView title=null;
        private Button ok=null;
        private Button cancel = null;
        private EditText deviceName =null;

        /**
         * Initial text for the edit box: empty for an add, the current name for an edit.
         */
        private String sDeviceName="";
        /**
         * Grid index of the row being edited, or -1 when adding.
         */
        private int position;

        public DeviceEditDialog(Context context,String sDeviceName, int position) {
            super(context,R.style.tipdialog );
            this.context =context;
            this.sDeviceName = sDeviceName;
            this.position = position;
        }

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.eidt_fun_area);
            title = (TextView)findViewById(R.id.title);
            title.setText(tipTitle);
            cancel=(Button)findViewById(R.id.cancelbut);
            cancel.setText("取消");
            ok=(Button)findViewById(R.id.okbut);
            ok.setText("保存");
            
            deviceName=(EditText)findViewById(R.id.scene_name);
            deviceName.setText(sDeviceName);
            
            cancel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        DeviceEditDialog.this.dismiss();
                    }
            });
            
            ok.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                	// Writes the typed text into the shared sdeviceName, which the started task
                	// reads when it finishes.
                	sdeviceName = deviceName.getEditableText().toString();
                    // An empty name only shows a toast and leaves the dialog open so the user can
                    // type again.
                    if(sdeviceName==null || sdeviceName.equals(""))
                        Toast.makeText(DeviceAreaEditActivity.this, "请输入名称!", Toast.LENGTH_SHORT).show();
                    else{
                    	// Position -1 comes from the custom-region menu item; any other value
                    	// comes from the edit menu on a real row.
                    	if(position == -1){ //添加
                			JSONObject jsonObject = new JSONObject();
                			try {
                				jsonObject.put("name", URLEncoder.encode(sdeviceName, "UTF-8"));
                			} catch (UnsupportedEncodingException e) {
                				e.printStackTrace();
                			} catch (JSONException e) {
                				e.printStackTrace();
                			}
                			new AddRegionTask().execute(jsonObject);
                    	}else{
                    		
                			JSONObject jsonObject = new JSONObject();
                			try {
                				// The id is read from the grid row at this moment and kept in
                				// sdeviceId for UpdateRegionTask's onPostExecute.
                				sdeviceId = (Integer) mData.get(position).get("id");
                				jsonObject.put("id",sdeviceId);
                				jsonObject.put("name", URLEncoder.encode(sdeviceName, "UTF-8"));
                			} catch (UnsupportedEncodingException e) {
                				e.printStackTrace();
                			} catch (JSONException e) {
                				e.printStackTrace();
                			}
                			// The request carries the row's id and the encoded new name; the grid
                			// changes only if the server accepts it.
                			new UpdateRegionTask(position).execute(jsonObject);
                    	}
                    	// Closes only after a non-empty name has started a task; the empty-name
                    	// branch above keeps the dialog open.
                    	DeviceEditDialog.this.dismiss();
                    }
                }
            });
        }
    }
}
