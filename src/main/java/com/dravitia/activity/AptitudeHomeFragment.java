/*
 * The receiver is registered in onCreate and removed in onDetach, while the pager and its listener
 * are built anew in every onCreateView. The page index links TITLES, the cases of getItem and the
 * position in both broadcasts. The incoming broadcast carries it in a Bundle under home_postion
 * and the outgoing one under menu_postion.
 */
package com.dravitia.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dravitia.R;

/**
 * MainAct's home content: the pages of menu rows 0 to 3 in a pager. It turns at once to the page
 * that com.smartphone.home.PAGECHANGE names, and on every page change it sets MainAct's title and
 * tells the menu through com.smartphone.menu.POSITION_CHANGE. Swipes belong to the pager, so it is
 * one of the menu's ignored views until com.smartphone.ViewPage.Ignored says another fragment
 * takes the content.
 */
public class AptitudeHomeFragment extends BaseFragment {

    /**
     * Each index matches a pager page, and getCount uses this length. Adding a page therefore
     * needs a title here and a case in getItem.
     */
    private static final String[] TITLES = {"常用功能", "设备控制", "场景控制", "定时控制"};

    /**
     * Null until onCreateView runs.
     */
    private ViewPager pager;

    BroadcastReceiver mPageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context c, Intent intent) {
            if ("com.smartphone.home.PAGECHANGE".equals(intent.getAction())) {
                // false makes the jump without animation. For example, a Bundle holding position 2
                // shows the page of SceneControllerFragment.
                pager.setCurrentItem(intent.getBundleExtra("home_postion").getInt("position"), false);
            } else {
                ((MainAct) getActivity()).getSlidingMenu().clearIgnoredViews();
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        IntentFilter intentFilter = new IntentFilter("com.smartphone.home.PAGECHANGE");
        intentFilter.addAction("com.smartphone.ViewPage.Ignored");
        // Registered with LocalBroadcastManager, so only broadcasts sent within this process reach
        // it.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mPageReceiver, intentFilter);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        pager = (ViewPager) inflater.inflate(R.layout.aptitude_home, container, false);
        // Made again on page 0, not on the page it showed last, which it would report as chosen.
        pager.setSaveEnabled(false);
        pager.setAdapter(new FragmentPagerAdapter(getChildFragmentManager()) {
            @Override
            public int getCount() {
                return TITLES.length;
            }

            @Override
            public Fragment getItem(int position) {
                // Positions from 3 up fall to default; getCount keeps them within 0 to 3.
                switch (position) {
                    case 0:
                        return new FastMenuFragment();
                    case 1:
                        return new DeviceControllerFragment();
                    case 2:
                        return new SceneControllerFragment();
                    default:
                        return new TimerControllerFragment();
                }
            }
        });
        // onPageSelected fires for swipes and for setCurrentItem calls that change the page, so a
        // PAGECHANGE jump is reported back to the menu too.
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                ((MainAct) getActivity()).setTitle(TITLES[position]);
                Bundle bundle = new Bundle();
                bundle.putInt("position", position);
                Intent intent = new Intent("com.smartphone.menu.POSITION_CHANGE");
                // The key is spelled menu_postion, as the receiving side reads it.
                intent.putExtra("menu_postion", bundle);
                LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
            }
        });
        ((MainAct) getActivity()).getSlidingMenu().addIgnoredView(pager);
        return pager;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Pairs with the registration in onCreate; after this the receiver gets no more
        // broadcasts.
        LocalBroadcastManager.getInstance(context).unregisterReceiver(mPageReceiver);
    }
}
