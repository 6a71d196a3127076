/*
 * Maps widget type names found in layout JSON to constants. The static block indexes every
 * constant by its tag. fromJson reads the object's "type" member and looks up its string form in
 * that index. An absent or unknown type gives null, which callers must handle.
 */
package com.bravara.utils;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

public enum CustomWidgetType {
	YOGURT_LAND_LIST_WIDGET ("BravaraListWidget"),
	YOGURT_LAND_MAP_WIDGET ("BravaraMapWidget"),
	YOGURT_LAND_PROMO_THANKS ("PromoThanks"),
	YOGURT_LAND_PROMO_IMAGE ("YLPromoImage"),
	YOGURT_LAND_REWARDS_INFO ("BravaraRewardsInfo"),
	YOGURT_LAND_REWARDS_PROMO ("BravaraRewardsPromo"),
	YOGURT_LAND_REWARD_CAROUSEL ("BravaraRewardCarousel"),
	YOGURT_LAND_FIND_LOCATION_WIDGET ("YLFindLocationWidget"),
	YOGURT_LAND_STORE_ROW ("BravaraStore"),
	YOGURT_LAND_FIND_FLAVOR_SELECT ("FindFlavorSelect"),
	YOGURT_LAND_MAP_VIEW_WIDGET ("MapViewWidget"),
	YOGURT_LAND_STORE_DETAIL ("BravaraStoreDetail"),
	YOGURT_LAND_FLAVOR_HEADER ("FlavorHeaderImage"),
	YOGURT_LAND_CHECKBOX ("YLCheckbox"),
	YOGURT_LAND_REWARD_COUPON ("BravaraRewardCoupon"),
	YOGURT_LAND_SHARE_SUBMIT ("ShareSubmitWidget"),
	YOGURT_LAND_SHARE_DETAIL ("ShareDetailWidget"),
	YOGURT_LAND_FLAVOR_TITLE ("FlavorTitleWidget"),
	YOGURT_LAND_CHECKBOX_LIST ("CheckboxList"),
	YOGURT_TEXT_BLOCK ("YLTextBlock"),
	YOGURT_SHARE_THANKS ("ShareThanksMessage"),
	LOCATION_TRIGGER ("LocationTrigger"),
	LOONEY_TUNES_PROMO ("LooneyTunesPromo"),
	LOONEY_TUNES_CHAR_ITEM ("LooneyTunesCharacterItem");
	
	private final String tag;
	
	// tag lookup map
	private static final Map<String, CustomWidgetType> lookupTag;
	
	static
	{
		// Every tag is distinct, so each constant has its own key; if two constants shared a tag,
		// only the later one would stay reachable.
		lookupTag = new HashMap<String, CustomWidgetType>();
		for (CustomWidgetType e : EnumSet.allOf(CustomWidgetType.class))
		{
			lookupTag.put(e.tag, e);
		}
	}
	
	private CustomWidgetType(String tag)
	{
		this.tag = tag;
	}
	
	public static CustomWidgetType fromJson(JsonObject json)
	{
		CustomWidgetType cwt = null;
		
		if (!json.has("type"))
			return cwt;
		
		JsonElement type_el = json.get("type");
		// The lookup is exact and case-sensitive, so "ylcheckbox" does not match
		// YOGURT_LAND_CHECKBOX.
		cwt = CustomWidgetType.getFromLabel(type_el.getAsString());
		
		return cwt;
	}
	
	public static CustomWidgetType getFromLabel(String text)
	{
		return lookupTag.get(text);
	}
}
