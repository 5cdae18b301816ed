/*
 * Callbacks for an HTTP exchange: start, progress and finish of sending request data and of
 * receiving response data, plus an error report with an extra message and codes.
 */
package com.raldetix.client.android.yiyouhui.http;

public interface HttpConnectionListener {
    void startUpload(HttpMessageHeader requestMsgHeader,int dataLength);

    void uploading(int totalSize,int uploadedSize,float uploadSpeed, int remainingTime);

    void uploadFilish();

    void onError(Exception e, String extraMsg, int errorCode, int notifyServer);

    void progress(int progress);

	void receiveFilish(byte[] byteArray, int index, int size);

	void receiving(int total, int downloadSize, float downloadSpeed, int remaingTime);

	void startReceive(HttpMessageHeader httpMessageHeader, int contentLength);
}
