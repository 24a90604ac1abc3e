/*
 * A settings page that inflates the setup layout, routes every row's click to one handler and, per
 * row, either opens another activity or starts one of two background tasks. Both tasks share the
 * fragment's single progress dialog field. onPreExecute creates the dialog if it is absent and
 * shows it, onPostExecute dismisses it, and onDetach sets it to null so that a task finishing
 * later skips its UI work. The user-management row is shown only for users in group 1 or 2. The
 * version check passes its result to checkVersion, which either offers to start the upgrade
 * service or reports that the app is current.
 */
package com.dravitia.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.dravitia.R;
import com.dravitia.DraviTiaApp;
import com.dravitia.dao.IDevicesDao;
import com.dravitia.dao.impl.DeviceDaoImpl;
import com.dravitia.dao.impl.Upgrade;
import com.dravitia.dialog.CustomerProgressDialog;
import com.dravitia.model.Response;
import com.dravitia.model.User;
import com.dravitia.service.UpgradeService;

import org.json.JSONObject;

/**
 * 设置主页面
 */
public class SetupFragment extends BaseFragment
{

    /**
     * 在线设备布局
     */
    private LinearLayout onLineLayout;
    
    /**
     * 用户设备布局
     */
    private LinearLayout userDeviceLayout;
    
    /**
     * 区域编辑布局
     */
    private LinearLayout areaLayout;
    
    /**
     * 网关设置布局
     */
    private LinearLayout gatewayLayout;
    
    /**
     * 扫描联网布局
     */
    private LinearLayout networkingLayout;
    
    /**
     * 防区设置
     */
    private LinearLayout alarmLayout;

	/**
	 * 用户设置
	 */
	private LinearLayout userLayout;
	
	/**
	 * 用户密码设置
	 */
	private LinearLayout pwdLayout;
	
	/**
	 * 版本升级
	 */
	private LinearLayout upgradeLayout;
	
	/**
	 * 进度对话框
	 */
	private CustomerProgressDialog cpd = null;
    
    /**
     * 设备数据接口实现类
     */
    private IDevicesDao devicesDao = new DeviceDaoImpl();
    
    
    /**
     * Inflating with a null parent leaves the view unattached; the fragment manager attaches the
     * returned view itself.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // 初始化布局
        return inflater.inflate(R.layout.setup, null);
    }
    
    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        // Views are looked up here rather than in onCreateView, because getView() returns the
        // layout only after onCreateView has returned it.
        initViews();
    }
    
    /**
     * Each row is found in the inflated layout and given the fragment itself as its click
     * listener, so every tap arrives in onClick. It needs getView() to be non-null and the
     * application to be a DraviTiaApp.
     */
    private void initViews()
    {        
        View parent = getView();
        DraviTiaApp app = (DraviTiaApp) getActivity().getApplication();
        // The user can be null; the visibility check below treats that as having no rights.
        User user = app.getmUser();
        // 布局初始化
        onLineLayout = (LinearLayout) parent.findViewById(R.id.onLineLayout);
       
        userDeviceLayout = (LinearLayout) parent.findViewById(R.id.userDeviceLayout);
        areaLayout = (LinearLayout) parent.findViewById(R.id.areaLayout);
        gatewayLayout = (LinearLayout) parent.findViewById(R.id.gatewayLayout);
        alarmLayout = (LinearLayout) parent.findViewById(R.id.alarmLayout);
        userLayout = (LinearLayout) parent.findViewById(R.id.userLayout);
        pwdLayout = (LinearLayout) parent.findViewById(R.id.pwdLayout);
        upgradeLayout = (LinearLayout) parent.findViewById(R.id.upgradeLayout);
        networkingLayout = (LinearLayout) parent.findViewById(R.id.networkLayout);
        
        // 事件初始化
        onLineLayout.setOnClickListener(this);
        userDeviceLayout.setOnClickListener(this);
        areaLayout.setOnClickListener(this);
        gatewayLayout.setOnClickListener(this);
        alarmLayout.setOnClickListener(this);
        userLayout.setOnClickListener(this);
        pwdLayout.setOnClickListener(this);
        upgradeLayout.setOnClickListener(this);
        networkingLayout.setOnClickListener(this);
        // A null user or any group other than 1 or 2 hides the user-management row: group 3 gives
        // GONE, group 2 gives VISIBLE. The else branch sets VISIBLE explicitly, so the row always
        // follows the current user.
        if(user==null||!(user.getGroup()==1||user.getGroup()==2)){
        	userLayout.setVisibility(View.GONE);
        }else{
        	userLayout.setVisibility(View.VISIBLE);
        }
    }
    
