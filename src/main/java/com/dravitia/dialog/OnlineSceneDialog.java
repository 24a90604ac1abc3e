/*
 * Shows the user scenes held in the application's settings as a single-choice list and saves the
 * chosen one as a desktop shortcut. The constructor loads the list, and onCreate wires the adapter
 * and buttons. Item clicks leave at most one true entry in isSelected, which the adapter reads to
 * check each radio button. Save looks up that entry, sends the scene's name, type 3 and id to
 * FavoriteDaoImpl on a background task, and dismisses the dialog. When the task returns, it
 * appends a new Desktop to the shared desktop list and calls listener.refreshDesktop.
 */
package com.dravitia.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.dravitia.R;
import com.dravitia.DraviTiaApp;
import com.dravitia.dao.impl.FavoriteDaoImpl;
import com.dravitia.model.Desktop;
import com.dravitia.model.UserScene;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 
 * @Title OnlineSceneDialog
 * @Description 自定义场景快捷操作菜单
 */
public class OnlineSceneDialog extends Dialog {
	
	String tipTitle = ""; //显示标题

	/**
	 * Held as an Activity because getData and the task need getApplication to reach DraviTiaApp.
	 */
	Activity context = null; //上下文

	// Dialog控件
	private TextView title = null;
	private ListView listView = null;
	private TextView noScene = null;
	private Button cancel = null;
	private Button ok = null;
	private CustomerProgressDialog progressDialog = null;
	
	//场景列表
	private List<UserScene> list;
	private FastSceneAdapter adapter;
	//存储状态的map集合
	public Map<Integer,Boolean> isSelected = new HashMap<Integer,Boolean>();
	/**
	 * Set just before the task starts, so onPostExecute reads the same scene even though the
	 * dialog is dismissed by then.
	 */
	private int selectPosition = 0; //选择项
	
	private SaveFastDialogListener listener;

	public OnlineSceneDialog(Activity context, String tipTitle, SaveFastDialogListener listener) {
		super(context, R.style.tipdialog);
		this.context = context;
		this.tipTitle = tipTitle;
		this.listener = listener;
		//获取场景集合
		getData();
	}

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
        ok.setText("保存");
        
        //设置适配器
        adapter = new FastSceneAdapter(context);
        // The adapter reads list and isSelected directly; the constructor has already loaded list,
        // so it is ready when the adapter is attached.
        listView.setAdapter(adapter);
        listView.setItemsCanFocus(true);
		
		cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
				OnlineSceneDialog.this.dismiss();
			}
		});
		// 添加按钮
		ok.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				int position = 0;
				boolean isSavefast = false;
				//遍历map集合
				for(Iterator<Map.Entry<Integer, Boolean>> it = isSelected.entrySet().iterator(); it.hasNext();){  
					  Map.Entry<Integer, Boolean> entry = it.next();  
					  position = entry.getKey();  
					  if(entry.getValue()) {
						  isSavefast = true;
						  break;
					  }
				}
				// When no entry is true, including when no row was ever clicked, save only shows a
				// hint and keeps the dialog open.
				if(!isSavefast) {
					Toast.makeText(context, "请选择自定义场景" , Toast.LENGTH_SHORT).show();
				} else {
					selectPosition = position;
					String deskName = list.get(position).getName();
					int deskType = 3;
					int deskAddress = list.get(position).getId();
					
					JSONObject jsonObject = new JSONObject();
					try {
						// The name is URL-encoded as UTF-8 before it goes into the JSON, so "a b"
						// is sent as "a+b"; type 3 is paired with the scene id as the address.
						jsonObject.put("name",  URLEncoder.encode(deskName,"UTF-8"));
						jsonObject.put("type",  deskType);
						jsonObject.put("address",  deskAddress);
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					} catch (JSONException e) {
						e.printStackTrace();
					}
					// The task finishes after the dismiss below and keeps using this dialog's
					// list, selectPosition and context, so these must stay valid until it ends.
					new AddDesktopFavoriteTask().execute(jsonObject);
					
					OnlineSceneDialog.this.dismiss();
				}
			}
		});
		
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				//1.传进来一个集合，遍历这个集合，将对应位置置为false(将所有位置都置为false)
				for(Integer i: isSelected.keySet()) {
					isSelected.put(i,false);
				}
				//2.把当前点击的position置为true，说明只有当前位置是选中的，其他均不选中
				isSelected.put(position,true);
				//3.刷新
				adapter.notifyDataSetChanged();
			}
		});
		// A null or empty scene list hides the list and shows the empty-state text instead.
		if(list==null||list.size()==0) {
			listView.setVisibility(View.GONE);
			noScene.setVisibility(View.VISIBLE);
			noScene.setText("暂无自定义场景");
		} else {
			listView.setVisibility(View.VISIBLE);
			noScene.setVisibility(View.GONE);
		}
	}
	
	/** 
	 * 设置控件数据
	 */
	public void getData() { 
		// Reads the scene list from the application's SystemSettingRelated object. The result may
		// be null or empty, which onCreate checks.
		list = new ArrayList<UserScene>();
		//加载自定义场景列表数据
		list = ((DraviTiaApp)context.getApplication()).getSystemSettingRelated().getUserSceneList(); 
	}

	public class FastSceneAdapter extends BaseAdapter {

		public FastSceneAdapter(Context context) {
		}

		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public Object getItem(int arg0) {
			return list.get(arg0);
		}

		@Override
		public long getItemId(int arg0) {
			return arg0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup arg2) {
			ViewHolder holder = null;
			if (convertView == null) {
				convertView = LayoutInflater.from(context).inflate(R.layout.fast_scene_dialog_item, null);
				
				holder = new ViewHolder();
				holder.name = (TextView) convertView.findViewById(R.id.textView1);
				convertView.setTag(holder);
				//设置点击项目后的背景颜色
				convertView.setBackgroundResource(R.drawable.alertdlg_item_bg);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			// The radio button is looked up and reset from isSelected on every call, so a recycled
			// row never keeps the checked state of the row it showed before.
			RadioButton rd = (RadioButton) convertView.findViewById(R.id.cb);
			holder.rdBtn = rd;

			// 填充组数据
			holder.name.setText(list.get(position).getName());
			//设置Radio的选中状态
			boolean res =false;
			// A position that was never clicked has no key, so it stays unchecked.
			if(isSelected.containsKey(position) ){
				res=isSelected.get(position);
			}
			holder.rdBtn.setChecked(res);
			
			return convertView;
		}
	}
	
	static class ViewHolder {
		TextView name;
		RadioButton rdBtn;
	}
	
	/**
	 * Raw AsyncTask: the JSON payload arrives as params[0], and the DAO result, a JSONObject or
	 * null, reaches onPostExecute.
	 */
	class AddDesktopFavoriteTask extends AsyncTask {
        
    	@Override
    	protected void onPostExecute(Object result) {
    		super.onPostExecute(result);
    		
    		// A null result means the add failed; only a non-null result changes the desktop list.
    		if(result != null) {
    			JSONObject jsonObject = (JSONObject)result;
    			Desktop desktop = new Desktop();
    			try {
					// The new desktop takes its id from the returned JSON and its name, type 3 and
					// address from the scene at selectPosition, matching the values that were
					// sent.
					desktop.setId(jsonObject.getInt("id"));
				} catch (JSONException e) {
					e.printStackTrace();
				}
    			desktop.setName(list.get(selectPosition).getName());
				desktop.setType(3);
    			desktop.setAddress(list.get(selectPosition).getId());
    			
    			DraviTiaApp draviTiaApp = (DraviTiaApp)context.getApplication();
    	    	// Appends to the list held by the settings object and writes it back with
    	    	// setDesktopList before the listener refreshes the screen.
    	    	List<Desktop> deskList = draviTiaApp.getSystemSettingRelated().getDesktopList();
    	    	deskList.add(desktop);
    	    	draviTiaApp.getSystemSettingRelated().setDesktopList(deskList);
    	    	//刷新界面
				listener.refreshDesktop();
    			
    			Toast.makeText(context, "快捷创建成功" , Toast.LENGTH_SHORT).show();
    		} else {
    			Toast.makeText(context, "快捷创建失败" , Toast.LENGTH_SHORT).show();
    		}
    		//移除加载框
			progressDialog.dismiss();
    	}
    	
        @Override
    	protected void onPreExecute() {
        	super.onPreExecute();
        	// The progress dialog is created once per dialog and reused; onPostExecute dismisses
        	// it on both success and failure.
        	if(progressDialog==null) {
        		progressDialog= new CustomerProgressDialog(context, "设备快捷添加中..."); 
        	}
        	progressDialog.show();
        	
        }
        
    	@Override
    	protected Object doInBackground(Object... params) {
    		// Runs off the UI thread, so it touches only the application object and the payload,
    		// never a view.
    		return new FavoriteDaoImpl().AddDesktopFavorite((DraviTiaApp)context.getApplication(), (JSONObject)params[0]);
    	}
    }
	
}
