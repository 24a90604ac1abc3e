/*
 * Shows up to four live camera feeds in a two-by-two grid of MySurfaceView windows numbered 0 to
 * 3. intoLogin logs a window into a device on a worker thread, starts live play and posts status
 * codes to myHandler, which updates that window's status text and buttons on the main thread. The
 * window index is the shared key into mloginid, devInfoArr, the CHANNEL constants and the saved
 * preferences entries. A window that reaches playback is saved and logged in again by
 * loginByBefore on the next start, while the stop buttons and cleanOne to cleanFour log it out and
 * delete the saved entry. Double tapping a window toggles it to full size and shows the direction
 * pad, whose touches steer the device of the last tapped window.
 */
package com.example.netsdkdemo;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dravitia.R;
import com.dravitia.activity.WifiCameraActivity;
import com.dravitia.dialog.WifiDeviceListDialog;
import com.dravitia.dialog.WifiListDialogListener;
import com.dravitia.model.WifiChanelInfo;
import com.dravitia.model.WifiDeviceInfo;
import com.dravitia.utils.DisplayUtil;
import com.dravitia.utils.SharedPreferencesUtil;
import com.xm.ChnInfo;
import com.xm.DevInfo;
import com.xm.NetSdk;
import com.xm.NetSdk.OnAlarmListener;
import com.xm.audio.VoiceIntercom;
import com.xm.video.MySurfaceView;

import java.io.UnsupportedEncodingException;

public class DemoMainActivity extends Activity implements OnClickListener {

	private NetSdk mNetSdk = null;
	private boolean mbPTZ = false;
	/**
	 * Login handle per window, indexed by window number. A value of 0 means the window never
	 * logged in, and onDestroy skips it. intoLogin treats a result of 0 or below as a failed
	 * login.
	 */
	private long[] mloginid = new long[4];
	private long[] mplayhandle;
	private VoiceIntercom mVoiceIntercom = null;
	private ImageView mCaptureIV = null;
	/**
	 * Index of the window tapped last, starting at 0. The direction pad and every login call read
	 * it.
	 */
	private int mWndSelected = 0;
	private int mSocketStyle = 0;
	/**
	 * Login mode used when a device's connection value is 1; every other connection value uses
	 * mSocketStyle.
	 */
	private int mCloudStyle = 2;
	/**
	 * Placeholder sizes that onCreate replaces with the real screen metrics before init() uses
	 * them.
	 */
	private int width = 480;
	private int height = 800;
	private ImageView btnBack = null;
	private ImageView wifiList = null;
	private ControllerHolder mControllerHolder = null;

	private TextView statusInfo = null;
	private TextView statusInfo1 = null;
	private TextView statusInfo2 = null;
	private TextView statusInfo3 = null;

	private int iDirection = 0;

	/**
	 * Grid and full-size window dimensions, recomputed in onCreate from the screen width.
	 */
	private int halfWidth = 240;
	private int fullWidth = 480;
	private int halfHeight = 180;
	private int fullHeight = 360;

	/**
	 * True while the matching window fills the grid area. The double-tap handlers set it, and the
	 * stop paths clear it when they restore the grid.
	 */
	private boolean fullV1 = false;
	private boolean fullV2 = false;
	private boolean fullV3 = false;
	private boolean fullV4 = false;

	private final int CHANNEL0 = 0;
	private final int CHANNEL1 = 1;
	private final int CHANNEL2 = 2;
	private final int CHANNEL3 = 3;

	/**
	 * True while the matching window is playing. Its play button toggles this flag together with
	 * the button text.
	 */
	private boolean isPlay1 = true;
	private boolean isPlay2 = true;
	private boolean isPlay3 = true;
	private boolean isPlay4 = true;

	/**
	 * Device last passed to intoLogin for each window. myHandler reads its name for the "playing"
	 * status text, and a null entry shows no name.
	 */
	private WifiDeviceInfo[] devInfoArr = new WifiDeviceInfo[4];

	private RelativeLayout mAddDevLayout;
	/**
	 * 具体显示窗口
	 */
	private WndsHolder mWndsHolder;

