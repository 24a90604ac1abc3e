/*
 * Builds a cover-flow menu of the app's regions, plus one trailing "未分配" entry whose id is -1. The
 * constructor fills three parallel arrays (icon, region id, name), all indexed by position. It
 * then loads the icons into the static IMAGE_RESOURCE_IDS list, which getCount and createBitmap
 * read. getView labels each card from regionName at the same position.
 */
package com.dravitia.adapter;

import android.app.Activity;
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
import com.dravitia.DraviTiaApp;
import com.dravitia.model.Region;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import pl.polidea.coverflow.AbstractCoverFlowImageAdapter;
import pl.polidea.coverflow.ResourceImageAdapter;

public class AreaMenuAdapter extends AbstractCoverFlowImageAdapter {
	private static final String TAG = ResourceImageAdapter.class
			.getSimpleName();
	private static final int DEFAULT_LIST_SIZE = 20;
	/**
	 * Static, so every AreaMenuAdapter shares it, and the most recent setResources call decides
	 * the cards for all of them.
	 */
	private static final List<Integer> IMAGE_RESOURCE_IDS = new ArrayList<Integer>(
			DEFAULT_LIST_SIZE);
	/**
	 * Five icons; regions past the fifth get a random one.
	 */
	private static final int[] ImageLIST = new int[] {R.drawable.devices_light_g, R.drawable.devices_control_g, 
		R.drawable.devices_environment_g, R.drawable.devices_safeguards_g, R.drawable.devices_respondservice_g};
	private int[] DEFAULT_RESOURCE_LIST = new int[0];
	private int[] regionId = new int[0];
	private String[] regionName = new String[0];
	private final Map<Integer, WeakReference<Bitmap>> bitmapMap = new HashMap<Integer, WeakReference<Bitmap>>();
	private Activity context;
	private LayoutInflater mInflater;

	public AreaMenuAdapter(Activity context) {
		super(context);
		this.context = context;
		this.mInflater = LayoutInflater.from(context);
		DraviTiaApp application = (DraviTiaApp)context.getApplication();
		List<Region> rList=application.getSystemSettingRelated().getRegionList();		
		// A null or empty region list yields a single unassigned card using the last icon.
		if(rList!=null&&rList.size()>0){
			// One extra slot is kept for the unassigned entry; for example, 3 regions give arrays
			// of 4, positions 0 to 2 take ImageLIST[0..2], and position 3 gets id -1 and
			// ImageLIST[4].
			DEFAULT_RESOURCE_LIST=new int[rList.size()+1];
			regionId=new int[rList.size()+1];
			regionName=new String[rList.size()+1];
			for (int i = 0; i <rList.size(); i++) {
				if(i>ImageLIST.length-1){
					// nextInt(5) matches ImageLIST's length, so any index it returns is valid.
					DEFAULT_RESOURCE_LIST[i]=ImageLIST[new Random().nextInt(5)];
				}else{
					DEFAULT_RESOURCE_LIST[i]=ImageLIST[i];
				}
				regionId[i]=rList.get(i).getId();
				regionName[i]=rList.get(i).getName();
			}
			// For exactly 5 regions the unassigned card still gets the fixed last icon; from 6
			// regions on, it gets a random one.
			if(rList.size()>ImageLIST.length){
				DEFAULT_RESOURCE_LIST[rList.size()]=ImageLIST[new Random().nextInt(5)];
			}else{
				DEFAULT_RESOURCE_LIST[rList.size()]=ImageLIST[ImageLIST.length-1];
			}
			regionId[rList.size()]=-1;
			regionName[rList.size()]="未分配";
		}else{
			DEFAULT_RESOURCE_LIST=new int[1];
			regionId=new int[1];
			regionName=new String[1];
			regionId[0]=-1;
			regionName[0]="未分配";
			DEFAULT_RESOURCE_LIST[0]=ImageLIST[ImageLIST.length-1];
		}
		setResources(DEFAULT_RESOURCE_LIST);
	}

	/**
	 * Clears and refills the shared list, then notifies; synchronized with getCount and getView.
	 */
	public final synchronized void setResources(final int[] resourceIds) {
		IMAGE_RESOURCE_IDS.clear();
		for (final int resmapId : resourceIds) {
			IMAGE_RESOURCE_IDS.add(resmapId);
		}
		notifyDataSetChanged();
	}
	
	/**
	 * Returns the array itself, where position maps to a region id and -1 marks the unassigned
	 * card.
	 */
	public int[] getRegionId() {
		return regionId;
	}

	public void setRegionId(int[] regionId) {
		this.regionId = regionId;
	}

	@Override
	public synchronized int getCount() {
		return IMAGE_RESOURCE_IDS.size();
	}

	@Override
	protected Bitmap createBitmap(final int position) {
		Log.v(TAG, "creating item " + position);
		final Bitmap bitmap = ((BitmapDrawable) context.getResources()
				.getDrawable(IMAGE_RESOURCE_IDS.get(position))).getBitmap();
		bitmapMap.put(position, new WeakReference<Bitmap>(bitmap));
		return bitmap;
	}

	@Override
	public synchronized View getView(final int position, View convertView,
			final ViewGroup parent) {

		// Only newly inflated views get a label and image; a recycled convertView is returned
		// unchanged, keeping its earlier content.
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
			textView.setText(regionName[position]);
			imageView.setImageBitmap(getItem(position));
		}

		return convertView;
	}
	
}
