/*
 * Gathers device and location parameters into static fields of HttpUtil for later requests. The
 * static init hands initConfigParam to CommonUtil.runInNewThread to fill the phone number, the app
 * version name and, under its check, the Wi-Fi MAC address. An instance owns a LocationManager.
 * startLocation registers mLocationListener, and a fix that listener receives goes through
 * updateLocation. updateLocation publishes latitude and longitude, unregisters that listener and
 * resolves an address on a low-priority thread, caching the address in preferences together with
 * its coordinates.
 */
package com.raldetix.client.android.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import com.raldetix.client.android.yiyouhui.util.CommonUtil;
import com.raldetix.client.android.yiyouhui.util.PreferenceHelper;

public class ParamConfig {
    
    public static final String GPS_CACHE_KEY = "gps_cache_key";
    public static String TAG = "ParamConfig";
    private Context mContext;
    LocationManager mLm;
    /**
     * Source tags that updateLocation only writes to its debug log.
     */
    private static int GPS_LAST_KNOW = 1;
    private static int GPS_UPDATED = 2;
    /**
     * Set by startLocation to the provider's last known fix when one exists; a null last-known
     * result leaves the previous value in place.
     */
    Location mLocation;
    
    
    /**
     * Caches the LocationManager system service that startLocation and updateLocation both use.
     */
    public ParamConfig( Context mContext ) {
        super();
        this.mContext = mContext;
        mLm = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
    }

    public static void init(final Context mContext) {
        CommonUtil.runInNewThread(new Runnable() {
            
            @Override
            public void run() {
                initConfigParam(mContext);
            }
        });
    }
    
    /**
     * TM and VER are overwritten on every call, while MAC is looked up only under the check below,
     * so an address already stored is kept.
     */
    private static void initConfigParam(Context context) {
        TelephonyManager tm = RaldetixApp.getApplication().getTelephonyManager();
        HttpUtil.TM = tm.getLine1Number();
        HttpUtil.VER = getAppVersionName(context);
        if( HttpUtil.MAC == null || HttpUtil.MAC == "") {
            HttpUtil.MAC = getLocalMacAddress(context);
        }
    }
    
    
    

    /**
     * Listener created by the latest startLocation call; updateLocation unregisters exactly this
     * object, so it is assigned before requestLocationUpdates can deliver anything.
     */
    LocationListener mLocationListener;
    /**
     * A null location is ignored. Otherwise the coordinates are stored as decimal strings in
     * HttpUtil and updates stop for mLocationListener, so only the first fix per registration is
     * taken. An address lookup then starts on a separate thread.
     */
    private void updateLocation(Location location, int fromType){
            if (location != null) {
                Log.d(TAG,"gps info: 定位对象信息如下："+location.toString()+"/n/t其中经度："+
                        location.getLongitude()+"/n/t其中纬度："+
                        location.getLatitude() + "From: " + fromType);
                HttpUtil.LATITUDE = String.valueOf(location.getLatitude());
                HttpUtil.LONGITUDE = String.valueOf(location.getLongitude());
                Log.d("tang", " mLm.removeUpdates  From: " + fromType);
                mLm.removeUpdates(mLocationListener);
                Thread getLocate = new Thread(new Runnable() {
                    
                    @Override
                    public void run() {
                        String cacheGps = PreferenceHelper.getLocalAddress(mContext);
                        String result = null;
                        
                        // cache format: "lat,lon&address"
                        if(TextUtils.isEmpty(cacheGps)){
                            result = HttpUtil.simpleCallUrl(HttpUtil.getLocateUrl());
                        }else{
                            // Example: with coordinates 31.2,121.5 and the cache "31.2,121.5&Some
                            // Street", "Some Street" is reused without a network call; other
                            // coordinates or an empty cache call the locate URL.
                            String[] ss = cacheGps.split("&");
                            String lastGps = ss[0];
                            if(lastGps.equals(HttpUtil.LATITUDE+","+HttpUtil.LONGITUDE)){
                                result = ss[1];
                            }else{
                                result = HttpUtil.simpleCallUrl(HttpUtil.getLocateUrl());
                            }
                        }
                        
                        // A null result leaves the old cache untouched; otherwise the cache is
                        // replaced by the current coordinates and the new result.
                        if(result != null){
                            PreferenceHelper.setLocalAddress(mContext, HttpUtil.LATITUDE+","+HttpUtil.LONGITUDE + "&" + result);
                        }
                        
                    }
                });
                // The lookup runs at minimum thread priority, apart from the thread that delivered
                // the location callback.
                getLocate.setPriority(Thread.MIN_PRIORITY);
                getLocate.start();
            }
    }
        
        
        
        /**
         * The last known location is read from the requested provider before that provider may be
         * replaced, so the return value reflects the requested one. Returns true and stores the
         * fix in mLocation when one exists; the listener is registered in both cases.
         */
        private boolean startLocation(String provider,final Context mContext) {
            
            Location location = mLm.getLastKnownLocation(provider);
            
            if(mLm.isProviderEnabled(provider)) {//如果该定位源可用
                Criteria ct = new Criteria();
                ct.setAccuracy(Criteria.ACCURACY_FINE);//高精度
                ct.setAltitudeRequired(true);//包含高度信息
                ct.setBearingRequired(true);//包含方位信息
                ct.setSpeedRequired(true);//包含速度信息
                ct.setCostAllowed(false);//不允许付费
                ct.setPowerRequirement(Criteria.POWER_LOW);// 对电量的要求
                
                // Runs only when the requested provider is enabled; with true, getBestProvider
                // considers enabled providers only and may pick a different one that matches the
                // criteria.
                provider = mLm.getBestProvider(ct, true); // 获取最佳定位源
            }
            
            
            // Only onLocationChanged acts; each fix it receives goes to updateLocation tagged
            // GPS_UPDATED.
            mLocationListener = new LocationListener(){

                @Override
                public void onLocationChanged(Location location) {
                    updateLocation(location,GPS_UPDATED);
                }
                @Override
                public void onProviderDisabled(String arg0) {
                    
                }

                @Override
                public void onProviderEnabled(String arg0) {
                    
                }

                @Override
                public void onStatusChanged(String arg0, int arg1, Bundle arg2) {
                    
                }
            };
            try{
                // Updates come at most every 5000 ms and after 15 m of movement; any exception is
                // swallowed, so the method still returns its last-known result.
                mLm.requestLocationUpdates(provider, 5000, 15, mLocationListener);
            }catch(Exception e){
                
            }
            
            if (location != null) {
                mLocation = location;
                return true;
            } else {
                return false;
            }
        }

    /**
     * Returns this package's versionName, or an empty string when it is null or empty or when the
     * lookup throws.
     */
    public static String getAppVersionName(Context context) {  
        String versionName = "";  
        try {  
            // ---get the package info---  
            PackageManager pm = context.getPackageManager();  
            PackageInfo pi = pm.getPackageInfo(context.getPackageName(), 0);  
            versionName = pi.versionName;  
            if (versionName == null || versionName.length() <= 0) {  
                return "";  
            }  
        } catch (Exception e) {  
            e.printStackTrace();  
        }  
        return versionName;  
    } 
    
    /**
     * Reads the MAC address from the current Wi-Fi connection info.
     */
    public static String getLocalMacAddress(Context context) {
        WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = wifi.getConnectionInfo();
        return info.getMacAddress();
    }

}
