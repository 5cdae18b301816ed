/*
 * Static helpers for an Android client. They cover network state checks, an avatar file under
 * external storage, background execution, share-account authorization through UMSnsService, an
 * unread-message check, the channel read from manifest metadata, and a device identifier hashed
 * from hardware and system values. The class has no fields, so each method works only from the
 * Context or system services it is handed. getNetworkType builds on isWifi and is3G. isLogin
 * compares the stored guid against getDeviceUuid, so anything that changes how that id is computed
 * also changes the login check. The avatar helpers all use the same raldetix/avtar path.
 */
package com.raldetix.client.android.util;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.raldetix.client.android.yiyouhui.hpns.HpnsDB;
import com.raldetix.client.android.yiyouhui.util.PreferenceHelper;
import com.umeng.api.sns.UMSnsService;

import java.io.File;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;
import java.util.regex.Pattern;

/**
 * 常用工具类
 */
public class CommonUtil {
	
	/**
	 * Returns the MAC from the current Wi-Fi connection info. getDeviceUuid feeds this value into
	 * its hash, so changing what is returned here changes every derived device id.
	 */
	public static String getMacAddress(Context mContext) {
		WifiManager wifi = (WifiManager) mContext
				.getSystemService(Context.WIFI_SERVICE);
		WifiInfo info = wifi.getConnectionInfo();
		return info.getMacAddress();
	}
	
	
	/**
	 * 检查网络是否可用
	 * 
	 * @return
	 */
	public static boolean isConnected(Context context) {
		ConnectivityManager connectivity = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = connectivity.getActiveNetworkInfo();
		// The active network can be null when nothing is up; that case and a network that is
		// present but not connected both give false.
		if (info != null && info.isConnected()) {
			return true;
		}
		return false;
	}
	
	public static boolean isEmail(String eMail) {
		Pattern emailer = Pattern
				.compile("[A-Z0-9a-z._%+-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,4}");
		boolean isNotCom = false;

		if (eMail != null) {
			String lowerEmail = eMail.toLowerCase(Locale.getDefault());
			isNotCom = (lowerEmail.endsWith(".con") || lowerEmail
					.endsWith(".cm"));
		}
		return eMail != null && emailer.matcher(eMail).matches() && !isNotCom;
	}
	
	public static boolean isLogin(Context context){
		// Counts as logged in only when the stored guid is neither the "default" placeholder nor
		// this device's id. RaldetixJavaScript.getGUID hands out the device id in place of
		// "default", so both values mean no user.
		return !(PreferenceHelper.getGuid(context).equals("default") || PreferenceHelper.getGuid(context).equals(CommonUtil.getDeviceUuid(context)));
	}
	
	/**
	 * 检查SD卡是否加载
	 */
	public static boolean isSDcardReady() {
		// Only MEDIA_MOUNTED counts; any other storage state, such as mounted read-only, gives
		// false.
		if (Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			return true;
		}
		return false;
	}
	
	/**
	 * Creates an empty file at <external storage>/raldetix/avtar if it is missing. An existing file
	 * is kept as is. mkdir creates only the last directory level.
	 */
	public static File makeAvtarFile(Context context) throws Exception {
		File sdCardDir = new File(Environment.getExternalStorageDirectory()
				.getPath() + "/raldetix");
		File avtarFile = new File(sdCardDir + "/avtar");
		if (!sdCardDir.exists()) {
			sdCardDir.mkdir();
			avtarFile.createNewFile();
		} else {
			if (!avtarFile.exists()) {
				avtarFile.createNewFile();
			}
		}
		return avtarFile;
	}
	
	/**
	 * Walks the tree and deletes regular files only; subdirectories and the top directory itself
	 * are left in place. Null or non-directory input returns at once.
	 */
	public static void deleteAllFiles(File file) {
		if (file == null || !file.isDirectory()) {
			return;
		}
		for (File childFile : file.listFiles()) {
			if (childFile.isDirectory()) {
				deleteAllFiles(childFile);
			} else {
				childFile.delete();
			}
		}
	}
	
	public static void runInNewThread(final Runnable runnable){
		if(runnable == null){
			return;
		}
		// The runnable runs on an AsyncTask worker thread with its priority lowered to the
		// minimum; nothing is returned to the caller, and a null runnable is a no-op.
		AsyncTask<Void, Void, Void> asyncTask = new AsyncTask<Void, Void, Void>(){
			@Override
			protected Void doInBackground(Void... params) {
				Thread.currentThread().setPriority(Thread.MIN_PRIORITY);
				runnable.run();
				return null;
			}	
		};
		asyncTask.execute(new Void[0]);
	}
	
	/**
	 * Checks the same path that makeAvtarFile creates, and returns false whenever storage is not
	 * mounted.
	 */
	public static boolean existAvtarFile(){
		boolean isSuccess = false;
		if(isSDcardReady()){
			File avtarFile = new File(Environment.getExternalStorageDirectory()+"/raldetix/avtar");
			isSuccess = avtarFile.exists();
		}
		return isSuccess;
	}
	
	public static void clearAvtarFile(){
		// The delete happens only when existAvtarFile is true, so nothing is touched while storage
		// is unmounted.
		if(existAvtarFile()){
			File file = new File(Environment.getExternalStorageDirectory()
					+ "/raldetix/avtar");
			file.delete();
		}
	}
	
	public static void clearUM(Context context){
		// Writes off the stored authorization for the SINA, TENC and RENR share targets; the three
		// get methods below query the same targets.
		UMSnsService.writeOffAccount(context, UMSnsService.SHARE_TO.SINA);
		UMSnsService.writeOffAccount(context, UMSnsService.SHARE_TO.TENC);
		UMSnsService.writeOffAccount(context, UMSnsService.SHARE_TO.RENR);
	}
	
