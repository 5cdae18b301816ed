package com.raldetix.client.android.http;

import com.raldetix.client.android.yiyouhui.http.HttpMessageHeader;

/**
 * No-op adapter. Subclasses override only the callbacks they need, and the rest of
 * HttpConnectionListener is left to them.
 */
public abstract class SimpleHttpConnectionListener implements HttpConnectionListener {

	/**
	 * @param header the http message header when post form
	 * @param contentLength the form size
	 * 
	 */
	@Override
	public void startUpload(HttpMessageHeader header, int contentLength){}

	/**
	 * @param totalSize the total zie of the form data
	 * @param uploadedSize the bytes has been uploaded
	 * @param persent the analog persent of uploading
	 * @param usedTime the time used of this uploading, contain the between time
	 */
	@Override
	public void uploading(
			int totalSize,
			int uploadedSize,
			float persent,
			int usedTime){}
	@Override
	public void uploadFilish(){}

	/**
	 * @param header the http message response data header
	 * @param contentLength the content size of the response data
	 */
	@Override
	public void startReceive(HttpMessageHeader header, int contentLength){}

	/**
	 * @param totalSize the total zie of the response data
	 * @param uploadedSize the bytes has been received
	 * @param persent the analog persent of the loading
	 * @param usedTime the time used of this loading, contain between-time
	 */
	@Override
	public void receiving(
			int totalSize,
			int uploadedSize,
			float persent,
			int usedTime){}

	/**
	 * progress of the uploading and loading
	 */
	@Override
	public void progress(int phase){}
	/**
	 * this method will be call when an error occur
	 * @param exception the exception occured
	 * @param simpleMessage the message to descirbe the error
	 */
	public void onError(Exception exception, String simpleMessage, int phase){}
}
