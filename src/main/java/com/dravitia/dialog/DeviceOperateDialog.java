/*
 * Shows a menu of actions for one device and runs the one the user taps: create a desktop
 * shortcut, set up or switch trigger and release actions, edit the device, or delete it. getData
 * builds the rows from the device's type and its two enabled flags. The click handler rebuilds
 * those rows to find the tapped row's type code, then opens another dialog or starts one of three
 * AsyncTasks. Each task shows the shared progress dialog, calls a DAO in the background, and
 * reports back through toasts, the listener or a local broadcast.
 */
package com.dravitia.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.dravitia.R;
import com.dravitia.DraviTiaApp;
import com.dravitia.dao.impl.DeviceDaoImpl;
import com.dravitia.dao.impl.FavoriteDaoImpl;
import com.dravitia.model.Desktop;
import com.dravitia.model.Device;
import com.dravitia.utils.DataUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 描述：应用界面应用设备操作对话框
 **/
public class DeviceOperateDialog extends Dialog {
    String tipTitle = "请选择操作类型！";
    Activity context = null;
    private TextView title = null;
    private ListView listView = null;
    private Button cancel = null;
    private String deviceName = "";
    /**
     * Replaced with a new list on every getData call, so it always holds the most recently built
     * rows.
     */
    ArrayList<HashMap<String, Object>> list;

    /**
     * Device the menu acts on; its type and flags decide which rows appear, and StatusChangeTask
     * updates its flags after a successful change.
     */
    private Device mData;
    /**
     * Created by whichever task runs first and then reused, so its message stays the one given by
     * that first task.
     */
    private CustomerProgressDialog cpd = null;
    /**
     * May be null; the delete and status tasks then only show a toast.
     */
    private CallSceneDialogListener listener = null;
    /**
     * Set by StatusChangeTask in the background and read in onPostExecute to pick which flag on
     * mData to flip.
     */
    private int selectType = -1;

    public DeviceOperateDialog(Activity context, String name, Device mData, CallSceneDialogListener listener) {
        super(context, R.style.tipdialog);
        this.context = context;
        this.deviceName = name;
        this.mData = mData;
        this.listener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fast_dialog);

        //获取窗口实例
        title = (TextView) findViewById(R.id.title);
        title.setText(tipTitle);
        listView = (ListView) findViewById(R.id.listview);
        cancel = (Button) findViewById(R.id.cancelbut);
        cancel.setText("取消");
        // Only each row's "name" is shown; its "type" code is read only when a row is tapped.
        SimpleAdapter adapter = new SimpleAdapter(context, getData(), R.layout.fast_dialog_item, new String[] { "name" },  new int[] { R.id.textView1 });
        listView.setAdapter(adapter);

        //添加取消事件监听
        cancel.setOnClickListener(new android.view.View.OnClickListener(){
            @Override
            public void onClick(View arg0) {
                dismiss();
            }
        });