    @Override
    public void onClick(View v)
    {
        Intent intent;
        // Most rows start an activity with the hosting activity as context. The networking and
        // upgrade rows instead run an AsyncTask.
        switch (v.getId())
        {
            // 在线设备
            case R.id.onLineLayout:
                intent = new Intent(getActivity(), DeviceSearchingActivity.class);
                getActivity().startActivity(intent);
                break;
                
            // 用户设备
            case R.id.userDeviceLayout:
                intent = new Intent(getActivity(), UserDeviceActivity.class);
                getActivity().startActivity(intent);
                break;
            // 联网
            case R.id.networkLayout:
                // A new task object is created on each click because an AsyncTask instance can be
                // executed only once.
                new NetworkingTask().execute();
                break;
            
            // 区域设置
            case R.id.areaLayout:
                intent = new Intent(getActivity(), DeviceAreaEditActivity.class);
                getActivity().startActivity(intent);
                break;
            
            // 网关设置
            case R.id.gatewayLayout:
            	// The "is_clound_mode" preference is false when unset. It chooses the gateway
            	// screen, and only the cloud screen gets "is_restart" set to true.
            	boolean isCloud = PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean("is_clound_mode", false);
            	if(isCloud){
            		intent = new Intent(getActivity(), GwkSetupActivity.class);
            		intent.putExtra("is_restart", true);
            	}else{
            		intent = new Intent(getActivity(), GatewaySetupActivity.class);
            	}
                
                getActivity().startActivity(intent);
                break;
            
            // 防区设置
            case R.id.alarmLayout:
                intent = new Intent(getActivity(), AlarmSetupActivity.class);
                getActivity().startActivity(intent);
                break;
            // 用户设置
            case R.id.userLayout:
                intent = new Intent(getActivity(), UserListActivity.class);
                getActivity().startActivity(intent);
                break;
            // 密码修改
            case R.id.pwdLayout:
            	DraviTiaApp app = (DraviTiaApp) getActivity().getApplication();
            	User user = app.getmUser();
            	intent = new Intent(getActivity(), UserPwdActivity.class);
            	intent.putExtra("is_my", true);
            	// Without a logged-in user an empty name is passed instead of null.
            	intent.putExtra("user_name",user==null?"":user.getName());
            	 getActivity().startActivity(intent);
            	break;
            // 版本升级
            case R.id.upgradeLayout:
            	new CheckVersionTask().execute();
            	break;
            default:
                break;
        }
    }
    
    @Override
    public void onDetach()
    {   
        onLineLayout = null;
        userDeviceLayout = null;
        areaLayout = null;
        gatewayLayout = null;
        alarmLayout = null;
        userLayout = null;
        pwdLayout = null;
        upgradeLayout = null;
        // With cpd cleared, a task that completes after detachment returns early from
        // onPostExecute instead of using a detached fragment.
        cpd = null;
        super.onDetach();
    }
    
    /**
     * Sends an empty JSON request through devicesDao.startNetworking off the UI thread and shows
     * the response message as a toast. The app field is initialised when onClick constructs the
     * task on the UI thread, while getActivity() is still non-null.
     */
    class NetworkingTask extends AsyncTask<String, Integer, Response<String>>
    {
        // The task keeps the application it was made with, as the page may be left before it runs.
        private final DraviTiaApp app = (DraviTiaApp) getActivity().getApplication();

