package com.jeremyfeinstein.slidingmenu.lib;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * Replacement for the sliding-menu library (not served here). attachToActivity moves the
 * activity's content into this view, which takes its place; setMenu inflates the menu layout
 * behind it, so both stay in the activity's view tree. The menu lies on the left and starts
 * closed; when open, the content slides right and keeps the behind offset visible. showMenu and
 * toggle open and close it, as do a tap on the visible content (closes) and, with
 * TOUCHMODE_FULLSCREEN, a horizontal drag anywhere on the content except over ignored views.
 */
public class SlidingMenu extends FrameLayout {
	public static final int TOUCHMODE_FULLSCREEN = 1;
	public static final int SLIDING_CONTENT = 1;
	public static final int LEFT = 0;

	private final FrameLayout behind;
	private final FrameLayout above;
	private final List<View> ignoredViews = new ArrayList<View>();
	private final int touchSlop;
	private int touchModeAbove;
	private int behindOffset;
	private int shadowWidth;
	private Drawable shadow;
	private float fadeDegree;
	private boolean showing;
	private boolean canDrag;
	private boolean dragging;
	private float downX;
	private float downY;
	private float downOffset;

	public SlidingMenu(Context context) {
		super(context);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		behind = new FrameLayout(context);
		above = new FrameLayout(context);
		addView(behind, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		addView(above, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		behind.setVisibility(INVISIBLE);
	}

	/** Moves the activity's content into the sliding part and puts this view in its place. */
	public void attachToActivity(Activity activity, int slideStyle) {
		ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
		while (content.getChildCount() > 0) {
			View child = content.getChildAt(0);
			content.removeViewAt(0);
			above.addView(child);
		}
		content.addView(this, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	public void setMenu(int layoutRes) {
		behind.removeAllViews();
		LayoutInflater.from(getContext()).inflate(layoutRes, behind, true);
	}

	/** The menu always lies on the left, the one mode the app uses. */
	public void setMode(int mode) {
	}

	public void setTouchModeAbove(int mode) {
		touchModeAbove = mode;
	}

	public void setBehindOffset(int px) {
		behindOffset = px;
		((LayoutParams) behind.getLayoutParams()).rightMargin = px;
		behind.requestLayout();
		requestLayout();
	}

	public void setBehindOffsetRes(int dimenRes) {
		setBehindOffset(getResources().getDimensionPixelSize(dimenRes));
	}

	public void setShadowDrawable(int drawableRes) {
		shadow = getResources().getDrawable(drawableRes);
		invalidate();
	}

	public void setShadowWidthRes(int dimenRes) {
		shadowWidth = getResources().getDimensionPixelSize(dimenRes);
		invalidate();
	}

	/** How far the menu fades while the content covers it, from 0 (not at all) to 1. */
	public void setFadeDegree(float degree) {
		fadeDegree = degree;
	}

	public void addIgnoredView(View view) {
		ignoredViews.add(view);
	}

	public void clearIgnoredViews() {
		ignoredViews.clear();
	}

	public boolean isMenuShowing() {
		return showing;
	}

	public void showMenu() {
		showing = true;
		place(openOffset());
	}

	public void toggle() {
		showing = !showing;
		place(showing ? openOffset() : 0);
	}

	private int openOffset() {
		return Math.max(0, getWidth() - behindOffset);
	}

	/** Slides the content offset pixels to the right. */
	private void place(float offset) {
		above.setTranslationX(offset);
		behind.setVisibility(offset > 0 ? VISIBLE : INVISIBLE);
		int open = openOffset();
		behind.setAlpha(open == 0 ? 1 : 1 - fadeDegree * (1 - offset / open));
		invalidate();
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		if (!dragging) {
			place(showing ? openOffset() : 0);
		}
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		int edge = (int) above.getTranslationX();
		if (shadow != null && edge > 0) {
			shadow.setBounds(edge - shadowWidth, 0, edge, getHeight());
			shadow.draw(canvas);
		}
	}

	private boolean overIgnoredView(MotionEvent ev) {
		int[] mine = new int[2];
		int[] its = new int[2];
		getLocationOnScreen(mine);
		for (View view : ignoredViews) {
			view.getLocationOnScreen(its);
			float x = ev.getX() + mine[0] - its[0];
			float y = ev.getY() + mine[1] - its[1];
			if (view.isShown() && x >= 0 && y >= 0 && x < view.getWidth() && y < view.getHeight()) {
				return true;
			}
		}
		return false;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			downX = ev.getX();
			downY = ev.getY();
			downOffset = above.getTranslationX();
			dragging = false;
			// While open, the visible strip of content belongs to the menu: a tap there closes it.
			if (showing) {
				canDrag = downX >= downOffset;
				return canDrag;
			}
			canDrag = touchModeAbove == TOUCHMODE_FULLSCREEN && !overIgnoredView(ev);
			break;
		case MotionEvent.ACTION_MOVE:
			float dx = ev.getX() - downX;
			if (canDrag && Math.abs(dx) > touchSlop && Math.abs(dx) > Math.abs(ev.getY() - downY)) {
				dragging = true;
				return true;
			}
			break;
		}
		return false;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (!canDrag) {
			return false;
		}
		float dx = ev.getX() - downX;
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_MOVE:
			dragging |= Math.abs(dx) > touchSlop;
			if (dragging) {
				place(Math.max(0, Math.min(openOffset(), downOffset + dx)));
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			// A drag opens the menu when released past half way; a tap on the content closes it.
			showing = dragging && above.getTranslationX() > openOffset() / 2f;
			dragging = false;
			place(showing ? openOffset() : 0);
			break;
		}
		return true;
	}
}
