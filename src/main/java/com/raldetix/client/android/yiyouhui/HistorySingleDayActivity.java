/*
 * Shows the pictures recorded for one day in a grid and reports the progress and result of
 * uploading or deleting them. The grid reads from the content URI with "/one_day/<day>" appended,
 * newest first, and every cell gets the same executor, option map and callbacks. The cells'
 * callbacks store the date (and, for deletes, the path) of the picture being acted on. HTTP
 * listener callbacks arrive as messages on mHandler, which uses those stored values to update the
 * progress overlay and the local records. Whenever the day's data turns out empty, a broadcast
 * switches the screen back to the main history list.
 */
package com.raldetix.client.android.yiyouhui;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.raldetix.client.android.yiyouhui.db.SqliteWrapper;
import com.raldetix.client.android.yiyouhui.global.HistoryInfoConstants;
import com.raldetix.client.android.yiyouhui.http.HttpConnectionListener;
import com.raldetix.client.android.yiyouhui.http.HttpMessageHeader;
import com.raldetix.client.android.yiyouhui.model.HistoryCloud;
import com.raldetix.client.android.yiyouhui.util.HistoryUtil;
import com.raldetix.client.android.yiyouhui.view.HistoryResultSingleItem;

import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 一天图片内的相册
 * 
 */
public class HistorySingleDayActivity extends Activity implements HttpConnectionListener {

    /**
     * Message codes handled by mHandler; HTTP callbacks turn into these so that all view and toast
     * work happens on the handler's thread.
     */
    public final static int PERCENT_UPDATA = 0;

    public final static int FINISH_UPLOAD = 1;

    public final static int ON_UPLOAD_ERROR = 2;

    public final static int START_UPLOAD = 3;

    public final static int FINISH_SELF = 4;

    public final static int UPLOAD_DELETE = 5;

    public final static int ON_DELETE_ERROR = 6;

    /**
     * 上传：0，删除：1
     */
    public final static int HTTP_LISTENER_FOR_UPLOAD = 0;

    public final static int HTTP_LISTENER_FOR_DELETE = 1;

    private GridView mGridView;

    private SingleDayAdapter mAdapter;

    private LinearLayout mDownloadLayout;

    private TextView mDownloadPercent;

    private ExecutorService mService;

    private String mOneDay;

    private Handler mHandler;

    private HistoryContentObserver mObserver;

    /**
     * Date of the picture whose upload is in progress, set through the cell's OnUpload callback; 0
     * means none, and the handler then skips its database write.
     */
    private long mUpdateDate = 0;
    
    private BroadcastReceiver mReceiver;
    
    /**
     * Date and path of the picture being deleted, set through OnDelete and used only once the
     * server confirms the delete.
     */
    private long mDeleteDate = 0;

	private String mDeletePath = "";

    /**
     * One map shared by every grid cell, so whatever the cells keep in it outlives view recycling.
     */
    private HashMap<String, Boolean> mOptionMap;

    public HistorySingleDayActivity()
    {
    	super();
        // Five worker threads are shared by all cells; they are created here and shut down in
        // onDestroy.
        mService = Executors.newFixedThreadPool(5);
        mOptionMap = new HashMap<String, Boolean>();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_result_single_history_layout);
        initRes();

