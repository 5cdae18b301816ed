/*
 * Reads and writes user and app settings in the private SharedPreferences file "RALDETIX". The
 * constructor opens that file when it is given a non-null context, and every getter and setter
 * then goes through the same handle; each setter commits synchronously. getUserData rebuilds a
 * UserInfo from individual keys, and save writes one back and then marks the user as logged in.
 */
package com.raldetix.client.android.yiyouhui.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.raldetix.client.android.yiyouhui.model.UserInfo;

public class UserInfoUtil {
    
    private static final String LOGIN_KEY = "login_key";
    /**
     * This is null when the object was built with a null context; isLogin can open it later, but
     * the other accessors need it already set.
     */
    private SharedPreferences share;
    private static final String SETTING_NAME = "RALDETIX";
    private static final String ZhouBianURL = "zhoubian_url";
    private static final String URL_KEY = "url";
    private static final String BARCODE_URL = "barcode_url";
    private static final String NOTICE = "notice";
    private static final String SERVER_URL = "server_url";
    public static final String SHOW_HISTORY_USE_GRID = "show_history_use_grid";
    
    public String getServerUrl() {
        return share.getString(SERVER_URL, "");
    }
    
    public void setServerUrl(String serverUrl) {
        SharedPreferences.Editor editor = share.edit();
        editor.putString(SERVER_URL, serverUrl);
        // commit writes to storage synchronously before returning, so a later read or a process
        // exit sees the new value.
        editor.commit();
    }
    
    public String getZhoubianUrl() {
        return share.getString(ZhouBianURL, "");
    }
    
    public void setZhoubianUrl(String serverUrl) {
        SharedPreferences.Editor editor = share.edit();
        editor.putString(ZhouBianURL, serverUrl);
        editor.commit();
    }
    
    /**
     * Does nothing when no preferences file has been opened.
     */
    public void setLogin(boolean isLogin) {
        if (share != null) {
            SharedPreferences.Editor ed = share.edit();
            ed.putBoolean(LOGIN_KEY, isLogin);
            ed.commit();
        }
    }
    
    /**
     * Opens the file lazily from the given context if the constructor had none, and returns false
     * until a login flag has been stored.
     */
    public boolean isLogin(Context context) {
        if (share == null && context != null) {
            share = context.getSharedPreferences(SETTING_NAME,
                    Context.MODE_PRIVATE);
        }
        return share.getBoolean(LOGIN_KEY, false);
    }
    
    public String getBarCodeUrl() {
        return share.getString(BARCODE_URL, "");
    }
    
    public void setBarCodeUrl(String barcodeUrl) {
        SharedPreferences.Editor editor = share.edit();
        editor.putString(BARCODE_URL, barcodeUrl);
        editor.commit();
    }
    
    public String getNotic() {
        return share.getString(NOTICE, "");
    }
    
    public void setNotice(String notice) {
        SharedPreferences.Editor editor = share.edit();
        editor.putString(NOTICE, notice);
        editor.commit();
    }
    
    public String getUpdateUrl() {
        // Unlike the other string getters, this defaults to null rather than "" when no update URL
        // has been stored.
        return share.getString(URL_KEY, null);
    }
    
    public void setUpdateUrl(String updateUrl) {
        SharedPreferences.Editor editor = share.edit();
        editor.putString(URL_KEY, updateUrl);
        editor.commit();
    }
    
    public UserInfoUtil(Context context) {
        if (context != null) {
            this.share = context.getSharedPreferences(SETTING_NAME,
                    Context.MODE_PRIVATE);
        }
    }

    /**
     * Returns null when no preferences file is open. Otherwise missing keys fall back to "" for
     * strings, "0" for integral, 0 for phoneId and false for flags, and the id is read from the
     * "guid" key.
     */
    public UserInfo getUserData() {
        UserInfo userInfo = null;
        if (share != null) {
            String userId = share.getString("guid", "");
            String userName = share.getString("userName", "");
            String phoneNumber = share.getString("phoneNumber", "");
            String address = share.getString("address", "");
            String zipCode = share.getString("zipCode", "");
            String description = share.getString("description", "");
            String email = share.getString("email", "");
            String password = share.getString("password", "");
            String integral = share.getString("integral", "0");
            String name = share.getString("name", "");
            boolean showHistoryUseGrid = share.getBoolean(SHOW_HISTORY_USE_GRID,
                    false);
            String type = share.getString("type", "");
            // The constructor covers the core fields, and the setters below fill in the rest.
            userInfo = new UserInfo(userId, userName, phoneNumber, address,
                    zipCode, description, email, showHistoryUseGrid);
            userInfo.setPassword(password);
            userInfo.setName(name);
            userInfo.setPhoneId(share.getInt("phoneId", 0));
            userInfo.setRegistered(share.getBoolean("isregistered", false));
            userInfo.setIntegral(integral);
            userInfo.setAutoLogin(share.getBoolean("autoLogin", false));
            userInfo.setRemberpass(share.getBoolean("remberpass", false));
            userInfo.setType(type);
        }
        return userInfo;
    }
    
    /**
     * Does nothing for a null user or a missing preferences file. All fields go into one editor
     * and a single commit, and then setLogin(true) stores the logged-in flag in a second commit.
     */
    public void save(UserInfo u) {
        if (u == null || share == null) {
            return;
        }
        SharedPreferences.Editor editor = share.edit();
        editor.putString("userId", u.getUserId());
        editor.putString("userName", u.getUserName());
        editor.putString("name", u.getName());
        editor.putString("password", u.getPassword());
        editor.putString("phoneNumber", u.getPhoneNumber());
        editor.putString("address", u.getAddress());
        editor.putString("zipCode", u.getZipCode());
        editor.putString("description", u.getDescription());
        editor.putString("email", u.getEmail());
        editor.putBoolean(SHOW_HISTORY_USE_GRID, u.isShowHistoryWithGrid());
        editor.putInt("phoneId", u.getPhoneId());
        editor.putBoolean("isregistered", u.isRegistered());
        editor.putString("integral", u.getIntegral());
        editor.putBoolean("remberpass", u.isRemberpass());
        editor.putBoolean("autoLogin", u.isAutoLogin());
        editor.putString("type", u.getType());
        editor.commit();
        setLogin(true);
    }
}
