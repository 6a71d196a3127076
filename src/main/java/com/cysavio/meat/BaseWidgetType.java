package com.cysavio.meat;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Defines the base widget types (implements enum BaseWidgetType that provides
 * default types for the Android MEAT framework)
 */
public enum BaseWidgetType {

    UNKNOWN("UNKNOWN"),
    PAGE("Page"),
    TAB_BAR("tabBar"),
    CATEGORY("Category"),
    CAROUSEL("Carousel"),
    PRODUCT_ITEM("ProductItem"),
    PRODUCT_DETAIL_ROW("ProductDetailRow"),
    PRODUCT_SUMMARY("ProductSummary"),
    IMAGE("Image"),
    SUB_IMAGE("image", "imageSource", "icon"),
    BUTTON("Button"),
    SEARCH_FIELD("SearchField"),
    GRID("Grid"),
    TEXT_BLOCK("TextBlock"),
    LOADER_TRIGGER("LoaderTrigger"),
    SELECT("Select"),
    SELECT_ITEM("SelectItem"),
    OPTION("Option"),
    PDP_CAROUSEL("PDPCarousel"),
    SIZE_ITEM("SizeItem"),
    QUANTITY_SELECT("QuantitySelect"),
    CHECKBOX("Checkbox"),
    BASE_TRIGGER("BaseTrigger"),
    COLOR("Color"),
    CART_ITEM("CartItem"),
    CART_TOTAL("CartTotal"),
    STORE_ITEM("StoreItem"),
    STORE_DETAIL("StoreDetail"),
    COLLECTION("Collection"),
    TEXT_FIELD("TextField"),
	REVIEW("Review"),
	REVIEW_SUMMARY("ReviewSummary"),
	;

    // Reverse-lookup map (1:n)
    private static final Map<String, BaseWidgetType> lookupTag =
        new HashMap<String, BaseWidgetType>();
    
    static {
        // One type may have several tags, as SUB_IMAGE does. A tag listed under two types maps to
        // the one declared later. Lookup is case-sensitive: "Image" gives IMAGE, "image" gives
        // SUB_IMAGE.
        for (BaseWidgetType e : EnumSet.allOf(BaseWidgetType.class))
            for (String s : e.tags)
                lookupTag.put(s, e);
    }

    private final Set<String> tags = new HashSet<String>();

    /**
     * Store the list of tags for the widget enum
     * 
     * @param tags
     *            The tags that identify this widget type
     */
    BaseWidgetType(String... tags) {
        for (String t : tags) {
            this.tags.add(t);
        }
    }

    /**
     * Process a JsonObject to decode the widget type
     * 
     * @param json
     *            The JsonObject representing a widget
     * @return {@link BaseWidgetType#getFromLabel(String)}
     */
    public static BaseWidgetType fromJson(JsonObject json) {

        // A missing "type" returns null. An unlisted label also returns null, not UNKNOWN.
        if (!json.has("type")) {
            return null;
        }

        JsonElement type_el = json.get("type");
        // Throws if "type" is not a primitive, such as an object or array.
        return BaseWidgetType.getFromLabel(type_el.getAsString());
    }

    /**
     * Lookup the widget type by the text label
     * 
     * @param tag
     *            The label to look up
     * @return The Widget type
     */
    public static BaseWidgetType getFromLabel(String tag) {
        return lookupTag.get(tag);
    }

}
