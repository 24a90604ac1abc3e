/*
 * Builds the fixed list of preset scenes for a gallery. Each of the five entries is a map that
 * pairs a drawable under item_img with a label under item_text and the integer 5 under time. The
 * entries always come back in the same order.
 */
package com.dravitia.data;

import com.dravitia.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class SceneData {
	
	/**
	 * Builds a new mutable list on every call, so a caller that changes it does not affect later
	 * calls. Keys are plain string literals, so any reader must use the same spellings.
	 */
	public static List<HashMap<String, Object>> getAllSceneData() {
		
		List<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>();
		
		HashMap<String, Object> map = new HashMap<String, Object>();
		map.put("item_img", R.drawable.scene_gallery_4);
		map.put("item_text", "电影");
		map.put("time", 5);
		list.add(map);
		
		HashMap<String, Object> map2 = new HashMap<String, Object>();
		map2.put("item_img", R.drawable.scene_gallery_3);
		map2.put("item_text", "睡觉");
		map2.put("time", 5);
		list.add(map2);
		
		HashMap<String, Object> map3 = new HashMap<String, Object>();
		map3.put("item_img", R.drawable.scene_gallery_5);
		map3.put("item_text", "锻炼");
		map3.put("time", 5);
		list.add(map3);
		
		HashMap<String, Object> map4 = new HashMap<String, Object>();
		map4.put("item_img", R.drawable.scene_gallery_7);
		map4.put("item_text", "上班");
		map4.put("time", 5);
		list.add(map4);
		
		HashMap<String, Object> map5 = new HashMap<String, Object>();
		map5.put("item_img", R.drawable.scene_gallery_8);
		map5.put("item_text", "起床");
		map5.put("time", 5);
		list.add(map5);
		
		return list;
	}
}
