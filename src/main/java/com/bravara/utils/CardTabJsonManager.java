/*
 * Holds one process-wide JsonObject for card tabs. The holder class creates the single instance on
 * the first getInstance call, and newInstance clears the stored JSON instead of building a new
 * object.
 */
package com.bravara.utils;

import com.google.gson.JsonObject;

public class CardTabJsonManager {
	public JsonObject cardTabJson;
	
	//singleton
	public static CardTabJsonManager getInstance() {
        return CardTabJsonManagerHolder.INSTANCE;
    }
	
	private CardTabJsonManager() {
		
	}
	
	private static class CardTabJsonManagerHolder {
		public static final CardTabJsonManager INSTANCE = new CardTabJsonManager();
	}
	
	public static void newInstance() {
		getInstance().cardTabJson = null;
	}
	
	@Override
    public String toString() {
        return "CardTabJsonManager: " + cardTabJson;
    }
	
	public void setJson(JsonObject json) {
		cardTabJson = json;
	}
	
	public JsonObject getJson() {
		return cardTabJson;
	}
}
