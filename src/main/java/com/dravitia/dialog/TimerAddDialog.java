/*
 * Shows a titled list of three timer kinds with a cancel button, and forwards a tapped row to one
 * of three callbacks on the TimerAddListener given to the constructor. getData builds the rows,
 * each a map with a display "name" bound to the item layout's text view and an integer "type" that
 * the click handler reads back to pick the callback. The dialog closes after any tap or on cancel.
 */
package com.dravitia.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.dravitia.R;

import java.util.ArrayList;
import java.util.HashMap;

public class TimerAddDialog extends Dialog {
    String tipTitle = "请选择要添加的类型！";
    ArrayList<HashMap<String,Object>> list;
    Context context = null;
    private TextView title = null;
    private ListView listView = null;
    private Button cancel = null;
    private TimerAddListener listener = null;

    public TimerAddDialog(Context context, TimerAddListener listener) {
        super(context, R.style.tipdialog);
        this.context = context;
        this.listener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fast_dialog);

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
                // getData builds a fresh list on every call, but always in the same order, so the
                // tapped position picks the same entry the adapter showed; for example position 1
                // reads type 2 and calls addSystemSceneTimer.
                int type = (int) getData().get(position).get("type");
                if (type == 1) {
                    // The listener may be null; then the tap only closes the dialog.
                    if (listener != null)
                        listener.addDeviceTimer();
                } else if (type == 2) {
                    if (listener != null)
                        listener.addSystemSceneTimer();
                } else if (type == 3) {
                    if (listener != null)
                        listener.addUserSceneTimer();
                }
                // Runs whatever the type, after the callback has returned.
                dismiss();
            }
        });
    }

    /**
     * 填充数据到列表
     */
    public ArrayList<HashMap<String, Object>> getData() {
        // Replaces the list field on each call rather than appending, so repeated calls never grow
        // it past three entries.
        list = new ArrayList<HashMap<String, Object>>();
        HashMap<String, Object> map = new HashMap<String, Object>();
        map.put("name", "添加设备定时器");
        map.put("type", 1);
        list.add(map);


        map = new HashMap<String, Object>();
        map.put("name", "添加系统场景定时器");
        map.put("type", 2);
        list.add(map);


        map = new HashMap<String, Object>();
        map.put("name", "添加自定义场景定时器");
        map.put("type", 3);
        list.add(map);

        return list;
    }

    /**
     * Implemented by the caller; one method runs per tapped row, on the UI thread because it is
     * called from the click handler.
     */
    public interface TimerAddListener {
        public void addDeviceTimer();

        public void addSystemSceneTimer();

        public void addUserSceneTimer();
    }



}
