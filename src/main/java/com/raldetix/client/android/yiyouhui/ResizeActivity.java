/*
 * Takes a camera preview frame saved to a file, turns it into a resized JPEG, shows it, uploads
 * it, then records the result in the user's history and either opens a result page or closes.
 * onCreate reads the file name and frame size from the intent extras, handletakepic converts the
 * NV21 frame to JPEG, and storeAndExit resizes it into mData. onResume posts a delayed
 * UPLOAD_START to MyHandler. With no network, MyHandler saves the image to history and closes;
 * otherwise it starts the scan animation and startPostData on a new thread. The loader then calls
 * receiveFilish or onError, and those post UPLOAD_FAILED back to the main-thread handler;
 * mIsCancel and the static conn let the lifecycle methods stop a running upload.
 */
package com.raldetix.client.android.yiyouhui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.raldetix.client.android.yiyouhui.global.HostConfig;
import com.raldetix.client.android.yiyouhui.http.AndroidLog;
import com.raldetix.client.android.yiyouhui.http.FormFile;
import com.raldetix.client.android.yiyouhui.http.Header;
import com.raldetix.client.android.yiyouhui.http.HttpConnectionListener;
import com.raldetix.client.android.yiyouhui.http.HttpMessageHeader;
import com.raldetix.client.android.yiyouhui.http.HttpSocketConnectionLoader;
import com.raldetix.client.android.yiyouhui.http.SimpleHeader;
import com.raldetix.client.android.yiyouhui.model.HistoryCloud;
import com.raldetix.client.android.yiyouhui.service.HttpService;
import com.raldetix.client.android.yiyouhui.util.ActivityUtil;
import com.raldetix.client.android.yiyouhui.util.CommonUtil;
import com.raldetix.client.android.yiyouhui.util.ContextUtil;
import com.raldetix.client.android.yiyouhui.util.DynamicUrlItems;
import com.raldetix.client.android.yiyouhui.util.FileUtil;
import com.raldetix.client.android.yiyouhui.util.HistoryUtil;
import com.raldetix.client.android.yiyouhui.util.ImageTransform;
import com.raldetix.client.android.yiyouhui.util.PreferenceHelper;
import com.raldetix.client.android.yiyouhui.util.UserInfoUtil;
import com.umeng.analytics.MobclickAgent;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 裁剪上传图像页面
 * 
 */
public class ResizeActivity extends Activity implements HttpConnectionListener {
    /**
     * Set to the activity itself in onCreate; used for preferences, toasts, the network check and
     * starting the share service.
     */
    private Context context;

    /**
     * Frame whose background shows the decoded photo.
     */
    private FrameLayout showImage;

    /**
     * Hidden until an upload starts; then made visible and animated with scanAnimation.
     */
    private ImageView mScanImageView;

    private Animation scanAnimation;

    /**
     * Decoded from mData in onCreate for display, and recycled in onDestroy.
     */
    private Bitmap cameraBitmap;

    /**
     * JPEG bytes that are uploaded and stored in history. storeAndExit fills it, then onCreate
     * replaces it with a quality-90 re-encode. It stays null if the data file can't be read or
     * resizing runs out of memory.
     */
    private byte[] mData;

    /**
     * Message codes for MyHandler: UPLOAD_START begins the upload, and UPLOAD_FAILED shows a toast
     * and closes the screen.
     */
    private static final int UPLOAD_START = 0;

    private static final int UPLOAD_FAILED = 1;

    /**
     * Built in init on the main thread, so its messages run on the UI thread even when posted from
     * the upload thread.
     */
    private MyHandler mHandler;

    /**
     * Set when UPLOAD_START is handled. Sent as the shootingtime header and stored as the history
     * date.
     */
    private long mUploadTime;

    private final String TAG = "ResizeActivity";

    // 点击取消上传按钮
    private boolean mIsCancel;

    /**
     * Stays at its layout visibility unless a share category name is stored in preferences.
     */
    private LinearLayout shareView;

