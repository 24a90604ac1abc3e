package com.dravitia.stickylistheaders;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;

/**
 * Adapter interface. The minimum requirement for a list to be displayed is
 * implementing the {@link ListAdapter} interface and
 * {@link #getHeaderView(int, View, ViewGroup)} along with
 * {@link #getHeaderId(int)}.
 */
public interface StickyListHeadersAdapter extends ListAdapter {
	
	/**
	 * Get a View that displays the header data at the specified position in the
	 * data set. You can either create a View manually or inflate it from an
	 * XML layout file.
	 * 
	 * @param position
	 *            The position of the item within the adapter's data set of the
	 *            item whose header view we want.
	 * @param convertView
	 *            The old view to reuse, if possible. Note: You should check
	 *            that this view is non-null and of an appropriate type before
	 *            using. If it is not possible to convert this view to display
	 *            the correct data, this method can create a new view.
	 * @param parent
	 *            The parent that this view will eventually be attached to
	 * @return A View corresponding to the data at the specified position.
	 */
	public View getHeaderView(int position, View convertView, ViewGroup parent);

	/**
	 * Get the header ID for the item at the specified position. The value IDs
	 * are used to test if the header stays the same between two data position.
	 * 
	 * @param position the position of the item within the adapter's data set
	 * @return a header ID that is used to group items together
	 */
	public long getHeaderId(int position);
}
