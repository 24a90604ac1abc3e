/*
 * Collects a Wi-Fi device's name, connection details, login and channel count in a form and saves
 * them to the local SQLite database, either as a new row or as an update of the WifiDeviceInfo
 * passed to the constructor. A radio group switches between two connection modes, held in the
 * connection field: 2 shows IP and port, 1 shows the serial number. Pressing save runs
 * SaveWifiDeviceTask, whose onPreExecute copies the form into the s/i fields on the UI thread
 * before doInBackground writes them to the database. Its onPostExecute reports the outcome and, on
 * success, closes the form and asks the listener to refresh.
 */
package com.dravitia.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dravitia.R;
import com.dravitia.model.WifiDeviceInfo;
import com.dravitia.sqlite.DBUtils;
import com.dravitia.sqlite.DataBaseManager;
import com.dravitia.sqlite.MySQLiteOpenHelper;
import com.dravitia.utils.Constants;

public class WifiDeviceAddDialog extends Dialog {
    String tipTitle = "请填写以下信息";
    Activity context = null;
    private TextView title = null;
    private Button cancel = null;
    private Button save = null;

    private RadioButton cloudRb = null;
    private RadioButton familyRb = null;
    private RadioGroup radioGroup = null;
    private RelativeLayout serialLayout = null;
    private RelativeLayout ipLayout = null;
    private RelativeLayout portLayout = null;

    /**
     * Starts at 2 to match the IP-and-port fields made visible at the end of onCreate; edit mode
     * overwrites it with the stored value.
     */
    private int connection  = 2;

    private EditText deviceNameEt = null;
    private EditText serialNoEt = null;
    private EditText ipEt = null;
    private EditText portEt = null;
    private EditText usernameEt = null;
    private EditText passwordEt = null;
    private EditText maxChannelEt = null;

    /**
     * Snapshot of the form, written by onPreExecute on the UI thread and read by doInBackground,
     * so the background thread never touches the views.
     */
    private String sDeviceName;
    private String sSerialNo;
    private String sIp;
    private int iPort;
    private String sUsername;
    private String password = "";
    private int iMaxChannel;

    private WifiDeviceInfo deviceInfo = null;
    private CustomerProgressDialog cpd;

    private SaveFastDialogListener listener = null;

    /**
     * Pass null as deviceInfo to add a device; a non-null value makes save update that device's
     * row by its id.
     */
    public WifiDeviceAddDialog(Activity context, WifiDeviceInfo deviceInfo,SaveFastDialogListener listener) {
        super(context, R.style.tipdialog);
        this.context = context;
        this.listener = listener;
        this.deviceInfo = deviceInfo;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.wifi_device_add_dialog);

        //标题
        title = (TextView) findViewById(R.id.title);
        title.setText(tipTitle);

        //取消
        cancel = (Button) findViewById(R.id.cancelbut);
        cancel.setText("取消");