        // The day string arrives under "one_day", the key launchActivity puts on its broadcast.
        mOneDay = getIntent().getStringExtra("one_day");
        Uri mainUri = Uri.parse(HistoryInfoConstants.CONTENT_URI + "/one_day");
        Uri uri = Uri.withAppendedPath(mainUri, mOneDay);
        Cursor cursor = SqliteWrapper
                .query(this, uri, null, null, null, "date desc");
        mAdapter = new SingleDayAdapter(this, cursor);
        mGridView.setAdapter(mAdapter);
        mHandler = new Handler() {

            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                switch (msg.what) {
                // START_UPLOAD shows the overlay at 0 and disables the grid so no other cell can
                // start an action until FINISH_UPLOAD or ON_UPLOAD_ERROR enables it again.
                case START_UPLOAD:
                    mDownloadLayout.setVisibility(View.VISIBLE);
                    mGridView.setEnabled(false);
                    mDownloadPercent.setText(getString(R.string.upload_text,
                            String.valueOf(0)));
                    break;
                case PERCENT_UPDATA:
                    mDownloadPercent.setText(getString(R.string.upload_text,
                            String.valueOf(msg.arg1)));
                    break;
                case FINISH_UPLOAD:
                    mDownloadLayout.setVisibility(View.GONE);
                    mGridView.setEnabled(true);
                    // The cloud fields are written to the record that matches the stored picture
                    // date. The date is then reset to 0 so that a later message cannot write to
                    // the same record again.
                    if (mUpdateDate != 0) {
                        HistoryCloud cloud = (HistoryCloud) msg.obj;
                        cloud.setDate(String.valueOf(mUpdateDate));
                        HistoryUtil
                                .updateHistoryByPicDate(getBaseContext(), cloud);
                        mUpdateDate = 0;
                    }
                    Toast.makeText(getBaseContext(),
                    		getString(R.string.success_on_upload_history), Toast.LENGTH_LONG).show();
                    break;
                case ON_UPLOAD_ERROR:

                    mDownloadLayout.setVisibility(View.GONE);
                    mGridView.setEnabled(true);
                    if (mUpdateDate != 0) {
                        // A failed upload writes status 1 to the picture's record instead of the
                        // cloud data.
                        HistoryUtil.updateHistoryStatByPicDate(
                                getBaseContext(), mUpdateDate,
                                1);
                        mUpdateDate = 0;
                    }
                    Toast.makeText(getBaseContext(),
                    		getString(R.string.error_on_upload_history), Toast.LENGTH_LONG).show();
                    break;
                case FINISH_SELF:
                    Intent intent = new Intent();
                    intent.setAction("action_switch_to_main_history");
                    sendBroadcast(intent);
                    break;
                case UPLOAD_DELETE:
                    Toast.makeText(getBaseContext(),
                            getString(R.string.success_on_delete_history),
                            Toast.LENGTH_LONG).show();
                    // The local record and file are removed only after the server has answered
                    // "ok". The date and path are the ones the last OnDelete callback stored.
                    HistoryUtil.deleteHistoryByIdUseThread(getBaseContext(),mDeleteDate,mDeletePath);
                    break;
                case ON_DELETE_ERROR:
                    Toast.makeText(getBaseContext(),
                            getString(R.string.error_on_delete_history),
                            Toast.LENGTH_LONG).show();
                    break;
                }
            }

        };

        mObserver = new HistoryContentObserver(mHandler);
        // Built here but registered in onStart and unregistered in onStop, so it only listens
        // while the activity is visible.
        mReceiver = new BroadcastReceiver(){

            @Override
            public void onReceive(Context context, Intent intent) {
                if( intent.getAction().equals("NOTIFY_ADAPTER_ACTION")){
                    // Posting to mHandler re-queries the day on the handler's thread. If the day
                    // has no rows left, it broadcasts the switch back to the main list, and the
                    // cursor is closed in every case.
                    mHandler.post(new Runnable(){

                        @Override
                        public void run() {

                            Uri mainUri = Uri.parse(HistoryInfoConstants.CONTENT_URI+"/one_day");
                            Uri uri = Uri.withAppendedPath(mainUri,mOneDay);
                            Cursor cursor = SqliteWrapper.query(HistorySingleDayActivity.this,uri, null, null, null, "date desc");
                            if(cursor != null){
                                try {
                                    if(cursor.getCount() == 0){

                                        Intent intent = new Intent();
                                        intent.setAction("action_switch_to_main_history");
                                        sendBroadcast(intent);

                                    }
                                }catch (Exception e){
                                    e.printStackTrace();
                                }finally {
                                    cursor.close();
                                }
                            }
                        }

                    });
                }
            }

        };
    }

    @Override
    protected void onStart() {
        super.onStart();
        IntentFilter filter = new IntentFilter();
        filter.addAction("NOTIFY_ADAPTER_ACTION");
        // This registration is paired with the unregister calls in onStop. Registering again on
        // the next onStart without that would fail.
        registerReceiver(mReceiver, filter);

        // notifyForDescendants is false, so only changes reported on this exact URI trigger the
        // observer.
        getContentResolver().registerContentObserver(HistoryInfoConstants.CONTENT_URI, false, mObserver);
    }



    @Override
    protected void onStop() {
        super.onStop();
        unregisterReceiver(mReceiver);

        getContentResolver().unregisterContentObserver(mObserver);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // shutdown stops new tasks but lets already-queued cell tasks finish.
        if (mService != null && !mService.isShutdown())
            mService.shutdown();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Records in a static field of HistoryGroupActivity that the single-day view is the one
        // showing.
        HistoryGroupActivity.sCurrentShow = HistoryGroupActivity.SINGLE_HISTORY;
    }

    private void initRes() {
        mGridView = (GridView) findViewById(R.id.grid);
        mDownloadLayout = (LinearLayout) findViewById(R.id.download_layout);
        mDownloadPercent = (TextView) findViewById(R.id.download_text);
    }

    /**
     * The activity is not started here. A broadcast carries the day string, and whoever receives
     * it is expected to show this screen.
     */
    public static void launchActivity(Context context, String oneDate) {
        Intent intent = new Intent();
        intent.setAction("action_switch_to_singe_history");
        intent.putExtra("one_day", oneDate);

        context.sendBroadcast(intent);
    }

    class SingleDayAdapter extends CursorAdapter {

        private LayoutInflater mInflater;

        public SingleDayAdapter(Context context, Cursor c) {
            super(context, c);
            mInflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        /**
         * Each message refreshes the grid. Together with onNoty it debounces the refreshes.
         */
        private Handler mHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                SingleDayAdapter.this.notifyDataSetChanged();
            }
        };

        private HistoryResultSingleItem.OnNoty mOnNoty = new HistoryResultSingleItem.OnNoty() {

            @Override
            public void onNoty() {
                // Any pending refresh is dropped and a new one is scheduled 500 ms later. For
                // example, three notifications 100 ms apart lead to a single refresh 500 ms after
                // the last one.
                mHandler.removeMessages(0);
                mHandler.sendEmptyMessageDelayed(0, 500);
            }
        };

        private HistoryResultSingleItem.OnUpload mUpload = new HistoryResultSingleItem.OnUpload() {

            @Override
            public void onUpload(long date) {
                mUpdateDate = date;
            }
            
        };
        
        private HistoryResultSingleItem.OnDelete mDelete = new HistoryResultSingleItem.OnDelete() {
            
            @Override
            public void onDelete(long date,String path) {
            	HistorySingleDayActivity.this.mDeleteDate = date;
            	HistorySingleDayActivity.this.mDeletePath = path;
            }
        };

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            // Every bind hands the cell the same shared objects before binding the row, because
            // the cell starts its uploads and deletes on mService and reports through these
            // callbacks.
            HistoryResultSingleItem item = (HistoryResultSingleItem) view;
            item.setOneDay(mOneDay);
            item.setService(mService);
            item.setOnDelete(mDelete);
            item.setOnUpload(mUpload);
            item.setOnNoty(mOnNoty);
            item.setOptionMap(mOptionMap);
            item.bindView(cursor);
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            View view = mInflater
                    .inflate(R.layout.result_single_day_item, null);
            return view;
        }

    }

    @Override
    public void startUpload(HttpMessageHeader header, int size) {
        mHandler.sendEmptyMessage(START_UPLOAD);
    }

    @Override
    public void uploading(int dataLength, int uploadingDataLen, float percent,
            int usedMillisecond) {
        Message msg = new Message();
        msg.what = PERCENT_UPDATA;
        // The cast applies before the integer division, so upload progress moves in steps of 9 up
        // to 90. For example, 57.5 becomes 57, then 5, then 45.
        msg.arg1 = (int) percent / 10 * 9;
        mHandler.sendMessage(msg);
    }

    @Override
    public void uploadFilish() {

    }

    @Override
    public void startReceive(HttpMessageHeader header, int size) {
    }

    @Override
    public void receiving(int dataLength, int loadingDataLen, float percent,
            int usedMillisecond) {
        Message msg = new Message();
        msg.what = PERCENT_UPDATA;
        // Receiving fills the last tenth of the bar: a percent of 57.5 becomes 57, then 5, then
        // 95.
        msg.arg1 = (int) percent / 10 + 90;
        mHandler.sendMessage(msg);
    }

    @Override
    public void receiveFilish(byte[] data, int size, int exp) {
        JSONObject obj = null;
        try {
            obj = new JSONObject(new String(data));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // An upload response uses "ec". A value of 0 fills all cloud fields. A value of 3 stores
        // only the photo id and image URL and sets the recognize status to 1.
        if(exp == HTTP_LISTENER_FOR_UPLOAD){
        HistoryCloud cloud = new HistoryCloud();
        try {
            int ec = obj.getInt("ec");
            if (ec == 0) {
                cloud.setPhotoId(obj.getString("photo_id"));
                cloud.setImageUrl(obj.getString("imageSelfUrl"));
                cloud.setToUrl(obj.getString("url"));
                cloud.setUploadStat(0);
                cloud.setRecognizeStat(0);
                cloud.setKeyWord(obj.getString("keyword"));
            } else if (ec == 3) {
                cloud.setPhotoId(obj.getString("photo_id"));
                cloud.setImageUrl(obj.getString("imageSelfUrl"));
                cloud.setUploadStat(0);
                cloud.setRecognizeStat(1);
            } else {
                // Any other code is a failed upload.
                mHandler.sendEmptyMessage(ON_UPLOAD_ERROR);
                return;
            }
        } catch (JSONException e) {
            e.printStackTrace();
            mHandler.sendEmptyMessage(ON_UPLOAD_ERROR);
            return;
        }
        // The bar is set to 100 before FINISH_UPLOAD hides it, and the message carries the cloud
        // object for the handler to save.
        Message msg = new Message();
        msg.what = PERCENT_UPDATA;
        msg.arg1 = 100;
        mHandler.sendMessage(msg);
        Message msg2 = new Message();
        msg2.what = FINISH_UPLOAD;
        msg2.obj = cloud;
        mHandler.sendMessage(msg2);
    } else if(exp == HTTP_LISTENER_FOR_DELETE){
        try {
            // Only a "result" of "ok", in any letter case, sends a message. Any other answer, and
            // a JSON error, leave the screen without feedback.
            if(obj.getString("result").equalsIgnoreCase("ok")){
                mHandler.sendEmptyMessage(UPLOAD_DELETE);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    }

    @Override
    public void progress(int percent) {
    }

    @Override
    public void onError(Exception saxException, String error, int errorType,int which) {
        // The which argument picks the error message, and any other value is ignored.
        if (which == HTTP_LISTENER_FOR_UPLOAD) {
            mHandler.sendEmptyMessage(ON_UPLOAD_ERROR);
        } else if (which == HTTP_LISTENER_FOR_DELETE) {
            mHandler.sendEmptyMessage(ON_DELETE_ERROR);
        }
    }

    @Override
    public void onBackPressed() {
        Intent intent = new Intent();
        intent.setAction("action_switch_to_main_history");
        sendBroadcast(intent);
    }

    class HistoryContentObserver extends ContentObserver{

        Handler mHandler;

        public HistoryContentObserver(Handler handler) {
            // The activity's handler is passed in, so onChange runs on that handler's thread and
            // sends FINISH_SELF to the same handler.
            super(handler);
            this.mHandler = handler;
        }

        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);
            // When the adapter reports no rows, the handler is asked to switch back to the main
            // list.
            if(mAdapter != null && mAdapter.getCount() == 0){
                mHandler.sendEmptyMessage(FINISH_SELF);
            }
        }


    }
}
