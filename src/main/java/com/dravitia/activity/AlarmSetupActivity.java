/*
 * Settings screen for alarm notifications, backed by the default SharedPreferences keys
 * notify_open, sound_open, vibrate_open and notify_times. Each checkbox click writes its key at
 * once. The master switch then reruns initViews, which rereads every value and shows or hides the
 * sound, vibrate and times rows with their dividers. The times row opens TimesDialog, which parses
 * the typed count into the times field, shows it and stores it.
 */
package com.dravitia.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dravitia.R;
import com.dravitia.utils.ActivityUtils;
import com.dravitia.utils.StringUtil;

public class AlarmSetupActivity extends FragmentActivity implements OnClickListener {
	
	@Override
	protected void onCreate(Bundle arg0) {
		super.onCreate(arg0);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.alarm_setup);
		// Views are found before initViews runs, because it fills them from the preferences.
		backView = (ImageView) findViewById(R.id.btn_back);
		backView.setOnClickListener(this);
		timesLayout = (LinearLayout)findViewById(R.id.timesLayout);
		soundLayout = (LinearLayout)findViewById(R.id.soundLayout);
		vibrateLayout = (LinearLayout)findViewById(R.id.vibrateLayout);
		line1View = (ImageView)findViewById(R.id.line1);
		line2View = (ImageView)findViewById(R.id.line2);
		line3View = (ImageView)findViewById(R.id.line3);
		allOpen = (CheckBox)findViewById(R.id.switch_push_open);
		allOpen.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				CheckBox cb = (CheckBox)v;
				// After committing the key, initViews rereads every key and applies the new row
				// visibility.
				prefs.edit().putBoolean("notify_open", cb.isChecked()).commit();
				initViews();
			}
		});
		soundOpen = (CheckBox)findViewById(R.id.switch_push_sound);
		soundOpen.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				CheckBox cb = (CheckBox)v;
				prefs.edit().putBoolean("sound_open", cb.isChecked()).commit();
			}
		});
		vibrateOpen = (CheckBox)findViewById(R.id.switch_push_vibrate);
		vibrateOpen.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				CheckBox cb = (CheckBox)v;
				prefs.edit().putBoolean("vibrate_open", cb.isChecked()).commit();
			}
		});
		timesView = (TextView)findViewById(R.id.textView2);
		timesLayout.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Each tap builds a new dialog, which starts from the current times value.
				new TimesDialog(AlarmSetupActivity.this).show();
			}
		});
		initViews();
		ActivityUtils.addAct(this);
	}
	
	private void initViews() {
		// prefs is first assigned here, so the click listeners set up above rely on initViews
		// having run at the end of onCreate.
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		// Missing keys default to on for the three switches and to 0 for the count.
		boolean openNotify = prefs.getBoolean("notify_open", true);
		boolean isSoundOpen = prefs.getBoolean("sound_open", true);
		boolean isVibrateOpen = prefs.getBoolean("vibrate_open", true);
		times = prefs.getInt("notify_times", 0);
		allOpen.setChecked(openNotify);
		soundOpen.setChecked(isSoundOpen);
		vibrateOpen.setChecked(isVibrateOpen);
		timesView.setText(times+"");
		
		// Example: notify_open false hides all three option rows and their three dividers, leaving
		// only the master switch.
		if(openNotify){
			soundLayout.setVisibility(View.VISIBLE);
			line1View.setVisibility(View.VISIBLE);
			vibrateLayout.setVisibility(View.VISIBLE);
			line2View.setVisibility(View.VISIBLE);
			timesLayout.setVisibility(View.VISIBLE);
			line3View.setVisibility(View.VISIBLE);
		}else{
			soundLayout.setVisibility(View.GONE);
			line1View.setVisibility(View.GONE);
			vibrateLayout.setVisibility(View.GONE);
			line2View.setVisibility(View.GONE);
			timesLayout.setVisibility(View.GONE);
			line3View.setVisibility(View.GONE);
		}
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_back:
			finish();
			break;
		}
	}

	/**
	 * Edits the outer times field; on OK it also updates timesView and the notify_times key.
	 */
	class TimesDialog extends Dialog{
		Context context = null;
		
		private Button ok = null;
		private Button cancel = null;
		private EditText timesEdit = null;
		
		public TimesDialog(Context context) {
			super(context,R.style.tipdialog);
			this.context = context;
		}

		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			setContentView(R.layout.alarm_notify_times_dialog);
			cancel = (Button)findViewById(R.id.cancelbut);
			cancel.setText("取消");
			ok = (Button)findViewById(R.id.okbut);
			ok.setText("确定");
			timesEdit = (EditText)findViewById(R.id.scene_name);
			// Prefilled with the current count, which is 0 on first use.
			timesEdit.setText(String.valueOf(times));
			ok.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View arg0) {
					String timesText = timesEdit.getEditableText().toString();
					// Empty input, or a count that is no int (too large, or not a number), shows a
					// toast and still closes the dialog without saving.
					if(StringUtil.isEmpty(timesText)){
						Toast.makeText(context, "请提醒次数!", Toast.LENGTH_SHORT).show();
					}else{
						try {
							// Example: "5" sets times to 5; "-3" also parses and is stored as -3.
							times = Integer.parseInt(timesText);
						} catch (NumberFormatException e) {
							Toast.makeText(context, "请提醒次数!", Toast.LENGTH_SHORT).show();
							dismiss();
							return;
						}
						if(timesView != null){
							// Shows the typed text rather than the parsed number, so "007" is
							// shown as typed while 7 is stored.
							timesView.setText(timesText);
						}
						prefs.edit().putInt("notify_times", times).commit();
					}
					dismiss();
				}
			});
			
			cancel.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View arg0) {
					dismiss();
				}
			});
		}
	}
	
	
	private ImageView backView;
	private LinearLayout timesLayout;
	private LinearLayout soundLayout;
	private LinearLayout vibrateLayout;
	private TextView timesView;
	private CheckBox allOpen;
	private CheckBox soundOpen;
	private CheckBox vibrateOpen;
	private ImageView line1View;
	private ImageView line2View;
	private ImageView line3View;
	
	private SharedPreferences prefs;
	
	/**
	 * Current reminder count: initViews loads it from notify_times, and TimesDialog changes it.
	 */
	private int times = 0;
}
