/*
 * Uploads one captured JPEG to the image gateway in the background and tracks its progress in the
 * capture history. doInBackground builds a multipart form and a header from the UploadData and the
 * current location. It then hands both to HttpSocketConnectionLoader with this object as its
 * listener. The listener callbacks move the history entry keyed by the upload time through
 * uploading and recognizing to the server's result, or back to not uploaded on error.
 */
package com.raldetix.client.android.util;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

import com.raldetix.client.android.http.FormFile;
import com.raldetix.client.android.http.Header;
import com.raldetix.client.android.http.HostConfig;
import com.raldetix.client.android.http.HttpConnectionListener;
import com.raldetix.client.android.http.HttpSocketConnectionLoader;
import com.raldetix.client.android.http.SimpleHeader;
import com.raldetix.client.android.yiyouhui.R;
import com.raldetix.client.android.yiyouhui.global.HistoryInfoConstants.CloudStat;
import com.raldetix.client.android.yiyouhui.global.HistoryInfoConstants.RecognizeStat;
import com.raldetix.client.android.yiyouhui.http.AndroidLog;
import com.raldetix.client.android.yiyouhui.http.HttpMessageHeader;
import com.raldetix.client.android.yiyouhui.model.HistoryCloud;
import com.raldetix.client.android.yiyouhui.util.HistoryUtil;
import com.raldetix.client.android.yiyouhui.util.PreferenceHelper;

import org.json.JSONException;
import org.json.JSONObject;

