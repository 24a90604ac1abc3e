package com.xm.video;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

/**
 * Plain stand-in for the camera SDK's video window (no stream reaches it here; see com.xm.NetSdk).
 * It shows a placeholder: a dark area (unless the app gives it a background) with the "add"
 * image while setShowAdd(true), the play image while a started session is paused, and "video N"
 * while playing. A single tap calls the MyOneCallBack and a double tap the MyTwoCallBack, both
 * with the index given to init, on the UI thread.
 */
public class MySurfaceView extends View {

	public interface MyOneCallBack {
		void onClick(int index, MotionEvent ev);
	}

	public interface MyTwoCallBack {
		void setOnDoubleTap(int index, MotionEvent ev);
	}

	private int index;
	private int[] addImages;
	private int playImage;
	private volatile boolean showAdd;
	private volatile boolean started;
	private volatile boolean playing;
	private MyOneCallBack oneCallBack;
	private MyTwoCallBack twoCallBack;
	private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final GestureDetector gestures;

	public MySurfaceView(Context context, AttributeSet attrs) {
		super(context, attrs);
		textPaint.setColor(Color.WHITE);
		textPaint.setTextAlign(Paint.Align.CENTER);
		textPaint.setTextSize(16 * getResources().getDisplayMetrics().scaledDensity);
		gestures = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDown(MotionEvent e) {
				return true;
			}

			@Override
			public boolean onSingleTapConfirmed(MotionEvent e) {
				if (oneCallBack != null) {
					oneCallBack.onClick(index, e);
				}
				return true;
			}

			@Override
			public boolean onDoubleTap(MotionEvent e) {
				if (twoCallBack != null) {
					twoCallBack.setOnDoubleTap(index, e);
				}
				return true;
			}
		});
	}

	public void init(Context context, int index) {
		this.index = index;
	}

	/** {normal, pressed} images of the "add" overlay. */
	public void initAdd(int[] drawables) {
		addImages = drawables;
		postInvalidate();
	}

	public void setShowAdd(boolean show) {
		showAdd = show;
		postInvalidate();
	}

	public boolean isAddShowing() {
		return showAdd;
	}

	public void initPlayBtn(int drawable) {
		playImage = drawable;
	}

	/** No recording is made by the stand-in. */
	public void initRecord(String dir) {
	}

	public void setOneCallBack(MyOneCallBack callBack) {
		oneCallBack = callBack;
	}

	public void setMyTwoCallBack(MyTwoCallBack callBack) {
		twoCallBack = callBack;
	}

	/** A play session now feeds this window. */
	public void initData() {
		started = true;
		playing = true;
		postInvalidate();
	}

	/** There is no sound to switch. */
	public void setAudioCtrl(int mode) {
	}

	public void onStop() {
		playing = false;
		postInvalidate();
	}

	public void onPlay() {
		playing = true;
		postInvalidate();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		int action = event.getActionMasked();
		setPressed(action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_MOVE);
		invalidate();
		return gestures.onTouchEvent(event) || true;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// A background set by the app (the selection frame) stays visible.
		if (getBackground() == null) {
			canvas.drawColor(Color.rgb(32, 32, 32));
		}
		if (showAdd && addImages != null && addImages.length > 1) {
			drawCentered(canvas, addImages[isPressed() ? 1 : 0]);
		} else if (started && !playing && !showAdd && playImage != 0) {
			drawCentered(canvas, playImage);
		} else if (playing && !showAdd) {
			canvas.drawText("video " + (index + 1), getWidth() / 2f, getHeight() / 2f, textPaint);
		}
	}

	private void drawCentered(Canvas canvas, int resId) {
		Drawable image = getResources().getDrawable(resId);
		int w = Math.min(image.getIntrinsicWidth() > 0 ? image.getIntrinsicWidth() : getWidth(), getWidth());
		int h = Math.min(image.getIntrinsicHeight() > 0 ? image.getIntrinsicHeight() : getHeight(), getHeight());
		int left = (getWidth() - w) / 2;
		int top = (getHeight() - h) / 2;
		image.setBounds(left, top, left + w, top + h);
		image.draw(canvas);
	}
}