	public static boolean getSina(Context context){
		return UMSnsService.isAuthorized(context, UMSnsService.SHARE_TO.SINA);
	}
	public static boolean getTencent(Context context){
		return UMSnsService.isAuthorized(context, UMSnsService.SHARE_TO.TENC);
	}
	public static boolean getRenRen(Context context){
		return UMSnsService.isAuthorized(context, UMSnsService.SHARE_TO.RENR);
	}
	
	public static boolean isHasMessage(Context mContext) {
		boolean isHasMessage = false;
		// Returns true when the unread query yields at least one row. A null cursor or any
		// exception while counting gives false, and a cursor that was obtained is always closed.
		Cursor cursor = HpnsDB.getInstance(mContext).queryNotRead();
		if (cursor != null) {
			try {
				int count = cursor.getCount();
				if (count > 0) {
					isHasMessage = true;
				}
			} catch (Exception e) {
			} finally {
				cursor.close();
			}

		}
		return isHasMessage;
	}
	
	public static String getChannelString(Context mContext) {
		String channel = null;
		try {
			// Reads UMENG_CHANNEL from the application's manifest metadata; the result is null
			// when the package lookup fails or the key is absent.
			ApplicationInfo app = mContext.getPackageManager()
					.getApplicationInfo(mContext.getPackageName(),
							PackageManager.GET_META_DATA);
			Bundle bundle = app.metaData;
			channel = bundle.getString("UMENG_CHANNEL");
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return channel;
	}
	
	/**
	 * 判断是否是3g
	 * 
	 * @param context
	 * @return
	 */
	public static boolean is3G(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo nwi = cm.getActiveNetworkInfo();
		// Any mobile connection type counts, whatever its generation.
		return nwi != null && nwi.getType() == ConnectivityManager.TYPE_MOBILE;
	}

	/**
	 * 判断是否是wifi
	 * 
	 * @param context
	 * @return
	 */
	public static boolean isWifi(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo nwi = cm.getActiveNetworkInfo();
		return nwi != null && nwi.getType() == ConnectivityManager.TYPE_WIFI;
	}
	
	/**
	 * 获取网络链接类型
	 * 
	 * @param context
	 * @return
	 */
	public static String getNetworkType(Context context) {
		String strNetworkType = "unknown";
		// Wi-Fi is checked first and a mobile network gives "3G"; no network or any other type
		// leaves "unknown". Each check queries ConnectivityManager separately.
		if (isWifi(context)) {
			strNetworkType = "wifi";
		} else if (is3G(context)) {
			strNetworkType = "3G";
		}
		return strNetworkType;
	}
	
	public static boolean isPushFileExits(){
		// Returns true only when storage is mounted and something named expaipush exists at its
		// root.
		if(isSDcardReady()){
			File sdDir = Environment.getExternalStorageDirectory();
			File file = new File(sdDir, "expaipush");
			if(file.exists()){
				return true;
			}
		}
		return false;
	}
	
	public static String getDeviceUuid(Context context) {
		final TelephonyManager TelephonyMgr = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);

		// The long id concatenates IMEI, a digit string, Android ID, Wi-Fi MAC and Bluetooth MAC;
		// a null part becomes the text "null" in the concatenation.
		final String m_szImei = TelephonyMgr.getDeviceId();

		// Each of the 13 Build fields adds one digit, its length mod 10, giving 15 characters with
		// the prefix; a MODEL seven characters long adds "7", for example.
		final String m_szDevIDShort = "35" + (Build.BOARD.length() % 10)
				+ (Build.BRAND.length() % 10) + (Build.CPU_ABI.length() % 10)
				+ (Build.DEVICE.length() % 10) + (Build.DISPLAY.length() % 10)
				+ (Build.HOST.length() % 10) + (Build.ID.length() % 10)
				+ (Build.MANUFACTURER.length() % 10)
				+ (Build.MODEL.length() % 10) + (Build.PRODUCT.length() % 10)
				+ (Build.TAGS.length() % 10) + (Build.TYPE.length() % 10)
				+ (Build.USER.length() % 10);

		final String m_szAndroidID = Settings.Secure.getString(
				context.getContentResolver(), Settings.Secure.ANDROID_ID);

		String m_szWLANMAC = getMacAddress(context);

		// Null when the device has no Bluetooth adapter.
		final String m_szBTMAC = BluetoothAdapter.getDefaultAdapter() == null ? null
				: BluetoothAdapter.getDefaultAdapter().getAddress();

		final String m_szLongID = m_szImei + m_szDevIDShort + m_szAndroidID
				+ m_szWLANMAC + m_szBTMAC;

		MessageDigest m = null;
		try {
			m = MessageDigest.getInstance("MD5");
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		m.update(m_szLongID.getBytes(), 0, m_szLongID.length());
		byte b[] = m.digest();
		String m_szUniqueID = new String();
		for (int i = 0; i < b.length; i++) {
			// Masking gives 0 to 255, and values up to 15 get a leading zero so that every byte
			// yields exactly two hex digits. For example, 0x0A becomes "0a" and later "0A"; 16
			// digest bytes give 32 characters.
			int current = b[i] & 0xFF;
			if (current <= 15) {
				m_szUniqueID += "0";
			}
			m_szUniqueID += Integer.toHexString(current);
		}
		m_szUniqueID = m_szUniqueID.toUpperCase();
		return m_szUniqueID;
	}
}
