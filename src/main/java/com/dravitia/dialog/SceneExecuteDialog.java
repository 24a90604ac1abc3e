package com.dravitia.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.dravitia.R;

/**
 * Confirmation dialog: OK runs the listener and then closes, cancel only closes.
 */
public class SceneExecuteDialog extends Dialog {
	String tipTitle = "确认";
	Context context = null;
	private TextView title = null;
	private TextView content = null;
	private Button ok = null;
	private Button cancel = null;
	private String message = null; // 信息窗的文本信息
	private SceneExecuteListener listener;

	public SceneExecuteDialog(Context _context, String tipsStr,
			SceneExecuteListener listener) {
		super(_context, R.style.tipdialog);
		context = _context;
		this.listener = listener;
		message = tipsStr;
	}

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
		// A null message leaves the label empty.
		content.setText(message == null ? "" : message);

		cancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				dismiss();
			}
		});
		ok.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				// Without a listener, OK just closes the dialog.
				if (listener != null) {
					// The listener runs before dismiss, while the dialog is still showing.
					listener.execute();
				}
				dismiss();
			}
		});
	}

	public interface SceneExecuteListener {
		public void execute();
	}
}
