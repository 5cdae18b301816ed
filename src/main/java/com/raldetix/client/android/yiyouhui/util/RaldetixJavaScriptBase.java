/*
 * Offers app state and actions as plain String, boolean and void methods. These cover device and
 * preference values, opening the login and register screens, looking up image paths, and a
 * favorites toggle kept in SQLite through DBUtil. The stored context starts screens and toasts,
 * and choosePic casts it to Activity, so that call needs an Activity. Favorites use a status
 * column instead of deleting rows: setFavorites inserts rows marked "0", deleteFavorites marks
 * them "1", and isAnchorFavorites counts only rows not marked "1". getData builds on the JSON
 * produced by getCommonData.
 */
package com.raldetix.client.android.yiyouhui.util;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.util.Log;
import android.widget.Toast;

import com.raldetix.client.android.yiyouhui.LoginActivity;
import com.raldetix.client.android.yiyouhui.R;
import com.raldetix.client.android.yiyouhui.RegisterActivity;
import com.raldetix.client.android.yiyouhui.control.UserInfoOperate;
import com.raldetix.client.android.yiyouhui.db.DBUtil;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

public class RaldetixJavaScriptBase {
	Context context;
	ExecutorService pool;

	public RaldetixJavaScriptBase(Context context) {
		this.context = context;
		pool = Executors.newFixedThreadPool(1);
	}

	/**
	 * 功能描述: 获取GUID
	 * 
	 * @return String GUID
	 */
	public String getGUID() {
		return PreferenceHelper.getGUID(context);
	}

	/**
	 * 功能描述: 获取经纬度信息
	 * 
	 * @return String 经纬度信息
	 */
	public String getJWD() {
		String latitude = PreferenceHelper.getString(context, "Latitude", "");
		String longitude = PreferenceHelper.getString(context, "Longitude", "");
		// Longitude comes first, then latitude, joined by ';'. For example, a longitude of 116.3
		// and a latitude of 39.9 give "116.3;39.9".
		return longitude + ";" + latitude;
	}

	/**
	 * 功能描述: 调用手机图库选择图片
	 * 
	 * @param category
	 * @return void
	 */
	public void choosePic(String category) {
		// The category is saved under a preference key before the picker starts, with
		// R.id.choose_pic as the request code. A null or empty category only logs and shows a
		// toast.
		if (category != null && !category.equals("")) {
			PreferenceHelper.setString(context, "js_upload_img_category_id",
					category);
			Intent choosePicIntent = new Intent();
			choosePicIntent.setType("image/*");
			choosePicIntent.setAction(Intent.ACTION_GET_CONTENT);
			((Activity) context).startActivityForResult(choosePicIntent,
					R.id.choose_pic);
		} else {
			Log.d("Test", "请设置上传分类");
			Toast.makeText(context, "请设置上传分类", Toast.LENGTH_SHORT).show();
		}

	}

	/**
	 * 功能描述: 获取SD卡根目录
	 * 
	 * @return String SD卡根目录
	 */
	public String getSDPath() {
		return Environment.getExternalStorageDirectory().getAbsolutePath();
	}

	/**
	 * 功能描述: 根据imgId获取图片路径
	 * 
	 * @param imgId
	 * @return String 图片路径
	 */
	public String getImagePath(String imgId) {
		String path = null;
		if (imgId != null) {
			SQLiteDatabase db = DBUtil.getDB(context);
			// imgId is escaped with sqlEscapeString. The COLUMN2 value of the first matching row
			// is returned, or null when no row matches.
			String sql = "select COLUMN2 from camera_history where COLUMN7"
					+ " = " + DatabaseUtils.sqlEscapeString(imgId);
			Cursor c = DBUtil.queryBySQL(db, sql, null);
			if (c.moveToNext()) {
				path = c.getString(0);
			}
			c.close();
			DBUtil.closeDB(db);
			Log.d("Test", "path : " + path);
		}
		return path;
	}

	/**
	 * 功能描述: 判断用户是否登录
	 * 
	 * @return boolean
	 */
	public boolean isLogin() {
		return CommonUtil.isLogin(context);
	}

	/**
	 * 功能描述: 去登陆界面
	 * 
	 * @return void
	 */
	public void toLogin() {
		context.startActivity(new Intent(context, LoginActivity.class));
	}

	/**
	 * 功能描述: 获取用户信息（基本信息）
	 * 
	 * @return String 用户信息的json对象
	 */
	public String getUserInfo() {
		return UserInfoOperate.getUserInfo(context).toString();
	}

	/**
	 * 功能描述: 去注册界面
	 * 
	 * @return void
	 */
	public void toRegister() {
		context.startActivity(new Intent(context, RegisterActivity.class));
	}

	/**
	 * 功能描述: 设置页面标题
	 * 
	 * @param title
	 * @return void
	 */
	public void setTitle(String title) {
		PreferenceHelper.setString(context, "html_page_title_key", title);
	}