        //保存
        save = (Button) findViewById(R.id.savebut);
        save.setText("保存");

        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                dismiss();
            }
        });

        // Each tap starts a new task; the form stays open until a save succeeds.
        save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                new SaveWifiDeviceTask().execute("");
            }
        });

        //额外信息
        serialLayout = (RelativeLayout) findViewById(R.id.serial_no_layout);
        ipLayout = (RelativeLayout) findViewById(R.id.ip_layout);
        portLayout = (RelativeLayout) findViewById(R.id.port_layout);

        //登录方式
        cloudRb = (RadioButton) findViewById(R.id.cloud_login);
        familyRb = (RadioButton) findViewById(R.id.family_login);
        radioGroup = (RadioGroup) findViewById(R.id.connection_model);
        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // The first child of the group is the IP-and-port choice (mode 2); any other
                // checked id selects serial-number mode (1).
                if (radioGroup.getChildAt(0).getId() == checkedId) {
                    familyRb.setButtonDrawable(R.drawable.radio_select);
                    cloudRb.setButtonDrawable(R.drawable.radio_unselect);
                    connection = 2;
                    serialLayout.setVisibility(View.GONE);
                    ipLayout.setVisibility(View.VISIBLE);
                    portLayout.setVisibility(View.VISIBLE);
                } else {
                    familyRb.setButtonDrawable(R.drawable.radio_unselect);
                    cloudRb.setButtonDrawable(R.drawable.radio_select);
                    connection = 1;
                    serialLayout.setVisibility(View.VISIBLE);
                    ipLayout.setVisibility(View.GONE);
                    portLayout.setVisibility(View.GONE);
                }
            }
        });

        // Initial layout for mode 2, set directly because no check change has fired yet.
        serialLayout.setVisibility(View.GONE);
        ipLayout.setVisibility(View.VISIBLE);
        portLayout.setVisibility(View.VISIBLE);

        deviceNameEt = (EditText) findViewById(R.id.device_name_edit);
        serialNoEt = (EditText) findViewById(R.id.serial_no_edit);
        ipEt = (EditText) findViewById(R.id.ip_edit);
        portEt = (EditText) findViewById(R.id.port_edit);
        usernameEt = (EditText) findViewById(R.id.username_edit);
        passwordEt = (EditText) findViewById(R.id.password_edit);
        maxChannelEt = (EditText) findViewById(R.id.max_channel_edit);

        // Only the field that fits the stored connection mode is filled in; the other one stays
        // empty. Serial-number mode checks its radio, whose listener shows the serial field.
        if (deviceInfo != null) {
            deviceNameEt.setText(deviceInfo.getDeviceName());
            connection = deviceInfo.getConnection();
            if (connection == 1) {
                cloudRb.setChecked(true);
                serialNoEt.setText(deviceInfo.getSerialNo());
            } else {
                ipEt.setText(deviceInfo.getIp());
                portEt.setText(String.valueOf(deviceInfo.getPort()));
            }
            usernameEt.setText(deviceInfo.getUserName());
            passwordEt.setText(deviceInfo.getPassword());
            maxChannelEt.setText(String.valueOf(deviceInfo.getMaxChannel()));
        }
    }

    /**
     * Result codes: 1 saved, 0 name already taken (new devices only), -1 a port or channel count
     * that is not a number, or any exception. The raw AsyncTask type is why the result is cast
     * later.
     */
    public class SaveWifiDeviceTask extends AsyncTask {

        @Override
        protected Object doInBackground(Object... arg0) {
            DataBaseManager dbm = null;
            try {
                // Runs before the database is opened, so a rejected number leaves the database
                // untouched. For example a typed port of "-5" parses to -5 and lands here.
                if (iPort < 0 || iMaxChannel < 0) {
                    return -1;
                }
                MySQLiteOpenHelper helper = MySQLiteOpenHelper.getInstance(context, Constants.DB_VERSION);
                dbm = DataBaseManager.getInstance(helper);
                SQLiteDatabase db = dbm.openDatabase();


                // Only new devices are checked for a duplicate name; an update may keep or change
                // the name without that check.
                if (deviceInfo == null) {
                    // Treated as absent when this returns 0; any other value stops the insert with
                    // result 0.
                    int id = DBUtils.wifiDeviceNameExists(db, sDeviceName);
                    if (id == 0) {
                        DBUtils.insertWifiDeviceInfo(db, sDeviceName, connection, sSerialNo, sIp, iPort, sUsername, password, iMaxChannel, 1);
                    } else {
                        return 0;
                    }
                } else {
                    DBUtils.updateWifiDeviceInfo(db, deviceInfo.getDeviceId(), sDeviceName, connection, sSerialNo, sIp, iPort, sUsername, password, iMaxChannel, 1);
                }
            } catch (Exception e) {
                // Also covers a failure in getInstance, before dbm is set, which is why the
                // finally block checks dbm for null.
                return -1;
            } finally {
                if (dbm != null)
                    dbm.closeDatabase();
            }

            // Reached only when neither check nor exception returned earlier; the finally block
            // has already closed the database by then.
            return 1;
        }

        @Override
        protected void onPostExecute(Object result) {
            super.onPostExecute(result);
            // Unboxes the Integer returned by doInBackground; each path there returns an int
            // literal, so the cast holds.
            int flag = (int) result;
            if (flag == -1) {
                Toast.makeText(context, "保存失败，请重试!", 2000).show();
            } else if (flag == 1) {
                Toast.makeText(context, "保存成功！", 2000).show();
                // Only success closes the form and refreshes the listener's view; a name clash or
                // failure leaves the typed values in place for another try.
                WifiDeviceAddDialog.this.dismiss();
                listener.refreshDesktop();
            } else if (flag == 0) {
                Toast.makeText(context, "设备名称已经存在，请重新填写！", 2000).show();
            }
            // Closes the progress dialog on every outcome, after the toast.
            WifiDeviceAddDialog.this.cpd.dismiss();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            WifiDeviceAddDialog.this.cpd = new CustomerProgressDialog(context, "设备信息保存中...");
            WifiDeviceAddDialog.this.cpd.show();
            // Both the serial number and the IP are read whatever the mode, so text in a hidden
            // field is saved as well.
            sDeviceName = deviceNameEt.getEditableText().toString();
            sSerialNo = serialNoEt.getEditableText().toString();
            sIp = ipEt.getEditableText().toString();
            String tempiPort = portEt.getEditableText().toString();
            // An empty port field falls back to 34567; a number too large for int, such as
            // "99999999999", throws and ends as -1.
            if(tempiPort != null && !tempiPort.equals("")) {
                try {
                    iPort = Integer.parseInt(tempiPort);
                } catch (NumberFormatException e) {
                    // Not a number that fits: -1 makes the save fail and keeps the form open.
                    iPort = -1;
                }
            } else {
                iPort = 34567;
            }
            sUsername = usernameEt.getEditableText().toString();
            password = passwordEt.getEditableText().toString();
            String tempiMaxChannel = maxChannelEt.getEditableText().toString();
            // Same rules as the port: empty gives 4, unparseable gives -1 and a failed save.
            if(tempiMaxChannel != null && !tempiMaxChannel.equals("")) {
                try {
                    iMaxChannel = Integer.parseInt(tempiMaxChannel);
                } catch (NumberFormatException e) {
                    iMaxChannel = -1;
                }
            } else {
                iMaxChannel = 4;
            }
        }
    }
}
