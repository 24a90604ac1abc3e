/*
 * Shows a Wi-Fi camera's live video in a four-window layout. onCreate reads the WifiDeviceInfo
 * from the "device_info" intent extra, init wires the windows and the back button, and initLogin
 * logs in on a worker thread and starts channel 0 playing in the first window. Tapping a window
 * only swaps the window backgrounds and records its index, which is later passed to the login
 * call. mloginid and mplayhandle are written by the login thread and read by Stop and onDestroy on
 * the UI thread.
 */
package com.dravitia.activity;

import android.app.Activity;
import android.os.Bundle;
import android.os.Environment;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;

import com.dravitia.R;
import com.dravitia.model.WifiDeviceInfo;
import com.xm.ChnInfo;
import com.xm.DevInfo;
import com.xm.NetSdk;
import com.xm.video.MySurfaceView;

import java.io.UnsupportedEncodingException;

public class WifiCameraDetailActivity extends Activity {
	/**
	 * Index of the last tapped window, set by myOneCallBack and passed as the first argument of
	 * onLoginDevNat.
	 */
	private int mWndSelected = 0; // 选中窗口
	/**
	 * Session id from onLoginDevNat; it stays 0 until the login thread writes it, and onDestroy
	 * logs out only when it is non-zero.
	 */
	private long mloginid;
	/**
	 * Null until login; sized from devInfo.ChanNum, but only slot 0 is ever filled and later
	 * stopped.
	 */
	private long[] mplayhandle;
	private NetSdk mNetSdk = null;
	private int mSocketStyle = 0;
	private int mCloudStyle = 6;
	private ImageView backIv = null;
	private WifiDeviceInfo device;
	