	private TranslateAnimation mShowAnimation;
	private TranslateAnimation mHideAnimation;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_main);
		DisplayMetrics metric = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metric);
		width = metric.widthPixels; // 屏幕宽度（像素）
		height = metric.heightPixels; // 屏幕高度（像素）
		halfWidth = width / 2;
		// Windows keep a 4:3 ratio. For a 1080-pixel-wide screen, halfWidth is 540, halfHeight is
		// 540*3/4 = 405 and fullHeight is 810. Integer division rounds down.
		halfHeight = halfWidth * 3 / 4;
		fullHeight = width * 3 / 4;
		fullWidth = width;
		init();
		if (getIntent().getSerializableExtra("device_info") != null) {
			device = (WifiDeviceInfo) getIntent().getSerializableExtra(
					"device_info");
			intoLogin(CHANNEL0, device);
		} else {
			loginByBefore();
		}
	}

	/**
	 * Reads the saved entry for each of the keys "0" to "3" and starts a login for each window
	 * that has one. Logins run on separate threads, so several windows can connect at the same
	 * time. An entry exists only for a window whose earlier session reached playback.
	 */
	private void loginByBefore() {
		WifiChanelInfo wifi01 = SharedPreferencesUtil.readWifiChanelInfo(this,
				String.valueOf(CHANNEL0));
		if (wifi01 != null) {
			WifiDeviceInfo device = SharedPreferencesUtil
					.getWifiDeviceInfo(wifi01);
			intoLogin(CHANNEL0, device);
		}
		WifiChanelInfo wifi02 = SharedPreferencesUtil.readWifiChanelInfo(this,
				String.valueOf(CHANNEL1));
		if (wifi02 != null) {
			WifiDeviceInfo device = SharedPreferencesUtil
					.getWifiDeviceInfo(wifi02);
			intoLogin(CHANNEL1, device);
		}
		WifiChanelInfo wifi03 = SharedPreferencesUtil.readWifiChanelInfo(this,
				String.valueOf(CHANNEL2));
		if (wifi03 != null) {
			WifiDeviceInfo device = SharedPreferencesUtil
					.getWifiDeviceInfo(wifi03);
			intoLogin(CHANNEL2, device);
		}
		WifiChanelInfo wifi04 = SharedPreferencesUtil.readWifiChanelInfo(this,
				String.valueOf(CHANNEL3));
		if (wifi04 != null) {
			WifiDeviceInfo device = SharedPreferencesUtil
					.getWifiDeviceInfo(wifi04);
			intoLogin(CHANNEL3, device);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.activity_main, menu);
		return true;
	}

	/**
	 * 初始化窗口布局
	 */
	private void init() {
		// The SDK is initialised once here, and the same instance serves all four windows. Alarm
		// callbacks only print a line and ignore their arguments.
		NetSdk.DevInit();
		mNetSdk = NetSdk.getInstance();
		mNetSdk.setOnAlarmListener(new OnAlarmListener() {

			@Override
			public void onAlarm(long arg0, int arg1, int arg2, int arg3,
					int[] arg4) {
				System.out.println("报警");
			}
		});
		btnBack = (ImageView) findViewById(R.id.btn_back);
		btnBack.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				DemoMainActivity.this.finish();
			}
		});
		wifiList = (ImageView) findViewById(R.id.wifi_list);
		// Opens the camera activity with "show_list" set. A device chosen there can come back
		// through onNewIntent.
		wifiList.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent(DemoMainActivity.this,
						WifiCameraActivity.class);
				intent.putExtra("show_list", true);
				startActivity(intent);
			}
		});
		// Slide animations of 500 ms. The show animation moves from one full own height above to
		// the resting place, and the hide animation does the reverse.
		mShowAnimation = new TranslateAnimation(Animation.RELATIVE_TO_SELF,
				0.0f, Animation.RELATIVE_TO_SELF, 0.0f,
				Animation.RELATIVE_TO_SELF, -1.0f, Animation.RELATIVE_TO_SELF,
				0.0f);
		mHideAnimation = new TranslateAnimation(Animation.RELATIVE_TO_SELF,
				0.0f, Animation.RELATIVE_TO_SELF, 0.0f,
				Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF,
				-1.0f);
		mShowAnimation.setDuration(500);
		mHideAnimation.setDuration(500);
		mWndsHolder = new WndsHolder();

		mWndsHolder.vv1 = (MySurfaceView) findViewById(R.id.vv1);
		mWndsHolder.vv2 = (MySurfaceView) findViewById(R.id.vv2);
		mWndsHolder.vv3 = (MySurfaceView) findViewById(R.id.vv3);
		mWndsHolder.vv4 = (MySurfaceView) findViewById(R.id.vv4);
		mWndsHolder.play1 = (Button) findViewById(R.id.play_one);
		// Pauses or resumes window 1 without logging out. isPlay1 tracks the state, and the button
		// text shows the action the next press will take. The handlers for windows 2 to 4 below
		// work the same way.
		mWndsHolder.play1.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (isPlay1) {
					mWndsHolder.vv1.onStop();
					mWndsHolder.play1.setText("播放");
					isPlay1 = false;
				} else {
					mWndsHolder.vv1.onPlay();
					mWndsHolder.play1.setText("暂停");
					isPlay1 = true;
				}
			}
		});
		mWndsHolder.play2 = (Button) findViewById(R.id.play_two);
		mWndsHolder.play2.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (isPlay2) {
					mWndsHolder.vv2.onStop();
					mWndsHolder.play2.setText("播放");
					isPlay2 = false;
				} else {
					mWndsHolder.vv2.onPlay();
					mWndsHolder.play2.setText("暂停");
					isPlay2 = true;
				}
			}
		});
		mWndsHolder.play3 = (Button) findViewById(R.id.play_three);
		mWndsHolder.play3.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (isPlay3) {
					mWndsHolder.vv3.onStop();
					mWndsHolder.play3.setText("播放");
					isPlay3 = false;
				} else {
					mWndsHolder.vv3.onPlay();
					mWndsHolder.play3.setText("暂停");
					isPlay3 = true;
				}
			}
		});
		mWndsHolder.play4 = (Button) findViewById(R.id.play_four);
		mWndsHolder.play4.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (isPlay4) {
					mWndsHolder.vv4.onStop();
					mWndsHolder.play4.setText("播放");
					isPlay4 = false;
				} else {
					mWndsHolder.vv4.onPlay();
					mWndsHolder.play4.setText("暂停");
					isPlay4 = true;
				}
			}
		});
		mWndsHolder.stop1 = (Button) findViewById(R.id.stop_one);
		// Ends window 1's session: stops the view, shows the add icon again, logs out, clears
		// channel state and deletes the saved entry, so the next launch will not restore it. It
		// does not call CloseUpgradeHandle or onStopRealPlay, which cleanOne does. If window 1 was
		// full size, the grid and its hidden views are shown again and the direction pad is
		// hidden.
		mWndsHolder.stop1.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				mWndsHolder.vv1.onStop();
				mWndsHolder.vv1.initAdd(new int[] { R.drawable.wnd_add_normal,
						R.drawable.wnd_add_selected });
				mWndsHolder.vv1.setShowAdd(true);
				mNetSdk.onDevLogout(mloginid[CHANNEL0]);
				mNetSdk.onClearChannel();
				SharedPreferencesUtil.cleanWifiChannel(DemoMainActivity.this,
						String.valueOf(CHANNEL0));
				mWndsHolder.play1.setVisibility(View.GONE);
				mWndsHolder.stop1.setVisibility(View.GONE);
				statusInfo.setText("画面1：未连接");
				if (fullV1) {
					mWndsHolder.vv1_layout
							.setLayoutParams(new LinearLayout.LayoutParams(
									halfWidth, halfHeight));
					mWndsHolder.vv1_layout.setVisibility(View.VISIBLE);
					mWndsHolder.vv2_layout.setVisibility(View.VISIBLE);
					mWndsHolder.vv2.setVisibility(View.VISIBLE);
					mWndsHolder.vv3_layout.setVisibility(View.VISIBLE);
					mWndsHolder.vv3.setVisibility(View.VISIBLE);
					mWndsHolder.vv4_layout.setVisibility(View.VISIBLE);
					mWndsHolder.vv4.setVisibility(View.VISIBLE);
					fullV1 = false;
					controllerShow(false);
				}

			}
		});
		mWndsHolder.stop2 = (Button) findViewById(R.id.stop_two);
		// Same steps as stop1 for window 2, using CHANNEL1 and statusInfo1. The full-size restore
		// un-hides windows 1, 3 and 4.
		mWndsHolder.stop2.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				mWndsHolder.vv2.onStop();
				mWndsHolder.vv2.initAdd(new int[] { R.drawable.wnd_add_normal,
						R.drawable.wnd_add_selected });
				mWndsHolder.vv2.setShowAdd(true);
				mNetSdk.onDevLogout(mloginid[CHANNEL1]);
				mNetSdk.onClearChannel();
				SharedPreferencesUtil.cleanWifiChannel(DemoMainActivity.this,
						String.valueOf(CHANNEL1));
				mWndsHolder.play2.setVisibility(View.GONE);
				mWndsHolder.stop2.setVisibility(View.GONE);
				statusInfo1.setText("画面2：未连接");
				if (fullV2) {
					mWndsHolder.vv2_layout
							.setLayoutParams(new LinearLayout.LayoutParams(
									halfWidth, halfHeight));
					mWndsHolder.vv2_layout.setVisibility(View.VISIBLE);
					mWndsHolder.vv1_layout.setVisibility(View.VISIBLE);
					mWndsHolder.vv1.setVisibility(View.VISIBLE);
					mWndsHolder.vv3_layout.setVisibility(View.VISIBLE);
					mWndsHolder.vv3.setVisibility(View.VISIBLE);
					mWndsHolder.vv4_layout.setVisibility(View.VISIBLE);
					mWndsHolder.vv4.setVisibility(View.VISIBLE);
					fullV2 = false;
					controllerShow(false);
				}

			}
		});
		mWndsHolder.stop3 = (Button) findViewById(R.id.stop_three);
		// Same steps as stop1 for window 3, using CHANNEL2 and statusInfo2.
		mWndsHolder.stop3.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				mWndsHolder.vv3.onStop();
				mWndsHolder.vv3.initAdd(new int[] { R.drawable.wnd_add_normal,
						R.drawable.wnd_add_selected });
				mWndsHolder.vv3.setShowAdd(true);
				mNetSdk.onDevLogout(mloginid[CHANNEL2]);
				mNetSdk.onClearChannel();
				SharedPreferencesUtil.cleanWifiChannel(DemoMainActivity.this,
						String.valueOf(CHANNEL2));
				mWndsHolder.play3.setVisibility(View.GONE);
				mWndsHolder.stop3.setVisibility(View.GONE);
				statusInfo2.setText("画面3：未连接");
				if (fullV3) {
					mWndsHolder.vv3_layout
							.setLayoutParams(new LinearLayout.LayoutParams(
									halfWidth, halfHeight));
					mWndsHolder.vv3_layout.setVisibility(View.VISIBLE);
					mWndsHolder.vv1_layout.setVisibility(View.VISIBLE);
					mWndsHolder.vv1.setVisibility(View.VISIBLE);
					mWndsHolder.vv2_layout.setVisibility(View.VISIBLE);
					mWndsHolder.vv2.setVisibility(View.VISIBLE);
					mWndsHolder.vv4_layout.setVisibility(View.VISIBLE);
					mWndsHolder.vv4.setVisibility(View.VISIBLE);
					fullV3 = false;
					controllerShow(false);
				}

			}
		});
		mWndsHolder.stop4 = (Button) findViewById(R.id.stop_four);
		// Same steps as stop1 for window 4, using CHANNEL3 and statusInfo3.
		mWndsHolder.stop4.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				mWndsHolder.vv4.onStop();
				mWndsHolder.vv4.initAdd(new int[] { R.drawable.wnd_add_normal,
						R.drawable.wnd_add_selected });
				mWndsHolder.vv4.setShowAdd(true);
				mNetSdk.onDevLogout(mloginid[CHANNEL3]);
				mNetSdk.onClearChannel();
				SharedPreferencesUtil.cleanWifiChannel(DemoMainActivity.this,
						String.valueOf(CHANNEL3));
				mWndsHolder.play4.setVisibility(View.GONE);
				mWndsHolder.stop4.setVisibility(View.GONE);
				statusInfo3.setText("画面4：未连接");
				if (fullV4) {
					mWndsHolder.vv4_layout
							.setLayoutParams(new LinearLayout.LayoutParams(
									halfWidth, halfHeight));
					mWndsHolder.vv4_layout.setVisibility(View.VISIBLE);
					mWndsHolder.vv1_layout.setVisibility(View.VISIBLE);
					mWndsHolder.vv1.setVisibility(View.VISIBLE);
					mWndsHolder.vv2_layout.setVisibility(View.VISIBLE);
					mWndsHolder.vv2.setVisibility(View.VISIBLE);
					mWndsHolder.vv3_layout.setVisibility(View.VISIBLE);
					mWndsHolder.vv3.setVisibility(View.VISIBLE);
					fullV4 = false;
					controllerShow(false);
				}

			}
		});
		mWndsHolder.controllerLayout = (RelativeLayout) findViewById(R.id.controller_layout);
		mWndsHolder.one_layout = (LinearLayout) findViewById(R.id.one_layout);
		mWndsHolder.two_layout = (LinearLayout) findViewById(R.id.two_layout);
		mWndsHolder.vv1_layout = (LinearLayout) findViewById(R.id.vv1_layout);
		mWndsHolder.vv2_layout = (LinearLayout) findViewById(R.id.vv2_layout);
		// Windows 2 to 4 get the half size here. vv1_layout keeps the size from the layout
		// resource until a double tap or a stop path sets it.
		mWndsHolder.vv2_layout
				.setLayoutParams(new LinearLayout.LayoutParams(halfWidth,
						halfHeight));
		mWndsHolder.vv3_layout = (LinearLayout) findViewById(R.id.vv3_layout);
		mWndsHolder.vv3_layout
				.setLayoutParams(new LinearLayout.LayoutParams(halfWidth,
						halfHeight));
		mWndsHolder.vv4_layout = (LinearLayout) findViewById(R.id.vv4_layout);
		mWndsHolder.vv4_layout
				.setLayoutParams(new LinearLayout.LayoutParams(halfWidth,
						halfHeight));
		// The controller area is the full screen width and two grid rows high, placed 50 dp below
		// the top. With a width of 720 it is 720 by 540 pixels.
		RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(
				width, halfHeight * 2);
		param.topMargin = DisplayUtil.dip2px(this.getApplicationContext(), 50);
		mWndsHolder.controllerLayout.setLayoutParams(param);
		/**
		 * 初始化窗口信息
		 */
		mWndsHolder.vv1.init(this, CHANNEL0);
		mWndsHolder.vv1.initAdd(new int[] { R.drawable.wnd_add_normal,
				R.drawable.wnd_add_selected });
		mWndsHolder.vv1.setShowAdd(true);
		mWndsHolder.vv1.initPlayBtn(R.drawable.play_selected);

		mWndsHolder.vv2.init(this, CHANNEL1);
		mWndsHolder.vv2.initAdd(new int[] { R.drawable.wnd_add_normal,
				R.drawable.wnd_add_selected });
		mWndsHolder.vv2.setShowAdd(true);
		mWndsHolder.vv2.initPlayBtn(R.drawable.play_selected);

		mWndsHolder.vv3.init(this, CHANNEL2);
		mWndsHolder.vv3.initAdd(new int[] { R.drawable.wnd_add_normal,
				R.drawable.wnd_add_selected });
		mWndsHolder.vv3.setShowAdd(true);
		mWndsHolder.vv3.initPlayBtn(R.drawable.play_selected);

		mWndsHolder.vv4.init(this, CHANNEL3);
		mWndsHolder.vv4.initAdd(new int[] { R.drawable.wnd_add_normal,
				R.drawable.wnd_add_selected });
		mWndsHolder.vv4.setShowAdd(true);
		mWndsHolder.vv4.initPlayBtn(R.drawable.play_selected);

		// All four windows share one single-tap callback. The callback tells the windows apart by
		// the index it receives, not by which view it is.
		mWndsHolder.vv1.setOneCallBack(myOneCallBack);
		mWndsHolder.vv2.setOneCallBack(myOneCallBack);
		mWndsHolder.vv3.setOneCallBack(myOneCallBack);
		mWndsHolder.vv4.setOneCallBack(myOneCallBack);

		mControllerHolder = new ControllerHolder();
		mControllerHolder.leftUp = (ImageView) findViewById(R.id.left_up);
		// Pressing a direction image sends a PTZ command for the selected window's login, with the
		// stop flag false. Releasing it sends the same command with the flag true. Return values
		// are ignored. Returning false leaves the view's own touch handling to run. leftUp sends
		// command 4.
		mControllerHolder.leftUp.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View arg0, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					mNetSdk.PTZControl(mloginid[mWndSelected], 0,
							4, false,
							4, 0, 0);
				} else if (event.getAction() == MotionEvent.ACTION_UP) {
					mNetSdk.PTZControl(mloginid[mWndSelected], 0,
							4, true,
							4, 0, 0);
				}
				return false;
			}
		});
		mControllerHolder.left = (ImageView) findViewById(R.id.left);
		// left sends command 2. Apart from that it follows the same press and release pattern as
		// leftUp.
		mControllerHolder.left.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View arg0, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					mNetSdk.PTZControl(mloginid[mWndSelected], 0,
							2, false,
							4, 0, 0);

				} else if (event.getAction() == MotionEvent.ACTION_UP) {
					mNetSdk.PTZControl(mloginid[mWndSelected], 0,
							2, true,
							4, 0, 0);
				}
				return false;
			}
		});
		mControllerHolder.leftDown = (ImageView) findViewById(R.id.left_down);
		// leftDown sends command 5, using the same press and release pattern.
		mControllerHolder.leftDown.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View arg0, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					mNetSdk.PTZControl(mloginid[mWndSelected], 0,
							5, false,
							4, 0, 0);

				} else if (event.getAction() == MotionEvent.ACTION_UP) {
					mNetSdk.PTZControl(mloginid[mWndSelected], 0,
							5, true,
							4, 0, 0);
				}
				return false;
			}
		});
		mControllerHolder.up = (ImageView) findViewById(R.id.up);
		// up sends command 0, using the same press and release pattern.
		mControllerHolder.up.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View arg0, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					mNetSdk.PTZControl(mloginid[mWndSelected], 0,
							0, false,
							4, 0, 0);

				} else if (event.getAction() == MotionEvent.ACTION_UP) {
					mNetSdk.PTZControl(mloginid[mWndSelected], 0,
							0, true, 4,
							0, 0);
				}
				return false;
			}
		});

		mControllerHolder.down = (ImageView) findViewById(R.id.down);
		// down sends command 1, using the same press and release pattern.
		mControllerHolder.down.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View arg0, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					mNetSdk.PTZControl(mloginid[mWndSelected], 0,
							1, false,
							4, 0, 0);

				} else if (event.getAction() == MotionEvent.ACTION_UP) {
					mNetSdk.PTZControl(mloginid[mWndSelected], 0,
							1, true,
							4, 0, 0);
				}
				return false;
			}
		});
		mControllerHolder.rightUp = (ImageView) findViewById(R.id.right_up);
		// rightUp sends command 6, using the same press and release pattern.
		mControllerHolder.rightUp.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View arg0, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					mNetSdk.PTZControl(mloginid[mWndSelected], 0,
							6, false,
							4, 0, 0);

				} else if (event.getAction() == MotionEvent.ACTION_UP) {
					mNetSdk.PTZControl(mloginid[mWndSelected], 0,
							6, true,
							4, 0, 0);
				}
				return false;
			}
		});
		mControllerHolder.right = (ImageView) findViewById(R.id.right);
		// right sends command 3, using the same press and release pattern.
		mControllerHolder.right.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View arg0, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					mNetSdk.PTZControl(mloginid[mWndSelected], 0,
							3, false,
							4, 0, 0);

				} else if (event.getAction() == MotionEvent.ACTION_UP) {
					mNetSdk.PTZControl(mloginid[mWndSelected], 0,
							3, true,
							4, 0, 0);
				}
				return false;
			}
		});
		mControllerHolder.rightDown = (ImageView) findViewById(R.id.right_down);
		// rightDown sends command 7, using the same press and release pattern.
		mControllerHolder.rightDown.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View arg0, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					mNetSdk.PTZControl(mloginid[mWndSelected], 0,
							7, false,
							4, 0, 0);

				} else if (event.getAction() == MotionEvent.ACTION_UP) {
					mNetSdk.PTZControl(mloginid[mWndSelected], 0,
							7, true,
							4, 0, 0);
				}
				return false;
			}
		});

		// A double tap on an empty window opens the device list, and the chosen device logs into
		// window 1. On a window with a device, the tap toggles full size. Growing sets the full
		// width and height, hides the other three windows with their layouts, and shows the
		// direction pad. Shrinking reverses all of that.
		mWndsHolder.vv1.setMyTwoCallBack(new MySurfaceView.MyTwoCallBack() {

			@Override
			public void setOnDoubleTap(int arg0, MotionEvent arg1) {
				if (mWndsHolder.vv1.isAddShowing()) {
					new WifiDeviceListDialog(DemoMainActivity.this,
							new WifiListDialogListener() {

								@Override
								public void devLogin(WifiDeviceInfo wifi) {
									intoLogin(CHANNEL0, wifi);
								}
							}).show();
					return;
				}
				if (!fullV1) {
					mWndsHolder.vv1_layout
							.setLayoutParams(new LinearLayout.LayoutParams(
									fullWidth, fullHeight));
					mWndsHolder.vv1_layout.setVisibility(View.VISIBLE);
					mWndsHolder.vv2_layout.setVisibility(View.GONE);
					mWndsHolder.vv2.setVisibility(View.GONE);
					mWndsHolder.vv3_layout.setVisibility(View.GONE);
					mWndsHolder.vv3.setVisibility(View.GONE);
					mWndsHolder.vv4_layout.setVisibility(View.GONE);
					mWndsHolder.vv4.setVisibility(View.GONE);
					fullV1 = true;
					controllerShow(true);
				} else {
					mWndsHolder.vv1_layout
							.setLayoutParams(new LinearLayout.LayoutParams(
									halfWidth, halfHeight));
					mWndsHolder.vv1_layout.setVisibility(View.VISIBLE);
					mWndsHolder.vv2_layout.setVisibility(View.VISIBLE);
					mWndsHolder.vv2.setVisibility(View.VISIBLE);
					mWndsHolder.vv3_layout.setVisibility(View.VISIBLE);
					mWndsHolder.vv3.setVisibility(View.VISIBLE);
					mWndsHolder.vv4_layout.setVisibility(View.VISIBLE);
					mWndsHolder.vv4.setVisibility(View.VISIBLE);
					fullV1 = false;
					controllerShow(false);
				}

			}
		});
		// Same double-tap logic for window 2, which logs into CHANNEL1 and hides windows 1, 3 and
		// 4 when it grows.
		mWndsHolder.vv2.setMyTwoCallBack(new MySurfaceView.MyTwoCallBack() {

			@Override
			public void setOnDoubleTap(int arg0, MotionEvent arg1) {
				if (mWndsHolder.vv2.isAddShowing()) {
					new WifiDeviceListDialog(DemoMainActivity.this,
							new WifiListDialogListener() {

								@Override
								public void devLogin(WifiDeviceInfo wifi) {
									intoLogin(CHANNEL1, wifi);
								}
							}).show();
					return;
				}
				if (!fullV2) {
					mWndsHolder.vv2_layout
							.setLayoutParams(new LinearLayout.LayoutParams(
									fullWidth, fullHeight));
					mWndsHolder.vv2_layout.setVisibility(View.VISIBLE);
					mWndsHolder.vv1_layout.setVisibility(View.GONE);
					mWndsHolder.vv1.setVisibility(View.GONE);
					mWndsHolder.vv3_layout.setVisibility(View.GONE);
					mWndsHolder.vv3.setVisibility(View.GONE);
					mWndsHolder.vv4_layout.setVisibility(View.GONE);
					mWndsHolder.vv4.setVisibility(View.GONE);
					fullV2 = true;
					controllerShow(true);
				} else {
					mWndsHolder.vv2_layout
							.setLayoutParams(new LinearLayout.LayoutParams(
									halfWidth, halfHeight));
					mWndsHolder.vv2_layout.setVisibility(View.VISIBLE);
					mWndsHolder.vv1_layout.setVisibility(View.VISIBLE);
					mWndsHolder.vv1.setVisibility(View.VISIBLE);
					mWndsHolder.vv3_layout.setVisibility(View.VISIBLE);
					mWndsHolder.vv3.setVisibility(View.VISIBLE);
					mWndsHolder.vv4_layout.setVisibility(View.VISIBLE);
					mWndsHolder.vv4.setVisibility(View.VISIBLE);
					fullV2 = false;
					controllerShow(false);
				}

			}
		});
		// Same double-tap logic for window 3, which logs into CHANNEL2.
		mWndsHolder.vv3.setMyTwoCallBack(new MySurfaceView.MyTwoCallBack() {

			@Override
			public void setOnDoubleTap(int arg0, MotionEvent arg1) {
				if (mWndsHolder.vv3.isAddShowing()) {
					new WifiDeviceListDialog(DemoMainActivity.this,
							new WifiListDialogListener() {

								@Override
								public void devLogin(WifiDeviceInfo wifi) {
									intoLogin(CHANNEL2, wifi);
								}
							}).show();
					return;
				}
				if (!fullV3) {
					mWndsHolder.vv3_layout
							.setLayoutParams(new LinearLayout.LayoutParams(
									fullWidth, fullHeight));
					mWndsHolder.vv3_layout.setVisibility(View.VISIBLE);
					mWndsHolder.vv1_layout.setVisibility(View.GONE);
					mWndsHolder.vv1.setVisibility(View.GONE);
					mWndsHolder.vv2_layout.setVisibility(View.GONE);
					mWndsHolder.vv2.setVisibility(View.GONE);
					mWndsHolder.vv4_layout.setVisibility(View.GONE);
					mWndsHolder.vv4.setVisibility(View.GONE);
					fullV3 = true;
					controllerShow(true);
				} else {
					mWndsHolder.vv3_layout
							.setLayoutParams(new LinearLayout.LayoutParams(
									halfWidth, halfHeight));
					mWndsHolder.vv3_layout.setVisibility(View.VISIBLE);
					mWndsHolder.vv1_layout.setVisibility(View.VISIBLE);
					mWndsHolder.vv1.setVisibility(View.VISIBLE);
					mWndsHolder.vv2_layout.setVisibility(View.VISIBLE);
					mWndsHolder.vv2.setVisibility(View.VISIBLE);
					mWndsHolder.vv4_layout.setVisibility(View.VISIBLE);
					mWndsHolder.vv4.setVisibility(View.VISIBLE);
					fullV3 = false;
					controllerShow(false);
				}

			}
		});
		// Same double-tap logic for window 4, which logs into CHANNEL3.
		mWndsHolder.vv4.setMyTwoCallBack(new MySurfaceView.MyTwoCallBack() {

			@Override
			public void setOnDoubleTap(int arg0, MotionEvent arg1) {
				if (mWndsHolder.vv4.isAddShowing()) {
					new WifiDeviceListDialog(DemoMainActivity.this,
							new WifiListDialogListener() {

								@Override
								public void devLogin(WifiDeviceInfo wifi) {
									intoLogin(CHANNEL3, wifi);
								}
							}).show();
					return;
				}
				if (!fullV4) {
					mWndsHolder.vv4_layout
							.setLayoutParams(new LinearLayout.LayoutParams(
									fullWidth, fullHeight));
					mWndsHolder.vv4_layout.setVisibility(View.VISIBLE);
					mWndsHolder.vv1_layout.setVisibility(View.GONE);
					mWndsHolder.vv1.setVisibility(View.GONE);
					mWndsHolder.vv2_layout.setVisibility(View.GONE);
					mWndsHolder.vv2.setVisibility(View.GONE);
					mWndsHolder.vv3_layout.setVisibility(View.GONE);
					mWndsHolder.vv3.setVisibility(View.GONE);
					fullV4 = true;
					controllerShow(true);
				} else {
					mWndsHolder.vv4_layout
							.setLayoutParams(new LinearLayout.LayoutParams(
									halfWidth, halfHeight));
					mWndsHolder.vv4_layout.setVisibility(View.VISIBLE);
					mWndsHolder.vv1_layout.setVisibility(View.VISIBLE);
					mWndsHolder.vv1.setVisibility(View.VISIBLE);
					mWndsHolder.vv2_layout.setVisibility(View.VISIBLE);
					mWndsHolder.vv2.setVisibility(View.VISIBLE);
					mWndsHolder.vv3_layout.setVisibility(View.VISIBLE);
					mWndsHolder.vv3.setVisibility(View.VISIBLE);
					fullV4 = false;
					controllerShow(false);
				}

			}
		});
		statusInfo = (TextView) findViewById(R.id.status_info);
		statusInfo1 = (TextView) findViewById(R.id.status_info1);
		statusInfo2 = (TextView) findViewById(R.id.status_info2);
		statusInfo3 = (TextView) findViewById(R.id.status_info3);

		// Each window gets the external storage root, converted to a string, as its recording
		// directory.
		mWndsHolder.vv1.initRecord(Environment.getExternalStorageDirectory()
				+ "");
		mWndsHolder.vv2.initRecord(Environment.getExternalStorageDirectory()
				+ "");
		mWndsHolder.vv3.initRecord(Environment.getExternalStorageDirectory()
				+ "");
		mWndsHolder.vv4.initRecord(Environment.getExternalStorageDirectory()
				+ "");
	}

	public boolean isAddDevShowing() {
		return mAddDevLayout.getVisibility() == View.VISIBLE;
	}

	// 关闭窗口{vv1,vv2,vv3,vv4}
	public void cleanOne() {
		mWndsHolder.vv1.onStop();
		mWndsHolder.vv1.initAdd(new int[] { R.drawable.wnd_add_normal,
				R.drawable.wnd_add_selected });
		mWndsHolder.vv1.setShowAdd(true);
		mNetSdk.CloseUpgradeHandle(mloginid[CHANNEL0]);
		mNetSdk.onStopRealPlay(mloginid[CHANNEL0]);
		mNetSdk.onDevLogout(mloginid[CHANNEL0]);
		mNetSdk.onClearChannel();
		SharedPreferencesUtil.cleanWifiChannel(DemoMainActivity.this,
				String.valueOf(CHANNEL0));
		mWndsHolder.play1.setVisibility(View.GONE);
		mWndsHolder.stop1.setVisibility(View.GONE);
		statusInfo.setText("画面1：未连接");
		if (fullV1) {
			mWndsHolder.vv1_layout
					.setLayoutParams(new LinearLayout.LayoutParams(halfWidth,
							halfHeight));
			mWndsHolder.vv1_layout.setVisibility(View.VISIBLE);
			mWndsHolder.vv2_layout.setVisibility(View.VISIBLE);
			mWndsHolder.vv2.setVisibility(View.VISIBLE);
			mWndsHolder.vv3_layout.setVisibility(View.VISIBLE);
			mWndsHolder.vv3.setVisibility(View.VISIBLE);
			mWndsHolder.vv4_layout.setVisibility(View.VISIBLE);
			mWndsHolder.vv4.setVisibility(View.VISIBLE);
			fullV1 = false;
			controllerShow(false);
		}
	}

	/**
	 * Same close sequence as cleanOne for window 2 and CHANNEL1.
	 */
	public void cleanTwo() {
		mWndsHolder.vv2.onStop();
		mWndsHolder.vv2.initAdd(new int[] { R.drawable.wnd_add_normal,
				R.drawable.wnd_add_selected });
		mWndsHolder.vv2.setShowAdd(true);
		mNetSdk.CloseUpgradeHandle(mloginid[CHANNEL1]);
		mNetSdk.onStopRealPlay(mloginid[CHANNEL1]);
		mNetSdk.onDevLogout(mloginid[CHANNEL1]);
		mNetSdk.onClearChannel();
		SharedPreferencesUtil.cleanWifiChannel(DemoMainActivity.this,
				String.valueOf(CHANNEL1));
		mWndsHolder.play2.setVisibility(View.GONE);
		mWndsHolder.stop2.setVisibility(View.GONE);
		statusInfo1.setText("画面2：未连接");
		if (fullV2) {
			mWndsHolder.vv2_layout
					.setLayoutParams(new LinearLayout.LayoutParams(halfWidth,
							halfHeight));
			mWndsHolder.vv2_layout.setVisibility(View.VISIBLE);
			mWndsHolder.vv1_layout.setVisibility(View.VISIBLE);
			mWndsHolder.vv1.setVisibility(View.VISIBLE);
			mWndsHolder.vv3_layout.setVisibility(View.VISIBLE);
			mWndsHolder.vv3.setVisibility(View.VISIBLE);
			mWndsHolder.vv4_layout.setVisibility(View.VISIBLE);
			mWndsHolder.vv4.setVisibility(View.VISIBLE);
			fullV2 = false;
			controllerShow(false);
		}
	}

	/**
	 * Same close sequence as cleanOne for window 3 and CHANNEL2.
	 */
	public void cleanThree() {
		mWndsHolder.vv3.onStop();
		mWndsHolder.vv3.initAdd(new int[] { R.drawable.wnd_add_normal,
				R.drawable.wnd_add_selected });
		mWndsHolder.vv3.setShowAdd(true);
		mNetSdk.CloseUpgradeHandle(mloginid[CHANNEL2]);
		mNetSdk.onStopRealPlay(mloginid[CHANNEL2]);
		mNetSdk.onDevLogout(mloginid[CHANNEL2]);
		mNetSdk.onClearChannel();
		SharedPreferencesUtil.cleanWifiChannel(DemoMainActivity.this,
				String.valueOf(CHANNEL2));
		mWndsHolder.play3.setVisibility(View.GONE);
		mWndsHolder.stop3.setVisibility(View.GONE);
		statusInfo2.setText("画面3：未连接");
		if (fullV3) {
			mWndsHolder.vv3_layout
					.setLayoutParams(new LinearLayout.LayoutParams(halfWidth,
							halfHeight));
			mWndsHolder.vv3_layout.setVisibility(View.VISIBLE);
			mWndsHolder.vv1_layout.setVisibility(View.VISIBLE);
			mWndsHolder.vv1.setVisibility(View.VISIBLE);
			mWndsHolder.vv2_layout.setVisibility(View.VISIBLE);
			mWndsHolder.vv2.setVisibility(View.VISIBLE);
			mWndsHolder.vv4_layout.setVisibility(View.VISIBLE);
			mWndsHolder.vv4.setVisibility(View.VISIBLE);
			fullV3 = false;
			controllerShow(false);
		}
	}

	/**
	 * Same close sequence as cleanOne for window 4 and CHANNEL3.
	 */
	public void cleanFour() {
		mWndsHolder.vv4.onStop();
		mWndsHolder.vv4.initAdd(new int[] { R.drawable.wnd_add_normal,
				R.drawable.wnd_add_selected });
		mWndsHolder.vv4.setShowAdd(true);
		mNetSdk.CloseUpgradeHandle(mloginid[CHANNEL3]);
		mNetSdk.onStopRealPlay(mloginid[CHANNEL3]);
		mNetSdk.onDevLogout(mloginid[CHANNEL3]);
		mNetSdk.onClearChannel();
		SharedPreferencesUtil.cleanWifiChannel(DemoMainActivity.this,
				String.valueOf(CHANNEL3));
		mWndsHolder.play4.setVisibility(View.GONE);
		mWndsHolder.stop4.setVisibility(View.GONE);
		statusInfo3.setText("画面4：未连接");
		if (fullV4) {
			mWndsHolder.vv4_layout
					.setLayoutParams(new LinearLayout.LayoutParams(halfWidth,
							halfHeight));
			mWndsHolder.vv4_layout.setVisibility(View.VISIBLE);
			mWndsHolder.vv1_layout.setVisibility(View.VISIBLE);
			mWndsHolder.vv1.setVisibility(View.VISIBLE);
			mWndsHolder.vv2_layout.setVisibility(View.VISIBLE);
			mWndsHolder.vv2.setVisibility(View.VISIBLE);
			mWndsHolder.vv3_layout.setVisibility(View.VISIBLE);
			mWndsHolder.vv3.setVisibility(View.VISIBLE);
			fullV4 = false;
			controllerShow(false);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case CHANNEL0:
			if (data != null) {
				WifiDeviceInfo device = (WifiDeviceInfo) data
						.getSerializableExtra("device_info");
				intoLogin(CHANNEL0, device);
			}
			break;
		case CHANNEL1:
			if (data != null) {
				WifiDeviceInfo device = (WifiDeviceInfo) data
						.getSerializableExtra("device_info");
				intoLogin(CHANNEL1, device);
			}
			break;
		case CHANNEL2:
			if (data != null) {
				WifiDeviceInfo device = (WifiDeviceInfo) data
						.getSerializableExtra("device_info");
				intoLogin(CHANNEL2, device);
			}
			break;
		case CHANNEL3:
			if (data != null) {
				WifiDeviceInfo device = (WifiDeviceInfo) data
						.getSerializableExtra("device_info");
				intoLogin(CHANNEL3, device);
			}
			break;
		default:
			break;
		}
	}

	private void onShowPicture(String filename) {
		// decodeFile returns null for a missing or unreadable file, and the image view is then
		// shown empty. The popup animation starts right away, and message 2 is queued for two
		// seconds later.
		final Bitmap bitmap = BitmapFactory.decodeFile(filename);
		mCaptureIV.setImageBitmap(bitmap);
		mCaptureIV.setVisibility(View.VISIBLE);

		final Animation animation = (AnimationSet) AnimationUtils.loadAnimation(
				this, R.anim.popshow_anim2);
		mCaptureIV.setAnimation(animation);
		animation.start();

		myHandler.sendEmptyMessageDelayed(2, 2000);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@SuppressLint("HandlerLeak")
	private Handler myHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			// 画面1登录信息提示
			// Failed, at login or with no video after it: the add icon shows again, so the window
			// can take a camera again.
			case 3: {
				statusInfo.setText("画面1：连接失败，请检查设备及网络是否正常！");
				mWndsHolder.vv1.setShowAdd(true);
				break;
			}
			// Logged in, with video not yet started. The add icon is hidden, but the play and stop
			// buttons stay hidden until code 5 arrives.
			case 4: {
				statusInfo.setText("画面1：连接成功，视频缓存中！");
				mWndsHolder.vv1.setShowAdd(false);
				break;
			}
			// Sent only after live play started and the session was saved. The play and stop
			// buttons appear from this point.
			case 5: {
				statusInfo
						.setText("画面1："
								+ ((devInfoArr[0] != null) ? devInfoArr[0]
										.getDeviceName() : "") + "播放中......");
				mWndsHolder.vv1.setShowAdd(false);
				mWndsHolder.play1.setVisibility(View.VISIBLE);
				mWndsHolder.stop1.setVisibility(View.VISIBLE);
				break;
			}
			// 画面2登录信息提示
			case 13: {
				statusInfo1.setText("画面2：连接失败，请检查设备及网络是否正常！");
				mWndsHolder.vv2.setShowAdd(true);
				break;
			}
			case 14: {
				statusInfo1.setText("画面2：连接成功，视频缓存中！");
				mWndsHolder.vv2.setShowAdd(false);
				break;
			}
			case 15: {
				statusInfo1
						.setText("画面2："
								+ ((devInfoArr[1] != null) ? devInfoArr[1]
										.getDeviceName() : "") + "播放中......");
				mWndsHolder.vv2.setShowAdd(false);
				mWndsHolder.play2.setVisibility(View.VISIBLE);
				mWndsHolder.stop2.setVisibility(View.VISIBLE);
				break;
			}
			// 画面3登录信息提示
			case 23: {
				statusInfo2.setText("画面3：连接失败，请检查设备及网络是否正常！");
				mWndsHolder.vv3.setShowAdd(true);
				break;
			}
			case 24: {
				statusInfo2.setText("画面3：连接成功，视频缓存中！");
				mWndsHolder.vv3.setShowAdd(false);
				break;
			}
			case 25: {
				statusInfo2
						.setText("画面3："
								+ ((devInfoArr[2] != null) ? devInfoArr[2]
										.getDeviceName() : "") + "播放中......");
				mWndsHolder.vv3.setShowAdd(false);
				mWndsHolder.play3.setVisibility(View.VISIBLE);
				mWndsHolder.stop3.setVisibility(View.VISIBLE);
				break;
			}
			// 画面4登录信息提示
			case 33: {
				statusInfo3.setText("画面4：连接失败，请检查设备及网络是否正常！");
				mWndsHolder.vv4.setShowAdd(true);
				break;
			}
			case 34: {
				statusInfo3.setText("画面4：连接成功，视频缓存中！");
				mWndsHolder.vv4.setShowAdd(false);
				break;
			}
			case 35: {
				statusInfo3
						.setText("画面4："
								+ ((devInfoArr[3] != null) ? devInfoArr[3]
										.getDeviceName() : "") + "播放中......");
				mWndsHolder.vv4.setShowAdd(false);
				mWndsHolder.play4.setVisibility(View.VISIBLE);
				mWndsHolder.stop4.setVisibility(View.VISIBLE);
				break;
			}
			default:
				break;
			}
		}
	};

	/**
	 * 窗口的布局
	 */
	class WndsHolder {
		RelativeLayout controllerLayout;
		LinearLayout vv1_layout;
		MySurfaceView vv1;
		LinearLayout two_layout;
		LinearLayout vv2_layout;
		MySurfaceView vv2;
		LinearLayout one_layout;
		LinearLayout vv3_layout;
		MySurfaceView vv3;
		LinearLayout vv4_layout;
		MySurfaceView vv4;
		Button play1;
		Button play2;
		Button play3;
		Button play4;
		Button stop1;
		Button stop2;
		Button stop3;
		Button stop4;
	}

	/**
	 * Shows or hides all eight direction images together. Each caller passes true when a window
	 * grows to full size and false whenever the grid is restored.
	 */
	private void controllerShow(boolean controllerIsShow) {
		if (controllerIsShow) {
			mControllerHolder.leftUp.setVisibility(View.VISIBLE);
			mControllerHolder.leftDown.setVisibility(View.VISIBLE);
			mControllerHolder.left.setVisibility(View.VISIBLE);
			mControllerHolder.up.setVisibility(View.VISIBLE);
			mControllerHolder.down.setVisibility(View.VISIBLE);
			mControllerHolder.rightUp.setVisibility(View.VISIBLE);
			mControllerHolder.right.setVisibility(View.VISIBLE);
			mControllerHolder.rightDown.setVisibility(View.VISIBLE);
		} else {
			mControllerHolder.leftUp.setVisibility(View.GONE);
			mControllerHolder.leftDown.setVisibility(View.GONE);
			mControllerHolder.left.setVisibility(View.GONE);
			mControllerHolder.up.setVisibility(View.GONE);
			mControllerHolder.down.setVisibility(View.GONE);
			mControllerHolder.rightUp.setVisibility(View.GONE);
			mControllerHolder.right.setVisibility(View.GONE);
			mControllerHolder.rightDown.setVisibility(View.GONE);
		}
	}

	// A second tap on the already selected window opens the device list when it shows the add icon
	private MySurfaceView.MyOneCallBack myOneCallBack = new MySurfaceView.MyOneCallBack() {
		@Override
		public void onClick(int arg0, MotionEvent arg1) {
			// mWndSelected starts at 0, so the very first single tap on window 1 already counts as
			// a repeat tap. A tap on another window only selects it. The dialog's listener reads
			// mWndSelected when a device is picked, not when the dialog opened.
			if (arg0 == mWndSelected) {
				if (mWndSelected == 0 && mWndsHolder.vv1.isAddShowing()) {
					new WifiDeviceListDialog(DemoMainActivity.this,
							new WifiListDialogListener() {

								@Override
								public void devLogin(WifiDeviceInfo wifi) {
									intoLogin(mWndSelected, wifi);
								}
							}).show();
				}
				if (mWndSelected == 1 && mWndsHolder.vv2.isAddShowing()) {
					new WifiDeviceListDialog(DemoMainActivity.this,
							new WifiListDialogListener() {

								@Override
								public void devLogin(WifiDeviceInfo wifi) {
									intoLogin(mWndSelected, wifi);
								}
							}).show();
				}
				if (mWndSelected == 2 && mWndsHolder.vv3.isAddShowing()) {
					new WifiDeviceListDialog(DemoMainActivity.this,
							new WifiListDialogListener() {

								@Override
								public void devLogin(WifiDeviceInfo wifi) {
									intoLogin(mWndSelected, wifi);
								}
							}).show();
				}
				if (mWndSelected == 3 && mWndsHolder.vv4.isAddShowing()) {
					new WifiDeviceListDialog(DemoMainActivity.this,
							new WifiListDialogListener() {

								@Override
								public void devLogin(WifiDeviceInfo wifi) {
									intoLogin(mWndSelected, wifi);
								}
							}).show();
				}
			}
			mWndSelected = arg0;
		}
	};

	// 添加的设备信息
	private WifiDeviceInfo device = null;

	/**
	 * Channel must be 0 to 3, because devInfoArr and mloginid have four slots, and device must not
	 * be null. The address, port, user name (encoded as GBK) and password are copied into DevInfo.
	 * If GBK encoding fails, the user name is left as DevInfo set it. The blocking network work
	 * then runs on a new thread.
	 */
	public void intoLogin(int Channel, WifiDeviceInfo device) {
		devInfoArr[Channel] = device;
		final int channel = Channel;
		final DevInfo devInfo = new DevInfo();
		int port = device.getPort();
		devInfo.Ip = device.getIp();
		devInfo.TCPPort = port;
		try {
			devInfo.UserName = device.getUserName().getBytes("GBK");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		devInfo.PassWord = device.getPassword();
		int connection = device.getConnection();
		// Each login has its own mode, so a cloud login does not change the mode of a later or
		// concurrent one: mSocketStyle, or mCloudStyle (2) for connection 1. For connection 1 the
		// serial number replaces the address, the port is fixed at 34567 whatever getPort()
		// returned, and Socketstyle is set to 2 as well.
		final int loginModel = connection == 1 ? mCloudStyle : mSocketStyle;
		if (connection == 1) {
			devInfo.Ip = device.getSerialNo();
			devInfo.TCPPort = 34567;
			devInfo.Socketstyle = 2;
		}

		// The "connecting" text appears immediately on the calling thread. Results arrive later
		// through myHandler.
		if (Channel == CHANNEL0) {
			statusInfo.setText("画面1：连接中，请稍候......");
		} else if (Channel == CHANNEL1) {
			statusInfo1.setText("画面2：连接中，请稍候......");
		} else if (Channel == CHANNEL2) {
			statusInfo2.setText("画面3：连接中，请稍候......");
		} else if (Channel == CHANNEL3) {
			statusInfo3.setText("画面4：连接中，请稍候......");
		}
		// The thread keeps its own reference: onDestroy drops mNetSdk while a login may still run.
		final NetSdk sdk = mNetSdk;
		new Thread(new Runnable() {
			@Override
			public void run() {
				// The first argument is mWndSelected as read when the thread runs, not channel.
				// The result is stored in the shared slot before the checks below read it.
				mloginid[channel] = sdk.onLoginDevNat(mWndSelected,
						devInfo, new int[1], loginModel);
				System.out.println("mloginid[channel]=" + mloginid[channel]);
				// A screen left while the device answered logs the new session out again.
				if (isFinishing() && mloginid[channel] > 0) {
					sdk.onDevLogout(mloginid[channel]);
					return;
				}
				// A failed login posts the window's failure code and leaves the saved entry and
				// the add icon untouched.
				if (mloginid[channel] <= 0) {
					if (channel == CHANNEL0) {
						myHandler.sendEmptyMessage(3);
					}
					if (channel == CHANNEL1) {
						myHandler.sendEmptyMessage(13);
					}
					if (channel == CHANNEL2) {
						myHandler.sendEmptyMessage(23);
					}
					if (channel == CHANNEL3) {
						myHandler.sendEmptyMessage(33);
					}
				} else {
					if (channel == CHANNEL0) {
						myHandler.sendEmptyMessage(4);
					}
					if (channel == CHANNEL1) {
						myHandler.sendEmptyMessage(14);
					}
					if (channel == CHANNEL2) {
						myHandler.sendEmptyMessage(24);
					}
					if (channel == CHANNEL3) {
						myHandler.sendEmptyMessage(34);
					}

					// Sized from devInfo.ChanNum after the login call, and shared by all windows,
					// so every successful login replaces it.
					mplayhandle = new long[devInfo.ChanNum];
					if (channel == CHANNEL0) {
						System.out.println("-----------------v1");
						// Requests device channel 0 with nStream set to 1. The first argument
						// selects the app window.
						ChnInfo chnInfo = new ChnInfo();
						chnInfo.ChannelNo = 0;
						chnInfo.nStream = 1;
						long playhandle = sdk.onRealPlay(CHANNEL0,
								mloginid[channel], chnInfo);
						int i = 0;
						// Retries live play without delay. Including the first call, onRealPlay
						// runs at most 11 times: i counts 0 to 9 before the loop ends.
						while (playhandle <= 0 && i < 10) {
							playhandle = sdk.onRealPlay(CHANNEL0,
									mloginid[channel], chnInfo);
							i++;
						}
						// With no play handle after the retries, the session is logged out again
						// and the failure code restores the add icon.
						if (playhandle <= 0) {
							sdk.onDevLogout(mloginid[channel]);
							myHandler.sendEmptyMessage(3);
							return;
						}
						// The data callback is set up with the play handle before the window
						// prepares its data and audio setting.
						sdk.setDataCallback(playhandle);
						mWndsHolder.vv1.initData();
						mWndsHolder.vv1.setAudioCtrl(0);
					} else if (channel == CHANNEL1) {
						// Window 2 branch, the same sequence as window 1 with CHANNEL1, vv2 and
						// failure code 13.
						System.out.println("-----------------v2");
						ChnInfo chnInfo = new ChnInfo();
						chnInfo.ChannelNo = 0;
						chnInfo.nStream = 1;
						long playhandle = sdk.onRealPlay(CHANNEL1,
								mloginid[channel], chnInfo);
						int i = 0;
						while (playhandle <= 0 && i < 10) {
							playhandle = sdk.onRealPlay(CHANNEL1,
									mloginid[channel], chnInfo);
							i++;
						}
						if (playhandle <= 0) {
							sdk.onDevLogout(mloginid[channel]);
							myHandler.sendEmptyMessage(13);
							return;
						}
						sdk.setDataCallback(playhandle);
						mWndsHolder.vv2.initData();
						mWndsHolder.vv2.setAudioCtrl(0);
					} else if (channel == CHANNEL2) {
						// Window 3 branch, the same sequence as window 1 with CHANNEL2, vv3 and
						// failure code 23.
						System.out.println("-----------------v3");
						ChnInfo chnInfo = new ChnInfo();
						chnInfo.ChannelNo = 0;
						chnInfo.nStream = 1;
						long playhandle = sdk.onRealPlay(CHANNEL2,
								mloginid[channel], chnInfo);
						int i = 0;
						while (playhandle <= 0 && i < 10) {
							playhandle = sdk.onRealPlay(CHANNEL2,
									mloginid[channel], chnInfo);
							i++;
						}
						if (playhandle <= 0) {
							sdk.onDevLogout(mloginid[channel]);
							myHandler.sendEmptyMessage(23);
							return;
						}
						sdk.setDataCallback(playhandle);
						mWndsHolder.vv3.initData();
						mWndsHolder.vv3.setAudioCtrl(0);
					} else if (channel == CHANNEL3) {
						// Window 4 branch, the same sequence as window 1 with CHANNEL3, vv4 and
						// failure code 33.
						System.out.println("-----------------v4");
						ChnInfo chnInfo = new ChnInfo();
						chnInfo.ChannelNo = 0;
						chnInfo.nStream = 1;
						long playhandle = sdk.onRealPlay(CHANNEL3,
								mloginid[channel], chnInfo);
						int i = 0;
						while (playhandle <= 0 && i < 10) {
							playhandle = sdk.onRealPlay(CHANNEL3,
									mloginid[channel], chnInfo);
							i++;
						}
						if (playhandle <= 0) {
							sdk.onDevLogout(mloginid[channel]);
							myHandler.sendEmptyMessage(33);
							return;
						}
						sdk.setDataCallback(playhandle);
						mWndsHolder.vv4.initData();
						mWndsHolder.vv4.setAudioCtrl(0);
					}

					// 保存channel信息
					WifiChanelInfo wifiChanelInfo = SharedPreferencesUtil
							.toChannelInfo(channel, device);
					SharedPreferencesUtil.saveWifiChanelInfo(wifiChanelInfo,
							DemoMainActivity.this);
					// The "playing" code is posted last, after the save, so the buttons appear
					// only once everything above has finished.
					if (channel == CHANNEL0) {
						myHandler.sendEmptyMessage(5);
					} else if (channel == CHANNEL1) {
						myHandler.sendEmptyMessage(15);
					} else if (channel == CHANNEL2) {
						myHandler.sendEmptyMessage(25);
					} else if (channel == CHANNEL3) {
						myHandler.sendEmptyMessage(35);
					}

				}
			}
		}).start();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		if (mNetSdk != null) {

			for (int i = 0; i < mloginid.length; i++) {
				if (mloginid[i] != 0) {
					mNetSdk.onDevLogout(mloginid[i]);
				}
			}

			mNetSdk.onClearChannel();

			mNetSdk = null;
		}
	}

	@Override
	public void onClick(View arg0) {
	}

	/**
	 * Holds the eight direction images. controllerShow toggles them as a group, and their touch
	 * handlers are set in init().
	 */
	class ControllerHolder {
		ImageView leftUp;
		ImageView leftDown;
		ImageView left;
		ImageView up;
		ImageView down;
		ImageView rightUp;
		ImageView rightDown;
		ImageView right;
	}


	@Override
	protected void onNewIntent(Intent intent) {
		try {
			cleanOne();
			cleanTwo();
			cleanThree();
			cleanFour();
		} catch (Exception e) {
		}
		if (intent.getSerializableExtra("device_info") != null) {
			device = (WifiDeviceInfo) intent.getSerializableExtra("device_info");
			intoLogin(CHANNEL0, device);
		}
	}

}
