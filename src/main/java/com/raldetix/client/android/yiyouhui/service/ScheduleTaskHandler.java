/*
 * Schedules one of two delayed tasks depending on the stored registration state read through
 * PreferenceHelper. start() must run on a thread with a Looper, because the no-argument Handler
 * constructor binds to the calling thread's queue. If a registration id exists and is already
 * marked uploaded, nothing is posted.
 */
package com.raldetix.client.android.yiyouhui.service;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.raldetix.client.android.yiyouhui.util.PreferenceHelper;

import java.util.TimerTask;

/**
 * The Class ScheduleTaskHandler.
 */
public class ScheduleTaskHandler {

    /** The task handler. */
    private Handler taskHandler;

    /** The m context. */
    private Context mContext;

    /**
     * Instantiates a new schedule task handler.
     * 
     * @param context the context
     */
    public ScheduleTaskHandler(Context context) {
        mContext = context;
    }

    /** The hpns register task. */
    private TimerTask hpnsRegisterTask = new TimerTask() {
        public void run() {
        	Log.d("tang", "hpnsRegisterTask start");
        }
    };

    /** The hpns reg id upload task. */
    private TimerTask hpnsRegIdUploadTask = new TimerTask() {
        public void run() {
            Log.e("tang", "hpnsRegisterTask start");
        }
    };

    /**
     * Start.
     */
    public void start() {
    	Log.d("tang", "ScheduleTaskHandler onCreate()");
        taskHandler = new Handler();
        
        String strregid = PreferenceHelper.getHpnsRegisterId(mContext);
        // Null and the empty string both count as "not registered".
        if (strregid == null || strregid.equals("")) {

            // Runs on the Handler's thread after 10 seconds.
            taskHandler.postDelayed(hpnsRegisterTask, 10 * 1000);
        } else if (!PreferenceHelper.isHpnsRegIdUploaded(mContext)) {
        	Log.d("tang", "[Warning] hpnsRegisterTask need not run");
            taskHandler.postDelayed(hpnsRegIdUploadTask, 10 * 1000);
        }
    }

}
