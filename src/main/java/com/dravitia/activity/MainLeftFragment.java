/*
 * Drives the left sliding-menu list. It builds seven entries, each holding a title, a drawable
 * base name and a content fragment, shows them through MenuAdapter with an exit footer, and swaps
 * the main content when a row is tapped. Rows 0–3 are reached by sending a PAGECHANGE local
 * broadcast, first re-installing row 0's fragment unless row 0 is the current one; higher rows
 * replace the content directly. A local receiver registered in onCreate and removed in onDetach
 * lets other screens move the highlight, reload the home fragment or simulate a tap. The click
 * listener, the receiver and the adapter all share currPosition, and menu is only assigned at the
 * end of initViews.
 */
package com.dravitia.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.dravitia.R;
import com.dravitia.widget.MMAlert;

import java.util.ArrayList;
import java.util.HashMap;

public class MainLeftFragment extends BaseFragment {
    /**
     * Each map uses the keys ItemImage, ItemTitle and ItemFragment; the adapter holds this same
     * list, so a fragment swapped in by the receiver is what later clicks install.
     */
    ArrayList<HashMap<String, Object>> listItem = new ArrayList<HashMap<String, Object>>();
    private SlidingMenu menu;
    /**
     * Index of the highlighted row; -1 matches no row, so the next tap on any row is handled as a
     * change rather than a plain toggle.
     */
    private int currPosition = 0;
    private MenuAdapter menuAdapter;
    private ListView listView;

