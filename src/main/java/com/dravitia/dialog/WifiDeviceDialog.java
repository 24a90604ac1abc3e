/*
 * Offers two ways to add a Wi-Fi camera: a manual form, opened as WifiDeviceAddDialog in add mode,
 * or a local-network search through the NetSdk handed in by the caller. The search runs in
 * SearchDeviceTask, which shows a progress dialog, fills a fixed array of SearchDeviceInfo in the
 * background and then either reports no results or opens WifiDeviceSearchDialog with that array.
 * The SaveFastDialogListener is passed on unchanged to whichever dialog comes next.
 */
package com.dravitia.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.dravitia.R;
import com.xm.NetSdk;
import com.xm.SearchDeviceInfo;

import java.util.ArrayList;
import java.util.HashMap;

public class WifiDeviceDialog extends Dialog {
    String tipTitle = "请选择添加方式！";
    ArrayList<HashMap<String, Object>> list;
    Activity context = null;
    private TextView title = null;
    private ListView listView = null;
    private Button cancel = null;
    private CustomerProgressDialog cpd = null;
    private NetSdk mNetSdk = null;
    private SaveFastDialogListener listener;

    public WifiDeviceDialog(Activity context, NetSdk mNetSdk, SaveFastDialogListener listener) {
        super(context, R.style.tipdialog);
        this.context = context;
        this.listener = listener;
        this.mNetSdk = mNetSdk;
        // Built once here so onPreExecute and onPostExecute show and hide the same instance.
        cpd = new CustomerProgressDialog(context, "设备检索中，请稍后...");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.wifi_device_dialog);

        //标题
        title = (TextView) findViewById(R.id.title);
        title.setText(tipTitle);

        //列表
        listView = (ListView) findViewById(R.id.listview);

        //取消
        cancel = (Button) findViewById(R.id.cancelbut);
        cancel.setText("取消");

        SimpleAdapter adapter = new SimpleAdapter(
                context,
                getData(),
                R.layout.fast_dialog_item,
                new String[]{"name"},
                new int[]{R.id.textView1});
        listView.setAdapter(adapter);


        //取消监听
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                dismiss();
            }
        });

        //获取监听的列表信息
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1,
                                    int position, long arg3) {
                // getData is rebuilt per call in the same order, so position 0 maps to type 1
                // (manual) and position 1 to type 2 (search).
                int type = (int) getData().get(position).get("type");
                if (type == 1) {
                    new WifiDeviceAddDialog(context, null, listener).show();
                } else if (type == 2) {
                    new SearchDeviceTask().execute();
                }
                // This dialog closes right after starting the next step; the task keeps working
                // through the captured context, listener and progress dialog.
                dismiss();
            }
        });
    }

    /**
     * 填充数据到列表
     */
    public ArrayList<HashMap<String, Object>> getData() {
        // Returns a new list on each call, with manual addition first and search second.
        list = new ArrayList<HashMap<String, Object>>();
        HashMap<String, Object> map = new HashMap<String, Object>();
        map.put("name", "手动添加");
        map.put("type", 1);
        list.add(map);

        map = new HashMap<String, Object>();
        map.put("name", "自动搜索(只支持局域网)");
        map.put("type", 2);
        list.add(map);

        return list;
    }

    /**
     * 在局域网内搜索wifi摄像头
     */
    class SearchDeviceTask extends AsyncTask<String, Integer, Integer> {
        /**
         * Has 10 slots; the whole array, not searchNum, goes to WifiDeviceSearchDialog.
         */
        private SearchDeviceInfo[] sdi = new SearchDeviceInfo[10];
        int searchNum = 0;

        @Override
        protected Integer doInBackground(String... arg0) {
            // Blocks on the background thread; its return value is the number used to decide the
            // outcome.
            searchNum = mNetSdk.SearchDevice(sdi, 10, 10000, false);
            return searchNum;
        }

        @Override
        protected void onPostExecute(Integer result) {
            super.onPostExecute(result);
            int num = result.intValue();
            // Any value other than 0 opens the result dialog.
            if (num == 0) {
                Toast.makeText(context, "未搜到到wifi摄像头", Toast.LENGTH_SHORT).show();
            } else {
                new WifiDeviceSearchDialog(context, listener, sdi).show();
            }
            cpd.dismiss();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            cpd.show();
        }
    }
}
