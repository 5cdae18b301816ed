/*
 * Uploads one JPEG, given as bytes, together with location and timing fields, and acts as the
 * listener that receives the upload's outcome. startPostData builds the request on a new thread
 * and hands it to HttpSocketConnectionLoader, which then calls back here. receiveFilish parses the
 * JSON reply, records an analytics event, appends a line to a private log file and broadcasts
 * success. onError logs the failure, reruns startPostData while retries remain, and otherwise
 * broadcasts a toast request.
 */
package com.raldetix.client.android.yiyouhui.http;

import android.content.Context;
import android.content.Intent;

import com.raldetix.client.android.yiyouhui.global.BroadCastActions;
import com.raldetix.client.android.yiyouhui.global.HostConfig;
import com.raldetix.client.android.yiyouhui.util.CommonUtil;
import com.raldetix.client.android.yiyouhui.util.DynamicUrlItems;
import com.raldetix.client.android.yiyouhui.util.FileUtil;
import com.raldetix.client.android.yiyouhui.util.ImageTransform;
import com.raldetix.client.android.yiyouhui.util.PreferenceHelper;
import com.umeng.analytics.MobclickAgent;

import org.json.JSONException;
import org.json.JSONObject;

public class ImageUploadUtil implements HttpConnectionListener{
	
	/**
	 * Static, so it is shared by every instance: each run of startPostData replaces it with a
	 * fresh loader bound to the instance that started it.
	 */
	private static HttpSocketConnectionLoader conn = null;
	private Context context = null;
	private byte[] mData = null;
	private String imageId;
	private String categoryid;
	private int width, height;
	/**
	 * Counts the retries still allowed, so one upload makes at most three attempts in total.
	 */
	private int retryTimes = 2;

	public ImageUploadUtil(Context context, byte[] mData, int width, int height, String categoryid, String imageId){
		this.context = context;
		this.mData = mData;
		this.imageId = imageId;
		this.width = width;
		this.height = height;
		this.categoryid = categoryid;
	}

	public void startPostData(){
		CommonUtil.runInNewThread(new Runnable(){
			@Override
			public void run() {
				conn = new HttpSocketConnectionLoader(ImageUploadUtil.this, new AndroidLog());
				long currentImg = System.currentTimeMillis();
				
				
				// The same millisecond value is stored in preferences, used as the upload's file
				// name and sent as the shootingtime field, so all three match.
				PreferenceHelper.setLong(context, "current_upload_img", currentImg);
				ImageTransform.setSize(context, mData);
				FormFile file = new FormFile()
				.setContentType("image/jpeg")
				.setData(mData)
				.setFormName("UploadFile")
				.setFileName(currentImg + ".jpeg");
				
				// These pairs go to submitFormFiles as its form-parameter argument, not into the
				// HTTP header block.
				Header header = new SimpleHeader();
				String address = "";
				try {
					// Coordinates are read as strings with "" as the default; if building the
					// object throws, the location field is sent as "".
					JSONObject obj = new JSONObject();
					String latitude = PreferenceHelper.getString(context, "Latitude", "");
					String longitude = PreferenceHelper.getString(context, "Longitude", "");
					obj.put("longitude", longitude);
					obj.put("latitude", latitude);
					address = obj.toString();
				} catch (JSONException e) {
					e.printStackTrace();
				}
				header.add("type", "2032");
				header.add("token", "html");
				header.add("guid", PreferenceHelper.getGUID(context));
				header.add("shootingtime", String.valueOf(currentImg));
				header.add("location", address);
				
				// The base address is the second element of HOST_WAITER joined with the upload
				// path, and DynamicUrlItems adds the image id, size and category.
				String url = DynamicUrlItems.getPostImageUrl(context, HostConfig.HOST_WAITER[1] + HostConfig.IMAGE_UPLOAD_URL, imageId, width, height, categoryid);
				android.util.Log.d("Test", "url : " + url);
				conn.submitFormFiles(url, header, new FormFile[]{file});
			}
		});
	}
	
	@Override
	public void startUpload(HttpMessageHeader msgHeader, int dataLength) {
		android.util.Log.d("Test", "startUpload");
	}

	@Override
	public void uploading(int dataLength, int uploadingDataLen, float percent,
			int usedMillisecond) {
	}

	@Override
	public void uploadFilish() {
		android.util.Log.d("Test", "uploadFilish");
	}

	@Override
	public void startReceive(HttpMessageHeader msgHeader, int dataLength) {
		android.util.Log.d("Test", "startReceive");
	}

	@Override
	public void receiving(int dataLength, int loadingDataLen, float percent,
			int usedMillisecond) {
		android.util.Log.d("Test", "receiving");
	}

	@Override
	public void receiveFilish(byte[] data, int dataBuffLength, int code) {
		// Decoded with the platform default charset; this is the reply body, already cut to its
		// Content-Length by the loader.
		String result = new String(data);
		try {
			// A reply that is not a JSON object throws here and is only printed: no analytics
			// event, log line, success broadcast or retry follows.
			JSONObject o = new JSONObject(result);
			MobclickAgent.onEvent(context, "upload_success");
			android.util.Log.d("Test", "return : " + o.toString());
			StringBuffer buffer = new StringBuffer();
			buffer.append(CommonUtil.formatDate("yyyy-MM-dd HH:mm:ss.SSSZ", System.currentTimeMillis() + ""));
			buffer.append("\t");
			buffer.append("imageUpload");
			buffer.append("\t");
			buffer.append("return:" + o.toString());
			buffer.append("\n");
			FileUtil.saveStringToFile(FileUtil.getPrivateDirectory(context, "logs").getAbsolutePath(), 
					"networkInteraction",
					buffer.toString(), 
					true);
			Intent intent = new Intent();
			intent.setAction(BroadCastActions.IMAGE_UPLOAD_SUCCESS_ACTION);
			context.sendBroadcast(intent);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void progress(int code) {
	}

	@Override
	public void onError(Exception error, String message, int code, int level) {
		android.util.Log.e("Test", "onError : " + error + "," + message);
		StringBuffer buffer = new StringBuffer();
		buffer.append(CommonUtil.formatDate("yyyy-MM-dd HH:mm:ss.SSSZ", System.currentTimeMillis() + ""));
		buffer.append("\t");
		buffer.append("imageUpload");
		buffer.append("\t");
		buffer.append("errorCode:" + code);
		buffer.append(",");
		buffer.append("error:" + error);
		buffer.append(",");
		buffer.append("message:" + message);
		buffer.append("\n");
		FileUtil.saveStringToFile(FileUtil.getPrivateDirectory(context, "logs").getAbsolutePath(), 
				"networkInteraction",
				buffer.toString(), 
				true);
		// onError is also called for non-200 responses, so those are retried too. Starting from 2,
		// the first two failures each start a new attempt, and the third sends the toast
		// broadcast.
		if(retryTimes > 0){
			retryTimes --;
			startPostData();
		}else{
			Intent intent = new Intent();
			intent.putExtra("message", "网络错误");
			intent.setAction(BroadCastActions.SHOW_TOAST);
			context.sendBroadcast(intent);
		}
	}

}