    /**
     * Every action reads its row from the "menu_postion" bundle, so senders must always include
     * it. CHANGE_ALARM_PAGE installs that row's fragment without toggling, POSITION_CHANGE only
     * moves the highlight, and CHANGE or RELOADFRAGMENT replay a tap through onItemClick and then
     * toggle the menu.
     */
    BroadcastReceiver mItemViewListClickReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Bundle bundle = intent.getBundleExtra("menu_postion");
            int position = bundle.getInt("position");
            if (action.equals("com.smartphone.menu.CHANGE_ALARM_PAGE")) {
                MainLeftFragment.this.menu.clearIgnoredViews();
                Fragment slidingcontent = (Fragment) ((HashMap<String, Object>) listView.getItemAtPosition(position))
                        .get("ItemFragment");
                getActivity().getSupportFragmentManager().beginTransaction()
                        .replace(R.id.slidingmenu_content, slidingcontent)
                        .commitAllowingStateLoss();
                currPosition = position;
                menuAdapter.notifyDataSetChanged();
            } else if (action.equals("com.smartphone.menu.POSITION_CHANGE")) {
                currPosition = position;
                menuAdapter.notifyDataSetChanged();
            } else {
                menu.clearIgnoredViews();
                if (action.equals("com.smartphone.menu.RELOADFRAGMENT")) {
                	// With a row 0 tap while currPosition is 0, resetting to -1 makes the replayed
                	// click skip the toggle-only case and take the 0–3 path with currPosition !=
                	// 0, so the fresh AptitudeHomeFragment is installed and PAGECHANGE follows 100
                	// ms later.
                	HashMap<String, Object> item = listItem.get(position);
                	if (null != item) {
                		Object fragment = item.get("ItemFragment");
                		if (fragment instanceof AptitudeHomeFragment) {
                			item.put("ItemFragment", new AptitudeHomeFragment());
                			currPosition = -1;
                		}
                	}
                }
                // The row view passed here is newly built by the adapter rather than the one on
                // screen; only the position and id matter to onItemClick.
                listView.performItemClick(listView.getAdapter().getView(position, null, null),
                        position, listView.getAdapter().getItemId(position));
                // The toggle is posted to run after onItemClick has finished, which may itself
                // have toggled the menu already.
                Handler handle = new Handler();
                handle.postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        menu.toggle();
                    }
                }, 10);
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registration here is paired with unregistration in onDetach; all four actions go to the
        // same receiver.
        LocalBroadcastManager mLocalBroadcastManager = LocalBroadcastManager.getInstance(getActivity());
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.smartphone.menu.CHANGE");
        intentFilter.addAction("com.smartphone.menu.POSITION_CHANGE");
        intentFilter.addAction("com.smartphone.menu.CHANGE_ALARM_PAGE");
        intentFilter.addAction("com.smartphone.menu.RELOADFRAGMENT");
        mLocalBroadcastManager.registerReceiver(mItemViewListClickReceiver, intentFilter);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflating with a null parent means the root's layout parameters are not resolved against
        // a container.
        return inflater.inflate(R.layout.my_main_left, null);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        initViews();
    }

    private void initViews() {
        listView = (ListView) getView().findViewById(R.id.menuListView);

        // ITEM1
        HashMap<String, Object> map = new HashMap<String, Object>();
        // ItemImage is a base drawable name; the adapter appends "_acc" or "_nor" to pick the
        // highlighted or normal icon.
        map.put("ItemImage", "slidbar_home"); //图片
        map.put("ItemTitle", "常用功能"); //文字
        // Each fragment is created once here and reused on every selection, so returning to a row
        // shows the same instance.
        map.put("ItemFragment", new AptitudeHomeFragment());
        listItem.add(map);
        // ITEM1 End

        // ITEM2
        map = new HashMap<String, Object>();
        map.put("ItemImage", "slidbar_device"); //图片
        map.put("ItemTitle", "设备控制"); //文字
        map.put("ItemFragment", new DeviceControllerFragment());
        listItem.add(map);
        // ITEM2 End

        // ITEM3
        map = new HashMap<String, Object>();
        map.put("ItemImage", "slidbar_scene"); //图片
        map.put("ItemTitle", "场景控制"); //文字
        map.put("ItemFragment", new SceneControllerFragment());
        listItem.add(map);
        // ITEM3 End

        // ITEM4
        map = new HashMap<String, Object>();
        map.put("ItemImage", "slidbar_time"); //图片
        map.put("ItemTitle", "定时控制"); //文字
        map.put("ItemFragment", new TimerControllerFragment());
        listItem.add(map);
        // ITEM4 End

        // ITEM5
        map = new HashMap<String, Object>();
        map.put("ItemImage", "slidbar_alarm_info"); //图片
        map.put("ItemTitle", "报警信息"); //文字
        map.put("ItemFragment", new AlarmInfoFragment());
        listItem.add(map);
        // ITEM5 End

        // ITEM6
        map = new HashMap<String, Object>();
        map.put("ItemImage", "slidbar_setup"); //图片
        map.put("ItemTitle", "系统配置"); //文字
        map.put("ItemFragment", new SetupFragment());
        listItem.add(map);
        // ITEM6 End

        // ITEM7
        map = new HashMap<String, Object>();
        map.put("ItemImage", "slidbar_about"); //图片
        map.put("ItemTitle", "关于"); //文字
        map.put("ItemFragment", new AboutFragment());
        listItem.add(map);
        // ITEM7 End

        menuAdapter = new MenuAdapter(getActivity(), listItem);
        // The footer reuses the row layout but handles its own clicks, opening the exit dialog
        // instead of going through onItemClick.
        LinearLayout footerView = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.slidingmenu_menu_item, null);
        footerView.setClickable(true);
        ImageView footerIcon = (ImageView) footerView.findViewById(R.id.menu_item_icon);
        footerIcon.setImageResource(R.drawable.slidbar_exit);
        TextView footerText = (TextView) footerView.findViewById(R.id.menu_item_txt);
        footerText.setText("退出登录");
        footerView.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showExitDialog();
            }
        });
        listView.addFooterView(footerView);
        // The footer is added before setAdapter, which older platform versions require.
        listView.setAdapter(menuAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                // Tapping the row that is already highlighted only toggles the menu.
                if (currPosition == position) {
                    menu.toggle();
                } else {
                    // Only when row 0 is current is PAGECHANGE sent at once; from any other
                    // current row the row 0 fragment is put back first.
                    if (position >= 0 && position <= 3) {
                        if (currPosition == 0) { // 发送广播到表格布局，更改布局
                            menu.toggle();
                            LocalBroadcastManager mLocalBroadcastManager = LocalBroadcastManager
                                    .getInstance(context);
                            Bundle bundle = new Bundle();
                            bundle.putInt("position", position);
                            Intent intent = new Intent();
                            intent.putExtra("home_postion", bundle);
                            intent.setAction("com.smartphone.home.PAGECHANGE");
                            mLocalBroadcastManager.sendBroadcast(intent);
                            currPosition = position;
                        } else { // 先切换到第一个fragment，延迟后跳转到相应controlitemview
                            // currPosition is set before the delayed post so the runnable reads
                            // it. For example, tapping row 2 while row 5 is current installs row
                            // 0's fragment, sets row 0's title, and 100 ms later broadcasts
                            // position 2; a newer tap within those 100 ms would change the
                            // position sent.
                            currPosition = position;
                            menu.toggle();
                            HashMap<String, Object> item = (HashMap<String, Object>) listView
                                    .getItemAtPosition(0);
                            Fragment slidingcontent = (Fragment) item
                                    .get("ItemFragment");
                            getActivity().getSupportFragmentManager()
                                    .beginTransaction()
                                    .replace(R.id.slidingmenu_content,
                                            slidingcontent)
                                    .commitAllowingStateLoss();
                            ((MainAct) getActivity())
                                    .setTitle((String) item.get("ItemTitle"));
                            // commitAllowingStateLoss only schedules the transaction, so the
                            // broadcast is posted 100 ms later instead of being sent right away.
                            Handler handle = new Handler();
                            handle.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    // 发送广播到表格布局，更改布局
                                    LocalBroadcastManager mLocalBroadcastManager = LocalBroadcastManager
                                            .getInstance(context);
                                    Bundle bundle = new Bundle();
                                    bundle.putInt("position", currPosition);
                                    Intent intent = new Intent();
                                    intent.putExtra("home_postion", bundle);
                                    intent.setAction("com.smartphone.home.PAGECHANGE");
                                    mLocalBroadcastManager.sendBroadcast(intent);
                                }
                            }, 100);
                        }
                    } else {
                        // Rows 4 and up first broadcast ViewPage.Ignored, then replace the content
                        // with the row's own fragment and take its title.
                        Intent mItemViewListClickIgnoredIntent = new Intent(
                                "com.smartphone.ViewPage.Ignored");
                        LocalBroadcastManager mLocalBroadcastManager = LocalBroadcastManager
                                .getInstance(context);
                        mLocalBroadcastManager
                                .sendBroadcast(mItemViewListClickIgnoredIntent);
                        HashMap<String, Object> item = (HashMap<String, Object>) listView
                                .getItemAtPosition(position);
                        Fragment slidingcontent = (Fragment) item
                                .get("ItemFragment");
                        getActivity()
                                .getSupportFragmentManager()
                                .beginTransaction()
                                .replace(R.id.slidingmenu_content,
                                        slidingcontent)
                                .commitAllowingStateLoss();
                        menu.toggle();
                        currPosition = position;
                        ((MainAct) getActivity())
                                .setTitle((String) item.get("ItemTitle"));
                    }
                    // Redraws the rows so the adapter moves the highlight to the new currPosition.
                    menuAdapter.notifyDataSetChanged();
                }
            }
        });
        // Assigned only after the list is built; the receiver and listeners call menu.toggle and
        // so depend on this having run.
        menu = ((MainAct) getActivity()).getSlidingMenu();
    }

    @Override
    public void onDetach() {
        // Removes the receiver registered in onCreate, from the same LocalBroadcastManager.
        super.onDetach();
        if (mItemViewListClickReceiver != null) {
            LocalBroadcastManager mLocalBroadcastManager = LocalBroadcastManager
                    .getInstance(getActivity());
            mLocalBroadcastManager
                    .unregisterReceiver(mItemViewListClickReceiver);
        }
    }

    /**
     * Renders listItem by reference and reads the outer currPosition to decide which row is drawn
     * highlighted.
     */
    class MenuAdapter extends BaseAdapter {
        private ArrayList<HashMap<String, Object>> mData; // 数据
        private int mResource; // 布局文件ID
        private LayoutInflater mInflater; // 布局加载器
        private Activity activity;

        public MenuAdapter(Activity activity,
                           ArrayList<HashMap<String, Object>> data) {
            this.activity = activity;
            mData = data;
            mResource = R.layout.slidingmenu_menu_item;
            mInflater = (LayoutInflater) activity
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        public int getCount() {
            // A null list gives zero rows rather than failing.
            return mData == null ? 0 : mData.size();
        }

        // 获取一个数据项，return mData.get(position)或null
        public Object getItem(int position) {
            return mData == null ? null : mData.get(position);
        }

        // 获取数据项的id，return position
        public long getItemId(int position) {
            return position;
        }

        // 获取数据项对应的View，包括view = mInflater.inflate(mResource, parent,
        // false)，并初始化内部控件，返回该view
        public View getView(int position, View convertView, ViewGroup parent) {
            View view;

            // A recycled row is reused as is; its icon, text and colour are all overwritten below,
            // so no state from its previous position carries over.
            if (convertView == null) {

                view = mInflater.inflate(mResource, parent, false);

            } else {

                view = convertView;

            }

            HashMap<String, Object> map = (HashMap<String, Object>) getItem(position);

            ImageView menu_item_icon = (ImageView) view
                    .findViewById(R.id.menu_item_icon);
            TextView menu_item_txt = (TextView) view
                    .findViewById(R.id.menu_item_txt);
            menu_item_txt.setText(map.get("ItemTitle").toString()); //文字
            // The highlighted row gets the "_acc" icon and the selected colour, e.g.
            // "slidbar_home" becomes "slidbar_home_acc"; other rows use "_nor" and white.
            // getIdentifier returns 0 when no drawable has that name.
            if (position == currPosition) {
                int image_id = activity.getResources().getIdentifier(
                        map.get("ItemImage").toString() + "_acc", "drawable",
                        activity.getPackageName()); //图片
                menu_item_icon.setImageResource(image_id);
                menu_item_txt.setTextColor(getResources().getColorStateList(
                        R.color.left_menu_selected));
            } else {
                int image_id = activity.getResources().getIdentifier(
                        map.get("ItemImage").toString() + "_nor", "drawable",
                        activity.getPackageName()); //图片
                menu_item_icon.setImageResource(image_id);
                menu_item_txt.setTextColor(getResources().getColorStateList(
                        R.color.color_white));
            }
            return view;
        }

    }

    /**
     * Button 0 sends the EXIT local broadcast; any other button, like cancelling the dialog,
     * toggles the menu.
     */
    private void showExitDialog() {
        MMAlert.showAlert(getActivity(), "确定退出？", null, "退出登录", new MMAlert.OnAlertSelectId() {
            @Override
            public void onClick(int whichButton) {
                switch (whichButton) {
                    case 0:
                        LocalBroadcastManager mLocalBroadcastManager = LocalBroadcastManager.getInstance(context);
                        Intent exitIntent = new Intent();
                        exitIntent.setAction("com.smartphone.action.EXIT");
                        mLocalBroadcastManager.sendBroadcast(exitIntent);
                        break;
                    default:
                        menu.toggle();
                        break;
                }
            }
        }, new ExitCancleListener());
    }

    /**
     * Cancelling the dialog toggles the menu, the same as pressing a non-zero button.
     */
    class ExitCancleListener implements DialogInterface.OnCancelListener {

        @Override
        public void onCancel(DialogInterface dialog) {
            menu.toggle();
        }

    }
}
