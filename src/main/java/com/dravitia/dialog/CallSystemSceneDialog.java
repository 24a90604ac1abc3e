/*
 * Prompts for a system scene number. Once the field is non-empty, it closes itself and asks the
 * listener to run a system scene. ConfigDialog opens it when its first menu entry is chosen and
 * passes its own listener through.
 */
package com.dravitia.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.dravitia.R;

import java.util.ArrayList;
import java.util.HashMap;

public class CallSystemSceneDialog extends Dialog {
	String tipTitle = "请输入场景号";
	ArrayList<HashMap<String, Object>> list;
	Context context = null;
	private TextView title = null;
	private Button ok = null;
	private Button cancel = null;
	private EditText systemCode = null;
	private CallSceneDialogListener listener;

	/**
	 * Uses the tipdialog style. The listener must be non-null, because the execute button calls it
	 * without a check.
	 */
	public CallSystemSceneDialog(Context context,CallSceneDialogListener listener) {
		super(context, R.style.tipdialog);
		this.context = context;
		this.listener=listener;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.call_system_scene);
		title = (TextView) findViewById(R.id.title);
		title.setText(tipTitle);
		cancel = (Button) findViewById(R.id.cancelbut);
		cancel.setText("取消");
		ok = (Button) findViewById(R.id.okbut);
		ok.setText("执行");
		systemCode = (EditText) findViewById(R.id.system_code);
		cancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dismiss();
			}
		});

		ok.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				String sCode=systemCode.getEditableText().toString();
				// Empty input keeps the dialog open and shows a toast asking for a number, so the
				// user can try again.
				if(sCode==null||sCode.equals("")){
					Toast.makeText(context, "请输入系统场景号!", Toast.LENGTH_SHORT).show();
				}else{
					// The dialog is dismissed before the callback, so the listener's work runs
					// after it is gone. The callback always receives action type 5.
					dismiss();
					listener.executeSystem(5);
				}
			}
		});

	}

}
