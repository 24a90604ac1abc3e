/*
 * Shows a modal progress message, given either as text or as a string resource. Its close icon
 * cancels an optional AsyncTask, notifies an optional listener and dismisses the dialog. The four
 * constructors differ only in where the text comes from and whether a task or a close listener is
 * attached; none sets both. When key events reach onKey, the back key cancels the dialog and the
 * task.
 */
package com.dravitia.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.dravitia.R;

/**
 * 自定义进度条
 */

public class CustomerProgressDialog extends Dialog implements DialogInterface.OnKeyListener {

	private Activity activity = null;

	private ImageView closeIv = null;

	private boolean isClose = true;

	public TextView loadText = null;

	private String tipText = "";

	private CloseProgressDialogListener listener;

	private AsyncTask task = null;

	public CustomerProgressDialog(Activity activity, int tipResId) {
		super(activity, R.style.tipdialog);
		this.activity = activity;
		// The resource is resolved at construction, so the text is fixed before onCreate puts it
		// into loadText.
		this.tipText = activity.getString(tipResId);
	}

	public CustomerProgressDialog(Activity activity, int tipResId, AsyncTask task) {
		super(activity, R.style.tipdialog);
		this.activity = activity;
		this.tipText = activity.getString(tipResId);
		this.task = task;
	}

	public CustomerProgressDialog(Activity activity, String tipText) {
		super(activity, R.style.tipdialog);
		this.activity = activity;
		this.tipText = tipText;
	}

	public CustomerProgressDialog(Activity activity, String tipText,
			CloseProgressDialogListener listener) {
		super(activity, R.style.tipdialog);
		this.activity = activity;
		this.tipText = tipText;
		this.listener = listener;
	}

	public boolean isClose() {
		return isClose;
	}

	public void setClose(boolean isClose) {
		this.isClose = isClose;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.custome_progressdialog);
		closeIv = (ImageView) findViewById(R.id.close);
		loadText = (TextView) findViewById(R.id.load_text);

		loadText.setText(tipText);

		closeIv.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// cancel(true) also asks the task's worker thread to stop. The isCancelled check
				// skips the call for a task that is already cancelled.
				if(task!=null&&!task.isCancelled()) task.cancel(true);
				if (listener != null)
					listener.progressDialogClose();
				dismiss();
			}
		});

	}

	@Override
	public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// 监听到返回按钮点击事件
			this.cancel();
			if(task!=null&&!task.isCancelled()) task.cancel(true);
			// Returning true marks the back key as consumed so nothing else handles it. Every
			// other key returns false and passes on.
			return true;// 已处理
		}
		return false;
	}

	/**
	 * 自定义进度条关闭接口
	 */

	public interface CloseProgressDialogListener {
		public void progressDialogClose();
	}
}
