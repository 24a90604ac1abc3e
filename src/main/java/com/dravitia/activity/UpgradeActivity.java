/*
 * Downloads an APK from the "updateUrl" extra into external storage and offers to install it.
 * onCreate derives the target path and builds a Handler on the main thread. onStart posts a
 * message that makes the handler call download, which shows a horizontal progress dialog and
 * starts DownThread. The thread writes the file and reports size, progress, completion or failure
 * back through message codes, sharing the fields total and count with the handler. The install
 * choice ends in install; cancel and failure end in stopService, which stops UpgradeService,
 * signals an exit and starts MobileAgent.
 */
package com.dravitia.activity;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;

import com.dravitia.MobileAgent;
import com.dravitia.service.UpgradeService;
import com.dravitia.utils.ActivityUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

@SuppressWarnings("deprecation")
public class UpgradeActivity extends Activity {

	/**
	 * These are message codes posted to mHandler. Only their distinctness matters: each selects
	 * one branch of handleMessage.
	 */
	protected static final int GUI_PROGRESS_NOTIFIER = 0x113;

	protected static final int GUI_INTERRUPTED_NOTIFIER = 0x112;

	protected static final int GUI_IO_NOTIFIER = 0x111;

	protected static final int GUI_ERROR_NOTIFIER = 0x110;

	protected static final int GUI_STOP_NOTIFIER = 0x108;

	protected static final int GUI_THREADING_NOTIFIER = 0x109;
	
	protected static final int GUI_UPDATE_CONTENT_NOTIFIER = 0x114;

	private ProgressDialog download;

	/**
	 * Set on the download thread from the entity's content length and read by the handler to size
	 * the bar. HttpEntity reports a negative length when the server sends none.
	 */
	private long total;

	/**
	 * Running total of bytes written, updated on the download thread and read by the handler for
	 * each progress message.
	 */
	private int count = 0;

	private Handler mHandler;

	private DownThread downThread;

	private String apkFile = "";

	SharedPreferences prefs;

	private String TAG = "UpdateActivity";

	public String updateURL = "";

	String menuCurrentVersion = "";

	String newsMenuVersion = "";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ActivityUtils.addAct(this);

		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		menuCurrentVersion = prefs.getString("menuVersion", "");
		// getExtras() must be non-null and contain "updateUrl", otherwise this line throws.
		updateURL = getIntent().getExtras().getString("updateUrl");
		// The file name is everything after the last slash. For "a/b/c.apk", index is 3 and
		// substring(4) is "c.apk". With no slash, index is -1 and the whole string is used.
		int index = updateURL.lastIndexOf("/");
		apkFile = Environment.getExternalStorageDirectory() + File.separator + updateURL.substring(index + 1);

		Log.v(TAG, "UpdateActivity onCreate");

