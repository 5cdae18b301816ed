/*
 * Collects push-service statistics and sends them to a collection server as form-encoded JSON.
 * Received messages are counted per app id in StatisticsDb (only while external storage is
 * mounted). Once a day, the counts, a network-change counter, the first registration time and
 * device and engine details are posted to the index endpoint. Network error types go straight to a
 * separate endpoint. Posting runs on HttpPostThread instances, so every post method returns before
 * the request completes.
 */
package unnamed;

import android.content.Context;
import android.database.Cursor;
import android.os.Build;
import android.os.Environment;
import android.util.Log;

import com.torlazo.hpe.SDK;
import com.torlazo.hpe.Service;
import com.torlazo.hpe.util.HpnsTimer;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public final class HpnsStatistics {
    /**
     * Reported as NetChangeTime by postStatisticInfo and set back to 0 by resetNetChange; nothing
     * in this class increments it.
     */
    public static int netChangeTime = 0;
    /**
     * Formats the first registration time stored by storeFirstRegPnTime.
     */
    private static SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    public static int defaultFlag = 1;

    /**
     * Last error type reported as errorType by postNetError; 0 after resetNetErrorType.
     */
    private static int netErrorType = 0;

    // Call this to start posting all statistics.
    public static void startStatisticsThread() {
        (new PostStatisticsThread()).start();
    }

    /**
     * The field is assigned before postNetError runs, because postNetError reads the static field
     * rather than taking a parameter.
     */
    public static void setNetErrorType(int netErrorType) {
        HpnsStatistics.netErrorType = netErrorType;
        Logger.debug("HpnsStatisticsInfo", "HpnsSetNetErrorType | NetErrorType:" + netErrorType);
        postNetError();
    }

    /**
     * The counter is zeroed even when storage is unmounted; the helper's onUpgrade with versions 0
     * and 0 runs only when storage is mounted.
     */
    public static void resetNetChange(Context context) {
        netChangeTime = 0;
        if (isStorageMounted()) {
            StatisticsDb.getInstance(context).upgradeTables();
        }
    }

    /**
     * Nothing is recorded while external storage is not mounted.
     */
    public static void recordReceivedMsg(Context context, String appId) {
        if (isStorageMounted()) {
            StatisticsDb statisticsDb = StatisticsDb.getInstance(context);
            int msgCount = StatisticsDb.getMsgCount(appId);
            Log.i("test", "PN statistics |  HpnsAppReciveMsg get count : " + msgCount);
            // getMsgCount returns -1 when the app id has no row, so a first message inserts a row
            // with count 1; later messages add one each, for example 3 becomes 4.
            if(msgCount <=0){
            	statisticsDb.insertRecord(appId, 1);
            }else{
            // For every received message --> count + 1
            	statisticsDb.updateCount(appId);
            }
        }
    }

    public static void setPostStatisticsTimer() {
        // 24*3600 is 86400 seconds, one day between statistics posts.
        int status = HpnsTimer.setTimer(14, 24*3600);
        // A status of 0 is treated as success; any other value is only logged.
        if (status == 0) {
            Logger.debug("HpnsStatisticsInfo", "setPostStatisticsTimer | set timer succeful setPostStatisticsTimer = 86400s");
        } else {
            Logger.error("HpnsStatisticsInfo", "setPostStatisticsTimer | setTimer status: " + status);
        }
    }


    public static void storeFirstRegPnTime(Context context) {
        String firstTime = RichPushUtil.getFirstRegTime(context);
        // A null stored time means no registration time has been saved yet; later calls keep the
        // first value.
        if (firstTime == null) { // It is first regPn
            firstTime = dateFormat.format(new Date());
            RichPushUtil.setFirstRegTime(context, firstTime);
            Logger.debug("HpnsStatisticsInfo", "storeFirstRegPnTime | It is first reg pn, time is: " + firstTime);
        } else {
            Logger.debug("HpnsStatisticsInfo", "storeFirstRegPnTime |  first reg pn time have existd.");
        }
    }

    /**
     * Builds one "appId_regId_count;" entry per statistics row; returns an empty string when
     * storage is unmounted or the table is empty.
     */
    private static String buildMsgCountQueue(Context context) {
        String msgCountQueue = "";
        if (isStorageMounted()) {
            StatisticsDb connector = StatisticsDb.getInstance(context);
            Cursor cursor = connector.queryAll();
            // moveToFirst handles the first row, and the loop below continues from the second row
            // with moveToNext.
            if (cursor.moveToFirst()) {
                String appId = cursor.getString(cursor.getColumnIndex("_appId"));
                int msgCount = cursor.getInt(cursor.getColumnIndex("msgCount"));
                Logger.debug("HpnsStatisticsInfo", "hpnsMsgCountQueueall appId: " + appId + " count:" + msgCount);
                String regId = "";
                if(Service.engine != null){
                	// parseInt throws NumberFormatException for a non-numeric app id, and that
                	// exception propagates to the caller.
                	regId = Service.engine.nmsQueryRegIdViaAppId(Integer.parseInt(appId));
                }
                // For example, app id "12" with count 3 and no engine gives "12__3;", because
                // regId stays empty.
                msgCountQueue = appId + '_'+ regId +  '_'  + msgCount + ';';
            }

            while (cursor.moveToNext()) {
                String appId = cursor.getString(cursor.getColumnIndex("_appId"));
                int msgCount = cursor.getInt(cursor.getColumnIndex("msgCount"));
                Logger.debug("HpnsStatisticsInfo", "hpnsMsgCountQueueall while appId: " + appId + " count:" + msgCount);
                String regId = "";
                if(Service.engine != null){
                	regId = Service.engine.nmsQueryRegIdViaAppId(Integer.parseInt(appId));
                }
                msgCountQueue += appId + '_'+ regId +  '_' + msgCount + ';';
            }
        }
        return msgCountQueue;
    }

    /**
     * Gathers daily, public and message-count data into three JSON objects and starts an HTTP
     * post. The server reply comes back later through HttpPostThread's broadcast, not through this
     * method.
     */
    public static void postStatisticInfo() {
        JSONObject dailyInfo = null;
        JSONObject publicInfo = null;
        JSONObject msgCountInof = null;

        Context context = Service.getContext();
        if (context == null) {
            Logger.debug("HpnsStatisticsInfo", "service context is null");
            return;
        }
        int netwokChangeTimer = HpnsStatistics.netChangeTime;
        String firstRegPnTime = RichPushUtil.getFirstRegTime(context);

        String masterPackageName = Service.getContext().getPackageName();

        String imsi = RichPushUtil.getImsi(context);
        String imei = RichPushUtil.getImei(context);
        String OS = "android" + Build.VERSION.RELEASE;
        int sdkVer = SDK.mCurrentVersion;

        String msgCount = buildMsgCountQueue(context);
        // These defaults are sent when Service.engine is null.
        String HID = "00000000";
        int mMajorVersion = 0;
        int mMinorVersion = 0;
        if(Service.engine != null){
        	HID = Service.engine.nmsGetHID();
        	mMajorVersion = Service.engine.nmsGetMajorVersion();
        	mMinorVersion = Service.engine.nmsGetMinorVersion();
        }

        Logger.debug("HpnsStatisticsInfo", "PN statistics | get " +
                "netwokChangeTimer:" + netwokChangeTimer + " FirstRegPnTime:" + firstRegPnTime + " MasterPackageName:" + masterPackageName + " imsi:" + imsi + " IMEI:" + imei + " OS:" + OS + " sdkVer:" +
			sdkVer + " HID:" + HID + " MajorVersion:" + mMajorVersion + " MinorVersion:" + mMinorVersion + " msgCount:" + msgCount);

        try {
            dailyInfo = new JSONObject();
            publicInfo = new JSONObject();
            msgCountInof = new JSONObject();
            dailyInfo.put("NetChangeTime", netwokChangeTimer);
            dailyInfo.put("FirstRegTime", firstRegPnTime);
            dailyInfo.put("MasterPkgName", masterPackageName);
            publicInfo.put("imsi", imsi);
            publicInfo.put("IMEI", imei);
            publicInfo.put("OS", OS);
            publicInfo.put("SDKVersion", sdkVer);      
            publicInfo.put("HID", HID);
            publicInfo.put("MajorVersion", mMajorVersion);
            publicInfo.put("MinorVersion", mMinorVersion);
            msgCountInof.put("msgCount", msgCount);
            // The list's initial capacity is 2, but it grows to hold all three form fields:
            // dailyInfo, publicInfo and msgCountInfo.
            List nameValuePairs = new ArrayList(2);
            nameValuePairs.add(new BasicNameValuePair("dailyInfo", dailyInfo.toString()));
            nameValuePairs.add(new BasicNameValuePair("publicInfo", publicInfo.toString()));
            nameValuePairs.add(new BasicNameValuePair("msgCountInfo", msgCountInof.toString()));
            // The host comes from the "hpns.stats.host" system property, so it can be changed
            // without editing this code.
            String url = System.getProperty("hpns.stats.host", "http://stats.example") + "/collection/index.php";
            
            Logger.debug("HpnsStatisticsInfo", "post statisticInfo:" + nameValuePairs.toString() + " to url:" + url);
            HttpPostThread hpnsHttpPost = new HttpPostThread(context,url, nameValuePairs);
            hpnsHttpPost.start();
            
        } catch (JSONException e) {
            Logger.error("HpnsStatisticsInfo", "build statistic json error when post info:" + e.getMessage());
        }
    }

    /**
     * Sends the same public device fields as postStatisticInfo, plus the current netErrorType, to
     * the net_error endpoint on its own thread.
     */
    public static void postNetError() {
        String imsi = "";
        String imei = "";
        String OS = "android" + Build.VERSION.RELEASE;
        int sdkVer = SDK.mCurrentVersion;
        Context context = Service.getContext();
        imsi = RichPushUtil.getImsi(context);
        imei = RichPushUtil.getImei(context);
        
        String HID = "00000000";
        int mMajorVersion = 0;
        int mMinorVersion = 0;
        if(Service.engine != null){
        	HID = Service.engine.nmsGetHID();
        	mMajorVersion = Service.engine.nmsGetMajorVersion();
        	mMinorVersion = Service.engine.nmsGetMinorVersion();
        }
        JSONObject publicInfo = new JSONObject();
        JSONObject errorInfo = new JSONObject();

        try {
            errorInfo.put("errorType", netErrorType);
            publicInfo.put("imsi", imsi);
            publicInfo.put("IMEI", imei);
            publicInfo.put("OS", OS);
            publicInfo.put("SDKVersion", sdkVer);
            publicInfo.put("HID", HID);
            publicInfo.put("MajorVersion", mMajorVersion);
            publicInfo.put("MinorVersion", mMinorVersion);
            List nameValuePairs = new ArrayList(2);
            nameValuePairs.add(new BasicNameValuePair("publicInfo", publicInfo.toString()));
            nameValuePairs.add(new BasicNameValuePair("netErrorType", errorInfo.toString()));
            String url = System.getProperty("hpns.stats.host", "http://stats.example") + "/collection/net_error.php";
            Logger.debug("HpnsStatisticsInfo", "post NetErrorType:" + nameValuePairs.toString() + " to url:" + url);
            
            HttpPostThread hpnsHttpPost = new HttpPostThread(context,url, nameValuePairs);
            hpnsHttpPost.start();

        } catch (JSONException e) {
            Logger.error("HpnsStatisticsInfo", "Statistics netError info json error when post info:" + e.getMessage());
        }
    }

    /**
     * Only clears the stored type; nothing is posted.
     */
    public static void resetNetErrorType() {
        netErrorType = 0;
    }

    /**
     * Returns true only for the MEDIA_MOUNTED state, so read-only or removed storage turns off
     * every database step in this class.
     */
    private static boolean isStorageMounted() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }
}
