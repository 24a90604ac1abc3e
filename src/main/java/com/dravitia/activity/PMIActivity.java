/*
 * onCreate looks the device up by its fixed id in the application's data. It shows the device's
 * name and the first of its status names after the air-quality label, and back just finishes.
 */
package com.dravitia.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.dravitia.DraviTiaApp;
import com.dravitia.R;
import com.dravitia.model.Device;
import com.dravitia.utils.DataUtils;

/**
 * The screen of the app's own air-quality device "Q Air" (id 1000002): its name and state.
 */
public class PMIActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.pmi);
		// Read once, so the screen does not refresh when the device's state changes later.
		Device device = DataUtils.getDeviceById(1000002, (DraviTiaApp) getApplication());
		((TextView) findViewById(R.id.title)).setText(device.getName());
		((TextView) findViewById(R.id.status)).setText("空气质量：" + device.getStatusName()[0]);
		findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
}
