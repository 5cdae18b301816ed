/*
 * Uploads one JPEG in the background as a multipart form and tracks it in local history keyed by
 * the upload time. doInBackground builds the form parameters and hands the file to
 * HttpSocketConnectionLoader with this task as the listener. The loader's callbacks then update
 * the history entry's status, save a cloud history record from a successful JSON reply, or change
 * its show status on error.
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
import com.raldetix.client.android.http.HttpMessageHeader;
import com.raldetix.client.android.http.HttpSocketConnectionLoader;
import com.raldetix.client.android.http.SimpleHeader;

import org.json.JSONException;
import org.json.JSONObject;

public class AutoUploadAsynTask extends AsyncTask<UploadData, Void, Void> implements HttpConnectionListener {
    private static final String TAG = "AutoUploadAsynTask";
    private Context mContext;
    /**
     * Static, so every task shares this one field and each doInBackground replaces the loader
     * stored by the previous task.
     */
    private static HttpSocketConnectionLoader mConn;
    /**
     * Must hold a decimal millisecond value, since the history callbacks parse it with
     * Long.valueOf and a non-numeric string throws NumberFormatException.
     */
    private String mUploadTime;
    /**
     * Set in doInBackground and read later in receiveFilish to attach the uploaded image to the
     * saved record.
     */
    private byte[] mData;
    
    
    public AutoUploadAsynTask(Context context, String updLoadTime){
        mContext = context;
        mUploadTime = updLoadTime;
    }
    

    @Override
    public void startUpload(HttpMessageHeader header, int contentLength) {
        // Status 2 is written when sending starts and status 4 when it finishes, both for the
        // entry whose date equals mUploadTime.
        HistoryUtil.updateHistoryStatByPicDate(mContext, Long.valueOf(mUploadTime), 2);
    }

    @Override
    public void uploading(int totalSize, int uploadedSize, float persent, int usedTime) {
    }

    @Override
    public void uploadFilish() { 
        HistoryUtil.updateHistoryStatByPicDate(mContext, Long.valueOf(mUploadTime), 4);
    }

    @Override
    public void startReceive(HttpMessageHeader header, int contentLength) {}

    @Override
    public void receiving(int totalSize, int uploadedSize, float persent, int usedMillisecond) {}


    @Override
    public void receiveFilish(byte[] data, int size, int head) {
        // Decodes with the platform default charset; a reply that is not JSON, or that lacks ec,
        // url, imageSelfUrl or keyword, throws JSONException and is dropped without saving.
        String result = new String(data);
        JSONObject jObj  = null;
        HistoryCloud his = null;
        try {
            jObj = new JSONObject(result);
            int hecode = jObj.getInt("ec");
            
            if (hecode == 0) {
                // When isContainFrom5 returns true for the keyword, nothing is saved.
                if(HistoryUtil.isContainFrom5(mContext, jObj.getString("keyword"))){
                    return ;
                }
                his = new HistoryCloud();
                String url = jObj.getString("url");
                String imageUrl = jObj.getString("imageSelfUrl");
                his.setImageUrl(imageUrl);
                his.setToUrl(url);
                his.setDate(mUploadTime);
                his.setRecognizeStat(0);
                his.setKeyWord(jObj.getString("keyword"));
                his.setUploadStat(0);
                his.setData(mData);
                
            } else {
                return ;
            }
            } catch (JSONException e) {
                e.printStackTrace();
            return;
        }
        if (his == null) {
            return;
        }
        HistoryUtil.saveHistoryByUser(mContext, his);
    }

    @Override
    public void progress(int phase) {
        Log.i(TAG, "progress:       ");
    }

    @Override
    public void onError(Exception exception, String simpleMessage, int phase, int head) {
        Log.i(TAG, "onError:       " + exception);
        // The show status is rewritten to 1 only when it is currently non-zero.
        if(HistoryUtil.getCaptureShowStatByDate(mContext, mUploadTime) != 0){
            HistoryUtil.changeCaputerShowStatByDate(mContext, 1, Long.valueOf(mUploadTime));
        }
    }

    @Override
    protected Void doInBackground(UploadData... params) {
        Header _params = null;
        UploadData data = params[0];
        mData = data.mData;
        String url = null;
        FormFile file = new FormFile()
        .setContentType("image/jpeg")
        .setData(data.mData)
        .setFormName("UploadFile")
        .setFileName(System.currentTimeMillis() + ".jpeg");
        
        mConn = new HttpSocketConnectionLoader(this, new AndroidLog());
        _params = new SimpleHeader();
        
        // 有坐标时附带位置信息
        String location = "";
        // Location is sent only when both coordinates are non-empty; otherwise the location field
        // is an empty string.
        if(!TextUtils.isEmpty(HttpUtil.LONGITUDE) && !TextUtils.isEmpty(HttpUtil.LATITUDE)){
            JSONObject jobj = new JSONObject();
            // sLocateMap is keyed by latitude then longitude, so LATITUDE 30.1 and LONGITUDE 120.2
            // look up 30.1,120.2; a missing entry gives an empty description.
            if(!TextUtils.isEmpty(HttpUtil.sLocateMap.get(HttpUtil.LATITUDE + "," + HttpUtil.LONGITUDE))){
                try {
                    jobj.put("description", HttpUtil.sLocateMap.get(HttpUtil.LATITUDE + "," + HttpUtil.LONGITUDE));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }else{
                try {
                    jobj.put("description", "");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            try {
                jobj.put("longitude", HttpUtil.LONGITUDE);
                jobj.put("latitude", HttpUtil.LATITUDE);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            location = jobj.toString();
         }
        
        _params.add("type", "2010,2032");
        _params.add("userid", data.mUserId);
        _params.add("token", "html");
        _params.add("guid", data.mGuid);
        _params.add("shootingtime", data.mUploadTime);
        _params.add("ar", "1");
        _params.add("deviceToken", PreferenceHelper.getHpnsRegisterId(mContext));
        Log.i("yao", "deviceToken:   " + PreferenceHelper.getHpnsRegisterId(mContext));
        _params.add("location", location);
        url = HttpUtil.processUrl(HostConfig.HOST + HostConfig.UPLOAD_IMAGE_GATEWAY);

        // Sends the single file with the parameters; the task result is always null, so outcomes
        // arrive only through the listener methods.
        mConn.submitFormFiles(url, _params, new FormFile[]{file});
        return null;
    }
    
    

    @Override
    protected void onPostExecute(Void result) {
        super.onPostExecute(result);
    }


}