	// 四个窗口
	private WndsHolder mWndsHolder;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		 // Must come before setContentView, because Android rejects window feature requests once
		 // content has been added.
		 requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		setContentView(R.layout.wifi_camera_detail);
		// initLogin uses device without a null check, so the intent must carry this extra.
		device = (WifiDeviceInfo) getIntent().getSerializableExtra("device_info");
		// init must run first, because the login thread and Stop use mNetSdk and mWndsHolder.vv1.
		init();
		initLogin();
	}

	/** 初始化 */
	public void init() {
		mNetSdk = NetSdk.getInstance();
		// 初始化窗口
		mWndsHolder = new WndsHolder();
		mWndsHolder.vv1 = (MySurfaceView) findViewById(R.id.vv1);
		mWndsHolder.vv2 = (MySurfaceView) findViewById(R.id.vv2);
		mWndsHolder.vv3 = (MySurfaceView) findViewById(R.id.vv3);
		mWndsHolder.vv4 = (MySurfaceView) findViewById(R.id.vv4);
		mWndsHolder.vv1.init(this, 0);
		mWndsHolder.vv2.init(this, 1);
		mWndsHolder.vv3.init(this, 2);
		mWndsHolder.vv4.init(this, 3);
		mWndsHolder.vv1.initAdd(new int[] { R.drawable.fourview_unsel,
				R.drawable.fourview_sel });
		mWndsHolder.vv2.initAdd(new int[] { R.drawable.fourview_unsel,
				R.drawable.fourview_sel });
		mWndsHolder.vv3.initAdd(new int[] { R.drawable.fourview_unsel,
				R.drawable.fourview_sel });
		mWndsHolder.vv4.initAdd(new int[] { R.drawable.fourview_unsel,
				R.drawable.fourview_sel });
		// All four windows share one callback, which tells them apart only by its what argument.
		mWndsHolder.vv1.setOneCallBack(myOneCallBack);
		mWndsHolder.vv2.setOneCallBack(myOneCallBack);
		mWndsHolder.vv3.setOneCallBack(myOneCallBack);
		mWndsHolder.vv4.setOneCallBack(myOneCallBack);
		
		backIv = (ImageView) findViewById(R.id.btn_back);
		backIv.setOnClickListener(new View.OnClickListener() {
			//返回操作
			@Override
			public void onClick(View v) {
				WifiCameraDetailActivity.this.finish();
			}
		});

		// 初始化录制保存目录
		mWndsHolder.vv1.initRecord("" + Environment.getExternalStorageDirectory());
	}

	@Override
	protected void onDestroy() {
		// Leaving the live view stops its video and alarm messages and logs the camera out.
		Stop();
		if (mloginid != 0) {
			mNetSdk.onDevLogout(mloginid);
		}
		super.onDestroy();
	}

	/** 四个窗口 */
	class WndsHolder {
		MySurfaceView vv1;
		MySurfaceView vv2;
		MySurfaceView vv3;
		MySurfaceView vv4;
	}

	// surfaceview 回调
	private MySurfaceView.MyOneCallBack myOneCallBack = new MySurfaceView.MyOneCallBack() {
		@Override
		public void onClick(int what, MotionEvent event) {
			// Exactly one window gets fourview_sel; a what outside 0 to 3 changes no background
			// but is still stored in mWndSelected.
			if (what == 0) { // view1
				mWndsHolder.vv1.setBackgroundResource(R.drawable.fourview_sel);
				mWndsHolder.vv2.setBackgroundResource(R.drawable.fourview_unsel);
				mWndsHolder.vv3.setBackgroundResource(R.drawable.fourview_unsel);
				mWndsHolder.vv4.setBackgroundResource(R.drawable.fourview_unsel);
			} else if (what == 1) { // view2
				mWndsHolder.vv1.setBackgroundResource(R.drawable.fourview_unsel);
				mWndsHolder.vv2.setBackgroundResource(R.drawable.fourview_sel);
				mWndsHolder.vv3.setBackgroundResource(R.drawable.fourview_unsel);
				mWndsHolder.vv4.setBackgroundResource(R.drawable.fourview_unsel);
			} else if (what == 2) { // view3
				mWndsHolder.vv1.setBackgroundResource(R.drawable.fourview_unsel);
				mWndsHolder.vv2.setBackgroundResource(R.drawable.fourview_unsel);
				mWndsHolder.vv3.setBackgroundResource(R.drawable.fourview_sel);
				mWndsHolder.vv4.setBackgroundResource(R.drawable.fourview_unsel);
			} else if (what == 3) { // view4
				mWndsHolder.vv1.setBackgroundResource(R.drawable.fourview_unsel);
				mWndsHolder.vv2.setBackgroundResource(R.drawable.fourview_unsel);
				mWndsHolder.vv3.setBackgroundResource(R.drawable.fourview_unsel);
				mWndsHolder.vv4.setBackgroundResource(R.drawable.fourview_sel);
			}
			mWndSelected = what;
		}
	};

	@SuppressWarnings("static-access")
	public void initLogin() {
		DevInfo devInfo = new DevInfo();
		int port = device.getPort();
		devInfo.Ip = device.getIp();
		devInfo.TCPPort = port;
		try {
			// The user name is sent as GBK bytes; if that encoding is unsupported, the exception
			// is only printed and UserName is left unassigned.
			devInfo.UserName = device.getUserName().getBytes("GBK");
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		}
		// The password is passed as getPassword returns it, unlike the encoded user name.
		devInfo.PassWord = device.getPassword();
		
		// Login and play start run on a worker thread, so Stop or onDestroy can run before
		// mloginid and mplayhandle are set.
		new Thread(new Runnable() {
			
			@SuppressWarnings("static-access")
			@Override
			public void run() {
				// Stops any earlier play before logging in again; on the first run mplayhandle is
				// null, so only alarm messages and window 1 are stopped.
				Stop();
				mloginid = mNetSdk.onLoginDevNat(mWndSelected, devInfo, null, mSocketStyle);
				// A view left while the camera answered logs the new session out again.
				if (isFinishing() && mloginid > 0) {
					mNetSdk.onDevLogout(mloginid);
					return;
				}
				// ChanNum is read after the login call; if it is 0, the array is empty and the
				// play handle below is not kept.
				mplayhandle = new long[devInfo.ChanNum];
				mNetSdk.SetupAlarmChan(mloginid);
				mNetSdk.SetAlarmMessageCallBack();
				//开始监视第一个通道
				ChnInfo chnInfo = new ChnInfo();
				chnInfo.ChannelNo = 0;
				chnInfo.nStream = 1;
				long playhandle = mNetSdk.onRealPlay(0, mloginid, chnInfo);
				// Kept for Stop, which ends the play of channel 0.
				if (mplayhandle.length > 0)
					mplayhandle[0] = playhandle;
				mNetSdk.setDataCallback(playhandle);
				mWndsHolder.vv1.initData();
				mWndsHolder.vv1.setAudioCtrl(0);
				
			}
		}).start();

	}

	/** 视频停止 */
	protected void Stop() {
		// Runs from onDestroy and from the login thread, so it guards against mplayhandle still
		// being null or empty.
		mNetSdk.onStopAlarmMsg(true);
		mWndsHolder.vv1.onStop();
		if (mplayhandle != null && mplayhandle.length > 0)
			mNetSdk.onStopRealPlay(mplayhandle[0]);
	}
}
