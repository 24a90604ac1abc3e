package pl.polidea.coverflow;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.Gallery;

/**
 * Replacement for the cover-flow library's view (the library is not served here): a horizontal
 * row of the adapter's items with the selected one centred. A tap on an item, or a fling, selects
 * an item at once and fires the OnItemSelectedListener; a tap on the selected item fires the
 * OnItemClickListener. Items move from one to the next without a scroll animation.
 */
public class CoverFlow extends Gallery {

	public CoverFlow(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		int position = pointToPosition((int) e.getX(), (int) e.getY());
		if (position != INVALID_POSITION && position != getSelectedItemPosition()) {
			setSelection(position, true);
			return true;
		}
		return super.onSingleTapUp(e);
	}

	/** Dragging does not move the items; the fling that ends a swipe steps the selection. */
	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
		return true;
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		int position = getSelectedItemPosition() + (velocityX < 0 ? 1 : -1);
		if (position >= 0 && position < getCount()) {
			setSelection(position, true);
		}
		return true;
	}
}
