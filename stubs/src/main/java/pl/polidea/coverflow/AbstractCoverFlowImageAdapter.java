package pl.polidea.coverflow;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

/**
 * Replacement for the cover-flow library's image adapter base (the library is not served here),
 * written for the app's FunMenuAdapter and AreaMenuAdapter: subclasses make each item's bitmap in
 * createBitmap and size their item views with width and height, which wrap the item's content
 * unless a subclass sets them.
 */
public abstract class AbstractCoverFlowImageAdapter extends BaseAdapter {
	protected float width = ViewGroup.LayoutParams.WRAP_CONTENT;
	protected float height = ViewGroup.LayoutParams.WRAP_CONTENT;

	public AbstractCoverFlowImageAdapter(Context context) {
	}

	protected abstract Bitmap createBitmap(int position);

	@Override
	public Bitmap getItem(int position) {
		return createBitmap(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
}
