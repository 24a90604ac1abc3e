/*
 * Shows a scene dialog for one control entry, listing one row per loop, or a single row when the
 * entry has no loop count. The constructor fills the rows from the given map before onCreate
 * builds the views, so the adapter gets a list that is already full. Saving requires a non-empty
 * name and delay, then closes the dialog and tells the listener to refresh the scene view. Tapping
 * a row only shows its name and closes.
 */
package com.dravitia.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.dravitia.R;
import com.dravitia.utils.DataUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * 描述：应用界面场景设置对话框
 **/
public class DeviceSceneDialog extends Dialog {
    String tipTitle = "";
    Context context = null;
    private TextView title = null;
    private ListView listView = null;
    private Button ok = null;
    private Button cancel = null;
    /**
     * Filled once by getData in the constructor; onCreate only binds it to the adapter.
     */
    private ArrayList<HashMap<String, Object>> list = new ArrayList<>();
    private EditText timeout = null;
    private EditText name = null;

    private HashMap<String, Object> map;
    private SaveFastDialogListener listener = null;

    /**
     * The map must hold "name", "img_icon", "close_img" and "open_img", and also "loop" when
     * "loop_count" is set; a missing Integer key throws a NullPointerException during unboxing.
     */
    public DeviceSceneDialog(Context context, HashMap<String, Object> map,SaveFastDialogListener listener) {
        super(context, R.style.tipdialog);
        this.context = context;
        this.map = map;
        this.tipTitle = map.get("name").toString();
        this.listener = listener;

        getData();
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.device_scene);

        title = (TextView) findViewById(R.id.title);
        title.setText(tipTitle);
        listView = (ListView) findViewById(R.id.listview);
        cancel = (Button) findViewById(R.id.cancelbut);
        cancel.setText("取消");
        ok = (Button) findViewById(R.id.okbut);
        ok.setText("保存");
        timeout = (EditText) findViewById(R.id.timeout);
        name = (EditText) findViewById(R.id.scene_name);

        SimpleAdapter adapter = new SimpleAdapter(context, list, R.layout.device_scene_item, new String[] { "name" },  new int[] { R.id.textView1 });
        listView.setAdapter(adapter);
        listView.setItemsCanFocus(false);
        // Rows can be checked in multiple-choice mode, but the save handler reads only the two
        // text fields.
        listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);

        cancel.setOnClickListener(new android.view.View.OnClickListener(){
            @Override
            public void onClick(View arg0) {
                dismiss();
            }
        });
        ok.setOnClickListener(new android.view.View.OnClickListener(){
            @Override
            public void onClick(View arg0) {
                String sname = name.getEditableText().toString();
                String stimeout = timeout.getEditableText().toString();
                // getEditableText().toString() does not return null, so in practice only empty
                // text is rejected.
                if(sname == null || sname.equals("")){
                    Toast.makeText(context, "请输入场景名称!", Toast.LENGTH_SHORT).show();
                    return;
                }
                if(stimeout == null || stimeout.equals("")){
                    Toast.makeText(context, "请输入延迟时间!", Toast.LENGTH_SHORT).show();
                    return;
                }
                dismiss();
                // The listener gets a fixed drawable, the typed name and the constant 5; the delay
                // text is checked for emptiness but not passed on.
                listener.refreshSceneUI(R.drawable.more_others,sname,5);
            }
        });

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
                // Shows the tapped row's name and closes without saving anything.
                Toast.makeText(context, list.get(position).get("name").toString(), Toast.LENGTH_SHORT).show();
                dismiss();
            }
        });
    }

    public void getData(){
        HashMap<Integer,Object> loopMap = (HashMap<Integer,Object>) map.get("loop");
        int imgIcon = (Integer) map.get("img_icon");
        int closeImg = (Integer) map.get("close_img");
        int openImg = (Integer) map.get("open_img");
        String name = map.get("name").toString();
        // With "loop_count" set, there is one row per "loop" entry. A count of 1 labels every row
        // with the map's name; any other count uses each loop's own name. Example: count 2 with
        // loops "A" and "B" gives rows "A" and "B".
        if(map.get("loop_count") != null){
            int loopCount = (Integer) map.get("loop_count");
            HashMap<String, Object> nmap = new HashMap<String, Object>();
            Iterator<Map.Entry<Integer, Object>> it = loopMap.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<Integer, Object> entry = it.next();
                DataUtils.Loop loop = (DataUtils.Loop) entry.getValue();
                nmap = new HashMap<String, Object>();
                if(loopCount == 1){
                    nmap.put("name", name);
                }else{
                    nmap.put("name", loop.getName());
                }
                nmap.put("imgIcon", imgIcon);
                list.add(nmap);
            }
        }else{
            HashMap<String, Object> nmap = new HashMap<String, Object>();
            nmap.put("name", name);
            nmap.put("imgIcon", imgIcon);
            list.add(nmap);
        }
    }
}
