package com.xm.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;

/**
 * Plain stand-in for the camera SDK's rule-area editor (video analysis is not rebuilt here): a view
 * that shows the point image it is given at its centre.
 */
public class RuleArea extends View {
	private Bitmap point;

	public RuleArea(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setPointImageResource(Bitmap bitmap) {
		point = bitmap;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (point != null) {
			canvas.drawBitmap(point, (getWidth() - point.getWidth()) / 2f, (getHeight() - point.getHeight()) / 2f, null);
		}
	}
}
