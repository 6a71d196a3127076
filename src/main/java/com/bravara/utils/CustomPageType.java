/*
 * Maps in-app page tags, mostly paths with some URL prefixes, to constants through a lookup map
 * built from every constant. fromBundle resolves a Bundle by trying "pageType", then "target",
 * then "title", and gives the first exact tag match or null. For example, pageType "/Unknown" with
 * target "/SignIn" yields SIGN_IN.
 */
package com.bravara.utils;

import android.os.Bundle;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public enum CustomPageType {
	TAKE_PICTURE ("/TakePicture"),
	/**
	 * Tags ending in "?", "=" or "?code=" still match only that exact text through getFromLabel,
	 * so a label with a value appended returns null.
	 */
	SCAN_URL ("/scanURL?code="),
	/**
	 * Shares its tag with CustomModalPageType.FACEBOOK_CONNECT, so the same label resolves in both
	 * enums.
	 */
	FACEBOOK_LINK ("/FacebookLink"),
	STORE_DETAIL_BACK ("/locationDetailBack"),
	SUBMIT_PAIRING ("submitPairingForm"),
	REWARDS_PAGE ("/RewardsPage"),
	SHARE_HOME ("/ShareHome"),
	SIGN_IN ("/SignIn"),
	CREATE_ACCOUNT ("/CreateAccount?"),
	FLAVOR_SHARE ("/flavorShare"),
	MY_CARD ("/RegisterAccount"),
    MORE ("/More"),
    YOUTUBE ("http://www.youtube.com/watch?v=dtwZtHQKzqI"),
    OPENURL ("bravara://external?url="),
	CUSTOM ("Custom");
	
	private final String tag;
	
	// tag lookup map
	private static final Map<String, CustomPageType> lookupTag;
	
	static
	{
		lookupTag = new HashMap<String, CustomPageType>();
		for(CustomPageType e : EnumSet.allOf(CustomPageType.class))
		{
			lookupTag.put(e.tag, e);
		}
	}
	
	private CustomPageType(String tag)
	{
		this.tag = tag;
	}
	
	public static CustomPageType fromBundle(Bundle bundle) {
		CustomPageType cpt = null;
		
		if (bundle.containsKey("pageType") || bundle.containsKey("target") || bundle.containsKey("title")) {
			String page_type = bundle.getString("pageType");
			if (page_type != null) {
				cpt = CustomPageType.getFromLabel(page_type);
				if (cpt != null)
					return cpt;
			}
			
			String target = bundle.getString("target");
			if (target != null) {
				cpt = CustomPageType.getFromLabel(target);
				if (cpt != null)
					return cpt;
			}
			
			//TITLE
			String title = bundle.getString("title");
			if (title != null) {
				cpt = CustomPageType.getFromLabel(title);
				if (cpt != null)
					return cpt;
			}
		}
				
		return cpt;
	}
	
	public static CustomPageType getFromLabel(String text)
	{
		return lookupTag.get(text);
	}
	
	public static Set<String> getAsSet()
	{
		return lookupTag.keySet();
	}

	public String getValue() {
		return tag;
	}
}
