/*
 * Runs the main screen: a sliding-menu shell with a content fragment and a menu fragment, plus the
 * logic that keeps push delivery alive for as long as the activity exists. At creation the
 * "is_clound_mode" preference picks one of two paths. Cloud mode stops the keep-connect and
 * cloud-connect services and opens a gateway cloud listener. Otherwise the Baidu binding is
 * dropped, cloud services are stopped, and the keep-connect service is started with a repeating
 * alarm. After that, a local receiver handles the restart, alarm, exit, gateway-change and
 * Baidu-bind actions. A permission-guarded receiver turns TCP device messages into updates of the
 * shared device lists held by the application, then rebroadcasts status changes. AsyncTasks
 * register or drop the Baidu binding with the gateway, ask the gateway to start cloud push, and
 * log out before the process exits.
 */
package com.dravitia.activity;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.android.pushservice.CustomPushNotificationBuilder;
import com.baidu.android.pushservice.PushManager;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.dortador.client.GatewayCloudMessageListener;
import com.dortador.client.QHGWCloudMessageReceiver;
import com.dravitia.MobileAgent;
import com.dravitia.R;
import com.dravitia.DraviTiaApp;
import com.dravitia.dao.IBaiduOpenDao;
import com.dravitia.dao.IDevicesDao;
import com.dravitia.dao.impl.AuthDaoImpl;
import com.dravitia.dao.impl.BaiduOpenDaoImpl;
import com.dravitia.dao.impl.CloudPushDaoImpl;
import com.dravitia.dao.impl.DeviceDaoImpl;
import com.dravitia.dialog.CustomerProgressDialog;
import com.dravitia.http.CloudConnectServiceHelper;
import com.dravitia.http.KeepConnectServiceHelper;
import com.dravitia.model.Device;
import com.dravitia.service.CloudConnectService;
import com.dravitia.service.DeviceOfflineDialogService;
import com.dravitia.service.DeviceOnlineDialogService;
import com.dravitia.service.KeepConnectService;
import com.dravitia.utils.ActivityUtils;
import com.dravitia.utils.AlarmLockManager;
import com.dravitia.utils.AlarmNotificationManager;
import com.dravitia.utils.BaiduUtils;
import com.dravitia.utils.Constants;
import com.dravitia.utils.DataUtils;
import com.dravitia.utils.WarnUtils;

import java.net.URLDecoder;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 主界面
 * */
public class MainAct extends FragmentActivity implements View.OnClickListener
{

	/**
	 * Built and attached in init; fragments reach it through getSlidingMenu, and the menu key
	 * toggles it.
	 */
	private SlidingMenu menu;

	// 上一次按返回键的时间
	private long currentTime = 0;

	/**
	 * ivAlarm's tag holds "start" while the pulse animation runs and "stop" after the user opens
	 * the alarm page. The ALARM broadcast reads this tag so it never restarts an animation that is
	 * already running.
	 */
	private ImageView ivAlarm, ivMore;

	private TextView tvTitle;

	/**
	 * Used only to cancel the notification with id Constants.notifyFlag when the alarm button is
	 * tapped.
	 */
	private NotificationManager notificationManager;

	// 报警图标动画
	private ScaleAnimation animation;

	// 判断是否来自通知菜单项
	private boolean isAlarmLanucher = false;

    /**
     * assembleDevice fills an existing Device from pushed JSON. device builds a new Device from
     * that JSON.
     */
    private IDevicesDao devicesDao=new DeviceDaoImpl();
    
    /**
     * Schedules the delayed Baidu bind retries. It is recreated if it is ever null.
     */
    private Handler bindHandler=new Handler();
    
    /**
     * Counts Baidu bind attempts. Retries run while it is at most 3, and a successful bind resets
     * it to 1. Failures post retries at bindCount*3000 ms, so 3000, 6000 and then 9000 ms. The
     * runnable raises the count each time, so the fourth failure sees 4 and starts
     * StartCloudPushTask instead.
     */
    private int bindCount=1;
    
    private CustomerProgressDialog customerProgressDialog;

    private ImageView toHomeImg;

