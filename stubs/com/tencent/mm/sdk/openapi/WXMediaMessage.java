/*
 * Plain stand-in for the WeChat SDK's WXMediaMessage: a shared item with title, description
 * and thumbnail.
 */
package com.tencent.mm.sdk.openapi;

public class WXMediaMessage {

	/**
	 * The WeChat SDK types this as IMediaObject.
	 */
	public WXWebpageObject mediaObject;
	public String title;
	public String description;
	public byte[] thumbData;

	public WXMediaMessage(WXWebpageObject mediaObject) {
		this.mediaObject = mediaObject;
	}
}
