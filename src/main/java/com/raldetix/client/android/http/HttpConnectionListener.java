/*
 * Callback contract for an HTTP transfer: start, progress and finish events for both upload and
 * receive, plus an error that carries the URL, an error type and the status code.
 */
package com.raldetix.client.android.http;

import com.raldetix.client.android.yiyouhui.http.HttpMessageHeader;

public interface HttpConnectionListener {
	public void receiveFilish(byte[] buffer, int offset, int length);

	public void progress(int count);

	public void onError(Exception e, String url, int errorType, int statusCodes);

	public void startReceive(HttpMessageHeader head, int off);

	public void uploadFilish();

	public void uploading(int len, int totall, float speed, int progress);

	public void receiving(int len, int totall, float speed, int progress);

	public void startUpload(HttpMessageHeader head, int off);
}