    /**
     * Shows a short toast about switching to cloud push mode for every message it gets, ignoring
     * the message's content.
     */
    Handler mCloudConnHandler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            super.handleMessage(msg);
            Toast.makeText(MainAct.this, "正在切换云推送模式", Toast.LENGTH_SHORT).show();
        }
    };
    
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// 添加Activity栈
		ActivityUtils.addAct(this);
		// requestWindowFeature has to run before setContentView, or Android throws an
		// AndroidRuntimeException.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.slidingmenu_main);
		// 是否为告警显示界面菜单动过来的
		if(getIntent() != null)
		{
			// The flag is consumed once in onStart, which switches the menu to the alarm page
			// (position 4).
			isAlarmLanucher = getIntent().getBooleanExtra("is_alarm_lanucher", false);
		}
		init();
	}

	private void init()
	{
		// 通知栏
		notificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
		ivAlarm = (ImageView) findViewById(R.id.btn_alarm);
		ivMore = (ImageView) findViewById(R.id.btn_more);
		toHomeImg = (ImageView) findViewById(R.id.homeImg);//导向首页的按钮
		ivAlarm.setOnClickListener(this);
		ivMore.setOnClickListener(this);
		toHomeImg.setOnClickListener(this);
		tvTitle = ((TextView) findViewById(R.id.title));
		// Scales from 80% to 120% around the view's centre. With REVERSE and endless repeats, each
		// 400 ms leg grows and then shrinks, giving a steady pulse.
		animation = new ScaleAnimation(0.8F, 1.2F, 0.8F, 1.2F, Animation.RELATIVE_TO_SELF, 0.5F, Animation.RELATIVE_TO_SELF, 0.5F);
		// 循环动画
		animation.setRepeatMode(Animation.REVERSE);
		// -1 equals Animation.INFINITE, so the pulse runs until clearAnimation is called in
		// onClick.
		animation.setRepeatCount(-1);
		animation.setDuration(400);

		menu = new SlidingMenu(this);
		// 手势方式
		menu.setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);
		// 阴影宽度
		menu.setShadowWidthRes(R.dimen.slidingmenu_shadow_width);
		// 阴影资源图片
		menu.setShadowDrawable(R.drawable.slidingmenu_shadow);
		// 滑动窗口后留下的空间
		menu.setBehindOffsetRes(R.dimen.slidingmenu_offset);
		// The offset computed from the screen width below overrides the dimension resource set
		// above. On a 1080-pixel-wide screen, 1080*30/100 = 324 pixels of content stay visible
		// while the menu is open.
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		// 渐变程度
		menu.setFadeDegree(0.35f);
		// 滑动窗口后留下的空间
		menu.setBehindOffset(dm.widthPixels * 30 / 100);
		// 以平移的方式依附在Activity上
		menu.attachToActivity(this, SlidingMenu.SLIDING_CONTENT);
		// The content and menu fragments are put in place right after. setTitle needs tvTitle, so
		// it must stay after the findViewById calls above.
		menu.setMode(SlidingMenu.LEFT);
		// 加载Menu到侧拉栏
		menu.setMenu(R.layout.slidingmenu_menu);
		// 加载内容
		getSupportFragmentManager().beginTransaction().replace(R.id.slidingmenu_content, new AptitudeHomeFragment()).commit();
		// 加载Menu
		getSupportFragmentManager().beginTransaction().replace(R.id.slidingmenu_menu, new MainLeftFragment()).commit();
		// 设置标题
		setTitle("主页");
		// The push mode is read once here. The Gateway_change receiver reads the preference again
		// later, so a mode change takes effect there too.
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
		//长连接信息
		boolean isCloud = preferences.getBoolean("is_clound_mode", false);
		// In cloud mode the gateway cloud listener carries pushes. Both alarm-driven restarters
		// are cancelled first, so neither service is brought back while the listener runs.
		if(isCloud)//云推送模式
		{
			//关闭其他网关的keepconnect定时器服务
			AlarmLockManager.cancelRepeatingAlarm(this);
			AlarmLockManager.cancelRepeatingAlarm(this);
			//取消云服务定时启动器
			AlarmLockManager.canceCloudAlarm(this);
			AlarmLockManager.canceCloudAlarm(this);
			//停止其他网关websocket长连接服务
            KeepConnectServiceHelper helper = KeepConnectServiceHelper.getInstance(this);
            // The keep-connect service is stopped now, and the one-shot alarm scheduled next
            // closes it once more after 10 seconds.
            helper.stopTcpService();
            helper.stopTcpService();
            //定时关闭网关长连接服务
            AlarmLockManager.sendOneTimeCloseKeep(this,10);//10秒后执行
            //关闭云连接服务
            CloudConnectServiceHelper ch = CloudConnectServiceHelper.getInstance(this);
            // The cloud-connect service is stopped as well; only the listener opened by
            // cloudKeepConnect stays active.
            ch.stopTcpService();
			//开启自家网关自定义推送服务
    		String gwk = preferences.getString("gwk", "");
    		// Uses the stored gateway key. The listener ends up in the manager field, and
    		// onDestroy ends it.
    		cloudKeepConnect(gwk);
		}
		else//非云推送模式
		{
			//注销百度推送绑定
			boolean hasBind=BaiduUtils.hasBind(this);
			// If a Baidu binding was recorded, AppUnRegister reads the binding from preferences in
			// the background and asks the gateway to drop it. The local flag is cleared on the
			// next line whatever that result turns out to be.
			if(hasBind)
			{
				new AppUnRegister().execute();
			}
			BaiduUtils.setBind(this, false);
			//尝试关闭云连接服务
            CloudConnectServiceHelper ch = CloudConnectServiceHelper.getInstance(this);
            // The cloud-connect service is stopped now, and a one-shot alarm closes it once more
            // 10 seconds later.
            ch.stopTcpService();
            //定时器关闭云连接服务,10s后关闭
            AlarmLockManager.sendOneTimeCloseCloud(this, 10);
            //取消云服务定时启动器
            AlarmLockManager.canceCloudAlarm(this);
            //停止百度推送服务
			PushManager.stopWork(getApplicationContext());
			//取消所有的网关自定义推送关闭定时器
            AlarmLockManager.cancelOneTimeCloseKeep(this);
            // Pending one-time keep-connect close alarms, such as those the cloud path or a
            // gateway change schedules, are cancelled before bindService starts the service.
            AlarmLockManager.cancelOneTimeCloseKeep(this);
            AlarmLockManager.cancelOneTimeCloseKeep(this);
    		//启动自定义推送服务
    		bindService();
    		//开启自定义推送服务定时开启器
    		AlarmLockManager.sendRepeatingAlarm(this, 20000, 10);
		}
		// 注册receiver广播
		// 局部广播
		LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(this);
		// Every action in this filter is dispatched by mKeepConnectReceiver. Local broadcasts stay
		// inside this process.
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.smartphone.AlarmLockReceiver");//开启自定义推送服务
		intentFilter.addAction("com.smartphone.Gateway_change");//切换网关
		intentFilter.addAction("com.smartphone.action.RESTART");
		intentFilter.addAction("com.smartphone.action.ALARM");
		intentFilter.addAction("com.smartphone.action.EXIT");
		intentFilter.addAction("com.smartphone.action.Baidu_Push_Bind");
		broadcastManager.registerReceiver(mKeepConnectReceiver, intentFilter);
		//长连接，只收持有本应用签名级权限者(本应用的推送服务)发来的广播
		receiver = new TcpDataReceiver();
		IntentFilter intentfilter = new IntentFilter();
		intentfilter.addAction("com.smartphone.action.TCP_DATA");
		// This receiver is registered on the context with a permission, so only senders holding
		// "com.dravitia.permission.TCP_DATA" reach it. onDestroy must unregister it with
		// unregisterReceiver, not through LocalBroadcastManager.
		registerReceiver(receiver, intentfilter, "com.dravitia.permission.TCP_DATA", null);
	}

	/**
	* 获得菜单
	* */
	public SlidingMenu getSlidingMenu()
	{
		// Null until onCreate has run init.
		return menu;
	}

	public void setTitle(String title)
	{
		// Because this overload takes a String, string arguments bind here rather than to
		// Activity.setTitle(CharSequence). The text goes to the custom title view, not the window
		// title. Calling it before init has found tvTitle throws a NullPointerException.
		tvTitle.setText(title);
	}

	@Override
	public void onClick(View v)
	{
		int id = v.getId();
		if(id == R.id.btn_more)
		{
			menu.showMenu();
		}
		else if(id == R.id.btn_alarm)
		{
			// Asks the menu side to switch to position 4, the bundle key spelled "menu_postion".
			// onStart sends the same broadcast when the activity was launched from an alarm.
			Intent intent = new Intent("com.smartphone.menu.CHANGE");
			Bundle bundle = new Bundle();
			bundle.putInt("position", 4);
			intent.putExtra("menu_postion", bundle);
			LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
			// 取消通知栏的显示
			if(notificationManager != null)
			{
				// The activity's notificationManager is set in init, so this cancel only happens
				// after onCreate has run.
				notificationManager.cancel(Constants.notifyFlag);
			}
			ivAlarm.clearAnimation();
			// Resetting the tag to "stop" lets the next ALARM broadcast start the animation again.
			ivAlarm.setTag("stop");
			ivAlarm.setBackgroundResource(R.drawable.alarmed);

		}
		else if(id == R.id.homeImg)
		{
			LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(this);
			//重新显示快捷菜单界面
			Bundle bundle = new Bundle();
			bundle.putInt("position", 0);
			Intent intent = new Intent();
			intent.putExtra("menu_postion", bundle);
			// The home button reloads the fragment at position 0 rather than switching the menu.
			intent.setAction("com.smartphone.menu.RELOADFRAGMENT");
			broadcastManager.sendBroadcast(intent);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// The menu key toggles the sliding menu but still returns false, so default key handling
		// also runs.
		if(keyCode == KeyEvent.KEYCODE_MENU)
		{
			menu.toggle();
		}
		else if(keyCode == KeyEvent.KEYCODE_BACK)
		{
			// A second back press within 2000 ms of the previous one sends the user to the home
			// screen; the activity is not finished. Presses at 0 and 1500 ms go home, while
			// presses 2500 ms apart show the toast twice. The first press always toasts, because
			// currentTime starts at 0.
			if((System.currentTimeMillis() - currentTime) < 2000)
			{
				Intent intent = new Intent(Intent.ACTION_MAIN);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.addCategory(Intent.CATEGORY_HOME);
	            startActivity(intent);
			}
			else
			{
				WarnUtils.toast(this, R.string.warn_wether_to_exit);
			}
			// Updated on every back press, so the 2-second window always counts from the latest
			// press.
			currentTime = System.currentTimeMillis();
			// Consuming back means this key never finishes the activity.
			return true;
		}
		return false;
	}
	
	@Override
	protected void onStop()
	{
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
		// Stored in seconds; onRestart compares it against the current time in seconds.
		preferences.edit().putLong("stop_time", (System.currentTimeMillis() / 1000)).commit();
		super.onStop();
	}
	
	
	@Override
	protected void onRestart()
	{
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
		//一小时后
		long stopTime=preferences.getLong("stop_time", System.currentTimeMillis() / 1000);
		if(((System.currentTimeMillis() / 1000)-stopTime)>=(60*60))
		{
			Log.d("MainAct", "onRestart->startService");
			final KeepConnectServiceHelper helper = KeepConnectServiceHelper.getInstance(this);
			helper.stopTcpService();
			new Handler().postDelayed(new Runnable()
			{
				@Override
				public void run()
				{
					KeepConnectServiceHelper  helper = KeepConnectServiceHelper.getInstance(MainAct.this);
					helper.startTcpService();
				}
			}, 4000);
		}
		// Removing the value means a later restart is never measured against an old stop time.
		preferences.edit().remove("stop_time").commit();
		
		super.onRestart();
	}

	@Override
	protected void onStart()
	{
		super.onStart();
		//恢复标记
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
		if(preferences != null)
		{
			// Clears the network-dialog flags each time the screen becomes visible. Both writes
			// commit synchronously on the main thread.
			preferences.edit().putBoolean("show_network_status_dialog", false).commit();
			//启动判断是否切换广播
			preferences.edit().putBoolean("has_send_network_broadcast", false).commit();
		}
		if(isAlarmLanucher)
		{
			// Clearing the flag first means later onStart calls, for example after leaving and
			// returning, do not open the alarm page again.
			isAlarmLanucher = false;
			Intent i = new Intent("com.smartphone.menu.CHANGE");
			Bundle bundle = new Bundle();
			bundle.putInt("position", 4);
			i.putExtra("menu_postion", bundle);
			LocalBroadcastManager.getInstance(this).sendBroadcast(i);
		}
	}
	
	@Override protected void onResume()
	{
		super.onResume();
		ActivityUtils.clearAll();
	}

	@Override
	public void onDestroy()
	{
		// Stops the cloud-connect service and removes both receivers, each from the manager it was
		// registered with. The cloud listener is ended only if cloud mode created one.
		CloudConnectServiceHelper ch = CloudConnectServiceHelper.getInstance(this);
        ch.stopTcpService();
		// 注销计时器广播
		if(mKeepConnectReceiver != null)
		{
			LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(this);
			broadcastManager.unregisterReceiver(mKeepConnectReceiver);
		}
	    if(receiver != null)
        {
	    	unregisterReceiver(receiver);
	    }
		if(manager != null)
		{
			manager.end();
		}
		super.onDestroy();
	}

	@Override 
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
	}
	
	/**
	 * Dispatches on the action string; an intent with a null action matches none of the branches
	 * and is ignored.
	 */
	BroadcastReceiver mKeepConnectReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String act=intent.getAction();
			//检查自定义推送服务是否运行，未运行则重新启动
			if(act!=null&&act.equals("com.smartphone.AlarmLockReceiver"))
			{
	            KeepConnectServiceHelper helper = KeepConnectServiceHelper.getInstance(context);
	            // Restarts the keep-connect service only when no KeepConnectService instance is
	            // running, so repeated triggers do not start duplicates.
	            if(!helper.isServiceRunning(context, KeepConnectService.class.getName()))
                {
                    Log.d("FastMenuFragment", "长连接service断开，重新启动");
                    helper.startTcpService();
                }
                else
                {
                    Log.d("FastMenuFragment", "长连接service存在");
                }
			}
			else if(act!=null&&act.equals("com.smartphone.Gateway_change"))
			{
				SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
				// A gateway change only acts in non-cloud mode. It cancels the repeating alarm and
				// stops the service, then 4000 ms later calls bindService and schedules a
				// 10-second one-shot close alarm.
				boolean isCloud = preferences.getBoolean("is_clound_mode", false);
				if(!isCloud)//非云推送模式
				{
					//取消自定义推送服务定时开启器
		            AlarmLockManager.cancelRepeatingAlarm(context);
		            AlarmLockManager.cancelRepeatingAlarm(context);
                    //终止自家自定义推送保活服务
                    KeepConnectServiceHelper helper = KeepConnectServiceHelper.getInstance(context);
                    helper.stopTcpService();
                    helper.stopTcpService();
                    //延时重新开启自定义推送服务
                    new Handler().postDelayed(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            bindService();
                            //重置定时关闭开关
                            AlarmLockManager.sendOneTimeCloseKeep(MainAct.this,10);//10s后执行
                        }
                    }, 4000);
				}
			}
			// 计时器广播接收
			else if(act!=null&&act.equals("com.smartphone.action.RESTART"))
			{
				// Closes every tracked activity and kills background processes. It schedules
				// MobileAgent through an RTC alarm 100 ms ahead and then calls System.exit(0). The
				// alarm has to be set before exit, because no code runs afterwards, so the
				// relaunch lands in a fresh process.
				ActivityUtils.finishAll();
				final ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
				if(Build.VERSION.SDK_INT <= Build.VERSION_CODES.FROYO)
				{
					am.restartPackage(getPackageName());
				}
				else
				{
					am.killBackgroundProcesses(getPackageName());
				}
					Intent mStartActivity = new Intent(context, MobileAgent.class);
					int mPendingIntentId = 123456;
					// FLAG_CANCEL_CURRENT replaces any earlier pending intent with the same
					// request code, so only the newest restart alarm fires.
					PendingIntent mPendingIntent = PendingIntent.getActivity(context, mPendingIntentId, mStartActivity, PendingIntent.FLAG_CANCEL_CURRENT);
					AlarmManager mgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
					mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 100, mPendingIntent);
					System.exit(0);
			}
			else if(act!=null&&act.equals("com.smartphone.action.ALARM"))
			{
				// 获取当前报警的Image
				String tag = (String) ivAlarm.getTag();
				// The tag is null before the first alarm, so that first broadcast starts the
				// animation; "start" means it is already running.
				if(!"start".equals(tag))
				{
					setAlarmAnim();
				}
			}
			else if(act!=null&&act.equals("com.smartphone.action.EXIT"))
			{
				// 退出程序
				new LogoutTask().execute();
				//取消所有定时器
				AlarmLockManager.cancelRepeatingAlarm(MainAct.this);
	            AlarmLockManager.cancelRepeatingAlarm(MainAct.this);
	            AlarmLockManager.cancelRepeatingAlarm(MainAct.this);
	            AlarmLockManager.canceCloudAlarm(MainAct.this);
				//关闭所有的网关自定义推送保活服务
	            KeepConnectServiceHelper helper = KeepConnectServiceHelper.getInstance(context);
	            helper.stopTcpService();
	            helper.stopTcpService();
	            //关闭云长连接服务
	            CloudConnectServiceHelper ch = CloudConnectServiceHelper.getInstance(context);
	            ch.stopTcpService();
	            ch.stopTcpService();
	            //开启定时关闭
	            AlarmLockManager.sendOneTimeCloseKeep(MainAct.this,10);//10s后执行
	            AlarmLockManager.sendOneTimeCloseCloud(context,10);//10s后执行
	            //退出所有的Activity
	            ActivityUtils.finishAll();
			}
			else if(act!=null&&act.equals("com.smartphone.action.Baidu_Push_Bind"))
			{
				// A missing "success" extra defaults to 0 and counts as a failure.
				int success = intent.getIntExtra("success", 0);
				if(success==1)//成功注册
				{
					SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
					String gwk = preferences.getString("gwk", "");
					String userId = preferences.getString("baidu_userId", "");
					String channelId = preferences.getString("baidu_channelId", "");
					//写入绑定信息
					try
					{
						// The stored channel id must parse as a long. If it does not, the error is
						// only logged and no registration is sent, though bindCount is still reset
						// to 1.
						long chid = Long.parseLong(channelId);
						new AppRegister().execute(userId,chid,gwk);
					}
					catch (Exception e)
					{
						Log.e("MainAct", "百度云推送注册信息channelId非长整形:"+channelId, e);
					}
					bindCount=1;
				}
				else //失败
				{
					//返回信息
					Log.e("MainAct", "百度云推送注册失败："+intent.getIntExtra("code", -1)+",重新尝试");
					BaiduUtils.setBind(context, false);
					// Up to three retries are scheduled, each one 3000 ms longer than the last.
					// The bind flag is cleared first, so setBaiduPush calls startWork again
					// instead of reusing old values.
					if(bindCount<=3)
					{
						if(bindHandler==null)
						{
							bindHandler=new Handler();
						}
						final Runnable r=new Runnable()
						{
							@Override
							public void run()
							{
								// Checked again inside the runnable, because bindCount may have
								// changed between posting and running.
								if(bindCount<=3)
								{
								setBaiduPush();
								bindCount++;
								}
							}
						};
						bindHandler.postDelayed(r, bindCount*3000);
					}
					else
					{
					  //尝试开启网关自定义云推送，如果失败，提示错误
					     new StartCloudPushTask().execute();
					}
				}
			}
		}
	};
	
	private void bindService()
	{
        KeepConnectServiceHelper  helper = KeepConnectServiceHelper.getInstance(MainAct.this);
        // Starts the service only when it is not running. stopTcpService runs first, so the helper
        // starts from a stopped state.
        if(!helper.isServiceRunning(MainAct.this, KeepConnectService.class.getName()))
        {
            System.out.println("再次启动service运行");
            helper.stopTcpService();
            helper.startTcpService();
        }
        else
        {
            System.out.println("service仍然在运行");
        }
	}
	
	private void bindCloudService()
	{
        CloudConnectServiceHelper  helper = CloudConnectServiceHelper.getInstance(MainAct.this);
        // Same check as bindService, for the cloud service. Only when it had to start the service
        // does it cancel pending one-time cloud close alarms and schedule the repeating cloud
        // alarm.
        if(!helper.isServiceRunning(MainAct.this, CloudConnectService.class.getName()))
        {
            System.out.println("再次启动云service运行");
            helper.stopTcpService();
            helper.startTcpService();
            //取消云服务定时关闭器
            AlarmLockManager.cancelOneTimeCloseCloud(this);
            AlarmLockManager.cancelOneTimeCloseCloud(this);
            //开启云服务定时开启器
            AlarmLockManager.sendCloudAlarm(this,20000,15);
        }
        else
        {
            System.out.println("云service仍然在运行");
        }
	}
	
	private void setBaiduPush()
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		// If unbound, Baidu push starts with the "api_key" meta value. If bound, the stored user
		// and channel ids are sent to the gateway through AppRegister, and a non-numeric channel
		// id falls back to startWork. Either way the custom notification style is then installed.
		boolean hasBind = BaiduUtils.hasBind(getApplicationContext());
		if(!hasBind)
		{
			PushManager.startWork(getApplicationContext(), 0, BaiduUtils.getMetaValue(this, "api_key"));
		}
		else //已绑定，则将绑定信息注册到网关
		{
			Log.d("Baidu push", "hasBind");
			// 提示绑定了，直接传递绑定信息
			SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
			String gwk = preferences.getString("gwk", "");
			String userId = preferences.getString("baidu_userId", "");
			String channelId = preferences.getString("baidu_channelId", "");
			try
			{
				long chid = Long.parseLong(channelId);
				new AppRegister().execute(userId,chid,gwk);
			}
			catch (Exception e)
			{
				Log.e("MainAct", "百度云推送注册到网关失败:"+channelId, e);
				//百度推送入口
				PushManager.startWork(getApplicationContext(), 0, BaiduUtils.getMetaValue(this, "api_key"));
			}
		}
		Resources resource = getResources();
		String pkgName = getPackageName();
		//创建一个自定义风格的notification view
		CustomPushNotificationBuilder cBuilder = new CustomPushNotificationBuilder( getApplicationContext(), resource.getIdentifier(
				"notification_custom_builder", "layout", pkgName),

		resource.getIdentifier("notification_icon", "id", pkgName),

		resource.getIdentifier("notification_title", "id", pkgName),

		resource.getIdentifier("notification_text", "id", pkgName));

		cBuilder.setNotificationFlags(Notification.FLAG_AUTO_CANCEL); //支持点击后消失

		boolean isSoundOpen = prefs.getBoolean("sound_open", true);
		//控制声音
		if(isSoundOpen)
		{
		cBuilder.setNotificationSound(Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.alert_notify_sound));
		}
		else
		{
		cBuilder.setNotificationSound(null);
		}

		//控制震动

		boolean isVibrateOpen = prefs.getBoolean("vibrate_open", true);
		// A vibrate pattern alternates wait and vibrate durations in milliseconds. With times 0
		// the pattern is {10,1000}: wait 10 ms, vibrate 1 s. With times 3 the loop fills
		// [30000,1000,30000,1000,30000,1000] and the first slot becomes 10, giving three
		// one-second buzzes 30 s apart.
		int times=prefs.getInt("notify_times", 0);
		if(isVibrateOpen)
		{
			if(times==0)
			{
				long[] larr = {10,1000};
				cBuilder.setNotificationVibrate(larr);
			}
			else
			{
				long[] larr =new long[times*2];
				for(int i=0;i<larr.length;i++)
				{
					if((i%2)==0)
					{
						larr[i]=30000;
					}
					else
					{
						larr[i]=1000;
					}
				}
				larr[0]=10;
				cBuilder.setNotificationVibrate(larr);
			}
		}
		else
		{
			cBuilder.setNotificationVibrate(null);
		}
		
		//设置通知栏样式--设置通知栏左侧图标
		cBuilder.setStatusbarIcon(getApplicationInfo().icon);
		// 导航条状消息
		cBuilder.setLayoutDrawable(R.drawable.simple_notification_icon);
		// 推送高级设置，通知栏样式设置为下面的ID
		PushManager.setNotificationBuilder(this, 1, cBuilder);
	}
	
    /**
     * 设置报警图标动画
     * */
    public void setAlarmAnim()
    {
        // The "start" tag is what the ALARM handler checks; onClick sets it back to "stop".
        ivAlarm.setTag("start");
        ivAlarm.setBackgroundResource(R.drawable.alarming);
        ivAlarm.startAnimation(animation);
    }
    
    
	/** 长连接接受数据的广播 */    
	private TcpDataReceiver receiver;
	/** 掉线时移出我的设备的设备id，上线时重新加入 */
	private Set<Integer> offlineUserDevices = new HashSet<Integer>();
	/**
	 * Handles a type-1 push. It finds the device by id in the full device list, applies the JSON
	 * unless it is stale, broadcasts two status changes, then checks whether an alarm fired. A
	 * missing "id" or an unknown device is only logged.
	 */
	private void deviceStatus(JSONObject object)
	{
		if(!object.has("id"))
		{
			Log.e("KeepConnectServiceHelper", "设备状态信息解析失败");
		}
		else
		{
			int deviceId = 0;
			try
			{
				deviceId = object.getInt("id");
				Device d=null;
				List<Device> list=((DraviTiaApp)getApplication()).getSystemSettingRelated().getDeviceList();
				if(list!=null)
				{
				for(int i=0;i<list.size();i++)
				{
					if(deviceId==list.get(i).getId())
					{
						d=list.get(i);
						break;
					}
				}
				}
				if(d==null)
				{
					Log.e("KeepConnectServiceHelper", "无对应设备");
				}
				else
				{
					//比较推送时间是否比当前时间戳晚
					if(d!=null)
					{
						int type=d.getType();
						//保留点时间戳，也可判断一系列的长连接推送信息(无时间推送的直接处理)
						long timeFlag=d.getTimeFlag();
						// Pushes without "time" are always applied. With a time, a push older than
						// the device's timeFlag is dropped. For example, timeFlag 1700 and push
						// time 1650 means it is ignored, while equal times are applied.
						boolean hasValid=true;
						if(object.has("time"))
						{
							long time=object.getLong("time");
							if(timeFlag>time)//当前设备时间戳大于本次长连接传递过来的最新设备时间，应该弃用本次
							{
								Log.d("MainAct", "本次收到的推送时间过早(当前="+timeFlag+";本次="+time+"),忽略...");
								hasValid=false;
							}
							else
							{
								Log.d("MainAct", "推送有效");
							}
						}
						if(hasValid)//有时间戳，且有效或者没有时间戳
						{
							// Updates d in place, so every list holding that Device object sees
							// the change. The first broadcast has no extras; the second carries d
							// as "change_device".
							devicesDao.assembleDevice(object, d, type);
							//发送设备状态改变广播
							Log.d("KeepConnectServiceHelper", "设备状态变更，广播");
							LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(this);
							Intent intent = new Intent();
							intent.setAction("com.smartphone.fast.STATUS_CHANGE");
							broadcastManager.sendBroadcast(intent);
							Log.d("KeepConnectServiceHelper", "设备状态变更，广播Dialog");
							Intent intent2 = new Intent();
							intent2.setAction("com.smartphone.device.STATUS_CHANGE");
							Bundle mBundle = new Bundle();
							mBundle.putSerializable("change_device", d);
							intent2.putExtras(mBundle);
							broadcastManager.sendBroadcast(intent2);
						}
					}
					//处理报警
					try
					{
						// The alarm check runs even when the push was dropped as stale, using the
						// device's current values. An environment or security device with armed 1
						// and status 1 sends ACTION_ALARM, which this activity's receiver turns
						// into the icon pulse.
						int deviceType=d.getType();
						if(DataUtils.envControllerMap.containsKey(deviceType)||DataUtils.securityControllerMap.containsKey(deviceType))//环境检测设备和安防设备
						{
							int armed=d.getArmed();
							int status=d.getStatus();
							if(armed==1&&status==1)
							{
								Log.d("KeepConnectServiceHelper", "发生报警，广播");
								LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(this);
								Intent intent = new Intent();
								intent.setAction("com.smartphone.action.ALARM");
								broadcastManager.sendBroadcast(intent);
							}
						}
					}
					catch (Exception e)
					{
						e.printStackTrace();
					}	
				}
			}
			catch (JSONException e)
			{
				e.printStackTrace();
			}
		}
	}
	
	/** 接受tcp接收到的服务器返回的json数据 */
	class TcpDataReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context arg0, Intent intent)
		{
			// The "type" extra defaults to 0 when missing, and 0 matches no branch, so the message
			// is ignored.
			Bundle bundle = intent.getExtras();
			String json = bundle.getString("tcp_data");
			int  msgType=bundle.getInt("type");//1：推送，2：离线广播，3：上线广播
			if(msgType==1)
			{
				try
				{
					JSONObject jsonObject = new JSONObject(json);
					deviceStatus(jsonObject);
				}
				catch (Exception e)
				{
					Log.e("MainAct", "收到报警数据广播，解析失败:", e);
				}
			}
			else if(msgType==2)
			{
				try
				{
					JSONObject jsonObject = new JSONObject(json);
					if(!jsonObject.has("id"))
					{
						Log.e("MainAct", "设备掉线信息解析失败");
					}
					else
					{
						int deviceId = jsonObject.getInt("id");
						Device d=null;
						// Offline messages search the user device list, not the full list. A
						// matching device is removed from it and its id kept in
						// offlineUserDevices, so a later online message can put it back.
						List<Device> list=((DraviTiaApp)getApplication()).getSystemSettingRelated().getUserDevices();
						if(list!=null)
						{
						for(int i=0;i<list.size();i++)
						{
							if(deviceId==list.get(i).getId())
							{
								d=list.get(i);
								break;
							}
						}
						}
						if(d==null)
						{
							Log.e("MainAct", "无对应设备");
						}
						else
						{
							list.remove(d);
							offlineUserDevices.add(deviceId);
							//发送设备状态改变广播
							LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(MainAct.this);
							Intent i = new Intent();
							i.setAction("com.smartphone.fast.STATUS_CHANGE");
							broadcastManager.sendBroadcast(i);
						}
					}
					//开启对话框提醒
					Intent i = new Intent(MainAct.this, DeviceOfflineDialogService.class);
					i.putExtra("name", jsonObject.getString("name"));
					startService(i);
				}
				catch (Exception e)
				{
					Log.e("MainAct", "收到设备掉线广播，解析失败:", e);
				}
			}
			else if(msgType==3)
			{
				try
				{
					JSONObject jsonObject = new JSONObject(json);
					if(!jsonObject.has("id"))
					{
						Log.e("MainAct", "设备掉线信息解析失败");
					}
					else
					{
						int deviceId = jsonObject.getInt("id");
						Device d=null;
						// Online messages search the full device list. An unknown id is treated as
						// a newly joined device: it is built from the JSON and added to the full
						// list, and to the user list only if no entry there already has its id.
						List<Device> list=((DraviTiaApp)getApplication()).getSystemSettingRelated().getDeviceList();
						if(list!=null)
						{
						for(int i=0;i<list.size();i++)
						{
							if(deviceId==list.get(i).getId())
							{
								d=list.get(i);
								break;
							}
						}
						}
						if(d==null)
						{
							//设备未配置，自动添加
							 d=devicesDao.device(jsonObject);
							 if(d!=null)
							 {
								 //代表设备入网成功
								 list.add(d);
								 //如果用户设备列表没有包含现在的设备，则加入
								 List<Device> li=((DraviTiaApp)getApplication()).getSystemSettingRelated().getUserDevices();
								 Set<Integer>set=new HashSet<Integer>();
								 for(int i=0;i<li.size();i++)
								 {
									 set.add(li.get(i).getId());
								 }
								 if(!set.contains(d.getId()))
									 li.add(d);
								 //发送设备状态改变广播
								 LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(MainAct.this);
								 Intent i = new Intent();
								 i.setAction("com.smartphone.fast.STATUS_CHANGE");
								 broadcastManager.sendBroadcast(i);
							 }
							 else
							 {
								 Log.e("MainAct", "新增设备解析失败");
							 }
						}					
						else//设备已存在，更新设备信息
						{
							devicesDao.assembleDevice(jsonObject, d, d.getType());
							List<Device> li=((DraviTiaApp)getApplication()).getSystemSettingRelated().getUserDevices();
							// A known device returns to the user list only if an earlier offline
							// message removed it (remove returns true only then) and the list does
							// not already contain it.
							if(offlineUserDevices.remove(deviceId)&&!li.contains(d))
								li.add(d);
							//发送设备状态改变广播
							LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(MainAct.this);
							Intent i = new Intent();
							i.setAction("com.smartphone.fast.STATUS_CHANGE");
							broadcastManager.sendBroadcast(i);
						}
					}
					//开启对话框
					Intent i = new Intent(MainAct.this, DeviceOnlineDialogService.class);
					i.putExtra("name", jsonObject.getString("name"));
					startService(i);
				}
				catch (Exception e)
				{
					Log.e("MainAct", "收到新增设备广播，解析失败:", e);
				}
			}
		}
	}
	//定义长连接
	private QHGWCloudMessageReceiver manager;
	/**
	 * Configures the shared receiver instance with the gateway key and the stored uuid, adds the
	 * listener, and calls start last, after the configuration is in place. Received data is
	 * URL-decoded as UTF-8 and handed to AlarmNotificationManager; any failure is logged.
	 */
	private void cloudKeepConnect(String gwk)
	{
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
		String uuid=preferences.getString("uuid", "");
	    manager = QHGWCloudMessageReceiver.getInstance();
	    manager.setGatewayKey(gwk);
	    manager.setUUID(uuid);
        manager.addListener(new GatewayCloudMessageListener()
        {
            @Override
            protected void onData(String data)
            {
                try
                {
                	 String s=URLDecoder.decode(data, "utf-8");
                	 Log.d("MainAct", "pushData="+s);
                	 // This local variable shadows the manager field inside onData.
                	 AlarmNotificationManager manager=AlarmNotificationManager.getInstance(MainAct.this);
                     manager.alarmNotification(MainAct.this, s);
                }
                catch(Exception e)
                {
                	 Log.e("MainAct", "云推送数据接收失败:", e);
                    e.printStackTrace();
                }
            }
            @Override
            protected void onBind(){
            //绑定到服务器
                 Log.d("MainAct","成功绑定到云端!");
            }
        });
        manager.start();
	}
	
	/**
     * 开启网关自定义云推送
     * */
	class StartCloudPushTask extends AsyncTask<String, Integer, Boolean>
	{
		@Override
		protected Boolean doInBackground(String... params)
		{
			DraviTiaApp app=(DraviTiaApp)getApplication();
			if(app==null)
			{
				return false;
			}
			// The request goes to the configured host with ActionID=StartCloudPush. The body holds
			// the gateway key, and the call also sends the current user's session id.
			String url=Constants.HttpHost.http_host(app.getApplicationContext());
			url+="?ActionID=StartCloudPush";
			SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(MainAct.this);
			JSONObject object=new JSONObject();
			try
			{
				object.put("gwk", preferences.getString("gwk", ""));
			}
			catch (Exception e)
			{
			}
			return new CloudPushDaoImpl().startCloudPush(url, object, app.getmUser().getSessionId());
		}
		@Override
		protected void onPostExecute(Boolean aBoolean)
		{
			super.onPostExecute(aBoolean);
			// onPostExecute runs on the main thread, so bindCloudService and the dialog are
			// created there. If the start fails, a dialog that cannot be cancelled offers a retry.
			if(aBoolean)
			{
			//启动服务
				bindCloudService();
			}
			else
			{
				Log.d("MainAct", "开启网关自定义云推送功能失败");
				AlertDialog.Builder builder=new AlertDialog.Builder(MainAct.this);
				builder.setTitle("提示")
			       .setIcon(android.R.drawable.ic_dialog_alert)
			       .setMessage("开启网关自定义云推送功能失败,是否重试?")
			       .setPositiveButton("确定",new DialogInterface.OnClickListener()
			       {
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						// An AsyncTask runs only once, so each retry creates a new task.
						new StartCloudPushTask().execute();
						dialog.dismiss();
					}
			       })
			       .setNegativeButton("取消", new DialogInterface.OnClickListener()
			       {
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
				          dialog.dismiss();
					}
				   });
		        builder.setCancelable(false);
		        builder.show();
			}
		}
	}
	
	/**
     * 注册到用户
     */
	class AppRegister extends AsyncTask<Object, Integer, Boolean>
	{
		@Override
		protected Boolean doInBackground(Object... params)
		{
			boolean success = false;
			//此时要传递手机的userid和channelid
			try
			{
				// Expects the parameters in the order userId (String), channel id (Long), gateway
				// key (String). Wrong types throw ClassCastException, which is caught and ends in
				// a false result.
				String userId=(String)params[0];
				long chid=(Long)params[1];
				String gwk=(String)params[2];
				JSONObject object=new JSONObject();
				object.put("deviceType", 3);
				object.put("chanId", chid);
				object.put("userId", userId);
				object.put("gwk", gwk);
				IBaiduOpenDao dao=new BaiduOpenDaoImpl();
				success=dao.baiduPushRegister((DraviTiaApp)getApplication(),object);
			}
			catch(Exception e)
			{
				Log.e("AppRegister", "百度云推送注册信息写入json失败:", e);
			}
			return success;
		}

		@Override
		protected void onPostExecute(Boolean aBoolean)
		{
			super.onPostExecute(aBoolean);
			if(aBoolean)
			{
				Log.d("MainAct", "百度云推送注册信息写入成功");
			}
			else
			{
				Log.e("MainAct", "百度云推送注册信息写入失败");
			}
		}
	}
	
	/**
     * 从用户解绑
     */
	class AppUnRegister extends AsyncTask<Object, Integer, Boolean>
	{
		@Override
		protected Boolean doInBackground(Object... params)
		{
			boolean success = false;
			//此时要传递手机的userid和channelid
			try
			{
				SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(MainAct.this);
				String gwk = preferences.getString("gwk", "");
				String userId = preferences.getString("baidu_userId", "");
				String channelId = preferences.getString("baidu_channelId", "");
				// The binding is read from preferences here, not passed in. A missing or
				// non-numeric channel id throws, is logged, and the task reports false.
				long chid = Long.parseLong(channelId);
				JSONObject object=new JSONObject();
				object.put("deviceType", 3);
				object.put("chanId", chid);
				object.put("userId", userId);
				object.put("gwk", gwk);
				IBaiduOpenDao dao=new BaiduOpenDaoImpl();
				success=dao.baiduPushUnRegister((DraviTiaApp)getApplication(),object);
			}
			catch(Exception e)
			{
				Log.e("AppUnRegister", "注销时，百度云推送注册信息写入json失败:", e);	
			}
			return success;
		}

		@Override
		protected void onPostExecute(Boolean aBoolean)
		{
			super.onPostExecute(aBoolean);
			if(aBoolean)
			{
				Log.d("MainAct", "百度云推送注销写入成功");
			}
			else
			{
				Log.e("MainAct", "百度云推送注销写入失败");
			}
		}
	}
	
	/**
     * 注销登录帐号
     */
    class LogoutTask extends AsyncTask<String, Integer, Boolean>
    {
        	@Override
        	protected Boolean doInBackground(String... params)
        	{
        		DraviTiaApp app=(DraviTiaApp)MainAct.this.getApplication();
        		// The logout result is passed to onPostExecute, which ends the process either way.
        		return new AuthDaoImpl().logout(app);
        	}

        	@Override
        	protected void onPostExecute(Boolean aBoolean)
        	{
        		super.onPostExecute(aBoolean);
        		// 注销请求结束后再结束进程
	            final ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
	            if(Build.VERSION.SDK_INT <= Build.VERSION_CODES.FROYO)
	            {
	                am.restartPackage(getPackageName());
	            }
	            else
	            {
	                am.killBackgroundProcesses(getPackageName());
	            }
	            System.runFinalization();
	            // System.exit(0) ends the process here, so no code after LogoutTask's
	            // onPostExecute runs.
	            System.exit(0);
        	}
    }

    @Override
    protected void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);
        // setIntent makes later getIntent calls see the new intent.
        setIntent(intent);
        if(intent != null && intent.hasExtra("is_alarm_lanucher"))
        {
            if(intent.getBooleanExtra("is_alarm_lanucher", false))
            {
            	// An activity that is already running gets CHANGE_ALARM_PAGE at once instead of
            	// going through the isAlarmLanucher flag. This is a different action from the
            	// CHANGE broadcast sent in onStart and onClick.
            	Intent i = new Intent("com.smartphone.menu.CHANGE_ALARM_PAGE");
    			Bundle bundle = new Bundle();
    			bundle.putInt("position", 4);
    			i.putExtra("menu_postion", bundle);
    			LocalBroadcastManager.getInstance(this).sendBroadcast(i);
            }
        }
    }
}
