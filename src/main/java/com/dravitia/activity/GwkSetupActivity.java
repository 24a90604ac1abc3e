/*
 * Lets the user type, pick or discover a gateway key and save it as the "gwk" preference. A search
 * posts GwkRunnable to start the shared discovery manager and show a progress dialog. It also
 * posts DelayRunnable to stop the search after ten seconds. Each match goes into dataList and the
 * local gwk table. Whichever comes first of the discovery end, the timeout or the user closing the
 * dialog sets expireTime and sends message 3, which offers the found keys in a chooser. The drop
 * button lists stored keys for picking or deleting, and Save writes the key to preferences and the
 * table.
 */
package com.dravitia.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.dortador.discovery.GatewayContext;
import com.dortador.discovery.GatewayDiscoverException;
import com.dortador.discovery.GatewayDiscoverListener;
import com.dortador.discovery.QHGWDiscoverManager;
import com.dravitia.R;
import com.dravitia.dialog.CustomerProgressDialog;
import com.dravitia.dialog.GateWayListDialog;
import com.dravitia.sqlite.DataBaseManager;
import com.dravitia.sqlite.GwkUtils;
import com.dravitia.sqlite.MySQLiteOpenHelper;
import com.dravitia.utils.ActivityUtils;
import com.dravitia.utils.Constants;
import com.dravitia.utils.NetworkCheckUtil;
import com.dravitia.utils.StringUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** 
 * @Description: 网关key配置页面
 * 
 */
public class GwkSetupActivity extends FragmentActivity implements View.OnClickListener{

    /**
     * Rebuilt on every drop-button press; onKeyDown checks it so that Back first closes a showing
     * popup before leaving the screen.
     */
    private PopupWindow popupWindow;
    private ImageView backView;
    private EditText gwkEditView;
    private Button saveBtn;
    private Button codeBtn;
    private ImageView codeView;
    private ImageButton dropButton;
    private ImageView searchView;
    /**
     * Created lazily by message 1 and then reused across searches; messages 2 and 3 and onDestroy
     * dismiss it only when it is showing.
     */
    private CustomerProgressDialog cpd = null;
    //搜索网关是否超时（为了过滤掉超时后搜索到的记录）
    private boolean expireTime = false;
    //是不是从重启界面启动的此页面
    private boolean isRestart = false;
    //是否在打开页面时立即搜索网关
    private boolean startScan = false;
    /**
     * Keys found in the current search; searchGateway clears it, the contains check in onMatch
     * keeps each key once, and message 3 reads it to build the chooser.
     */
    private List<String> dataList = new ArrayList<String>();
    /**
     * The discovery manager is a shared singleton, so this screen must add its listener once in
     * onCreate and remove the same one in onDestroy.
     */
    private QHGWDiscoverManager manager = QHGWDiscoverManager.getInstance();
    /**
     * Kept so onDestroy can remove exactly the listener instance that onCreate registered.
     */
    private GatewayDiscoverListener discoverListener;
    
