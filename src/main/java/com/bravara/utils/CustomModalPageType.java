/*
 * Maps modal-page path tags to constants through a lookup map built once from every constant's
 * tag. fromBundle tries the Bundle's "pageType", then "target", then "title" string. It returns
 * the first one that exactly matches a tag, or null if none does.
 */
package com.bravara.utils;

import android.os.Bundle;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public enum CustomModalPageType {
	FACEBOOK_CONNECT ("/FacebookLink"),
	INSTAGRAM_CONNECT ("/InstagramLink"),
	TWITTER_CONNECT ("/TwitterLink");
	
	private final String tag;
	
	// tag lookup map
	private static final Map<String, CustomModalPageType> lookupTag;
	
	static {
		lookupTag = new HashMap<String, CustomModalPageType>();
		for (CustomModalPageType e : EnumSet.allOf(CustomModalPageType.class)) {
			// Keys are the exact tags, so lookups are case-sensitive and accept no extra query
			// text.
			lookupTag.put(e.tag, e);
		}
	}
	
	private CustomModalPageType(String tag) {
		this.tag = tag;
	}
	
	public static CustomModalPageType fromBundle(Bundle bundle) {		
		CustomModalPageType cpt = null;
		
		if (bundle.containsKey("pageType") || bundle.containsKey("target") || bundle.containsKey("title")) {
			String page_type = bundle.getString("pageType");
			if (page_type != null) {
				cpt = CustomModalPageType.getFromLabel(page_type);
				if (cpt != null)
					return cpt;
			}
			
			String target = bundle.getString("target");
			if (target != null) {
				cpt = CustomModalPageType.getFromLabel(target);
				if (cpt != null)
					return cpt;
			}
			
			//TITLE
			String title = bundle.getString("title");
			if (title != null) {
				cpt = CustomModalPageType.getFromLabel(title);
				if (cpt != null)
					return cpt;
			}
		}
				
		return cpt;
	}
	
	public static CustomModalPageType getFromLabel(String text) {
		return lookupTag.get(text);
	}
	
	public static Set<String> getAsSet() {
		// Returns the map's live key view in hash order, not a copy.
		return lookupTag.keySet();
	}
	
	public String getValue() {
		return tag;
	}
}