public class UploadAsynTask extends AsyncTask<UploadData, Void, Void>
        implements HttpConnectionListener {


    /**
     * Static, so all instances share it, and each doInBackground replaces the loader left by any
     * earlier task.
     */
    private static HttpSocketConnectionLoader mConn;

    private Context mContext;
    /**
     * Picture date that keys the history entry. Several callbacks parse it with Long.valueOf, so
     * it must be a decimal long string or those callbacks throw NumberFormatException.
     */
    private String mUploadTime;
    private static final String TAG = "UploadAsynTask";

    public UploadAsynTask(Context context, String uploadTime){
        mContext = context;
        mUploadTime = uploadTime;
    }

    @Override
    public void startUpload(HttpMessageHeader header, int dataLength) {
        Log.i(TAG, "startUpload:       ");
        HistoryUtil.updateHistoryStatByPicDate(mContext, Long.valueOf(mUploadTime), CloudStat.UPLOADGING);
    }

    @Override
    public void uploading(int allDataLength, int onceLoading, float loadingPercent,
            int millisecond) {
        Log.i(TAG, "uploading:       " + loadingPercent);
    }

    @Override
    public void uploadFilish() {
        Log.i(TAG, "uploadFilish:       ");
        HistoryUtil.updateHistoryStatByPicDate(mContext, Long.valueOf(mUploadTime), CloudStat.RECOGNIZING);
    }

    @Override
    public void startReceive(HttpMessageHeader header, int dataLength) {
        Log.i(TAG, "startReceive:       ");
    }

    @Override
    public void receiving(int allDataLength, int onceLoading, float loadingPercent,
            int millisecond) {
        Log.i(TAG, "receiving:       "+loadingPercent);
    }

    /**
     * The body is parsed as JSON, and its ec code picks the outcome. Code 0 records keyword,
     * target URL and image URL as recognized. Code 3 keeps the image but uses the unrecognized
     * string as keyword. Any other ec still passes on a HistoryCloud with no fields set. Invalid
     * JSON leaves cloud null and skips the update, while a field missing after ec was read saves
     * the partly filled object.
     */
    @Override
    public void receiveFilish(byte[] bytes, int comFrom, int dataLength) {
        Log.i(TAG, "receiveFilish:       " + bytes+"     "+new String(bytes));
        String jsonString = new String(bytes);
        
        HistoryCloud cloud = null;
        try {
            JSONObject jsonobj = new JSONObject(jsonString);
            int ec = jsonobj.getInt("ec");
            cloud = new HistoryCloud();
            // ec 0: recognized, ec 3: uploaded but not recognized
            if (ec == 0) {
                String url = jsonobj.getString("url");
                String imageUrl = jsonobj.getString("imageSelfUrl");
                cloud.setPhotoId(jsonobj.getString("photo_id"));
                cloud.setImageUrl(imageUrl);
                cloud.setToUrl(url);
                cloud.setDate(mUploadTime);
                cloud.setRecognizeStat(RecognizeStat.RECOGNIZED);
                cloud.setKeyWord(jsonobj.getString("keyword"));
                cloud.setUploadStat(CloudStat.UPLOADED);
            } else if (ec == 3) {
                cloud.setPhotoId(jsonobj.getString("photo_id"));
                cloud.setImageUrl(jsonobj.getString("imageSelfUrl"));
                cloud.setDate(mUploadTime);
                cloud.setKeyWord(mContext.getString(R.string.upload_stat_unrecognize));
                cloud.setRecognizeStat(RecognizeStat.UNRECOGNIZED);
                cloud.setUploadStat(CloudStat.UPLOADED);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (cloud != null) {
            HistoryUtil.updateHistoryByUser(mContext, cloud);
        }
    }

    @Override
    public void progress(int progress) {
        Log.i(TAG, "progress:       " );
    }

    @Override
    public void onError(Exception e, String simpleMessage, int httpResponseCode,
            int errorStatus) {
        Log.i(TAG, "onError:       "+e  );
        if (HistoryUtil.getCaptureShowStatByDate(mContext, mUploadTime) != CloudStat.UPLOADED) {
            HistoryUtil.changeCaputerShowStatByDate (mContext, CloudStat.UNUPLOAD, Long.valueOf(mUploadTime));
        }
    }

    @Override
    protected Void doInBackground(UploadData... params) {
        UploadData data = params[0];
        mConn = new HttpSocketConnectionLoader(this, new AndroidLog());

        FormFile mFile = new FormFile().setContentType("image/jpeg").setData(data.mData)
                .setFormName("UploadFile")
                .setFileName(System.currentTimeMillis() + ".jpeg");

        Header header = new SimpleHeader();
        String location = "";
        // Location JSON is sent only when both coordinates are non-empty; otherwise the header
        // carries an empty string. The description comes from HttpUtil.sLocateMap under the key
        // "lat,lon", falling back to empty; for example, latitude 31.2 and longitude 121.5 look up
        // "31.2,121.5".
        if(!TextUtils.isEmpty(HttpUtil.LONGITUDE) && !TextUtils.isEmpty(HttpUtil.LATITUDE)){
            JSONObject json = new JSONObject();
            if(!TextUtils.isEmpty(HttpUtil.sLocateMap.get(HttpUtil.LATITUDE+","+HttpUtil.LONGITUDE))){
                try {
                    json.put("description", HttpUtil.sLocateMap.get(HttpUtil.LATITUDE+","+HttpUtil.LONGITUDE));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }else{
                try {
                    json.put("description", "");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            try {
                json.put("longitude", HttpUtil.LONGITUDE);
                json.put("latitude", HttpUtil.LATITUDE);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            location = json.toString();
        }
        
        header.add("type", "2010,2032");
        header.add("userid", data.mUserId);
        header.add("token", "html");
        header.add("guid", data.mGuid);
        // shootingtime comes from the UploadData, apart from the constructor's uploadTime that
        // keys the history.
        header.add("shootingtime", data.mUploadTime);
        header.add("ar", "0");
        header.add("deviceToken", PreferenceHelper.getHpnsRegisterId(mContext));
        Log.i("yao", "deviceToken:   "+ PreferenceHelper.getHpnsRegisterId(mContext));
        
        header.add("location", location);
        
        String url = HttpUtil.processUrl(HostConfig.HOST + HostConfig.UPLOAD_IMAGE_GATEWAY);
        
        // Progress and the response arrive through this object's HttpConnectionListener methods,
        // not through the return value, which is always null.
        mConn.submitFormFiles(url,
                header, new FormFile[]{mFile});



        return null;

    }

    @Override
    protected void onPostExecute(Void result) {
        super.onPostExecute(result);

    }

}