        //添加列表事件监听
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
                // Rebuilds the rows to find the tapped type, so a position matches the shown row
                // only while mData's flags stay as they were when the adapter was built. Example:
                // a sensor type with triggerEnabled 1 and releaseEnabled 0 gives types
                // 1,6,2,9,3,4, so position 2 is type 2.
                int type = (Integer) getData().get(position).get("type");
                if(type == 1){
                    String name = mData.getName();
                    int favoriteType = 1;
                    int address = mData.getId();
                    // If the shortcut already exists, nothing is sent to the server; the same
                    // success toast and reload broadcast are sent as after a new shortcut is
                    // added.
                    boolean hasExists = DataUtils.hasExistsDesktop(address,favoriteType,(DraviTiaApp) context.getApplication());
                    if(hasExists){
                        Toast.makeText(context, "快捷创建成功", Toast.LENGTH_SHORT).show();
                        LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(context);
                        Bundle bundle = new Bundle();
                        // The reload broadcast sends a Bundle with position 0 under the extra key
                        // "menu_postion"; AddDesktopFavoriteTask sends the same intent.
                        bundle.putInt("position", 0);
                        Intent intent = new Intent();
                        intent.putExtra("menu_postion", bundle);
                        intent.setAction("com.smartphone.menu.RELOADFRAGMENT");
                        lbm.sendBroadcast(intent);
                    }else{
                        JSONObject jsonObject = new JSONObject();
                        try {
                            // The name is URL-encoded as UTF-8. If an exception is thrown, the
                            // object is still sent with only the fields put before it.
                            jsonObject.put("name", URLEncoder.encode(name, "UTF-8"));
                            jsonObject.put("type", favoriteType);
                            jsonObject.put("address", address);
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        new AddDesktopFavoriteTask().execute(jsonObject);
                    }
                }else if(type == 2){
                    //配置触发动作
                    new InductorOperateDialog(context,1,mData).show();
                }else if(type == 3){
                    //编辑设备
                    new DeviceEditDialog(context, deviceName, mData, listener).show();
                }else  if(type == 4){
                    //删除设备
                    new DeleteUserDeviceTask().execute();
                }else if(type == 5){
                    //配置恢复动作
                    new InductorOperateDialog(context,2,mData).show();
                }else if(type == 6){
                    //禁用触发动作
                    new StatusChangeTask().execute(type);
                }else if(type == 7){
                    //启用触发动作
                    new StatusChangeTask().execute(type);
                }else if(type == 8){
                    //禁用恢复动作
                    new StatusChangeTask().execute(type);
                }else if(type == 9){
                    //启用恢复动作
                    new StatusChangeTask().execute(type);
                }
                // Runs for every row. Tasks already started keep running after the dialog closes
                // and still use the activity as their context.
                dismiss();
            }
        });
    }

    //获取数据源
    public ArrayList<HashMap<String, Object>> getData(){
        list = new ArrayList<HashMap<String, Object>>();
        HashMap<String, Object> map = new HashMap<String, Object>();
        map.put("name", "创建常用快捷");
        map.put("type", 1);
        list.add(map);

        // Sensor rows appear only when the device type is a key of either controller map.
        if(DataUtils.envControllerMap.containsKey(mData.getType()) ||
                DataUtils.securityControllerMap.containsKey(mData.getType())){
            int triggerEnabled = mData.getTriggerEnabled();
            // Only a value of exactly 1 counts as enabled. It gives a disable row (6) plus a
            // configure row (2). Any other value gives only an enable row (7). The release flag
            // below works the same way with types 8, 5 and 9.
            if( triggerEnabled == 1){
                HashMap<String, Object> map1 = new HashMap<>();
                map1.put("name", "触发动作启用,点击禁用");
                map1.put("type", 6);
                list.add(map1);
                HashMap<String, Object> map2 = new HashMap<String, Object>();
                map2.put("name", "配置触发动作");
                map2.put("type", 2);
                list.add(map2);
            }else{
                HashMap<String, Object> map1 = new HashMap<>();
                map1.put("name", "触发动作禁用,点击启用");
                map1.put("type", 7);
                list.add(map1);
            }

            int releaseEnabled = mData.getReleaseEnabled();
            if(releaseEnabled == 1){
                HashMap<String, Object> map1 = new HashMap<>();
                map1.put("name", "恢复动作启用,点击禁用");
                map1.put("type", 8);
                list.add(map1);
                HashMap<String, Object> map3 = new HashMap<String, Object>();
                map3.put("name", "配置恢复动作");
                map3.put("type", 5);
                list.add(map3);
            }else{
                HashMap<String, Object> map1 = new HashMap<>();
                map1.put("name", "恢复动作禁用,点击启用");
                map1.put("type", 9);
                list.add(map1);
            }
        }
        HashMap<String, Object> map4 = new HashMap<String, Object>();
        map4.put("name", "编辑设备");
        map4.put("type", 3);
        list.add(map4);
        HashMap<String, Object> map5 = new HashMap<String, Object>();
        map5.put("name", "删除设备");
        map5.put("type", 4);
        list.add(map5);

        return list;
    }

    /**
     * 删除设备
     */
    class  DeleteUserDeviceTask extends AsyncTask<String,Integer,Boolean> {
        @Override
        protected Boolean doInBackground(String... params) {
            // Sends {"ids":[id]} for this one device; any exception, including one from the DAO,
            // makes the result false.
            Boolean result = true;
            try {
                JSONObject object = new JSONObject();
                JSONArray jsonArray = new JSONArray();
                jsonArray.put(mData.getId());
                object.put("ids",jsonArray);
                DeviceDaoImpl deviceDao = new DeviceDaoImpl();
                result = deviceDao.deleteUserDevice((DraviTiaApp)context.getApplication(),object);
            } catch (Exception e){
                result = false;
            }
            return result;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if(cpd == null){
                cpd = new CustomerProgressDialog(context,"设备删除中...");
            }
            cpd.show();
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            cpd.dismiss();
            if(result){
                // When a listener is present it gets the deleted device and no toast is shown
                // here.
                if(listener != null){
                    listener.deleteUserDeviceAfter(mData);
                }else{
                    Toast.makeText(context, "设备删除成功", Toast.LENGTH_SHORT).show();
                }
            }else{
                Toast.makeText(context, "设备删除失败", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * 变更状态
     */
    class  StatusChangeTask extends AsyncTask<Integer,Integer,Boolean> {
        @Override
        protected Boolean doInBackground(Integer... params) {
            Boolean result = true;
            try {
                JSONObject object = new JSONObject();
                object.put("id",mData.getId());

                // params[0] is the menu type 6–9; any other value makes no call and the result
                // stays true.
                int mtype = params[0];
                // Written on the background thread and read in onPostExecute, which AsyncTask runs
                // after doInBackground returns.
                selectType = mtype;
                if(mtype == 6){
                    result = new DeviceDaoImpl().DisableTrigger((DraviTiaApp)context.getApplication(),object);
                }else if(mtype == 7){
                    result = new DeviceDaoImpl().EnableTrigger((DraviTiaApp)context.getApplication(),object);
                }else if(mtype == 8){
                    result = new DeviceDaoImpl().DisableRelease((DraviTiaApp)context.getApplication(),object);
                }else if(mtype == 9){
                    result = new DeviceDaoImpl().EnableRelease((DraviTiaApp)context.getApplication(),object);
                }
            }catch (Exception e){
                result = false;
            }
            return result;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if(cpd == null){
                cpd = new CustomerProgressDialog(context,"感应器更新中...");
            }
            cpd.show();
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            cpd.dismiss();
            if(result){
                // mData's flags are changed and passed to updateDevice only when a listener is
                // present; without one, only the success toast appears and mData keeps its old
                // flags.
                if(listener != null){
                    if(selectType == 6){
                        mData.setTriggerEnabled(0);
                    }else if(selectType == 7){
                        mData.setTriggerEnabled(1);
                    }else if(selectType == 8){
                        mData.setReleaseEnabled(0);
                    }else if(selectType == 9){
                        mData.setReleaseEnabled(1);
                    }
                    listener.updateDevice(mData);
                    Toast.makeText(context, "感应器更新成功", Toast.LENGTH_SHORT).show();
                }else{
                    Toast.makeText(context, "感应器更新成功", Toast.LENGTH_SHORT).show();
                }
            }else{
                Toast.makeText(context, "感应器更新失败", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * 添加设备到桌面常用快捷
     */
    class  AddDesktopFavoriteTask extends AsyncTask<Object,Integer,Object> {
        @Override
        protected Object doInBackground(Object... objects) {
            // The DAO's return value is passed straight to onPostExecute; a null result is treated
            // as failure and any other result is cast to JSONObject.
            return new FavoriteDaoImpl().AddDesktopFavorite((DraviTiaApp) context.getApplication(), (JSONObject) objects[0]);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if(cpd == null){
                cpd = new CustomerProgressDialog(context,"设备快捷添加中...");
            }
            cpd.show();
        }

        @Override
        protected void onPostExecute(Object result) {
            super.onPostExecute(result);
            if(result != null){
                JSONObject object = (JSONObject) result;
                Desktop desktop = new Desktop();
                try {
                    // If "id" is missing, the exception is only printed and the desktop keeps its
                    // default id but is still added.
                    desktop.setId(object.getInt("id"));
                } catch (JSONException e){
                    e.printStackTrace();
                }
                desktop.setName(deviceName);
                desktop.setType(1);
                desktop.setAddress(mData.getId());

                DraviTiaApp app = (DraviTiaApp) context.getApplication();
                // The new entry is appended to the application's desktop list, and the list is set
                // back on the same settings object.
                List<Desktop> addList = app.getSystemSettingRelated().getDesktopList();
                addList.add(desktop);
                app.getSystemSettingRelated().setDesktopList(addList);
                Toast.makeText(context, "快捷创建成功", Toast.LENGTH_SHORT).show();
                LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(context);
                Bundle bundle = new Bundle();
                bundle.putInt("position", 0);
                Intent intent = new Intent();
                intent.putExtra("menu_postion", bundle);
                intent.setAction("com.smartphone.menu.RELOADFRAGMENT");
                lbm.sendBroadcast(intent);
            }else{
                Toast.makeText(context, "快捷创建失败", Toast.LENGTH_SHORT).show();
            }
            // Dismissed after both branches, so the spinner closes whether or not the shortcut was
            // added.
            cpd.dismiss();
        }
    }
}
