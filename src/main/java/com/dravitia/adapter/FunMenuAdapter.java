/*
 * Shows a fixed five-card cover-flow menu of device categories, pairing each icon in
 * DEFAULT_RESOURCE_LIST with the label at the same index in DEFAULT_RESOURCE_DESC. The constructor
 * copies the icons into the static IMAGE_RESOURCE_IDS, which getCount and createBitmap read.
 * getView labels each newly inflated card from the string resource at its position.
 */
package com.dravitia.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.TextView;

import com.dravitia.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import pl.polidea.coverflow.AbstractCoverFlowImageAdapter;
import pl.polidea.coverflow.ResourceImageAdapter;

public class FunMenuAdapter extends AbstractCoverFlowImageAdapter {
	private static final String TAG = ResourceImageAdapter.class
			.getSimpleName();
	private static final int DEFAULT_LIST_SIZE = 20;
	/**
	 * Static, so every FunMenuAdapter shares it, and a setResources call on any one changes the
	 * count for all of them.
	 */
	private static final List<Integer> IMAGE_RESOURCE_IDS = new ArrayList<Integer>(
			DEFAULT_LIST_SIZE);
	private static final int[] DEFAULT_RESOURCE_LIST = new int[] {
		R.drawable.devices_light_g,
		R.drawable.devices_control_g,
		R.drawable.devices_environment_g,
		R.drawable.devices_safeguards_g,
		R.drawable.devices_respondservice_g
	};
	
	/**
	 * Must keep the same length and order as DEFAULT_RESOURCE_LIST, because getView indexes it by
	 * the same position.
	 */
	private static final int[] DEFAULT_RESOURCE_DESC = new int[] {
		R.string.light_str,
		R.string.electric_control_str,
		R.string.envivorment_str,
		R.string.security_str,
		R.string.other_str
	};

	private final Map<Integer, WeakReference<Bitmap>> bitmapMap = new HashMap<Integer, WeakReference<Bitmap>>();
	private final Context context;
	private LayoutInflater mInflater;
	public FunMenuAdapter(Activity context) {
		super(context);
		this.context = context;
		// setResources runs before mInflater is set; the inflater is needed only once getView
		// runs.
		setResources(DEFAULT_RESOURCE_LIST);
		this.mInflater = LayoutInflater.from(context);
	}

	/**
	 * Passing more than five ids makes getView's label lookup past position 4 throw
	 * ArrayIndexOutOfBoundsException.
	 */
	public final synchronized void setResources(final int[] resourceIds) {
		IMAGE_RESOURCE_IDS.clear();
		for (final int resmapId : resourceIds) {
			IMAGE_RESOURCE_IDS.add(resmapId);
		}
		notifyDataSetChanged();
	}

	@Override
	public synchronized int getCount() {
		return IMAGE_RESOURCE_IDS.size();
	}

	@Override
	protected Bitmap createBitmap(final int position) {
		Log.v(TAG, "creating item " + position);
		// The cast requires every resource to be a BitmapDrawable; any other drawable type throws
		// ClassCastException.
		final Bitmap bitmap = ((BitmapDrawable) context.getResources()
				.getDrawable(IMAGE_RESOURCE_IDS.get(position))).getBitmap();
		bitmapMap.put(position, new WeakReference<Bitmap>(bitmap));
		return bitmap;
	}

	@Override
	public synchronized View getView(final int position, View convertView,
			final ViewGroup parent) {

		// Only newly inflated views get a label and image; a recycled convertView comes back
		// unchanged.
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.coverflow_item, null);

			Log.v(TAG, "Creating Image view at position: " + position + ":"
					+ this);
			final ImageView imageView = (ImageView) convertView
					.findViewById(R.id.item_img);
			convertView.setLayoutParams(new Gallery.LayoutParams((int) width,
					(int) height));
			TextView textView = (TextView) convertView
					.findViewById(R.id.item_text);
			textView.setText(DEFAULT_RESOURCE_DESC[position]);
			imageView.setImageBitmap(getItem(position));
		}

		return convertView;
	}
}
