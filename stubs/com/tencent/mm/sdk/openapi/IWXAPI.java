/*
 * Plain stand-in for the WeChat SDK's IWXAPI (the link to the installed WeChat app).
 * See WXAPIFactory for how it answers.
 */
package com.tencent.mm.sdk.openapi;

public interface IWXAPI {

	boolean registerApp(String appId);

	boolean isWXAppInstalled();

	boolean isWXAppSupportAPI();

	int getWXAppSupportAPI();

	boolean sendReq(SendMessageToWX.Req req);
}
