/*
 * Shows the user's devices, read from the application's system settings, in a ListView, or an
 * empty-state text when the list is empty. A row tap opens a dedicated activity for three reserved
 * ids or a view dialog otherwise, and a long tap opens an operate dialog that can replace or
 * delete the device. Tapping a row's icon toggles the device through one of three background tasks
 * (status update, arm/disarm, key press); each writes into the shared Device object and may send a
 * local "device.STATUS_CHANGE" broadcast. A receiver for "fast.STATUS_CHANGE" reloads the list; it
 * is registered in onCreateView and unregistered in onDetach, which also nulls the fields the
 * adapter and listeners read.
 */
package com.dravitia.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.example.netsdkdemo.DemoMainActivity;
import com.dravitia.R;
import com.dravitia.DraviTiaApp;
import com.dravitia.dao.IDevicesDao;
import com.dravitia.dao.impl.DeviceDaoImpl;
import com.dravitia.dialog.CallSceneDialogListener;
import com.dravitia.dialog.CustomerProgressDialog;
import com.dravitia.dialog.DeviceOperateDialog;
import com.dravitia.dialog.DeviceViewDialog;
import com.dravitia.model.Device;
import com.dravitia.utils.DataUtils;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DeviceControllerAllFragment extends BaseFragment{

    private ListView listView = null;
    /**
     * The hosting activity, captured in onCreateView; dialogs, toasts, broadcasts and the tasks
     * all use it, and onDetach sets it back to null.
     */
    private Activity context = null;
    private MyAdapter myadapter = null;
    private TextView noDevice = null;
    private IDevicesDao devicesDao;



    /**
     * The list returned by the app's getUserDevices; ListView positions index it directly, and the
     * dialog callbacks change it in place before writing it back to the settings.
     */
    private List<Device> mData;
    /**
     * Reloads the list from the app and redraws; it calls getActivity(), so it must be
     * unregistered in onDetach before the fragment loses its activity. The fragment's own sends
     * use the "device" action, which this filter does not match.
     */
    BroadcastReceiver mDeviceStatusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context receiverContext, Intent intent) {
            mData = getData((DraviTiaApp) getActivity().getApplication());
            myadapter.notifyDataSetChanged();
        }
    };
    private CustomerProgressDialog cpd = null;

    @Override
    public void onDetach() {
        // Unregistering first stops a later broadcast from reaching onReceive after getActivity()
        // has become null.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(
                mDeviceStatusReceiver);
        // The tasks check myadapter for null before redrawing, so a task that finishes after this
        // point skips the redraw.
        listView = null;
        mData = null;
        context = null;
        myadapter = null;
        noDevice = null;
        devicesDao = null;
        super.onDetach();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        context = getActivity();
        // The tasks copy context and devicesDao when they are constructed, so both must be set
        // before any icon can be tapped.
        devicesDao = new DeviceDaoImpl();
        View rootView = inflater.inflate(R.layout.device_controller_fun, container, false);
        // Loaded before the adapter is attached, because getCount reads mData.size().
        mData = getData((DraviTiaApp) getActivity().getApplication());
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(
                mDeviceStatusReceiver,new IntentFilter("com.smartphone.fast.STATUS_CHANGE"));
        listView = (ListView) rootView.findViewById(R.id.listview);
        listView.setItemsCanFocus(false);
        myadapter = new MyAdapter(getActivity());
        listView.setAdapter(myadapter);
        noDevice = (TextView) rootView.findViewById(R.id.no_device);
        // The empty or non-empty choice is made only here; the receiver and dialogs redraw rows
        // but do not switch these visibilities, so they stay as set until the view is created
        // again.
        if (mData.size() == 0) {
            listView.setVisibility(ListView.GONE);
            noDevice.setVisibility(TextView.VISIBLE);
        } else {
            listView.setVisibility(ListView.VISIBLE);
            noDevice.setVisibility(TextView.GONE);
        }
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, final int position, long rowId) {
                // Ids 1000001, 1000002 and 1000003 each open their own activity; any other id
                // opens a DeviceViewDialog on that device.
                Device d = mData.get(position);
                if(d.getId()==1000001){
                    Intent it = new Intent(getActivity(), DemoMainActivity.class);
                    getActivity().startActivity(it);
                }else if(d.getId()==1000002){
                    Intent it = new Intent(getActivity(), PMIActivity.class);
                    getActivity().startActivity(it);
                }else if(d.getId()==1000003){
                    Intent it = new Intent(getActivity(), InfraredModelUserActivity.class);
                    getActivity().startActivity(it);
                }else{
                    // The listener captures the final position of the tapped row, so updateDevice
                    // writes back to that index even if the list has changed since.
                    new DeviceViewDialog(context, mData.get(position), new CallSceneDialogListener() {
                        @Override
                        public void executeSystem(int id) {
                        }
                        @Override
                        public void updateDevice(Device device) {
                            // Removing and then inserting at the same index swaps the entry and
                            // keeps the list's order and size; the whole list is then stored in
                            // the settings, the rows are redrawn and the status broadcast is sent.
                            mData.remove(position);
                            mData.add(position,device);
                            ((DraviTiaApp) context.getApplication()).getSystemSettingRelated().setUserDevices(mData);
                            myadapter.notifyDataSetChanged();
                            LocalBroadcastManager.getInstance(context).sendBroadcast(
                                    new Intent().setAction("com.smartphone.device.STATUS_CHANGE"));
                        }

                        @Override
                        public void deleteUserDeviceAfter(Device device) {
                        }
                    }).show();
                }
            }
        });

        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long rowId) {
                // Long taps on the three reserved ids open nothing, yet the method still returns
                // true.
                Device d = mData.get(position);
                if (d.getId() != 1000001 && d.getId() != 1000002 && d.getId() != 1000003) {
                    String deviceName = (mData.get(position)).getName();
                    new DeviceOperateDialog(context, deviceName, mData.get(position), new CallSceneDialogListener() {
                        @Override
                        public void executeSystem(int id) {
                        }
                        @Override
                        public void updateDevice(Device device) {
                            mData.remove(position);
                            mData.add(position, device);
                            ((DraviTiaApp) context.getApplication()).getSystemSettingRelated().setUserDevices(mData);
                            myadapter.notifyDataSetChanged();
                            LocalBroadcastManager.getInstance(context).sendBroadcast(
                                    new Intent().setAction("com.smartphone.device.STATUS_CHANGE"));
                        }
                        @Override
                        public void deleteUserDeviceAfter(Device device) {
                            // Drops the row from mData, then removes only the first entry in the
                            // app's list whose id matches; a null app list skips the loop.
                            mData.remove(position);
                            List<Device> devices = ((DraviTiaApp) context.getApplication()).getSystemSettingRelated().getUserDevices();
                            for (int i = 0; devices != null && i < devices.size(); i++) {
                                if (device.getId() == devices.get(i).getId()) {
                                    devices.remove(i);
                                    break;
                                }
                            }
                            myadapter.notifyDataSetChanged();
                            LocalBroadcastManager.getInstance(context).sendBroadcast(
                                    new Intent().setAction("com.smartphone.device.STATUS_CHANGE"));
                        }
                    }).show();
                }
                // Returning true consumes the long press, so no ordinary item click follows it.
                return true;
            }
        });

        return rootView;
    }

    /**
     * Sends a JSON object of the form {id, key} through the DAO's keyPress. The click handler has
     * already changed the loads, label and icon before running it, so on success this only
     * broadcasts the status change.
     */
    class keyPressTask extends AsyncTask<Object, Integer, Object> {
        // The task keeps the activity and DAO it was made with, as onDetach drops the fragment's.
        private Activity context = DeviceControllerAllFragment.this.context;
        private IDevicesDao devicesDao = DeviceControllerAllFragment.this.devicesDao;
        @Override
        protected Object doInBackground(Object... objects) {
            return devicesDao.keyPress((DraviTiaApp)context.getApplication(), (JSONObject) objects[0]);
        }

        @Override
        protected void onPostExecute(Object o) {
            super.onPostExecute(o);
            // The DAO result is unboxed here, so keyPress must return a non-null Boolean.
            if ((Boolean) o) {
                LocalBroadcastManager.getInstance(context).sendBroadcast(
                        new Intent().setAction("com.smartphone.device.STATUS_CHANGE"));
            }
        }
    }

    /**
     * Sends a JSON object of the form {id, type, load, status} through UpdateDeviceStatus and, on
     * success, writes the sent status back into the tapped Device's labels and loads.
     */
    class UpdateDeviceStatusTask extends AsyncTask<Object, Integer, Object> {
        private JSONObject jsonObject;
        private Device device;
        // The task keeps the activity and DAO it was made with, as onDetach drops the fragment's.
        private Activity context = DeviceControllerAllFragment.this.context;
        private IDevicesDao devicesDao = DeviceControllerAllFragment.this.devicesDao;
        @Override
        protected Object doInBackground(Object... objects) {
            // Kept in fields because onPostExecute needs the sent status and the device once the
            // call has finished.
            this.jsonObject = (JSONObject) objects[0];
            this.device = (Device) objects[1];
            return devicesDao.UpdateDeviceStatus((DraviTiaApp)context.getApplication(), (JSONObject)objects[0]);
        }

        @Override
        protected void onPostExecute(Object o) {
            super.onPostExecute(o);
            if ((Boolean) o) {
                // device is the one whose icon was tapped, whatever mData holds when the task ends.
                if (device != null) {
                    // optInt yields 0 if "status" is missing, which the branches below then treat
                    // as off.
                    int loadStatus = jsonObject.optInt("status");
                    if (DataUtils.changeLightMap.containsKey(device.getType())) {
                        // Dimmable types get a single percentage label; status 100 gives {"100%"}.
                        String loadStatusName[] = {loadStatus + "%"};
                        device.setStatusName(loadStatusName);
                    } else {
                        // Every load is set to the sent status, with the off label for 0 and the
                        // on label otherwise; loads {1,0} with status 0 become {0,0} labelled
                        // {"关","关"}. A device with no loads keeps its labels but still triggers
                        // the broadcast.
                        int[] status = device.getLoadStatus();
                        if (status != null && status.length > 0) {
                            String[] sname = new String[status.length];
                            for (int j = 0; j < status.length; j++) {
                                if (loadStatus == 0) {
                                    sname[j] = "关";
                                } else {
                                    sname[j] = "开";
                                }
                                status[j] = loadStatus;
                            }
                            device.setStatusName(sname);
                            device.setLoadStatus(status);
                        }
                    }
                    LocalBroadcastManager.getInstance(context).sendBroadcast(
                            new Intent().setAction("com.smartphone.device.STATUS_CHANGE"));
                }
            }
            // This runs whether the update worked or not, so the row is always redrawn from the
            // device data, unless the fragment has left its activity.
            if (myadapter != null) myadapter.notifyDataSetChanged();
        }
    }

    /**
     * "close" highlights the close image on btn1 and greys the open image on btn2; any other
     * string does the reverse. s must not be null, as equals is called on it.
     */
    public void btnStatus(ImageButton btn1, ImageButton btn2, String s) {
        if (s.equals("close")) {
            btn1.setImageResource(R.drawable.common_close_sel);
            btn2.setImageResource(R.drawable.common_open_unsel);
        } else {
            btn1.setImageResource(R.drawable.common_close_unsel);
            btn2.setImageResource(R.drawable.common_open_sel);
        }
    }

    /**
     * The same task handles both directions: arm=true calls arm, and false calls disArm. On
     * success the armed flag and label of the device it was given are updated.
     */
    class DeviceArmTask extends AsyncTask<Object, Integer, Boolean> {
        /**
         * Fixed at construction, so one task instance performs only one direction.
         */
        private boolean arm;
        public DeviceArmTask(boolean arm) {
            this.arm = arm;
        }
        private JSONObject jsonObject;
        private Device device;
        // The task keeps the activity and DAO it was made with, as onDetach drops the fragment's.
        private Activity context = DeviceControllerAllFragment.this.context;
        private IDevicesDao devicesDao = DeviceControllerAllFragment.this.devicesDao;
        @Override
        protected Boolean doInBackground(Object... objects) {
            // Both arguments are stored for onPostExecute; objects[0] is the {"ids":[id]} object
            // and objects[1] is the tapped Device.
            jsonObject = (JSONObject) objects[0];
            device = (Device) objects[1];
            return arm ?
                    devicesDao.arm((DraviTiaApp)context.getApplication(), jsonObject) :
                    devicesDao.disArm((DraviTiaApp)context.getApplication(), jsonObject);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(Boolean o) {
            super.onPostExecute(o);
            // The Boolean is unboxed, so a null result from arm or disArm would throw here.
            if (o) {
                if (device != null) {
                    if (arm) {
                        device.setArmed(1);
                        device.setStatusName(new String[]{"布防"});
                    } else {
                        device.setArmed(0);
                        device.setStatusName(new String[]{"撤防"});
                    }
                }
                // Sent on any success, even when no device was passed.
                LocalBroadcastManager.getInstance(context).sendBroadcast(
                        new Intent().setAction("com.smartphone.device.STATUS_CHANGE"));
            }
            if (myadapter != null) myadapter.notifyDataSetChanged();
        }
    }

    /**
     * Builds one row per device in mData. getItem and getItemId both return the position, so
     * callers go to mData for the Device itself.
     */
    public class MyAdapter extends BaseAdapter {
        private LayoutInflater mInflater;

        @Override
        public int getCount() {
            // Reads mData each time, so notifyDataSetChanged picks up entries that the callbacks
            // replaced or removed.
            return mData.size();
        }

        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        public MyAdapter(Context context) {
            this.mInflater = LayoutInflater.from(context);
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // These values are captured as finals for the icon's click listener; they stay as they
            // were at draw time until the next notifyDataSetChanged rebuilds the row.
            final int closeImg = mData.get(position).getCloseIcon();
            final int openImg = mData.get(position).getOpenIcon();
            final int id = mData.get(position).getId();
            final int type = mData.get(position).getType();
            final int status = mData.get(position).getStatus();
            final int armed = mData.get(position).getArmed();
            // A new row is inflated on every call and convertView is not reused, so no listener or
            // tag from an earlier row carries over.
            convertView = mInflater.inflate(R.layout.fun_listitem2, null);
            RelativeLayout layout = (RelativeLayout) convertView
                    .findViewById(R.id.layout);
            final ImageView iconIv = (ImageView) convertView
                    .findViewById(R.id.img_icon);
            TextView deviceTv = (TextView) convertView.findViewById(R.id.area);
            deviceTv.setText(mData.get(position).getName());
            final TextView statusTv = (TextView) convertView.findViewById(R.id.function);
            // The device's own array, not a copy made here; writes to it in the click handler
            // change the Device directly.
            final int[] loadStatus = mData.get(position).getLoadStatus();
            boolean open = false;
            // Devices with loads show every status name joined with a space after each one, for
            // example {"A","B"} gives "A B ". The icon shows open if any load is above 0.
            if (loadStatus != null && loadStatus.length > 0) {
                String[] statusName = mData.get(position).getStatusName();
                String statusText = "";
                int j;
                // When loads exist, statusName is assumed to be non-null.
                for (j = 0; j < statusName.length; j++) {
                    statusText += statusName[j] + " ";
                }
                for (j = 0; j < loadStatus.length; j++) {
                    if (loadStatus[j] > 0) {
                        open = true;
                        break;
                    }
                }
                statusTv.setText(statusText);
            } else {
                // Without loads, environment and security types show a label: id 1000001 shows
                // "正常" with the open icon, an armed device shows "布防" and is open only when status
                // is 1, and a disarmed one shows "撤防" with the close icon. Other types get empty
                // text and the close icon.
                if (DataUtils.envControllerMap.containsKey(type) ||
                        DataUtils.securityControllerMap.containsKey(type)) {
                    if(id == 1000001){
                        open = true;
                        statusTv.setText("正常");
                    }else {
                        if (armed == 1) {
                            statusTv.setText("布防");
                            if (status == 1) {
                                open = true;
                            } else
                                open = false;
                        } else {
                            open = false;
                            statusTv.setText("撤防");
                        }
                    }
                } else {
                    statusTv.setText("");
                }
            }
            if (open) {
                iconIv.setImageResource(openImg);
                // The tag records which icon is shown as "image-id", so openImg 7 and id 42 give
                // "7-42"; the click handler reads the part before the dash to pick the direction.
                iconIv.setTag(openImg+"-"+id);
            } else {
                iconIv.setImageResource(closeImg);
                iconIv.setTag(closeImg+"-"+id);
            }
            final TextView locationTv = (TextView) convertView.findViewById(R.id.location);
            // The row's location text is the name of the region that DataUtils looks up from the
            // device's region value.
            locationTv.setText(DataUtils.getRegion(mData.get(position)
                    .getRegion(), (DraviTiaApp) context.getApplication()).getName());
            iconIv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Icon taps on the three reserved ids do nothing.
                    if(id==1000001||id==1000002||id==1000003){
                        return;
                    }
                    // A first tag part equal to openImg means the row is currently shown open, so
                    // this branch turns the device off; otherwise the else branch turns it on.
                    if (view.getTag().toString().split("-")[0].equals(String.valueOf(openImg))) {
                        // The tag flips before the request is sent, so a second tap goes the other
                        // way even before the task has finished.
                        iconIv.setTag(closeImg+"-"+id);
                        if (DataUtils.changeLightMap.containsKey(type)) {
                            // Dimmable off: the row shows "0%", the first load becomes 0, and
                            // "load" is 1 only for a single-load device; one load gives {load:1,
                            // status:0}.
                            statusTv.setText("0%");
                            loadStatus[0] = 0;
                            JSONObject jo = new JSONObject();
                            try {
                                jo.put("id", id);
                                jo.put("type", type);
                                jo.put("load", loadStatus != null && loadStatus.length != 1 ? 0 : 1);
                                jo.put("status",  loadStatus != null ? loadStatus[0] : 0);
                                new UpdateDeviceStatusTask().execute(jo, mData.get(position));
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        } else {
                            String tempStatus = "";
                            if (DataUtils.envControllerMap.containsKey(type) ||
                                    DataUtils.securityControllerMap.containsKey(type)) {
                                if(type == 12)     // type 12 cannot be armed or disarmed
                                {
                                    tempStatus= statusTv.getText().toString();
                                    Toast.makeText(context, "此设备不能调节", Toast.LENGTH_SHORT).show();
                                }else {
                                    // Uses the armed value captured at draw time: an armed device
                                    // is disarmed and any other is armed.
                                    if(armed == 1){
                                        JSONObject jo = new JSONObject();
                                        JSONArray array = new JSONArray();
                                        try {
                                            array.put(id);
                                            jo.put("ids", array);
                                            new DeviceArmTask(false).execute(jo, mData.get(position));
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                    } else{
                                        // When status is 1, the open icon is shown before arming
                                        // starts.
                                        if(status == 1) {
                                            iconIv.setImageResource(openImg);
                                            iconIv.setTag(openImg+"-"+id);
                                        }
                                        JSONObject jo = new JSONObject();
                                        JSONArray array = new JSONArray();
                                        try {
                                            array.put(id);
                                            jo.put("ids", array);
                                            new DeviceArmTask(true).execute(jo, mData.get(position));
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }


                                    }

                                }

                            } else {
                                // Every load is set to 0, the text becomes one off label per load
                                // joined by two spaces, and the key sent is the load count plus
                                // one, so 3 loads give key 4.
                                if (loadStatus != null && loadStatus.length > 0) {
                                    for (int j = 0; loadStatus != null&&j < loadStatus.length; j++) {
                                        tempStatus += "关  ";
                                        loadStatus[j] = 0;
                                    }
                                    statusTv.setText(tempStatus);
                                    iconIv.setImageResource(closeImg);
                                    JSONObject jo = new JSONObject();
                                    try {
                                        jo.put("id", id);
                                        jo.put("key", loadStatus.length+1);
                                        new keyPressTask().execute(jo);
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                } else {
                                    // A type that is neither dimmable, environment nor security
                                    // and has no loads cannot be toggled, so only a toast is
                                    // shown.
                                    Toast.makeText(context, "此设备不能调节", Toast.LENGTH_SHORT).show();
                                }
                            }
                        }
                    } else {
                        iconIv.setTag(openImg+"-"+id);
                        if (DataUtils.changeLightMap.containsKey(type)) {
                            // Dimmable on: the row shows "100%", the first load becomes 100, and
                            // that value is sent as status.
                            statusTv.setText("100%");
                            loadStatus[0] = 100;
                            JSONObject jo = new JSONObject();
                            try {
                                jo.put("id", id);
                                jo.put("type", type);
                                // "load" is 1 for a null or single-entry array and 0 otherwise;
                                // two loads give load 0.
                                if (loadStatus == null) {
                                    jo.put("load", 1);
                                } else if (loadStatus.length == 1) {
                                    jo.put("load", 1);
                                } else {
                                    jo.put("load", 0);
                                }
                                jo.put("status",  loadStatus != null ? loadStatus[0] : 1);
                                new UpdateDeviceStatusTask().execute(jo, mData.get(position));
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        } else {
                            String tempStatus = "";
                            if (DataUtils.envControllerMap.containsKey(type) ||
                                    DataUtils.securityControllerMap.containsKey(type)) {
                                if(type == 12)     // type 12 cannot be armed or disarmed
                                {
                                    tempStatus= statusTv.getText().toString();
                                    Toast.makeText(context, "此设备不能调节", Toast.LENGTH_SHORT).show();
                                }else {
                                    if(armed == 1){  //已经设防
                                        // The icon is set open before the disarm request is sent.
                                        iconIv.setImageResource(openImg);
                                        iconIv.setTag(openImg+"-"+id);
                                        JSONObject jo = new JSONObject();
                                        JSONArray array = new JSONArray();
                                        try {
                                            array.put(id);
                                            jo.put("ids", array);
                                            new DeviceArmTask(false).execute(jo, mData.get(position));
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }

                                    } else{
                                        JSONObject jo = new JSONObject();
                                        JSONArray array = new JSONArray();
                                        try {
                                            array.put(id);
                                            jo.put("ids", array);
                                            new DeviceArmTask(true).execute(jo, mData.get(position));
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                    }

                                }
                            } else {

                                // Mirrors the off path, with every load set to 1 and on labels;
                                // the key is also the load count plus one, so on and off send the
                                // same key for a given device.
                                if (loadStatus != null && loadStatus.length > 0) {
                                    for (int j = 0; loadStatus != null&&j < loadStatus.length; j++) {
                                        tempStatus += "开  ";
                                        loadStatus[j] = 1;
                                    }
                                    statusTv.setText(tempStatus);
                                    iconIv.setImageResource(openImg);
                                    JSONObject jo = new JSONObject();
                                    try {
                                        jo.put("id", id);
                                        jo.put("key", loadStatus.length+1);
                                        new keyPressTask().execute(jo);
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                } else {
                                    Toast.makeText(context, "此设备不能调节", Toast.LENGTH_SHORT).show();
                                }
                            }
                        }
                    }
                }
            });
            return convertView;
        }
    }

    /**
     * Returns whatever list the app's settings hold, so mData and the settings can share one list
     * object.
     */
    private List<Device> getData(DraviTiaApp app) {
        return app.getSystemSettingRelated().getUserDevices();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // Runs after onCreateView, so the views are already built when initViews is called.
        super.onActivityCreated(savedInstanceState);
        initViews();
    }

    private void initViews() {
        getView();
    }

}