    @Override
    protected void onCreate(Bundle arg0) {
        super.onCreate(arg0);
        ActivityUtils.addAct(this);
        // A window feature has to be requested before setContentView adds content, so these two
        // calls cannot swap.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.gwk_setup);
        // Both extras default to false when absent, so a plain launch neither forces a scan nor
        // counts as coming from the restart screen.
        if (getIntent() != null) {
            isRestart = getIntent().getBooleanExtra("is_restart", false);
            startScan = getIntent().getBooleanExtra("scan", false);
        }
        backView = (ImageView)findViewById(R.id.btn_back);
        gwkEditView = (EditText)findViewById(R.id.ip_edittext);
        saveBtn = (Button)findViewById(R.id.save_button);
        codeBtn = (Button)findViewById(R.id.code_button);
        codeView = (ImageView)findViewById(R.id.code);
        dropButton = (ImageButton)findViewById(R.id.drop_button);
        searchView = (ImageView)findViewById(R.id.btn_search);
        backView.setOnClickListener(this);
        saveBtn.setOnClickListener(this);
        codeBtn.setOnClickListener(this);
        dropButton.setOnClickListener(this);
        searchView.setOnClickListener(this);
        SharedPreferences preferences =PreferenceManager.getDefaultSharedPreferences(this);
        // Falls back to an empty string when nothing was saved, so the box starts blank.
        String gwk = preferences.getString("gwk","");
        gwkEditView.setText(gwk);
        // Registered before any search is started below, so the first search's matches are already
        // heard.
        manager.addListener(discoverListener = new GatewayDiscoverListener() {
            @Override
            protected void onMatch(GatewayContext context) {
                if (!expireTime) {//超时后的结果舍弃
                    String model = context.getModel();
                    String version = context.getVersion();
                    String gwKey = context.getGatewayKey();
                    String ip = context.getGatewayIP();
                    // Skips empty keys, the literal text "null" and keys already found in this
                    // search; the table check below then avoids a second row for a key seen in an
                    // earlier search.
                    if (!StringUtil.isEmpty(gwKey) && !gwKey.equalsIgnoreCase("null") && !dataList.contains(gwKey)) {
                        dataList.add(gwKey);
                        // This local manager is the database manager and hides the discovery
                        // manager field inside this block; every openDatabase is paired with
                        // closeDatabase.
                        MySQLiteOpenHelper helper = MySQLiteOpenHelper.getInstance(GwkSetupActivity.this, Constants.DB_VERSION);
                        DataBaseManager manager = DataBaseManager.getInstance(helper);
                        SQLiteDatabase database = manager.openDatabase();
                        if (!GwkUtils.isExists(database, gwKey)) {
                            GwkUtils.insertGwk(database, gwKey, model, version);
                        }
                        manager.closeDatabase();
                    }
                    Log.d("GwkSetupActivity", "搜索结果:gwk=" + gwKey + ";ip=" + ip);
                }
            }

            @Override
            protected void onEnd() {
                // Only the first of the three finishing paths acts; removing both runnables drops
                // a pending start or timeout, and message 3 is sent at once instead of after the
                // half-second delay the other paths use.
                if (!expireTime) {
                    expireTime = true;
                    mHandler.removeCallbacks(GwkRunnable);
                    mHandler.removeCallbacks(DelayRunnable);
                    mHandler.sendEmptyMessage(3);
                }
                Log.d("GwkSetupActivity", "远程登录ID搜索结束.");
            }
        });
        // A "scan" extra forces a search whatever the network or table state; otherwise a search
        // runs only on Wi-Fi with no stored keys.
        if (startScan) {
            searchGateway();
        } else {
            if (NetworkCheckUtil.isWifiAvailable(this)) {//无线网络连接（搜索网关）
                MySQLiteOpenHelper helper = MySQLiteOpenHelper.getInstance(this, Constants.DB_VERSION);
                DataBaseManager manager = DataBaseManager.getInstance(helper);
                SQLiteDatabase database = manager.openDatabase();
                List<String> list = GwkUtils.queryGwk(database);
                manager.closeDatabase();
                // A null result is treated the same as an empty table.
                if (list == null || list.size() == 0) {
                    searchGateway();
                }
            } else {//移动网络剥掉（搜索网关功能）
                // Off Wi-Fi the search icon is hidden; onResume sets the same visibility again
                // right after onCreate.
                searchView.setVisibility(View.GONE);
            }
        }
    }
    
    @Override
    public void onResume() {
        super.onResume();
        // Runs on first show and every return, so the search icon follows the current Wi-Fi state.
        if (NetworkCheckUtil.isWifiAvailable(this)) {
            searchView.setVisibility(View.VISIBLE);
        } else {
            searchView.setVisibility(View.GONE);
        }
    }
    
    /**
     * Resets expireTime so new matches are accepted again and clears the last results before
     * starting. Example: a tap at 0 s starts the search at once, DelayRunnable stops it at 10 s,
     * and the chooser appears near 10.5 s unless onEnd arrives first.
     */
    private void searchGateway() {
        expireTime = false;
        dataList.clear();
        mHandler.post(GwkRunnable);
        mHandler.postDelayed(DelayRunnable, 10000);
    }
    
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onClick(View v) {
        // Read once before the switch; only the save branch uses it.
        String gwk=gwkEditView.getText().toString();
        switch (v.getId()) {
        case R.id.btn_back:
            finish();//关闭当前页面
                    break;
        case R.id.btn_search://扫描
            searchGateway();
            break;
        case R.id.drop_button://下拉列表
            popGwkList();
            break;
        case R.id.save_button://保存
            // An empty entry only shows a toast and keeps the screen open.
            if(TextUtils.isEmpty(gwk)){
                Toast.makeText(getApplicationContext(), "请输入远程登陆ID", Toast.LENGTH_SHORT).show();
                return;
            }
            try {
                SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
                // The old key is read before it is overwritten so a change can be detected below.
                String srcGwk = preferences.getString("gwk","");
                // commit writes synchronously, so the key is stored before finish runs.
                preferences.edit().putString("gwk", gwk).commit();
                Toast.makeText(getApplicationContext(), "保存成功", Toast.LENGTH_SHORT).show();
                MySQLiteOpenHelper helper = MySQLiteOpenHelper.getInstance(this, Constants.DB_VERSION);
                DataBaseManager manager = DataBaseManager.getInstance(helper);
                SQLiteDatabase database = manager.openDatabase();
                //将新建或选中的网关存入sqlite数据库
                if (!GwkUtils.isExists(database, gwk)) {
                    // Keys entered by hand are stored with empty model and version, unlike
                    // discovered ones.
                    GwkUtils.insertGwk(database, gwk, "", "");
                }
                manager.closeDatabase();
                // The restart broadcast goes out only when this screen came from the restart
                // screen and the key really changed; a local broadcast stays inside the app.
                if (isRestart && !gwk.equals(srcGwk)) {//从重启界面过来，并且切换了网关key
                    LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(this);
                    Intent intent = new Intent();
                    intent.setAction("com.smartphone.action.RESTART");
                    broadcastManager.sendBroadcast(intent);
                }
            } catch (Exception e) {
                
            }
            // Reached even when the try block threw, so saving always closes the screen.
            finish();//关闭当前页面
            break;
        case R.id.code_button:
            // Only makes the code image visible; nothing here hides it again.
            codeView.setVisibility(View.VISIBLE);
            break;
        default:
            break;
        }
    }
    
