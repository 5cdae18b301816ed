/*
 * Holds the seven string fields of one history entry, set once by the constructor and read only
 * through getters; nothing checks them, so null or empty values pass through.
 */
package com.raldetix.client.android.yiyouhui.model;

/**
 * One camera_history record as the day list shows it.
 */
public class ImageHistoryItem {
	private String type;
	private String property;
	private String time;
	private String imageUrl;
	private String resultUrl;
	private String imageId;
	private String photoId;

	/**
	 * All seven parameters are strings, so swapping imageUrl and resultUrl or imageId and photoId
	 * still compiles but stores them in the wrong fields.
	 */
	public ImageHistoryItem(String type, String property, String time, String imageUrl,
			String resultUrl, String imageId, String photoId) {
		this.type = type;
		this.property = property;
		this.time = time;
		this.imageUrl = imageUrl;
		this.resultUrl = resultUrl;
		this.imageId = imageId;
		this.photoId = photoId;
	}

	public String getType() {
		return type;
	}

	public String getProperty() {
		return property;
	}

	public String getTime() {
		return time;
	}

	public String getImageUrl() {
		return imageUrl;
	}

	public String getResultUrl() {
		return resultUrl;
	}

	public String getImageId() {
		return imageId;
	}

	public String getPhotoId() {
		return photoId;
	}
}
