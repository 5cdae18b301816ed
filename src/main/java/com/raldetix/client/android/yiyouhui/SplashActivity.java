/*
 * Shows a splash image while it starts a location lookup, a background service call and push
 * registration, then opens a guide pager on the first run of a new app version, or the main screen
 * otherwise. A delayed handler message posted in onResume does the startup work, and the
 * MSG_FINISH message later closes the activity. After a pause, the activity finishes once the
 * FINISH_SPLASH_ACTIVITY broadcast has arrived or the device was offline at start; a resume after
 * any pause finishes it at once. isPaused and isLocated survive recreation through the saved
 * instance state.
 */
package com.raldetix.client.android.yiyouhui;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.ImageView;

import cn.jpush.android.api.JPushInterface;

import com.raldetix.client.android.yiyouhui.db.DBUtil;
import com.raldetix.client.android.yiyouhui.db.SqliteWrapper;
import com.raldetix.client.android.yiyouhui.global.HistoryInfoConstants;
import com.raldetix.client.android.yiyouhui.service.HttpService;
import com.raldetix.client.android.yiyouhui.service.LocationByBaidu;
import com.raldetix.client.android.yiyouhui.util.CommonUtil;
import com.raldetix.client.android.yiyouhui.util.ContextUtil;
import com.raldetix.client.android.yiyouhui.util.FileUtil;
import com.raldetix.client.android.yiyouhui.util.ImageTransform;
import com.raldetix.client.android.yiyouhui.util.PreferenceHelper;

import java.text.DateFormat;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.Set;

public class SplashActivity extends Activity {

    private LocationByBaidu location;
    /**
     * Delay in milliseconds for the start message and for every finish message.
     */
    private final int DELAYTIME = 300;

    /**
     * Set at the first onPause and never cleared, so a later onResume finishes the activity
     * instead of starting the next screen again.
     */
    boolean isPaused = false;
    /**
     * True when the device was offline at start or the broadcast came before a pause; onPause then
     * schedules the finish.
     */
    boolean isLocated = false;

    private MyHandler mHandler = null;
    private final int MSG_START_NEXT = 0;
    private final int MSG_FINISH = 1;

    private ImageView imageView = null;
    private MyBroadcastReceiver mReceiver = null;

