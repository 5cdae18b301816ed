/*
 * Plain stand-in for the legacy Umeng SNS SDK's UMSnsService (Sina/Tencent/Renren sign-in and
 * sharing; a sign-in service, not rebuilt). No network: no account is ever bound, so an OAuth
 * call reports a "not bound" error through the caller's listener, isAuthorized answers false,
 * and calls that need a bound account throw UMSNSException.
 */
package com.umeng.api.sns;

import android.content.Context;
import android.os.Bundle;

import org.json.JSONObject;

public class UMSnsService {

	public enum SHARE_TO {
		SINA, TENC, RENR
	}

	public interface OauthCallbackListener {
		void onComplete(Bundle value, SHARE_TO platform);

		void onError(UMSNSException e, SHARE_TO platform);
	}

	public static void oauthSina(Context context, OauthCallbackListener listener) {
		oauth(SHARE_TO.SINA, listener);
	}

	public static void oauthTenc(Context context, OauthCallbackListener listener) {
		oauth(SHARE_TO.TENC, listener);
	}

	public static void oauthRenr(Context context, OauthCallbackListener listener) {
		oauth(SHARE_TO.RENR, listener);
	}

	public static boolean isAuthorized(Context context, SHARE_TO platform) {
		return false;
	}

	public static void writeOffAccount(Context context, SHARE_TO platform) {
		// No account is ever bound, so there is nothing to clear.
	}

	public static JSONObject getAccessToken(Context context, SHARE_TO platform) throws UMSNSException {
		throw notBound(platform);
	}

	public static String getUserNickname(Context context, SHARE_TO platform) throws UMSNSException {
		throw notBound(platform);
	}

	/** Shares the text (and an optional picture) to the platform's account. */
	public static void update(Context context, SHARE_TO platform, String content, byte[] picture)
			throws UMSNSException {
		throw notBound(platform);
	}

	private static void oauth(SHARE_TO platform, OauthCallbackListener listener) {
		if (listener != null) {
			listener.onError(notBound(platform), platform);
		}
	}

	private static UMSNSException notBound(SHARE_TO platform) {
		return new UMSNSException(platform + " account not bound");
	}
}
