/*
 * Immutable row holder: the three strings are set once in the constructor and only read
 * afterwards, with no checks, so any of them may be null.
 */
package com.raldetix.client.android.yiyouhui.model;

/**
 * One row of the local favorites list: the anchor (image id) the page opens, the formatted time
 * and the image source shown as its thumbnail.
 */
public class FavoriteItem {
	private String anchor;
	private String time;
	private String imgSrc;

	public FavoriteItem(String anchor, String time, String imgSrc) {
		this.anchor = anchor;
		this.time = time;
		this.imgSrc = imgSrc;
	}

	public String getAnchor() {
		return anchor;
	}

	public String getTime() {
		return time;
	}

	public String getImgSrc() {
		return imgSrc;
	}
}
