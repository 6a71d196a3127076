/*
 * Keeps CMS content in memory as a map from group name to slot name to MCmsItem, filled by loadUrl
 * and read by getItem. loadUrl fetches a JSON object whose object-valued members are groups and
 * parses each group member into an MCmsItem. When an item's template appears in
 * CLASS_FOR_TEMPLATE, its generic instances are replaced with that template's subclass. Loads
 * merge into the existing map, so getItem returns null until a load has delivered that slot.
 * isValidInstance lets callers filter instances by their start and end times.
 */
package com.bravara.utils;

import android.content.Context;

import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.bravara.model.cms.MCmsInstance;
import com.bravara.model.cms.MCmsItem;
import com.bravara.model.cms.MImageWithLinkInstance;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.nicktate.projectile.JsonElementListener;
import org.nicktate.projectile.Projectile;

public final class CmsManager {
	private static CmsManager mInstance;
	/**
	 * Maps group key to slot key to item; entries from earlier loads stay unless a later response
	 * repeats the same group and slot.
	 */
	private HashMap<String, HashMap<String, MCmsItem>> mCmsData;
	
	//add entries here to make a field for a template
	@SuppressWarnings("serial")
	public static HashMap<String, Class> CLASS_FOR_TEMPLATE = new HashMap<String, Class>() {{
		put("Image-with-Link", MImageWithLinkInstance.class);
	}};
	
	public static CmsManager getInstance() {
		if(mInstance == null) {
			mInstance = new CmsManager();
		}
		
		return mInstance;
	}
	
	private CmsManager() {
		mCmsData = new HashMap<String, HashMap<String, MCmsItem>>();
	}
	
	public void loadUrl(Context context, String url, final IOnLoadUrlListener onLoadUrlListener) {
		Projectile.draw(context).aim(url).timeout(30000).fire(new JsonElementListener() {
			@Override
			public void onResponse(JsonElement responseElement) {
				JsonObject res = responseElement.getAsJsonObject();
				Set<Map.Entry<String, JsonElement>> entries = res.entrySet();
				Gson gson = new Gson();
		
				for(Map.Entry<String, JsonElement> entry : entries) {
					// Top-level members that are not JSON objects, such as strings or arrays, are
					// ignored and create no group.
					if(entry.getValue().isJsonObject()) {
						JsonObject group = entry.getValue().getAsJsonObject();
					
						if(!mCmsData.containsKey(entry.getKey())) {
							mCmsData.put(entry.getKey(), new HashMap<String, MCmsItem>());
						}
			
						HashMap<String, MCmsItem> groupData = mCmsData.get(entry.getKey());
				
						Set<Map.Entry<String, JsonElement>> groupEntries = group.entrySet();
						for(Map.Entry<String, JsonElement> groupEntry : groupEntries) {
							MCmsItem item = gson.fromJson(groupEntry.getValue(), MCmsItem.class);
							String template = item.getTemplate();
							Class classForTemplate = CLASS_FOR_TEMPLATE.get(template);
							
							if (classForTemplate != null) {
								// The instances are parsed again from the raw array because the
								// first pass knows only MCmsInstance; index i lines up because
								// both lists come from the same array.
								JsonArray instancesJson = groupEntry.getValue().getAsJsonObject().get("instances").getAsJsonArray();
								for(int i = 0; i < item.getInstances().size(); ++i) {
									item.getInstances().set(i, (MCmsInstance) gson.fromJson(instancesJson.get(i), classForTemplate));
								}
							}
							
							groupData.put(groupEntry.getKey(), item);
						}
					}
				}
				
				// This runs only after every group is merged, so listeners can call getItem
				// straight away.
				if (onLoadUrlListener != null) {
					onLoadUrlListener.onLoad();
				}
			}
			
			@Override
			public void onError(VolleyError error) {
				if (onLoadUrlListener != null) {
					onLoadUrlListener.onError(error);
				}
			}
		});
	}
	
	public MCmsItem getItem(String group, String slot) {
		MCmsItem res = null;
		
		HashMap<String, MCmsItem> groupMap = mCmsData.get(group);
		if (groupMap != null) {
			res = groupMap.get(slot);
		}
		
		return res;
	}
	
	public static boolean isValidInstance(MCmsInstance instance) {
		boolean res = false;
		
		try {
			SimpleDateFormat parseFormat = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.US);
		
			Date startDate = parseFormat.parse(instance.getStartDate());
			Date endDate = parseFormat.parse(instance.getEndDate());
			Date now = new Date(System.currentTimeMillis());
		
			// The start is inclusive and the end exclusive, so an instance becomes valid at its
			// start time and stops at its end time; any unparsable date leaves the result false.
			res = (now.compareTo(startDate) >= 0 && now.compareTo(endDate) < 0);
		} catch(ParseException pe) {
			//do nothing
		}

		return res;
	}
	
	public interface IOnLoadUrlListener {
		void onLoad();
		void onError(VolleyError volleyError);
	}
}
