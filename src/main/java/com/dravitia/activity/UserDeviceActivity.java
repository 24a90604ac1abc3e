/*
 * Lists the application's user devices with a checkbox on each row, lets the user toggle a
 * selection, and deletes the selected devices after a confirmation. mData holds a copy of the
 * application's user-device list, and checkedDevices holds the selected device ids, not row
 * positions. Both are shared by the adapter, the item click listener, the Handler and the delete
 * task. A pull-to-refresh waits two seconds, then reloads mData and clears the selection. A delete
 * sends the ids as a JSON array and, on success, removes them from the application's store before
 * mData is reloaded.
 */
package com.dravitia.activity;

import android.content.Context;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dravitia.R;
import com.dravitia.DraviTiaApp;
import com.dravitia.dao.IDevicesDao;
import com.dravitia.dao.impl.DeviceDaoImpl;
import com.dravitia.dialog.ConfirmDialog;
import com.dravitia.dialog.CustomerProgressDialog;
import com.dravitia.model.Device;
import com.dravitia.utils.ActivityUtils;
import com.dravitia.utils.DataUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import me.maxwin.view.XListView;

import org.json.JSONArray;
import org.json.JSONObject;

public class UserDeviceActivity extends FragmentActivity implements View.OnClickListener,XListView.IXListViewListener {
    /**
     * Shown when mData is empty and hidden otherwise. It is updated after the first load, after
     * each refresh and after each delete attempt.
     */
    private LinearLayout noLayout;

    /**
     * Reads the outer mData and checkedDevices directly, so every change to either list needs a
     * notifyDataSetChanged. getItem returns null, which is why the click listener indexes mData
     * itself.
     */
    public class MyAdapter extends BaseAdapter {
        private LayoutInflater mInflater;

        @Override
        public int getCount() {
            return mData.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        public MyAdapter(Context ctx) {
            mInflater = LayoutInflater.from(ctx);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // The recycled view is discarded and each row is inflated fresh, so no checkbox or
            // icon state carries over from another row.
            convertView = null;
            int closeIcon = mData.get(position).getCloseIcon();
            int openIcon = mData.get(position).getOpenIcon();
                convertView = mInflater.inflate(R.layout.device_searching_item, null);
                ImageView deviceIcon = (ImageView) convertView.findViewById(R.id.image);
                TextView deviceTitle = (TextView) convertView.findViewById(R.id.title);
                TextView device_status = (TextView) convertView.findViewById(R.id.status);
                CheckBox cb = (CheckBox) convertView.findViewById(R.id.cb);
                deviceTitle.setText(mData.get(position).getName());
                String statusDescription = "";
                boolean isOpen = false;
                int type = mData.get(position).getType();

            // A non-empty load-status array takes priority over the armed flag; types are only
            // checked against the armed maps when that array is null or empty.
            int[] tempArr = mData.get(position).getLoadStatus();
            if(tempArr != null && tempArr.length > 0 ) {

                    // A dimmer shows its first load value as a percentage, so 75 becomes "75%".
                    // isOpen stays false here, so dimmers always get the closed icon.
                    if (DataUtils.changeLightMap.containsKey(type)) {//调光灯
                        statusDescription = tempArr[0] + "%";
                        device_status.setText(statusDescription);
                    }else {

                        // The status names are joined with a trailing space each, so ["A","B"]
                        // gives "A B ". The row counts as open if any load value equals 1.
                        String[] statusName = mData.get(position).getStatusName();
                        for (int i = 0; i < statusName.length; i++) {
                            statusDescription += statusName[i] + " ";
                        }

                        for (int i = 0; i < tempArr.length; i++) {
                            if (tempArr[i] == 1) {
                                isOpen = true;
                                break;
                            }
                        }
                        device_status.setText(statusDescription);
                    }
            } else {
                // The environment and security branches behave the same way: armed == 1 means
                // open. The text is the first status name if there is one, otherwise a fixed armed
                // or disarmed label.
                if(DataUtils.envControllerMap.containsKey(type)) {
                    int armed = mData.get(position).getArmed();
                    String[] tempStatusArr = mData.get(position).getStatusName();
                    if(armed == 1){
                        isOpen = true;
                        if(tempStatusArr != null && tempStatusArr.length >=1) {
                            device_status.setText(tempStatusArr[0]);
                        } else {
                            device_status.setText("布防");
                        }
                    }else{
                        isOpen = false;
                        if(tempStatusArr != null && tempStatusArr.length >=1) {
                            device_status.setText(tempStatusArr[0]);
                        } else {
                            device_status.setText("撤防");
                        }
                    }
                } else if (DataUtils.securityControllerMap.containsKey(type)){
                    int armed = mData.get(position).getArmed();
                    String[] tempStatusArr = mData.get(position).getStatusName();
                    if(armed == 1){
                        isOpen = true;
                        if(tempStatusArr != null && tempStatusArr.length >=1) {
                            device_status.setText(tempStatusArr[0]);
                        } else {
                            device_status.setText("布防");
                        }
                    }else{
                        isOpen = false;
                        if(tempStatusArr != null && tempStatusArr.length >=1) {
                            device_status.setText(tempStatusArr[0]);
                        } else {
                            device_status.setText("撤防");
                        }
                    }

                } else {
                    // Any other type without load status gets a fixed label and the closed icon.
                    device_status.setText("未知");
                }
            }

            cb.setVisibility(View.VISIBLE);
            // The int id is autoboxed and compared by value against the stored Integers.
            if(checkedDevices.contains(mData.get(position).getId())) {
                cb.setChecked(true);
            } else {
                cb.setChecked(false);
            }

            if(isOpen) {
                deviceIcon.setImageResource(openIcon);
            } else {
                deviceIcon.setImageResource(closeIcon);
            }


            return convertView;
        }

    }

