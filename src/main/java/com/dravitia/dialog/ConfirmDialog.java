/*
 * Shows a titled message with cancel and confirm buttons. Confirm runs the caller's
 * ConfirmListener and then closes the dialog, while cancel only closes it.
 */
package com.dravitia.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.dravitia.R;

/**
 * 确认对话框(界面)
 */

public class ConfirmDialog extends Dialog {
	String tipTitle = "确认";
	Context context = null;
	private TextView title = null;
	private TextView content = null;
	private Button ok = null;
	private Button cancel = null;
	private String message = null;
	private ConfirmListener listener;

	/**
	 * 确认对话框构造函数
	 * @param context 上下文
	 * @param msg 提示文本
	 * @param listener 监听器
	 */
	public ConfirmDialog(Context context, String msg, ConfirmListener listener) {
		super(context, R.style.tipdialog);
		this.context = context;
		this.listener = listener;
		this.message = msg;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.confirm_dialog);
		title = (TextView) findViewById(R.id.title);
		title.setText(tipTitle);
		cancel = (Button) findViewById(R.id.cancelbut);
		cancel.setText("取消");
		ok = (Button) findViewById(R.id.okbut);
		ok.setText("确认");
		content = (TextView) findViewById(R.id.label);
		// A null message is shown as empty text rather than passed to setText.
		content.setText(message == null ? "" : message);

		cancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dismiss();
			}
		});

		ok.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The listener is optional; with none, confirm only dismisses. When one is set,
				// execute() runs inside the click, before dismiss().
				if (listener != null)
					listener.execute();
				dismiss();
			}
		});
	}

	/**
	 * 确认对话框接口
	 */

	public interface ConfirmListener {
		/**
		 * Called once per tap on confirm, before the dialog closes.
		 */
		public void execute();
	}
}
