/*
 * Fragment for an about screen. It inflates the about layout, underlines three link-style labels,
 * and fills the version label with the installed package's versionName. Its click handler does
 * nothing, and onDetach drops three of the four label references.
 */
package com.dravitia.activity;

import android.content.pm.PackageInfo;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dravitia.R;
import com.dravitia.DraviTiaApp;

public class AboutFragment extends BaseFragment {
	
	private TextView versionView;
	private TextView helperView;
	private TextView buyView;
	private TextView feedbackView;

	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflated with no parent, so the root's layout params are not resolved against container.
		return inflater.inflate(R.layout.about, null);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		initViews();
	}
	
	private void initViews() {
		View parent = getView();
		versionView = (TextView)parent.findViewById(R.id.versionView);
		helperView = (TextView)parent.findViewById(R.id.helperView);
		buyView = (TextView)parent.findViewById(R.id.buyView);
		feedbackView = (TextView)parent.findViewById(R.id.feebBackView);
		
		// setFlags replaces the paint's whole flag set with UNDERLINE_TEXT_FLAG, so any flag set
		// earlier on that paint, such as anti-aliasing, is cleared.
		helperView.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
		buyView.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
		feedbackView.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
		
		try {
			// The cast assumes the host application is DraviTiaApp. If the cast or the package
			// lookup fails, the version label keeps its layout text.
			DraviTiaApp app = (DraviTiaApp)getActivity().getApplication();
			PackageInfo pi = app.getPackageManager().getPackageInfo(app.getPackageName(), 0);
			// Example: a versionName of 1.2 shows as 版本号:1.2.
			versionView.setText("版本号:" + pi.versionName);
		}
		catch(Exception e) {
			
		}
	}
	
	
	@Override
	public void onClick(View v) {

	}
	
	/**
	 * versionView is not released here; only the three underlined labels are.
	 */
	public void onDetach() {
		helperView = null;
		buyView = null;
		feedbackView = null;
		super.onDetach();
	}

}