    private ImageView backView;
    private List<Device> mData = new ArrayList<Device>();
    /**
     * Holds device ids in the order they were selected, with no duplicates because the click
     * listener toggles them.
     */
    private List<Integer> checkedDevices = new ArrayList<Integer>();
    private XListView listView;
    private Button saveBtn;
    private MyAdapter adapter;
    private CustomerProgressDialog cpd= null;

    /**
     * A new dialog is created for each delete in DeleteUserDeviceTask.onPreExecute.
     */
    private CustomerProgressDialog cpdialog = null;

    private IDevicesDao devicesDao = new DeviceDaoImpl();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActivityUtils.addAct(this);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.user_device);
        noLayout = (LinearLayout)findViewById(R.id.noLayout);
        backView = (ImageView) findViewById(R.id.btn_back);
        saveBtn = (Button)findViewById(R.id.saveBtn);
        listView = (XListView) findViewById(R.id.timetask_listview);
        listView.setPullRefreshEnable(true);
        // Load-more is disabled, so only pull-to-refresh normally reaches the listener.
        listView.setPullLoadEnable(false);
        backView.setOnClickListener(this);
        saveBtn.setOnClickListener(this);

        // Copies the entries into mData, so later changes to the application's list appear only
        // after a reload.
        mData.addAll(((DraviTiaApp)this.getApplication()).getSystemSettingRelated().getUserDevices());

