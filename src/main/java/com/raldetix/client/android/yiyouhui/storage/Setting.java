/*
 * Wraps the private "RALDETIX" SharedPreferences file to hold server URLs, a notice, the update
 * URL, a login flag and the cached UserInfo. The constructor opens the file only for a non-null
 * Context; isLogin can open it later. Every setter writes with commit(), so the value is on disk
 * when it returns. getUserData and save read and write the same keys, so a key renamed in one must
 * be renamed in the other.
 */
package com.raldetix.client.android.yiyouhui.storage;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

import com.raldetix.client.android.domain.UserInfo;

public class Setting{

	
	private static final String LOGIN_KEY = "login_key";
	
	private static final String SETTING_NAME = "RALDETIX";
	
	/** The show history use grid. */
    public static final String SHOW_HISTORY_USE_GRID = "show_history_use_grid";
    
    private static final String SERVER_URL = "server_url";
    private static final String BARCODE_URL = "barcode_url";
    private static final String ZhouBianURL = "zhoubian_url";

	private static final String URL_KEY = "url";
	private static final String NOTICE = "notice";
    
	/**
	 * The URL getters return "" when nothing was stored, except getUpdateUrl, which returns null.
	 */
	public String getServerUrl() {
		return share.getString(SERVER_URL, "");
	}

	public void setServerUrl(String serverUrl) {
		Editor editor = share.edit();
		editor.putString(SERVER_URL,serverUrl);
		editor.commit();
	}
	
	public String getZhoubianUrl() {
		return share.getString(ZhouBianURL, "");
	}

	public void setZhoubianUrl(String serverUrl) {
		Editor editor = share.edit();
		editor.putString(ZhouBianURL,serverUrl);
		editor.commit();
	}
	
	/**
	 * Does nothing when the preferences were never opened, unlike the URL setters.
	 */
	public void setLogin(boolean value){
		if(share!=null){
			Editor editor = share.edit();
			editor.putBoolean(LOGIN_KEY,value);
			editor.commit();
		}
	}
	
	/**
	 * The Context is only used to open the preferences when the constructor got a null one; the
	 * login flag defaults to false.
	 */
	public boolean isLogin(Context context){
		if(share==null && context!=null){
		    share = context.getSharedPreferences(SETTING_NAME, Activity.MODE_PRIVATE);
		}
		return share.getBoolean(LOGIN_KEY, false);
	}
	
	public String getBarCodeUrl() {
		return share.getString(BARCODE_URL, "");
	}

	public void setBarCodeUrl(String barcodeUrl) {
		Editor editor = share.edit();
		editor.putString(BARCODE_URL,barcodeUrl);
		editor.commit();
	}
	
	public String getNotic(){
		return share.getString(NOTICE, "");
	}
	
	public void setNotice(String notice){
		Editor editor = share.edit();
		editor.putString(NOTICE,notice);
		editor.commit();
	}
	
    /**
     * A null result tells callers that no update URL was ever saved.
     */
    public String getUpdateUrl(){
        return share.getString(URL_KEY, null);
    }
    
    public void setUpdateUrl(String updateUrl){
        Editor editor = share.edit();
        editor.putString(URL_KEY,updateUrl);
        editor.commit();
    }
	
    private SharedPreferences share;
	public Setting(Context c) {
		if (c != null)
			share = c.getSharedPreferences(SETTING_NAME, Activity.MODE_PRIVATE);
	}

	/**
	 * Returns null only when the preferences are not open; otherwise missing keys give empty
	 * strings, false, or 0, so a never-saved user comes back as an object with blank fields.
	 */
	public UserInfo getUserData() {
		UserInfo u = null;
		if (share != null) {
			String userId = share.getString("userId", "");
			String userName = share.getString("userName", "");
			String phoneNumber = share.getString("phoneNumber", "");
			String address = share.getString("address", "");
			String zipCode = share.getString("zipCode", "");
			String description = share.getString("description", "");
			String email = share.getString("email", "");
			String password = share.getString("password", "");
			// Integral is stored as a string and defaults to "0" rather than "".
			String integral=share.getString("integral", "0");
			String name=share.getString("name", "");
			boolean showHistoryWithGrid=share.getBoolean(SHOW_HISTORY_USE_GRID, false);
			String type = share.getString("type", "");
			u = new UserInfo(userId, userName, phoneNumber, address, zipCode,
					description, email,showHistoryWithGrid);
			u.setPassword(password);
			u.setName(name);
			// phoneId is the only int field, stored with putInt.
			u.setPhoneId(share.getInt("phoneId", 0));
			u.setRegistered(share.getBoolean("isregistered", false));
			u.setIntegral(integral);
			u.setAutoLogin(share.getBoolean("autoLogin", false));
			u.setRemberpass(share.getBoolean("remberpass", false));
			u.setType(type);
		}
		return u;
	}

	/**
	 * Nothing is written when either the user or the preferences are null, and the login flag is
	 * then left unchanged.
	 */
	public void save(UserInfo u) {
		if (u != null && share != null) {
			Editor editor = share.edit();
			editor.putString("userId", u.getUserId());
			editor.putString("userName", u.getUserName());
			editor.putString("name",u.getName());
			editor.putString("password", u.getPassword());
			editor.putString("phoneNumber", u.getPhoneNumber());
			editor.putString("address", u.getAddress());
			editor.putString("zipCode", u.getZipCode());
			editor.putString("description", u.getDescription());
			editor.putString("email", u.getEmail());
			editor.putBoolean(SHOW_HISTORY_USE_GRID,u.isShowHistoryWithGrid());
			editor.putInt("phoneId", u.getPhoneId());
			editor.putBoolean("isregistered", u.isRegistered());
			editor.putString("integral", u.getIntegral());
			editor.putBoolean("remberpass", u.isRemberpass());
			editor.putBoolean("autoLogin", u.isAutoLogin());
			editor.putString("type", u.getType());
			editor.commit();
			// Sets the login flag in a second commit, after the user fields are saved.
			this.setLogin(true);
		}
	}
}