    /**
     * Toggled by tapping shareView. If it is true when the reply arrives and the device is
     * connected, the share service is started.
     */
    private boolean isShare = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_resize);

        context = this;

        init();

        Intent intent = getIntent();
        Bundle bundle = intent.getExtras();
        if (bundle != null) {
            Log.d(TAG, "bundle : " + bundle);
            handletakepic(bundle);
            // handletakepic leaves mData null when the file is unreadable or resizing fails.
            // finish() alone does not stop onCreate, so the return is what keeps a null array from
            // being decoded below.
            if (mData == null) {
                Log.d(TAG, "mData is null");
                this.finish();
                return;
            }

            // The resized JPEG is decoded again for display, then re-encoded at quality 90. The
            // uploaded and stored bytes are therefore this second encoding, not the quality-100
            // one from storeAndExit.
            cameraBitmap = BitmapFactory.decodeByteArray(mData, 0, mData.length);
            showImage.setBackgroundDrawable(new BitmapDrawable(cameraBitmap));
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            cameraBitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
            mData = out.toByteArray();

        } else {
            // No extras means the camera screen passed no file or size, so there is nothing to
            // show or upload.
            Toast.makeText(context, R.string.resizeactivity_toast_cameraerror, Toast.LENGTH_LONG)
                    .show();
            this.finish();
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(context);
        ActivityUtil.onResume(this);

        // Runs on every resume, one second later. The upload that a pause cancelled starts again.
        mIsCancel = false;
        mHandler.sendEmptyMessageDelayed(UPLOAD_START, 1000);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Frees the bitmap's pixel memory. The null check covers the early exits in onCreate,
        // where no bitmap was decoded.
        if (cameraBitmap != null && !cameraBitmap.isRecycled()) {
            cameraBitmap.recycle();
        }
        System.gc();
    }

    @Override
    protected void onPause() {
        // The delayed UPLOAD_START is dropped and the flag set before cancelling, so no new
        // connection opens after the screen leaves; onResume schedules the upload again.
        mIsCancel = true;
        mHandler.removeMessages(UPLOAD_START);
        cancelUpload();

        super.onPause();
        MobclickAgent.onPause(context);
        ActivityUtil.onPause(this);
    }

    @Override
    public void onBackPressed() {
        // Stops an UPLOAD_START that is already queued and runs before onPause from posting data.
        mIsCancel = true;
        super.onBackPressed();
    }

    // 初始化
    private void init() {
        showImage = (FrameLayout)findViewById(R.id.show_capture);
        mScanImageView = (ImageView)findViewById(R.id.scan_image);
        // Loaded once here and started on each upload in MyHandler.
        scanAnimation = AnimationUtils.loadAnimation(context, R.anim.scanning);

        // Must exist before onResume posts UPLOAD_START to it.
        mHandler = new MyHandler();

        shareView = (LinearLayout)findViewById(R.id.share_view);
        // Each tap flips isShare and shows or clears the pressed image on the left icon.
        shareView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                ImageView leftView = (ImageView)findViewById(R.id.leftView);
                if (isShare) {
                    leftView.setImageDrawable(null);
                    isShare = false;
                } else {
                    leftView.setImageResource(R.drawable.take_share_left_button_pressed);
                    isShare = true;
                }
            }
        });

        // An empty default means no category is set, and then the share option is not shown.
        String categoryname = PreferenceHelper.getString(this, "share_img_category_name", "");
        if (!categoryname.equals("")) {
            TextView textView = (TextView)findViewById(R.id.share_text);
            textView.setText(getString(R.string.take_share_right_text) + categoryname);
            shareView.setVisibility(View.VISIBLE);
        }
    }

    // 处理照相之后的返回
    private void handletakepic(Bundle bundle) {
        // The "dataFile" extra is a file path. A null result from FileUtil is treated as a camera
        // error.
        String filename = bundle.getString("dataFile");
        byte[] data = FileUtil.getByteFromFile(filename);
        if (data == null) {
            Toast.makeText(context, R.string.resizeactivity_toast_cameraerror, Toast.LENGTH_LONG)
                    .show();
            this.finish();
        } else {
            // Width and height must match the raw frame, because YuvImage reads the byte array
            // using these dimensions.
            int width = bundle.getInt("width");
            int height = bundle.getInt("height");

            // Convert the NV21 preview data to JPEG
            YuvImage yuvimage = new YuvImage(data, ImageFormat.NV21, width, height, null);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            // The rectangle covers the whole frame, encoded at quality 85.
            yuvimage.compressToJpeg(new Rect(0, 0, width, height), 85, baos);
            byte[] imgarr = baos.toByteArray();
            // storeAndExit only fills mData; it does not finish the activity.
            storeAndExit(imgarr);
            try {
                baos.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    // 存储并退出
    private void storeAndExit(byte[] data) {
        // Garbage collection before and after reduces the chance that the large resize bitmap runs
        // out of memory.
        System.gc();
        try {
            // Only the compressed bytes are kept, so the bitmap is recycled right after
            // compression.
            Bitmap bit = ImageTransform.reSizeImage(data);
            ByteArrayOutputStream bao = new ByteArrayOutputStream();
            bit.compress(Bitmap.CompressFormat.JPEG, 100, bao);

            if (!bit.isRecycled()) {
                bit.recycle();
            }

            mData = bao.toByteArray();
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
        }
        System.gc();
    }

    // 开启数据发送线程
    private void startPostData() {

        // All network work runs off the main thread. Results come back through the
        // HttpConnectionListener methods of this activity.
        CommonUtil.runInNewThread(new Runnable() {

            @Override
            public void run() {
                // Stored in the static conn so cancelUpload, called from onPause, can cancel this
                // connection.
                conn = new HttpSocketConnectionLoader(ResizeActivity.this,
                        new AndroidLog());
                // The same millisecond timestamp is saved under "current_upload_img" and used as
                // the upload file name, for example "<timestamp>.jpeg".
                long fileName = System.currentTimeMillis(); // 文件名，用时间戳命名
                PreferenceHelper.setLong(ResizeActivity.this, "current_upload_img", fileName);
                // 记录照片尺寸
                ImageTransform.setSize(context, mData);
                // A single multipart part named "UploadFile" that carries mData as image/jpeg.
                FormFile file = new FormFile().setContentType("image/jpeg").setData(mData)
                        .setFormName("UploadFile").setFileName(fileName + ".jpeg");
                Header header = new SimpleHeader();

                // If JSON building fails, location is sent as an empty string. Coordinates missing
                // from preferences are sent as empty strings inside the JSON.
                String location = "";
                try {
                    JSONObject localObj = new JSONObject();
                    String s_latitude = PreferenceHelper.getString(context, "Latitude", "");
                    String s_longitude = PreferenceHelper.getString(context, "Longitude", "");
                    localObj.put("longitude", s_longitude);
                    localObj.put("latitude", s_latitude);
                    location = localObj.toString();
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // Fixed type and token values are sent with the user id, device guid, shooting
                // time and location JSON.
                header.add("type", "2032");
                UserInfoUtil util = new UserInfoUtil(context);
                header.add("userid", util.getUserData().getUserId());
                header.add("token", "html");
                header.add("guid", PreferenceHelper.getGUID(context));
                header.add("shootingtime", mUploadTime + "");
                header.add("location", location);

                // The upload URL is the first waiter host plus "/yipai" and the upload gateway
                // path, then rewritten by DynamicUrlItems.
                String host = HostConfig.HOST_WAITER[0] + "/yipai"
                        + HostConfig.UPLOAD_IMAGE_GATEWAY;
                String url = DynamicUrlItems.processUrl(context, host);

                // Returns the reply through receiveFilish, or reports a failure through onError.
                conn.submitFormFiles(url, header, new FormFile[]{
                        file
                });

            }
        });

    }

    /**
     * Static, so it is shared across instances; cancelUpload cancels whichever loader was created
     * last.
     */
    private static HttpSocketConnectionLoader conn;

    /**
     * 取消上传图片
     */
    private void cancelUpload() {
        // Null until the first upload starts.
        if (conn != null) {
            conn.cancel();
        }
    }

    // *****************接受上传信息返回结果
    @Override
    public void startUpload(HttpMessageHeader headers, int totalReadByte) {

    }

    /**
     * Progress callbacks are not used by this screen and are left empty.
     */
    @Override
    public void uploading(int uploadSpeed, int uploadedSize, float uploadProgress,
            int useMilliTime) {

    }

    @Override
    public void uploadFilish() {

    }

    @Override
    public void startReceive(HttpMessageHeader headers, int totalReadByte) {

    }

    @Override
    public void receiving(int receiveSpeed, int receivedSize, float receiveProgress,
            int useMilliTime) {

    }

    @Override
    public void receiveFilish(byte[] data, int size, int ec) {
        // The share request is sent before the reply is parsed, so it happens whatever the result
        // code is.
        if (isShare && ContextUtil.isConnected(context)) {
            Intent intent = new Intent(context, HttpService.class);
            intent.putExtra("action", "share_take_picture");
            context.startService(intent);
        }
        // Decoded with the platform default charset.
        String content = new String(data);
        try {
            JSONObject obj = new JSONObject(content);
            Log.d("Test", obj.toString());

            // "ec" equal to 0 means recognised. Any other value takes the unrecognised branch, and
            // a missing key throws and reaches the catch below.
            int retcode = obj.getInt("ec");
            HistoryCloud history = new HistoryCloud();
            history.setType(1);
            history.setTypeName(getString(R.string.image_history_taked));

            if (retcode == 0) {
                // 识别成功，打开结果页面
                String toUrl = obj.getString("url");
                String imageUrl = obj.getString("imageSelfUrl");
                String photo_id = obj.getString("photo_id");
                history.setPhotoId(photo_id);
                history.setImageUrl(imageUrl);
                history.setToUrl(toUrl);
                // History keeps the uploaded JPEG bytes along with the server URLs.
                history.setData(mData);
                history.setDate(mUploadTime + "");
                // A recognised upload stores recognizeStat 0 and uploadStat 0. An unrecognised one
                // stores 1 and 0. The offline path in MyHandler stores uploadStat 1 instead.
                history.setRecognizeStat(0);
                String keyword = obj.getString("keyword");
                history.setKeyWord(keyword);
                history.setUploadStat(0);

                HistoryUtil.saveHistoryByUser(context, history);

                // Opens the result page, then closes this screen.
                ShowADWebActivity.loadWeb(getBaseContext(), toUrl);
                finish();
            } else {
                // 如果不识别
                String photo_id = obj.getString("photo_id");
                String imageUrl = obj.getString("imageSelfUrl");
                history.setPhotoId(photo_id);
                history.setImageUrl(imageUrl);
                history.setDate(mUploadTime + "");
                history.setData(mData);
                history.setKeyWord(context.getString(R.string.upload_stat_unrecognize));
                history.setRecognizeStat(1);
                history.setUploadStat(0);
                HistoryUtil.saveHistoryByUser(context, history);
                // This runs on the upload thread: the toast is shown by the main thread's handler.
                mHandler.sendEmptyMessage(UPLOAD_FAILED);
                finish();
            }
        } catch (JSONException e) {
            // A malformed reply or missing key closes the screen with no toast and no history
            // entry.
            e.printStackTrace();
            finish();
        }
    }

    @Override
    public void progress(int total) {

    }

    @Override
    public void onError(Exception ex, String msg, int mode, int scene) {

        // Any connection error shows the same toast as an unrecognised image before closing.
        mHandler.sendEmptyMessage(UPLOAD_FAILED);
        finish();
    }

    /**
     * Runs on the main thread. UPLOAD_START is posted from onResume, and UPLOAD_FAILED from
     * onError and from an unrecognised reply.
     */
    private class MyHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case UPLOAD_START:
                    // 获取动作发生时间戳
                    mUploadTime = System.currentTimeMillis();
                    // 判断网络，未联网就保存到历史后退出
                    if (!ContextUtil.isConnected(getBaseContext())) {
                        // Offline: the image is kept in history with uploadStat 1, but only when
                        // the SD card is ready.
                        Toast.makeText(getBaseContext(),
                                getString(R.string.resizeactivity_toast_saved_image),
                                Toast.LENGTH_SHORT).show();
                        if (FileUtil.isSDcardReady()) {
                            HistoryCloud history = new HistoryCloud();
                            history.setType(1);
                            history.setTypeName(getString(R.string.image_history_taked));
                            history.setData(mData);
                            history.setDate(String.valueOf(mUploadTime));
                            history.setUploadStat(1);
                            HistoryUtil.saveHistoryByUser(getBaseContext(), history);
                        } else {
                            Toast.makeText(getBaseContext(), getString(R.string.sd_not_available),
                                    Toast.LENGTH_SHORT).show();
                        }

                        // Returning skips the animation and the upload.
                        ResizeActivity.this.finish();
                        return;
                    }

                    mScanImageView.setVisibility(View.VISIBLE);
                    mScanImageView.startAnimation(scanAnimation);

                    // If a cancel happened, the animation still runs but no upload starts.
                    if (!mIsCancel) {
                        startPostData();
                    }
                    break;
                case UPLOAD_FAILED:
                    // UPLOAD_FAILED always ends the screen after the toast.
                    Toast.makeText(getBaseContext(), "暂时无法识别", Toast.LENGTH_SHORT).show();
                    ResizeActivity.this.finish();
                    break;
                default:
                    break;
            }
        }
    }
}