        adapter = new MyAdapter(this);
        listView.setAdapter(adapter);
        listView.setXListViewListener(this);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The list's positions are offset by one from mData: tapping the first device
                // gives position 1, which maps to mData index 0.
                Device device = mData.get(position - 1);
                if(checkedDevices.contains(device.getId())) {
                    // remove(Integer) removes by value. remove(int) would treat the id as an
                    // index.
                    checkedDevices.remove(Integer.valueOf(device.getId()));
                } else {
                    checkedDevices.add(device.getId());
                }
                adapter.notifyDataSetChanged();
            }
        });

        if(mData == null || mData.size() == 0) {
            noLayout.setVisibility(View.VISIBLE);
        }else{
            noLayout.setVisibility(View.GONE);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onRefresh() {
         // After 2000 ms message 1 is sent, so the reload runs on the Handler's thread, the main
         // thread.
         handler.postDelayed(new Runnable() {
             @Override
             public void run() {
                 handler.sendEmptyMessage(1);
             }
         },2000);
    }

    private void onLoad(){
        listView.stopRefresh();
        listView.stopLoadMore();
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String time = format.format(new Date());
        listView.setRefreshTime(time);
    }

    /**
     * Created on the main thread when the activity is built. Message 1 reloads mData from the
     * application and clears the selection, 2 dismisses cpd if it is showing and redraws, and 3
     * only redraws.
     */
    Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what){
                case 1:
                    mData.clear();
                    // The selection is cleared because the selected ids may no longer be in the
                    // reloaded list.
                    checkedDevices.clear();
                    mData.addAll(((DraviTiaApp)getApplication()).getSystemSettingRelated().getUserDevices());
                    adapter.notifyDataSetChanged();
                    if(mData == null || mData.size() == 0) {
                        noLayout.setVisibility(View.VISIBLE);
                    }else{
                        noLayout.setVisibility(View.GONE);
                    }
                    onLoad();

                    break;
                case 2:
                    if(cpd.isShowing()){
                        cpd.dismiss();
                    }
                    adapter.notifyDataSetChanged();
                    break;
                case 3:
                    adapter.notifyDataSetChanged();
                    break;
            }
        }
    };

    @Override
    public void onLoadMore() {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                onLoad();
            }
        },2000);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.btn_back:
                finish();
                break;
            case R.id.saveBtn:
                // With nothing selected only a toast is shown and no confirmation dialog opens.
                if(checkedDevices.size() == 0) {
                    Toast.makeText(this,"请选择设备",Toast.LENGTH_SHORT).show();
                } else{
                    new ConfirmDialog(this, "确认删除用户设备？", new ConfirmDialog.ConfirmListener() {
                        @Override
                        public void execute() {
                            // The delete runs only from the confirmation dialog's execute
                            // callback.
                            new DeleteUserDeviceTask().execute();
                        }
                    }).show();
                }
                break;
        }
    }

    class DeleteUserDeviceTask extends AsyncTask<String,Integer,Boolean> {
        @Override
        protected Boolean doInBackground(String... params) {
            try {
                DraviTiaApp draviTiaApp = (DraviTiaApp)getApplication();
                JSONArray array = new JSONArray();
                // Ids go in selection order, so selecting 7 and then 3 sends {"ids":[7,3]}.
                for(int i = 0;i<checkedDevices.size();i++) {
                    array.put(checkedDevices.get(i));
                }

                JSONObject jsonObject = new JSONObject();
                jsonObject.put("ids", array);
                boolean result = devicesDao.deleteUserDevice(draviTiaApp, jsonObject);
                // The application's store is changed only after the DAO reports success. A failure
                // leaves both that store and the selection as they were.
                if(result) {
                    for(int i = 0;i<checkedDevices.size();i++) {
                        draviTiaApp.getSystemSettingRelated().deleteUserDevice(checkedDevices.get(i));
                    }
                }
                return result;
            }catch (Exception e) {
                return false;
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            cpdialog = new CustomerProgressDialog(UserDeviceActivity.this,"请稍候...");
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            super.onPostExecute(aBoolean);
            cpdialog.dismiss();
            if(aBoolean) {
                // The list the adapter reads changes here, on the main thread; the deleted ids are
                // no longer checked.
                mData.clear();
                mData.addAll(((DraviTiaApp)getApplication()).getSystemSettingRelated().getUserDevices());
                checkedDevices.clear();
                Toast.makeText(UserDeviceActivity.this,"删除成功",Toast.LENGTH_SHORT).show();
                adapter.notifyDataSetChanged();
            } else {
                Toast.makeText(UserDeviceActivity.this,"删除失败",Toast.LENGTH_SHORT).show();
            }

            // This runs on both outcomes, so the empty-state layout always matches mData after a
            // delete attempt.
            if(mData == null || mData.size() == 0) {
                noLayout.setVisibility(View.VISIBLE);
            }else{
                noLayout.setVisibility(View.GONE);
            }
        }
    }
}
