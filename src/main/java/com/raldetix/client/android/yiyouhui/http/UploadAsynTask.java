/*
 * Uploads one JPEG with user and location fields as a multipart form on the AsyncTask background
 * thread, through HttpSocketConnectionLoader, and receives the loader's callbacks as its
 * HttpConnectionListener. The callbacks move the history record keyed by mUploadTime through its
 * states. startUpload marks it as uploading, uploadFilish marks it as recognizing, and
 * receiveFilish stores the parsed server reply. onError reverts the record to not uploaded unless
 * it is already uploaded.
 */
package com.raldetix.client.android.yiyouhui.http;

import android.content.Context;
import android.os.AsyncTask;

import com.raldetix.client.android.yiyouhui.R;
import com.raldetix.client.android.yiyouhui.global.HistoryInfoConstants.CloudStat;
import com.raldetix.client.android.yiyouhui.global.HistoryInfoConstants.RecognizeStat;
import com.raldetix.client.android.yiyouhui.global.HostConfig;
import com.raldetix.client.android.yiyouhui.model.HistoryCloud;
import com.raldetix.client.android.yiyouhui.model.UploadData;
import com.raldetix.client.android.yiyouhui.util.DynamicUrlItems;
import com.raldetix.client.android.yiyouhui.util.HistoryUtil;
import com.raldetix.client.android.yiyouhui.util.PreferenceHelper;

import org.json.JSONException;
import org.json.JSONObject;

public class UploadAsynTask extends AsyncTask<UploadData, Void, Void> implements HttpConnectionListener {

    private final static String TAG = "UploadAsynTask";

    private Context mContext;
    /**
     * Parsed with Long.valueOf in several callbacks, so a non-numeric value throws
     * NumberFormatException there.
     */
    private String mUploadTime;
    /**
     * Static, so it is shared by all instances. Each doInBackground call replaces it with a new
     * loader.
     */
    private static HttpSocketConnectionLoader mConn;

    public UploadAsynTask(Context context, String time) {
        mContext = context;
        mUploadTime = time;
    }

    @Override
    public void startUpload(HttpMessageHeader header, int length) {
        android.util.Log.i(TAG, "startUpload:       ");
        // mUploadTime must parse as a long; it identifies the history record.
        HistoryUtil.updateHistoryStatByPicDate(mContext, Long.valueOf(mUploadTime), CloudStat.UPLOADGING);
    }

    @Override
    public void uploading(int totalLoadedLen, int dataLoadedLen, float loadRate, int loadTime) {
        android.util.Log.i(TAG, "uploading:       " + loadRate);
    }

    @Override
    public void uploadFilish() {
        android.util.Log.i(TAG, "uploadFilish:       ");
        // Upload bytes are done, and the record waits for the server's recognition reply.
        HistoryUtil.updateHistoryStatByPicDate(mContext, Long.valueOf(mUploadTime), CloudStat.RECOGNIZING);
    }

    @Override
    public void startReceive(HttpMessageHeader header, int length) {
        android.util.Log.i(TAG, "startReceive:       ");
    }

    @Override
    public void receiving(int totalLoadedLen, int dataLoadedLen, float loadRate, int loadTime) {
        android.util.Log.i(TAG, "receiving:       " + loadRate);
    }

    /**
     * ec 0 stores the recognized result with its url and keyword. ec 3 stores an unrecognized
     * result with a localized keyword. Any other ec still writes a HistoryCloud that has none of
     * these fields set. Bytes are decoded with the default charset.
     */
    @Override
    public void receiveFilish(byte[] data, int length, int length2) {
        android.util.Log.i(TAG, "receiveFilish:       " + data + "     " + new String(data));
        HistoryCloud historyCloud = null;
        String result = new String(data);
        try {
            JSONObject obj = new JSONObject(result);
            int ec = obj.getInt("ec");
            // Created only after "ec" parses, so invalid JSON or a missing "ec" leaves it null and
            // nothing is written. A later getString failure still writes the fields set before it.
            historyCloud = new HistoryCloud();
            if (0 == ec) {
                String toUrl = obj.getString("url");
                String imgUrl = obj.getString("imageSelfUrl");
                historyCloud.setPhotoId(obj.getString("photo_id"));
                historyCloud.setImageUrl(imgUrl);
                historyCloud.setToUrl(toUrl);
                historyCloud.setDate(mUploadTime);
                historyCloud.setRecognizeStat(RecognizeStat.RECOGNIZED);
                historyCloud.setKeyWord(obj.getString("keyword"));
                historyCloud.setUploadStat(CloudStat.UPLOADED);
            } else if (3 == ec) {
                historyCloud.setPhotoId(obj.getString("photo_id"));
                historyCloud.setImageUrl(obj.getString("imageSelfUrl"));
                historyCloud.setDate(mUploadTime);
                historyCloud.setKeyWord(mContext.getString(R.string.upload_stat_unrecognize));
                historyCloud.setRecognizeStat(RecognizeStat.UNRECOGNIZED);
                historyCloud.setUploadStat(CloudStat.UPLOADED);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (historyCloud != null) HistoryUtil.updateHistoryByUser(mContext, historyCloud);

    }

    @Override
    public void progress(int data) {
        android.util.Log.i(TAG, "progress:       ");
    }

    @Override
    public void onError(Exception e, String data, int statuscode, int position) {
        android.util.Log.i(TAG, "onError:       " + e);
        // The check keeps an error that arrives after a successful reply from undoing the UPLOADED
        // state.
        if (HistoryUtil.getCaptureShowStatByDate(mContext, mUploadTime) != CloudStat.UPLOADED) HistoryUtil
                .changeCaputerShowStatByDate(mContext, CloudStat.UNUPLOAD, Long.valueOf(mUploadTime));
    }

    @Override
    protected Void doInBackground(UploadData... params) {
        // Only the first UploadData is used.
        UploadData data = params[0];
        mConn = new HttpSocketConnectionLoader(this, new AndroidLog());
        FormFile formFile = new FormFile()
                .setContentType("image/jpeg")
                .setData(data.mData)
                .setFormName("UploadFile")
                .setFileName(System.currentTimeMillis() + ".jpeg");

        Header params2 = new SimpleHeader();

        // Missing coordinates become empty strings inside the JSON "location" field.
        String Latitude = PreferenceHelper.getString(mContext, "Latitude", "");
        String Longitude = PreferenceHelper.getString(mContext, "Longitude", "");

        JSONObject obj = new JSONObject();
        try {
            obj.put("longitude", Longitude);
            obj.put("latitude", Latitude);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        String jsonString = obj.toString();

        params2.add("type", "2010,2032");
        params2.add("userid", data.mUserId);
        params2.add("token", "html");
        params2.add("guid", data.mGuid);
        params2.add("shootingtime", data.mUploadTime);
        params2.add("ar", "0");
        params2.add("location", jsonString);

        // The host comes from the first HOST_WAITER entry and is then rewritten by
        // DynamicUrlItems.processUrl.
        String url = HostConfig.HOST_WAITER[0] + "/yipai" + HostConfig.UPLOAD_IMAGE_GATEWAY;
        String fullUrl = DynamicUrlItems.processUrl(mContext, url);
        mConn.submitFormFiles(fullUrl, params2, new FormFile[] {
            formFile
        });
        // Results arrive through the listener callbacks, so the task itself has no result.
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        super.onPostExecute(result);
    }
}