        @Override
        protected Response<String> doInBackground(String... params)
        {
            JSONObject jsonObj = new JSONObject();
            return devicesDao.startNetworking(app, jsonObj);
        }
        

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
            // The dialog is reused if an earlier task created it; after onDetach has cleared it, a
            // new one is made.
            if(cpd==null){
            	cpd = new CustomerProgressDialog(getActivity(), "请稍后......");
            }
            cpd.show();
        }

        @Override
        protected void onPostExecute(Response<String> result)
        {
            super.onPostExecute(result);
            // onDetach cleared the dialog: the page was left, so there is nothing to close or tell.
            if (cpd == null)
            {
                return;
            }
            cpd.dismiss();
            if ("1".equals(result.getCode()))
            {
               Toast.makeText(getActivity(), result.getMessage(), Toast.LENGTH_SHORT).show();
            }else
            {
                Toast.makeText(getActivity(), result.getMessage(), Toast.LENGTH_SHORT).show();
            }
        }
        
    }
    
    /**
     * Creates an Upgrade object, lets checkVersion populate it from an empty JSON request, and
     * returns that same object. The call's return value is not used; the result is read later
     * through isNeedUpdate, getUpdateContent and getUpdateUrl.
     */
    class CheckVersionTask extends AsyncTask<String, Integer, Upgrade>
    {
        // The task keeps the application it was made with, as the page may be left before it runs.
        private final DraviTiaApp app = (DraviTiaApp) getActivity().getApplication();
        @Override
        protected Upgrade doInBackground(String... params)
        {
        	Upgrade upgrade = new Upgrade();
            JSONObject jsonObj = new JSONObject();
             upgrade.checkVersion(app, jsonObj);
            return upgrade;
        }
        
        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
            if(cpd==null){
            	cpd = new CustomerProgressDialog(getActivity(), "请稍后......");
            }
            cpd.show();
            
        }
        
        @Override
        protected void onPostExecute(Upgrade result)
        {
            super.onPostExecute(result);
            if (cpd == null)
            {
                return;
            }
            cpd.dismiss();
            // This runs only after the detach check above, because checkVersion builds dialogs and
            // toasts from getActivity().
            checkVersion(result);
        }
        
    }
    
    /**
     * When an update is needed, it shows a non-cancelable dialog. Its positive button starts
     * UpgradeService with the "content" and "updateUrl" extras; its negative button only
     * dismisses. Otherwise it shows a toast saying the app is up to date. The parameter is final
     * so the anonymous listener can read it.
     */
    private void checkVersion(final Upgrade upgrade)
    {
        if(upgrade.isNeedUpdate()){
			new AlertDialog.Builder(getActivity())
			.setTitle("发现新版本")
			.setCancelable(false)
			.setMessage(upgrade.getUpdateContent())
			.setPositiveButton("立即更新", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					Intent it = new Intent(getActivity(), UpgradeService.class);
					it.putExtra("content", upgrade.getUpdateContent());
					it.putExtra("updateUrl", upgrade.getUpdateUrl());
					getActivity().startService(it);
					// The hosting activity is finished once the service is started, so the whole
					// screen closes when the update begins.
					getActivity().finish();
					
				}
			})
			.setNegativeButton("下次提醒", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			})
			.show();
		}else{
			PackageManager pm = getActivity().getPackageManager();
			// A failure in the package lookup is only printed; the toast below is shown either
			// way.
			try {
				PackageInfo packageInfo = pm.getPackageInfo(getActivity().getPackageName(), 0);
				String currVersion = packageInfo.versionName;
			} catch (Exception e) {
				e.printStackTrace();
			} 
			Toast.makeText(getActivity(), "当前已经是最新版本", Toast.LENGTH_SHORT).show();
			
		}
    }
}
