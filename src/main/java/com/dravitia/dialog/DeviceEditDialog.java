/*
 * Edits a device's name and region. The dialog fills a name field, and a region spinner from the
 * application's region list; Save writes the URL-encoded name and the region id into a JSON
 * request. Save also changes the device object at once and starts UpdateDeviceProfileTask, which
 * sends the request in the background and shows cpd meanwhile. On failure the task puts the old
 * values back; on success it closes the dialog and hands the device to the listener.
 */
package com.dravitia.dialog;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.dravitia.R;
import com.dravitia.DraviTiaApp;
import com.dravitia.dao.impl.DeviceDaoImpl;
import com.dravitia.model.Device;
import com.dravitia.model.Region;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class DeviceEditDialog extends Dialog {
	Activity context;
	String tipTitle = "操作";
	private TextView title = null;
	private Button ok = null;
	private Button cancel = null;
	private EditText deviceName = null;
	private String sDeviceName = "";
	private EditText road001 = null;
	private EditText road002 = null;
	private LinearLayout loopLayout = null;
	private CustomerProgressDialog cpd = null;
	/**
	 * The device being edited. Its name and region are changed locally in the Save handler, before
	 * the server update runs, and put back if the update fails.
	 */
	private Device device;
	private CallSceneDialogListener listener;
	// 绑定支持可变数组的容器类
	ArrayList<HashMap<String, Object>> list;
	private Spinner spinner;
	private TextView roadLayout;

	public DeviceEditDialog(Activity context, String sDeviceName, Device device,
			CallSceneDialogListener listener) {
		super(context, R.style.tipdialog);
		this.context = context;
		this.sDeviceName = sDeviceName;
		this.device = device;
		this.listener = listener;
	}

	@SuppressLint("ResourceAsColor")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.device_edit);
		title = (TextView) findViewById(R.id.title);
		title.setText(tipTitle);
		cancel = (Button) findViewById(R.id.cancelbut);
		cancel.setText("取消");
		ok = (Button) findViewById(R.id.okbut);
		ok.setText("保存");
		deviceName = (EditText) findViewById(R.id.device_name);
		deviceName.setText(sDeviceName);
		roadLayout = (TextView) findViewById(R.id.road_layout);
		loopLayout = (LinearLayout) findViewById(R.id.loop_layout);
		// The same list gives the spinner its labels and the Save handler its id lookup, so
		// spinner position i stands for regionList.get(i).
		final List<Region> regionList = ((DraviTiaApp) context.getApplication())
				.getSystemSettingRelated().getRegionList();
		cancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				dismiss();
			}
		});
		ok.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				String sdeviceName = deviceName.getEditableText().toString();
				// An empty name is rejected with a toast, and nothing is sent or changed.
				if (sdeviceName == null || sdeviceName.equals("")) {
					Toast.makeText(context, "请输入设备名称!", Toast.LENGTH_SHORT).show();
				} else {
					JSONObject jsonObject = new JSONObject();
					try {
						// The task must be built before any setter below runs. Its field
						// initializers copy the device's current name, region and region name.
						// Built later, it would restore the edited values on failure.
						UpdateDeviceProfileTask task = new UpdateDeviceProfileTask();
						jsonObject.put("id", device.getId());
						try {
							// The name is sent URL-encoded as UTF-8, so a space becomes "+", while
							// the device keeps the raw text set below.
							jsonObject.put("name",
									URLEncoder.encode(sdeviceName, "UTF-8"));
						} catch (UnsupportedEncodingException e) {
							e.printStackTrace();
						}
						if (regionList.size() > 0) {
							// For example, with regions whose ids are 5 and 9 and position 1
							// selected, "region" is sent as 9. The device then gets region 9 and
							// that region's name.
							int regionId = spinner.getSelectedItemPosition() != -1 ? regionList
									.get(spinner.getSelectedItemPosition()).getId()
									: (-1);
							jsonObject.put("region", regionId);
							device.setRegion(regionList.get(
									spinner.getSelectedItemPosition()).getId());
							device.setRegionName(regionList.get(
									spinner.getSelectedItemPosition()).getName());
						} else {
							// With no regions, -1 is sent, and the device gets region -1 and the
							// fixed label set here.
							jsonObject.put("region", -1);
							device.setRegion(-1);
							device.setRegionName("未分配");
						}
						device.setName(sdeviceName);
						// The task runs asynchronously; onPostExecute reports the update's result
						// and closes the dialog only when it succeeded.
						task.execute(jsonObject);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		});
		String[] locations = new String[regionList.size()];
		for (int i = 0; i < regionList.size(); i++) {
			Region r = regionList.get(i);
			locations[i] = r.getName();
		}
		spinner = (Spinner) findViewById(R.id.area_name);
		ArrayAdapter<String> areaNameAdapter = new ArrayAdapter<String>(
				context, R.layout.spinner_textview, locations);
		areaNameAdapter
				.setDropDownViewResource(R.layout.spinner_dropdown_textview);

		spinner.setAdapter(areaNameAdapter);
		// The spinner starts on the row whose region id equals the device's region. If none
		// matches, it stays on its default first row.
		for (int i = 0; i < locations.length; i++) {
			if (device.getRegion() == regionList.get(i).getId()) {
				spinner.setSelection(i, true);
				break;
			}
		}

	}

	/**
	 * Returns the DAO result. Only a success hands the edited device to the listener; a failure
	 * puts back the name and region that the device had when the task was made.
	 */
	class UpdateDeviceProfileTask extends AsyncTask {
		private final String name = device.getName(), regionName = device.getRegionName();
		private final int region = device.getRegion();

		@Override
		protected Object doInBackground(Object... params) {
			return new DeviceDaoImpl().UpdateDeviceProfile(
					(DraviTiaApp) context.getApplication(), (JSONObject) params[0]);
		}

		@Override
		protected void onPostExecute(Object result) {
			super.onPostExecute(result);
			// cpd is dismissed before the result is checked, so the progress dialog closes on both
			// success and failure.
			if (cpd != null) {
				cpd.dismiss();
			}
			// On failure the edit dialog stays open with the user's text still in its fields, so
			// Save can be tapped again.
			if (!(Boolean) result) {
				device.setName(name);
				device.setRegion(region);
				device.setRegionName(regionName);
				Toast.makeText(context, "保存失败", Toast.LENGTH_SHORT).show();
				return;
			}
			Toast.makeText(context, "保存成功", Toast.LENGTH_SHORT).show();
			dismiss();
			if (listener != null) {
				listener.updateDevice(device);
			}
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// One progress dialog is created per edit dialog and shown again on each save.
			if (cpd == null) {
				cpd = new CustomerProgressDialog(context, "正在修改设备信息...");
			}
			cpd.show();
		}

	}
}
