/*
 * Hosts three child fragments in a FragmentTabHost, and each tab gets an indicator view built by
 * getIndicatorView from a label and an icon. A tab-change listener swaps the three indicator icons
 * so that only the chosen tab shows its selected image. The tab host lives from onCreateView until
 * onDetach. onDetach drops the tab host and uses reflection to clear the support Fragment's child
 * fragment manager field.
 */
package com.dravitia.activity;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTabHost;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;

import com.dravitia.R;

import java.lang.reflect.Field;

@SuppressLint("ValidFragment")
public class DeviceControllerFragment extends BaseFragment {
	
	/**
	 * Assigned in onCreateView and set to null in onDetach, so it is only usable between those two
	 * calls.
	 */
	private FragmentTabHost mTabHost = null;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View mainView = inflater.inflate(R.layout.device_controller, container, false);
		mTabHost = (FragmentTabHost) mainView.findViewById(android.R.id.tabhost);
		
		// setup has to run before any addTab call. The child fragment manager is passed because
		// these tabs live inside a fragment, and tab content is placed in the R.id.realtabcontent
		// container.
		mTabHost.setup(getActivity(), getChildFragmentManager(), R.id.realtabcontent);
		
		// Clearing the host background with 0 leaves only the tab widget's own device_tab_bg
		// drawable visible.
		mTabHost.setBackgroundResource(0);//设置TabHost背景图片
		mTabHost.getTabWidget().setBackgroundResource(R.drawable.device_tab_bg);//设置TabHost标签背景图片
		mTabHost.getTabWidget().setDividerDrawable(null);//设置间隔元素
		// The first tab starts with its selected icon and the other two start unselected, which
		// matches the tab shown before any change event fires.
		View allTab = getIndicatorView("所有设备", R.drawable.sub_themecolor_multi_sel);
		mTabHost.addTab(mTabHost.newTabSpec("device_all").setIndicator(allTab), DeviceControllerAllFragment.class, null);
		View funTab = getIndicatorView("功能", R.drawable.func_icon_unsel);
		mTabHost.addTab(mTabHost.newTabSpec("device_fun").setIndicator(funTab), DeviceControllerFunFragment.class, null);
		View areaTab = getIndicatorView("区域", R.drawable.area_btn_unsel);
		mTabHost.addTab(mTabHost.newTabSpec("device_area").setIndicator(areaTab), DeviceControllerAreaFragment.class, null);
		mTabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
            
            @Override
            public void onTabChanged(String tabId) {
                // The indicator views captured above are reused, and every change resets all three
                // icons. Any tab id other than device_fun or device_area, including device_all,
                // falls through to the last branch.
                ImageView funImage = (ImageView)funTab.findViewById(R.id.img);
                ImageView areaImage = (ImageView)areaTab.findViewById(R.id.img);
                ImageView allImage = (ImageView)allTab.findViewById(R.id.img);
                
                if(tabId.equals("device_fun")) {
                    funImage.setImageResource(R.drawable.func_icon_sel);
                    areaImage.setImageResource(R.drawable.area_btn_unsel);
                    allImage.setImageResource(R.drawable.sub_themecolor_multi_unsel);
                }
                else if(tabId.equals("device_area")) {
                    funImage.setImageResource(R.drawable.func_icon_unsel);
                    areaImage.setImageResource(R.drawable.area_btn_sel);
                    allImage.setImageResource(R.drawable.sub_themecolor_multi_unsel);
                }
                else {
                    funImage.setImageResource(R.drawable.func_icon_unsel);
                    areaImage.setImageResource(R.drawable.area_btn_unsel);
                    allImage.setImageResource(R.drawable.sub_themecolor_multi_sel);
                }
            }
        });
		return mainView;
	}
	
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}
	
	private View getIndicatorView(String name, int imgId) {
		// Inflated with a null parent, so the layout must contain R.id.txt and R.id.img. R.id.img
		// is the view that onTabChanged later swaps.
		View v = getActivity().getLayoutInflater().inflate(R.layout.device_controller_tabwidget, null);
		TextView tv = (TextView) v.findViewById(R.id.txt);
		tv.setText(name);

		ImageView iv = (ImageView) v.findViewById(R.id.img);
		iv.setImageResource(imgId);

		return v;
	}

	@Override
	public void onClick(View v) {
	}

	@Override
	public void onDetach() {
		super.onDetach();
		
		try {
			// Reflection sets the support Fragment's private mChildFragmentManager to null so this
			// fragment keeps no reference to its old child manager after detach. If the field does
			// not exist in the library in use, the exception is rethrown unchecked and detach
			// crashes.
			Field childFragmentManager = Fragment.class.getDeclaredField("mChildFragmentManager");
			childFragmentManager.setAccessible(true);
			childFragmentManager.set(this, null);
		} catch (NoSuchFieldException e) {
			throw new RuntimeException(e);
		} catch (IllegalAccessException e) {
			throw new RuntimeException(e);
		}
		// Released together with the child manager, and onCreateView assigns it again.
		mTabHost = null;
	}
}
