/*
 * Builds request URLs for the account and feedback endpoints by joining HOST with endpoint paths.
 * Login, registration and third-party login also get query strings. Page URLs are built from
 * HostConfig hosts. These static fields copy HostConfig values once, when the class is
 * initialised.
 */
package com.raldetix.client.android.util;

import android.content.Context;

import com.raldetix.client.android.http.HostConfig;
import com.raldetix.client.android.yiyouhui.util.PreferenceHelper;

import java.net.URLEncoder;

public class RequestUrl {
	
	public static String HOST = HostConfig.HOST+"/";
	public static String RALDETIX_ACTIVITY_RUL = HOST + "/home_android.jsp";//首页
	public static String RALDETIX_HOMEPAGE_URL = HostConfig.sUsefulHost +"/raldetix3/yiFirst.html";    //首页
    public static String RALDETIX_FAVORITE_URL = HostConfig.sUsefulHost +"/raldetix3/yyh/getMyCollect.html";//我的收藏夹
	
	/**
	 * Login, registration and feedback share the same action path; login and registration are told
	 * apart by their cmd and action query parameters.
	 */
	private static final String RALDETIX_REGISTER_JSON = "executor.action";
	private static final String RALDETIX_LOGIN_JSON = "executor.action";
	private static final String RALDETIX_PERSONAL_INFO_JSON = "api/user/update.json";
	private static final String THIRD_LOGIN_JSON = "api/user/third_login.json";
	private static final String RALDETIX_FEEDBACK_JSON = "executor.action";
	
	public static final String SOURCE_ID = "YOUR_SOURCE_ID";
	public static final String USER_CLASS = "YOUR_USER_CLASS";
	
	
	/**
	 * The user name and the access token are URL-encoded; the constants and the MAC address need
	 * no encoding. appkey is always sent empty.
	 */
	public static String getThirdLoginRequestUrl(Context context){
	    String url = HOST + THIRD_LOGIN_JSON +"?user_name="+URLEncoder.encode(PreferenceHelper.getUserName(context)) + "&appkey="+"" + 
	            "&user_class="+USER_CLASS+"&source_id="+SOURCE_ID+
	            "&device_id="+CommonUtil.getMacAddress(context) +"&third_access_token="+URLEncoder.encode(PreferenceHelper.getThirdAccessToken(context));
	    return url;
	}
	/**
	 * Name and password are URL-encoded so that characters such as & or = cannot split the query;
	 * for example, a password a&b becomes a%26b.
	 */
	public static String getRaldetixLoginRequestUrl(String username,String password){
        String url = HOST + RALDETIX_LOGIN_JSON +"?cmd=CMD1014"+"&action=login"+"&name="+URLEncoder.encode(username)+
                "&password="+URLEncoder.encode(password);
        return url;
    }
	
	/**
	 * Uses the same command as login, with action=add and userid=0; name, password and email are
	 * each URL-encoded.
	 */
	public static String getRaldetixRegisterRequestUrl(String username,String password,String email){
		String url = HOST + RALDETIX_REGISTER_JSON +"?cmd=CMD1014"+"&action=add"+"&userid=0"+"&name="+URLEncoder.encode(username)+
		        "&password="+URLEncoder.encode(password)+"&email="+URLEncoder.encode(email);
		return url;
	}
	/**
	 * Returns the bare endpoint with no query string appended.
	 */
	public static String getRaldetixPersonalInfoUrl(){
		String url = HOST + RALDETIX_PERSONAL_INFO_JSON;
		return url;
	}
	
	/**
	 * As with the personal info URL, no query string is added.
	 */
	public static String getFeedBackRequestUrl(){
	    String url = HOST+RALDETIX_FEEDBACK_JSON;
	    return url;
	}


	
}
