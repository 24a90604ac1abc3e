/*
 * Screen that shows the ianalysis layout and gives its RuleArea view a bitmap decoded from the
 * point drawable.
 */
package com.example.netsdkdemo;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;

import com.dravitia.R;
import com.xm.view.RuleArea;

public class IanalysisActivity extends Activity {

	private RuleArea mRuleArea;
	private Bitmap mBitMap;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ianalysis);
		// init must follow setContentView, since findViewById returns null before the layout is
		// inflated.
		init();
	}
	private void init(){
		mBitMap = BitmapFactory.decodeResource(getResources(), R.drawable.point);
		mRuleArea = (RuleArea)findViewById(R.id.rulearea);
		mRuleArea.setPointImageResource(mBitMap);
	}
}