    private void releaseResource(){
        if(location != null){
            location = null;
        }
    }

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_splash);

        imageView = (ImageView)findViewById(R.id.splash);
        Bitmap splashBitmap = ImageTransform.getSplash(this);
        if(splashBitmap != null){
            imageView.setImageBitmap(splashBitmap);
        }else{
            imageView.setImageResource(R.drawable.splash);
        }

        // Restored flags keep a recreated splash from running the startup again: with isPaused
        // true, onResume finishes it.
        if(savedInstanceState != null){
            isPaused = savedInstanceState.getBoolean("isPaused",false);
            isLocated = savedInstanceState.getBoolean("isLocated",false);
        }

        mHandler = new MyHandler();
        mReceiver = new MyBroadcastReceiver();

        location = new LocationByBaidu(this);
        // When offline, no location request is made and the location step counts as done at once.
        if(ContextUtil.isConnected(this)){
            location.getLocation();
        } else {
            isLocated = true;
        }

        IntentFilter filter = new IntentFilter();
        filter.addAction("FINISH_SPLASH_ACTIVITY");
        // Registered here and unregistered in onDestroy; both the receiver and the handler run on
        // the main thread, so they share the two flags without locking.
        registerReceiver(mReceiver, filter);

        Intent intent1 = new Intent(this, HttpService.class);
        intent1.putExtra("action", "application_start");
        startService(intent1);
	}

	@Override
	protected void onResume() {
        super.onResume();

        if(isPaused){
            finish();
        }else{
            // Each resume before any pause queues the startup work DELAYTIME milliseconds later.
            mHandler.sendEmptyMessageDelayed(MSG_START_NEXT, DELAYTIME);
        }
	}

	@Override
	protected void onPause() {
        super.onPause();
        isPaused = true;

        if(isLocated){
            // If location is already done, the activity finishes shortly after the pause; if not,
            // the receiver schedules the finish when the broadcast arrives.
            mHandler.sendEmptyMessageDelayed(MSG_FINISH, DELAYTIME);
        }
	}

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.d("SplashActivity", "onDestroy");
        unregisterReceiver(mReceiver);
        location.releaseBaiduMap();
        releaseResource();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("isPaused", isPaused);
        outState.putBoolean("isLocated",isLocated);
    }

    /**
     * When not logged in, the device UUID is stored as "guid". The same UUID becomes the push
     * alias, and the "expaipush" tag is sent only when FileUtil.isPushFileExits returns true;
     * otherwise the tags are null.
     */
    private void initSet() {
        if (!CommonUtil.isLogin(getApplicationContext())) {
            PreferenceHelper.setString(this, "guid", ContextUtil.getDeviceUuid(this));
        }

        String alias = ContextUtil.getDeviceUuid(getApplicationContext());
        String[] sArray = new String[] { "expaipush" };
        Set<String> tagSet = new LinkedHashSet<String>();
        for (String sTagItme : sArray) {
            tagSet.add(sTagItme);
        }
        if (FileUtil.isPushFileExits()) {
            JPushInterface.setAliasAndTags(getApplicationContext(), alias,
                    tagSet);
        } else {
            JPushInterface.setAliasAndTags(getApplicationContext(), alias,
                    null);
        }
    }

    /**
     * Refreshes the html under "html/raldetix3". Then, once per install, guarded by the
     * is_take_history_copyed_key preference, it copies rows from the HistoryInfoConstants provider
     * into camera_history as TYPE 1 entries.
     */
    private void initData(){
        FileUtil.checkHtmls(getApplicationContext(), "html/raldetix3", FileUtil.getPrivateDirectory(getApplicationContext(), "html/raldetix3").getAbsolutePath());
        if(!PreferenceHelper.getBoolean(this, "is_take_history_copyed_key",false)){
            Cursor cursor = SqliteWrapper.query(this, HistoryInfoConstants.CONTENT_URI, null, null, null, null);
            if(cursor.getCount() != 0){
                SQLiteDatabase database = DBUtil.getDB(this);
                while(true){
                    if(!cursor.moveToNext())
                        break;
                    DateFormat dateInstance = DateFormat.getDateInstance();
                    String dateInstamp = cursor.getString(cursor.getColumnIndex("date"));
                    // A row whose date already exists in camera_history ends the whole loop, not
                    // just that row, so the rows after it are not copied.
                    String sqlString = "select * from camera_history where DATEINSTAMP = '"+dateInstamp+"'";
                    Cursor cursor1 = DBUtil.queryBySQL(database, sqlString, null);
                    if(cursor1.getCount() != 0){
                        cursor1.close();
                        Log.d("Test",  "data exists");
                        break;
                    }
                    // The "date" text is parsed as milliseconds since the epoch and formatted in
                    // the default locale's date style; for example "1000" becomes a Date 1000 ms
                    // after the epoch. A non-numeric value throws NumberFormatException, which
                    // nothing here catches.
                    String formateDate = dateInstance.format(new Date(Long.parseLong(dateInstamp)));
                    ContentValues values = new ContentValues();
                    values.put("TYPE",1);
                    values.put("TYPENAME",getString(R.string.image_history_taked));
                    values.put("GUID",cursor.getString(cursor.getColumnIndex("guid")));
                    values.put("COLUMN1",cursor.getString(cursor.getColumnIndex("url")));
                    values.put("COLUMN2",cursor.getString(cursor.getColumnIndex("original_path")));
                    values.put("COLUMN3",cursor.getString(cursor.getColumnIndex("original_url")));
                    values.put("COLUMN4",cursor.getString(cursor.getColumnIndex("cloud_stat")));
                    values.put("COLUMN5",cursor.getString(cursor.getColumnIndex("image_content")));
                    values.put("COLUMN6",cursor.getString(cursor.getColumnIndex("photo_id")));
                    values.put("COLUMN7",cursor.getString(cursor.getColumnIndex("group_date")));
                    values.put("COLUMN8",cursor.getString(cursor.getColumnIndex("recognize_stat")));
                    values.put("COLUMN9",cursor.getString(cursor.getColumnIndex("key_words")));
                    values.put("DATEINSTAMP",dateInstamp);
                    values.put("DATA",formateDate);
                    DBUtil.insertData(database, "camera_history", values);
                }
                // The database is opened and closed only when the provider returned rows; the
                // cursor is closed either way.
                DBUtil.closeDB(database);
            }
            cursor.close();
            // The flag is set whether every row was copied or the loop stopped early.
            PreferenceHelper.setBoolean(this, "is_take_history_copyed_key",true);
        }
    }

    /**
     * Created in onCreate without a looper argument, so its messages run on the main thread.
     */
    private class MyHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case MSG_START_NEXT:{
                    // Posting a Runnable to the same handler runs the work in a later main-thread
                    // turn, not inside this message.
                    post(new Runnable() {
                        @Override
                        public void run() {
                            // A stored apkVersionName that differs from the running version marks
                            // the first run of that version. Old html is deleted and
                            // "bubbleVersion" cleared here, and this has to happen before initData
                            // refreshes the html directory.
                            if(!PreferenceHelper.getString(getApplicationContext(), "apkVersionName", "").equals(ContextUtil.getAppVersionName(getApplicationContext()))){
                                FileUtil.deleteOldHtmls(getApplicationContext());
                                PreferenceHelper.setString(getApplicationContext(), "bubbleVersion", "");
                            }

                            initSet();

                            initData();

                            // Still unequal, because the version is saved only below. On a first
                            // run the pager opens and the activity finishes itself; otherwise
                            // MainActivity opens and the finish is left to onPause or the
                            // broadcast.
                            if(!PreferenceHelper.getString(getApplicationContext(), "apkVersionName", "").equals(ContextUtil.getAppVersionName(getApplicationContext()))){
                                startActivity(new Intent(getApplicationContext(), MyViewPagerActivity.class));
                                PreferenceHelper.setString(getApplicationContext(), "apkVersionName", ContextUtil.getAppVersionName(getApplicationContext()));
                                mHandler.sendEmptyMessageDelayed(MSG_FINISH, DELAYTIME);
                            } else {
                                startActivity(new Intent(getApplicationContext(), MainActivity.class));
                            }
                        }
                    });
                    break;
                }
                case MSG_FINISH:
                    finish();
                    break;
            }
        }
    };

    private class MyBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Before a pause the broadcast only records isLocated so that onPause finishes the
            // activity; after a pause it schedules the finish itself.
            if (intent.getAction().equals("FINISH_SPLASH_ACTIVITY")) {
                if(isPaused){
                    mHandler.sendEmptyMessageDelayed(MSG_FINISH, DELAYTIME);
                }else{
                    isLocated = true;
                }
            }
        }
    }
}
