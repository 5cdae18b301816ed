/*
 * Plain stand-in for the WeChat SDK's WXAPIFactory. There is no WeChat app here: the IWXAPI it
 * creates answers as if WeChat is not installed (registerApp/sendReq false, API level 0), unless
 * a test sets wxAppSupportApi to the API level of a pretended installed WeChat.
 */
package com.tencent.mm.sdk.openapi;

import android.content.Context;

public class WXAPIFactory {

	/** API level of the pretended installed WeChat; 0 means not installed. */
	public static int wxAppSupportApi = 0;

	/**
	 * The arguments are ignored here, unlike the WeChat SDK, which uses them to reach and check
	 * WeChat.
	 */
	public static IWXAPI createWXAPI(Context context, String appId, boolean checkSignature) {
		return new IWXAPI() {
			@Override
			public boolean registerApp(String id) {
				return isWXAppInstalled();
			}

			@Override
			public boolean isWXAppInstalled() {
				return wxAppSupportApi > 0;
			}

			@Override
			public boolean isWXAppSupportAPI() {
				return isWXAppInstalled();
			}

			@Override
			public int getWXAppSupportAPI() {
				return wxAppSupportApi;
			}

			@Override
			public boolean sendReq(SendMessageToWX.Req req) {
				return isWXAppInstalled() && req != null && req.message != null;
			}
		};
	}
}
