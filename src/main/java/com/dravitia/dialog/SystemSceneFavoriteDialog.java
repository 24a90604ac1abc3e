package com.dravitia.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.dravitia.R;

/**
 * Confirmation dialog for a system scene: OK calls favorite() and then closes, cancel only closes.
 */
public class SystemSceneFavoriteDialog extends Dialog {
	String tipTitle = "确认";
	Context context = null;
	private TextView title = null;
	private TextView content = null;
	private Button ok = null;
	private Button cancel = null;
	private String message = null; // 信息窗的文本信息
	private SystemSceneFavoriteListener listener;

	public SystemSceneFavoriteDialog(Context _context, String tipsStr,
			SystemSceneFavoriteListener listener) {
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
		// A null message is shown as an empty label.
		content.setText(message == null ? "" : message);

		cancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				dismiss();
			}
		});
		ok.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				// With a null listener, OK behaves like cancel.
				if (listener != null) {
					// favorite() runs before dismiss, while the dialog is still open.
					listener.favorite();
				}
				dismiss();
			}
		});
	}

	public interface SystemSceneFavoriteListener {
		public void favorite();
	}
}