		// Because the Handler is created on the main thread, every branch below runs there.
		// DownThread only posts messages and never touches dialogs.
		mHandler = new Handler() {
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case GUI_PROGRESS_NOTIFIER:
					// 取得该文件的大小
					 download.setMax((int) total);
					 download.setProgress(0);
					break;
				case GUI_THREADING_NOTIFIER:
					download.setProgress(count);
					break;
				case GUI_UPDATE_CONTENT_NOTIFIER:
					// Sent by onStart, so the dialog and thread are created from the handler after
					// onStart has returned.
					download();
					break;
				case GUI_STOP_NOTIFIER:
					download.dismiss();
					new AlertDialog.Builder(UpgradeActivity.this).setCancelable(false).setTitle("软件更新")
							.setMessage("软件下载完成!").setPositiveButton("安装", new
									DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int which) {
											install();
										}
									}).setNegativeButton("取消", new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									stopService();
								}
							}).show();
					break;
				// Protocol and IO failures share one branch; download is checked because the
				// dialog may not exist yet.
				case GUI_ERROR_NOTIFIER:
				case GUI_IO_NOTIFIER:
					if (download != null)
						download.dismiss();
					new AlertDialog.Builder(UpgradeActivity.this).setCancelable(false).setMessage("下载失败")
							.setPositiveButton("退出", new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									stopService();
								}
							}).show();
					break;
				case GUI_INTERRUPTED_NOTIFIER:
					download.dismiss();
					new AlertDialog.Builder(UpgradeActivity.this).setCancelable(false).setMessage("下载失败")
							.setPositiveButton("退出", new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									stopService();
								}
							}).show();
					break;
				}
			}
		};
	}

	// 程序卸载
	private void uninstall() {
		Uri packageURI = Uri.parse("package:" + getPackageName());
		Log.d(TAG, "Unintall " + getPackageName());
		Intent uninstallIntent = new Intent(Intent.ACTION_DELETE, packageURI);
		uninstallIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(uninstallIntent);
	}

	// 程序安装
	private void install() {
		// An ACTION_VIEW intent on the file URI with the APK MIME type hands the file to the
		// system installer. The activity then finishes so it does not remain behind it.
		Log.d(TAG, "Intall ecc.android");
		Intent i = new Intent();
		i.setAction(Intent.ACTION_VIEW);
		i.setDataAndType(Uri.fromFile(new File(apkFile)), "application/vnd.android.package-archive");
		i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(i);
		finish();
	}

	// 启动下载线程
	private void download() {
		// Each call creates a new thread and dialog. The dialog's cancel button only sets the
		// thread's cancel flag, which the thread checks between reads.
		downThread = new DownThread();
		download = new ProgressDialog(this);
		download.setMessage("下载中......");
		download.setCancelable(false);// 设置进度条必须下载设置false，可以取消设置true;
		download.setIndeterminate(false); // 设置ProgressDialog 的进度条是否不明确
		download.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);// 设置ProgressDialog 的进度条风格
		download.setButton("取消", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int i) {
				// 取消下载线程
				downThread.setCancel(true);
			}
		});
		download.show();
		downThread.start();
	}
	 /**
	  * Performs a GET on updateURL and copies the body to apkFile in 1024-byte chunks. Each chunk
	  * adds to count and posts a progress message. On completion it posts GUI_STOP_NOTIFIER. Every
	  * failure deletes the partial file and posts its own message. If the content stream is null,
	  * no message is posted.
	  */
	 class DownThread extends Thread {
		private boolean cancel = false;

		private void setCancel(boolean cancel) {
			this.cancel = cancel;
		}

		private File file;

		@Override
		public void run() {
			HttpClient client = new DefaultHttpClient();
			HttpGet get = new HttpGet(updateURL);
			InputStream is = null;
			try {
				HttpResponse response = client.execute(get);
				// A non-200 status is turned into an IOException so that it takes the same path as
				// other IO failures and ends in GUI_IO_NOTIFIER.
				if (response.getStatusLine().getStatusCode() != 200)
					throw new IOException("StatusCode!=200");
				// 取得data
				HttpEntity entity = response.getEntity();
				total = entity.getContentLength();
				mHandler.sendEmptyMessage(GUI_PROGRESS_NOTIFIER);
				is = entity.getContent();// 得到文件的输入流
				if (is != null) {
					file = new File(apkFile);
					FileOutputStream fileOutputStream = new FileOutputStream(file);
					byte[] buf = new byte[1024];
					int ch = -1;
					while ((ch = is.read(buf)) != -1) {
						// The flag is checked after a read but before the write, so the chunk in
						// hand is discarded when cancelling.
						if (cancel) {
							throw new InterruptedException();
						}
						count += ch;
						fileOutputStream.write(buf, 0, ch);
						mHandler.sendEmptyMessage(GUI_THREADING_NOTIFIER);
					}
					fileOutputStream.flush();
					if (fileOutputStream != null) {
						fileOutputStream.close();
					}
					mHandler.sendEmptyMessage(GUI_STOP_NOTIFIER);// 告诉Handler下载完毕
				}
			} catch (ClientProtocolException e) {
				e.printStackTrace();
				mHandler.sendEmptyMessage(GUI_ERROR_NOTIFIER);
				if (file != null && file.exists()) {
					file.delete();
				}
			} catch (IOException e) {
				if (file != null && file.exists()) {
					file.delete();
				}
				e.printStackTrace();
				mHandler.sendEmptyMessage(GUI_IO_NOTIFIER);
			} catch (InterruptedException e) {
				e.printStackTrace();
				if (file != null && file.exists()) {
					file.delete();
				}
				mHandler.sendEmptyMessage(GUI_INTERRUPTED_NOTIFIER);
			} finally {
				// The input stream is closed on every path, including failures and cancellation.
				if (is != null) {
					try {
						is.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}
	}

	 /**
	  * Stops UpgradeService, then ends the running app either by restartPackage or by broadcasting
	  * the package name plus ".ExitListenerReceiver". Finally it starts MobileAgent and finishes.
	  * Release "2.1" splits to ["2","1"]; 2<=2 and 1<2 selects restartPackage. "2.3", "4.4" and a
	  * single part such as "9" broadcast instead. A non-numeric part throws NumberFormatException,
	  * which is caught, and it also broadcasts.
	  */
	 private void stopService() {
		 Intent stop = new Intent(this, UpgradeService.class);
		 stopService(stop);
		 Intent intent = new Intent(getPackageName() + ".ExitListenerReceiver");
		 String release = "";
		 //判断当前系统版本
		 release = Build.VERSION.RELEASE;
		 try {
		 String[] rele = release.split("\\.");
		 if (rele == null) {
		 sendBroadcast(intent);
		 } else {
		 if (rele.length > 1 && Integer.parseInt(rele[0]) <= 2 &&
		 Integer.parseInt(rele[1]) < 2) {
		 ActivityManager am = (ActivityManager)
		 getSystemService(Context.ACTIVITY_SERVICE);
		 am.restartPackage(getPackageName());
		 } else {
		 sendBroadcast(intent);
		 }
		 }
		 } catch (Exception e) {
		 Log.e("ecc_android", "判断Android版本失败:", e);
		 sendBroadcast(intent);
		 }
		 Intent it = new Intent(this, MobileAgent.class);
			startActivity(it);
		 finish();
	 }

	@Override
	protected void onStart() {
		// 启动下载线程
		super.onStart();
		// A download starts only when no thread exists yet or the thread's interrupt status is
		// set. Setting the cancel flag does not set that status.
		if (null == downThread || downThread.isInterrupted()) {
			mHandler.sendEmptyMessage(GUI_UPDATE_CONTENT_NOTIFIER);
		}
	}

	// 响应当前Activity的横竖屏变换的触发方法
	@Override
	public void onConfigurationChanged(android.content.res.Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	};

}