	/**
	 * 功能描述: 收藏和取消收藏锚点 anchorId: 锚点ID; imgId: 图片ID
	 * 
	 * @param anchorId
	 * @param imgId
	 * @return boolean true：前台执行收藏操作；false：前台执行取消收藏操作
	 */
	public boolean setFavorites(String anchorId, String imgId) {
		// There are three outcomes. If the user is not logged in, the login screen opens and false
		// is returned. If there is no network, a toast is shown and false is returned. Otherwise
		// the favorite is toggled, and true means a new row was inserted.
		if (!isLogin()) {
			toLogin();
			return false;
		} else {
			if (ContextUtil.isConnected(context)) {
				if (isAnchorFavorites(anchorId)) {
					deleteFavorites(anchorId);
					return false;
				} else {
					// Both a formatted date and the raw milliseconds are stored. The value "0" in
					// the status column marks the row as active.
					long dateTime = System.currentTimeMillis();
					String stime = String.valueOf(dateTime);
					String fomateDate = CommonUtil.formatDate(dateTime, context);
					ContentValues cv = new ContentValues();
					cv.put(DBUtil.FAVORITES_COLUMNS[1],
							PreferenceHelper.getGUID(context));
					cv.put(DBUtil.FAVORITES_COLUMNS[2], anchorId);
					cv.put(DBUtil.FAVORITES_COLUMNS[3], fomateDate);
					cv.put(DBUtil.FAVORITES_COLUMNS[4], stime);
					cv.put(DBUtil.FAVORITES_COLUMNS[5], imgId);
					cv.put(DBUtil.FAVORITES_COLUMNS[6], "0");
					SQLiteDatabase db = DBUtil.getDB(context);
					DBUtil.insertData(db, "favorites", cv);
					DBUtil.closeDB(db);
					return true;
				}
			} else {
				Toast.makeText(context, context.getText(R.string.no_network), Toast.LENGTH_LONG)
						.show();
				return false;
			}
		}
	}

	/**
	 * 功能描述: 删除锚点收藏
	 * 
	 * @param anchorId
	 * @return void
	 */
	public void deleteFavorites(String anchorId) {
		SQLiteDatabase db = DBUtil.getDB(context);
		// Rows are not deleted. The status column is set to "1" on every row for this GUID whose
		// IMAGEID equals anchorId, which stops isAnchorFavorites from matching them.
		String where = "GUID = " + "'" + PreferenceHelper.getGUID(context)
				+ "'" + " and " + "IMAGEID = "
				+ DatabaseUtils.sqlEscapeString(String.valueOf(anchorId));
		ContentValues cv = new ContentValues();
		cv.put(DBUtil.FAVORITES_COLUMNS[6], "1");
		DBUtil.updateData(db, "favorites", cv, where, null);
		DBUtil.closeDB(db);
	}

	/**
	 * 功能描述: 判断锚点是否收藏
	 * 
	 * @param anchorId
	 * @return boolean
	 */
	public boolean isAnchorFavorites(String anchorId) {
		boolean isAnchorFavorites = false;
		SQLiteDatabase db = DBUtil.getDB(context);
		// Any row for this GUID and anchor whose status is not "1" counts as favorited. Duplicate
		// inserts therefore still give a single true.
		String sql = "select * from favorites where GUID = " + "'"
				+ PreferenceHelper.getGUID(context) + "'" + " and "
				+ "IMAGEID = "
				+ DatabaseUtils.sqlEscapeString(String.valueOf(anchorId))
				+ " and " + DBUtil.FAVORITES_COLUMNS[6] + " != " + "'" + "1"
				+ "'";
		Cursor cursor = DBUtil.queryBySQL(db, sql, null);
		if (cursor.getCount() != 0) {
			isAnchorFavorites = true;
		}
		cursor.close();
		db.close();
		return isAnchorFavorites;
	}

	/**
	 * 功能描述: 获取公共数据
	 * 
	 * @return String 公共数据
	 */
	public  String getData() throws JSONException {
		// Starts from getCommonData and replaces the "l" key with "lan", which holds the same OS
		// language value. It then adds "dt" and sets the remaining keys to empty strings so they
		// are always present. JSONException is passed to the caller.
		JSONObject dataJSON = new JSONObject(getCommonData());
		dataJSON.put("lan", PhoneInfo.getOSLanguage());
		dataJSON.remove("l");
		dataJSON.put("dt", "terminal");
		
		dataJSON.put("m", "");
		dataJSON.put("n", "");
		dataJSON.put("o", "");
		dataJSON.put("p", "");
		dataJSON.put("q", "");


		dataJSON.put("st", "");
		dataJSON.put("et", "");
		dataJSON.put("reqtime", "");
		dataJSON.put("data", "");
		return dataJSON.toString();
	}

	/**
	 * 功能描述: 获取通用数据
	 * 
	 * @return String 公共数据
	 */
	public String getCommonData() throws JSONException {
		JSONObject jsonObject = new JSONObject();
		jsonObject.put("pm", "android");
		jsonObject.put("d", ContextUtil.getDeviceUuid(context));
		jsonObject.put("cv", ContextUtil.getAppVersionName(context));
		jsonObject.put("pn", ContextUtil.getChannelString(context));
		jsonObject.put("l", PhoneInfo.getOSLanguage());
		jsonObject.put("sv", PhoneInfo.getOSVersionName());
		// The screen size is written as width "X" height, for example "1080X1920".
		jsonObject.put("screen", ContextUtil.getScreenDisplay(context).getWidth() + "X"
				+ ContextUtil.getScreenDisplay(context).getHeight());
		jsonObject.put("uid", PreferenceHelper.getGUID(context));
		jsonObject.put("net", ContextUtil.getNetworkType(context));
		jsonObject.put("pt", "yipai");
		jsonObject.put("gps_latitude", PreferenceHelper.getString(context,
				"Latitude", ""));
		jsonObject.put("gps_longitude", PreferenceHelper.getString(context,
				"Longitude", ""));
		return jsonObject.toString();
	}

}