    private void popGwkList(){
        DisplayMetrics dm=getResources().getDisplayMetrics();
        int w_screen=dm.widthPixels;
        View view = LayoutInflater.from(GwkSetupActivity.this).inflate(R.layout.popup_gwk_list, null);
        MySQLiteOpenHelper helper = MySQLiteOpenHelper.getInstance(this, Constants.DB_VERSION);
        DataBaseManager manager = DataBaseManager.getInstance(helper);
        SQLiteDatabase database = manager.openDatabase();
        // This final list is shared with the adapter, so a row deleted there is gone here too and
        // onItemClick positions stay in step with the visible rows.
        final List<String> list = GwkUtils.queryGwk(database);
        manager.closeDatabase();
        GwkAdapter adapter = new GwkAdapter(list);
        ListView listView = (ListView)view.findViewById(R.id.list);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                String gwk = list.get(position);
                gwkEditView.setText(gwk);
                popupWindow.dismiss();
            }
        });
        LinearLayout emptyLayout = (LinearLayout)view.findViewById(R.id.emptyLayout);
        if (list.size() == 0) {
            emptyLayout.setVisibility(View.VISIBLE);
        }
        // Screens narrower than 748 pixels get a full-width popup, wider ones a fixed 748 pixels;
        // for example, 720 px fills the width and 1080 px gives 748.
        if(w_screen<748){
            popupWindow = new PopupWindow(view,ViewGroup.LayoutParams.FILL_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT,true);
        }else{
            popupWindow = new PopupWindow(view,748,ViewGroup.LayoutParams.WRAP_CONTENT,true);
        }
        // A background drawable is what lets setOutsideTouchable close the popup when the user
        // touches outside it.
        popupWindow.setBackgroundDrawable(new BitmapDrawable());
        popupWindow.setOutsideTouchable(true);
        popupWindow.setAnimationStyle(android.R.style.Animation_Dialog);
        popupWindow.update();
        popupWindow.setTouchable(true);
        popupWindow.setFocusable(true);
        // Anchored directly below the drop button with no offset.
        popupWindow.showAsDropDown(dropButton,0,0);
    }
    
    /**
     * Back is always consumed: it closes a showing popup first, otherwise it finishes; every other
     * key goes to the default handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean isOK=false;
        if (keyCode==KeyEvent.KEYCODE_BACK) {
            if (popupWindow != null && popupWindow.isShowing()) {
                popupWindow.dismiss();
            } else {
                finish();
            }
            isOK=true;
        } else {
            isOK=super.onKeyDown(keyCode, event);
        }
        return isOK;
    }
    
    @Override
    protected void onDestroy() {
        // A closed screen no longer hears the searches of the next one, nor ends or shows its own.
        manager.removeListener(discoverListener);
        // A null token removes every pending runnable and message, so no start, timeout or result
        // dialog runs after the screen is gone.
        mHandler.removeCallbacksAndMessages(null);
        if (cpd != null && cpd.isShowing()) {
            cpd.dismiss();
        }
        super.onDestroy();
    }
    
    /**
     * Shows the stored keys; each row's delete icon removes its key from both the table and the
     * shared list.
     */
    class GwkAdapter extends BaseAdapter {
        
        private List<String> list;
        
        public GwkAdapter(List<String> list) {
            this.list = list;
        }

        @Override
        public int getCount() {
            return list.size();
        }

        @Override
        public Object getItem(int position) {
            return list.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Inflates a new row on every call and does not reuse convertView.
            View view = LayoutInflater.from(GwkSetupActivity.this).inflate(R.layout.popup_gwk_list_item, null);
            TextView textView = (TextView)view.findViewById(R.id.item_text);
            final ImageView delView = (ImageView)view.findViewById(R.id.delImage);
            textView.setText(list.get(position));
            delView.setOnClickListener(new View.OnClickListener() {
                
                @Override
                public void onClick(View v) {
                    // The tag, set below to this row's key, is read when the icon is clicked, so
                    // it names the row that was tapped.
                    String gwk = (String) delView.getTag();
                    MySQLiteOpenHelper helper = MySQLiteOpenHelper.getInstance(GwkSetupActivity.this, Constants.DB_VERSION);
                    DataBaseManager manager = DataBaseManager.getInstance(helper);
                    SQLiteDatabase database = manager.openDatabase();
                    GwkUtils.deleteGwk(database, gwk);
                    manager.closeDatabase();
                    // Removes by value rather than by position, and notifyDataSetChanged then
                    // redraws the shorter list.
                    list.remove(gwk);
                    notifyDataSetChanged();
                    Toast.makeText(GwkSetupActivity.this, "删除成功", Toast.LENGTH_SHORT).show();
                }
            });
            delView.setTag(list.get(position));
            return view;
        }
        
    }
    
    /**
     * Created on the main thread, so the progress dialog and chooser are shown on the UI thread
     * whatever thread posts the messages. Message 1 shows progress, and message 3 closes it and
     * presents the results.
     */
    Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case 1:
                // Built once with the close listener; touching outside cannot dismiss it, so the
                // user closes it explicitly.
                if (cpd == null) {
                    cpd = new CustomerProgressDialog(GwkSetupActivity.this, "正在搜索,请稍候...", new MyCloseProgressDialogListener());
                    cpd.setCanceledOnTouchOutside(false);
                }
                if (!cpd.isShowing()) {
                    cpd.show();
                }
                break;
            case 2:
                if (cpd != null && cpd.isShowing()) {
                    cpd.dismiss();
                }
                break;
            case 3:
                if (cpd != null && cpd.isShowing()) {
                    cpd.dismiss();
                }
                // Each key goes under "ip", with "search" set to "0", in the map form the chooser
                // takes; the picked key only fills the edit box and is stored only when Save is
                // pressed.
                if (dataList != null && dataList.size() != 0) {
                    List<Map<String, String>> mapList = new ArrayList<Map<String, String>>();
                    for (int i = 0; i < dataList.size(); i++) {
                        Map<String, String> map = new HashMap<String, String>();
                        map.put("ip", dataList.get(i));
                        map.put("search", "0");
                        mapList.add(map);
                    }
                    new GateWayListDialog(GwkSetupActivity.this, mapList, new InitGatewaySetupActivity.GatewayChooseListener() {

                        @Override
                        public void gatewayChoose(Map<String, String> map) {
                            gwkEditView.setText(map.get("ip"));
                        }
                    }).show();
                } else {
                    // Covers both no matches at all and a search whose start failed.
                    Toast.makeText(GwkSetupActivity.this, "未找到匹配的远程登录ID", Toast.LENGTH_SHORT).show();
                }
                break;
            }
        };
    };

    /**
     * Closing the progress dialog ends the search early just as the timeout does: it stops
     * discovery, drops the pending runnables and shows results after 500 ms.
     */
    class MyCloseProgressDialogListener implements CustomerProgressDialog.CloseProgressDialogListener {
        @Override
        public void progressDialogClose() {
            if (!expireTime) {
                expireTime = true;
                manager.stop();
                mHandler.removeCallbacks(GwkRunnable);
                mHandler.removeCallbacks(DelayRunnable);
                mHandler.sendEmptyMessageDelayed(3, 500L);
            }
        }
    }

    /**
     * If start throws, the error is only logged and no progress dialog appears; the pending
     * DelayRunnable still fires after ten seconds and message 3 then shows the not-found toast.
     */
    Runnable GwkRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                manager.start();
                mHandler.sendEmptyMessage(1);
                Log.d("GwkSetupActivity", "开始搜索");
            } catch (GatewayDiscoverException e) {
                Log.e("GwkSetupActivity", "搜索start失败:", e);
            }
        }
    };

    /**
     * Fires ten seconds after searchGateway unless onEnd or closing the dialog already set
     * expireTime; it stops discovery, drops a start that has not run yet and shows the results
     * half a second later.
     */
    Runnable DelayRunnable = new Runnable() {
        @Override
        public void run() {
            Log.d("GwkSetupActivity", "搜索时间到");
            if (!expireTime) {
                manager.stop();
                mHandler.removeCallbacks(GwkRunnable);
                expireTime = true;
                mHandler.sendEmptyMessageDelayed(3, 500L);
            }
        }
    };

}
