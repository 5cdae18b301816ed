/*
 * Builds the request URLs the client sends to the server, each starting with the first entry of
 * HostConfig.HOST_WAITER followed by "/yipai/". Login and register put their arguments in the
 * query string and percent-encode the user-supplied values, while the personal-info and feedback
 * methods return bare endpoint URLs with no query string.
 */
package com.raldetix.client.android.yiyouhui.util;

import android.content.Context;

import com.raldetix.client.android.yiyouhui.global.HostConfig;

import java.net.URLEncoder;

public class RequestUrl {
    public static final String SOURCE_ID = "c47b869426d1";
    public static final String USER_CLASS = "07c2d0f9f1d2";
    private static final String THIRD_LOGIN_JSON = "api/user/third_login.json";
    /**
     * Login, register and feedback all point at the same endpoint, and only the cmd and action
     * query parameters tell the requests apart.
     */
    private static final String RALDETIX_LOGIN_JSON = "executor.action";
    private static final String RALDETIX_REGISTER_JSON = "executor.action";
    private static final String RALDETIX_FEEDBACK_JSON = "executor.action";
    private static final String RALDETIX_PERSONAL_INFO_JSON = "api/user/update.json";
    /**
     * These hold paths only, with no host, and are not final, so they can be reassigned at
     * runtime.
     */
    public static String RALDETIX_HOMEPAGE_URL = "/raldetix3/yiFirst.html";
    public static String RALDETIX_FAVORITE_URL = "/raldetix3/yyh/getMyCollect.html";
    
    public static String getThirdLoginRequestUrl(Context context) {
        // The user name and third-party token come from stored preferences and default to empty
        // strings when absent; the device id is the local MAC address from ContextUtil.
        String thirdUrl = HostConfig.HOST_WAITER[0] + "/yipai/"
                + THIRD_LOGIN_JSON + "?user_name="
                + URLEncoder.encode(PreferenceHelper.getString(context, "username", "")) + "&appkey="
                + "&user_class=" + USER_CLASS + "&source_id="
                + SOURCE_ID + "&device_id="
                + ContextUtil.getLocalMacAddress(context) + "&third_access_token="
                + PreferenceHelper.getString(context, "third_token", "");
        return thirdUrl;
    }
    
    public static String getRaldetixLoginRequestUrl(String userName, String psw) {
        String loginUrl = HostConfig.HOST_WAITER[0] + "/yipai/"
                + RALDETIX_LOGIN_JSON + "?cmd=CMD1014"
                + "&action=login" + "&name=" + URLEncoder.encode(userName)
                + "&password=" + URLEncoder.encode(psw);
        return loginUrl;
    }
    
    public static String getRaldetixRegisterRequestUrl(String userName, String psw,
            String mail) {
        // This is the same command as login, but with action=add and a fixed userid of 0.
        String registerUrl = HostConfig.HOST_WAITER[0] + "/yipai/"
                + RALDETIX_REGISTER_JSON + "?cmd=CMD1014" + "&action=add"
                + "&userid=0" + "&name=" + URLEncoder.encode(userName)
                + "&password=" + URLEncoder.encode(psw) + "&email=" + URLEncoder.encode(mail);
        return registerUrl;
    }
    
    public static String getRaldetixPersonalInfoUrl() {
        String url = HostConfig.HOST_WAITER[0] + "/yipai/"
                + RALDETIX_PERSONAL_INFO_JSON;
        return url;
    }
    
    public static String getFeedBackRequestUrl() {
        String feedBackRequestUrl = HostConfig.HOST_WAITER[0] + "/yipai/"
                + RALDETIX_FEEDBACK_JSON;
        return feedBackRequestUrl;
    }
}
