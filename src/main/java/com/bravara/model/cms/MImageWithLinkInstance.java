/*
 * Gson model for an instance of the "Image-with-Link" template, read from the JSON keys
 * "Retina-Image", "Link" and "Title"; the nested image keeps its size strings but exposes only its
 * path.
 */
package com.bravara.model.cms;

import com.google.gson.annotations.SerializedName;

public class MImageWithLinkInstance extends MCmsInstance {
	@SerializedName("Retina-Image")
	private MImage image;
	
	@SerializedName("Link")
	private String link;
	
	@SerializedName("Title")
	private String title;

	public String getLink() {
		return link;
	}
	
	public String getTitle() {
		return title;
	}
	
	public MImage getImage() {
		return image;
	}

	public static class MImage {
		private String height;
		private String path;
		private String width;
		
		public String getPath() {
			return path;
		}
	}
}
