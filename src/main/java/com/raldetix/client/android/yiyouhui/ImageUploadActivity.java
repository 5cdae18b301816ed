/*
 * Takes a picture handed to this screen and prepares it for upload: one shared from another app
 * with ACTION_SEND, one named by an "imgUri" extra, or one the camera wrote to the file named in a
 * "dataFile" extra. onCreate reads the picture, turns it into JPEG bytes, saves it to the SD card
 * and the local history, and leaves the bytes in mData. onResume loads the detail page and, while
 * mData is still set, posts a delayed message that MyHandler turns into an HttpService upload
 * request. A push with a "jpush_url" that is not a share reads no picture, and onResume just loads
 * that address.
 */
package com.raldetix.client.android.yiyouhui;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import com.raldetix.client.android.yiyouhui.model.HistoryCloud;
import com.raldetix.client.android.yiyouhui.service.HttpService;
import com.raldetix.client.android.yiyouhui.util.ActivityUtil;
import com.raldetix.client.android.yiyouhui.util.FileUtil;
import com.raldetix.client.android.yiyouhui.util.HistoryUtil;
import com.raldetix.client.android.yiyouhui.util.ImageTransform;
import com.raldetix.client.android.yiyouhui.util.ImageUtil;
import com.raldetix.client.android.yiyouhui.util.ObjectId;
import com.raldetix.client.android.yiyouhui.view.MyWebView;
import com.umeng.analytics.MobclickAgent;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

public class ImageUploadActivity extends BaseActivity {

	private final String TAG = "ResizeActivity";
	
	private static final int UPLOAD_START = 0;
	
	private MyWebView mWebView;
	private Context context;
	/**
	 * Prepared JPEG bytes, set by the reading helpers and cleared by MyHandler once the upload is
	 * requested, so a later onResume does not request the same upload again.
	 */
	private byte[] mData;

	private HistoryCloud cloud;
	/**
	 * A fresh ObjectId string for each picture; it keys the history record, the detail page query
	 * and the upload request, so all three point at the same image.
	 */
	private String imgId = null;
	
	private MyHandler mHandler;
	
	private String url = null;//推送时，需要访问的url
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = this;
		setContentView(R.layout.activity_upload_image);
		init();
		Intent intent = getIntent();
		String action = intent.getAction();
		String type = intent.getType();
		url = intent.getStringExtra("jpush_url");
		// A share always takes the picture path, even when a jpush_url is present; a push without
		// a share skips it, leaving mData and imgId null.
		if(url == null || (Intent.ACTION_SEND.equals(action) && type != null)){
			String localUri = null;
			
			if (Intent.ACTION_SEND.equals(action) && type != null) {
		        if (type.startsWith("image/")) {
		            // Handle single image being sent
		            Uri imageUri = (Uri) intent.getParcelableExtra(Intent.EXTRA_STREAM);
		            if (imageUri != null) {
		                setImageDataFromUri(imageUri);
		                localUri = imageUri.toString();
		            }else{
		            	goToMain();
		            	return;
		            }
		        }else{
		        	goToMain();
		        	return;
		        }
			}else{
				localUri = intent.getStringExtra("imgUri");
				if(localUri != null){
					Uri data = Uri.parse(localUri);
		    		setImageDataFromUri(data);
				}else{
					// get bundle info
					Bundle bundle = intent.getExtras();
					if (bundle != null) {
						Log.d(TAG, "bundle : " + bundle);
						// Handle data
						handletakepic(bundle);
						// check the image data is available
						if (mData == null) {
							Log.d(TAG, "mData is null");
							Toast.makeText(context,
									R.string.resizeactivity_toast_cameraerror,
									Toast.LENGTH_LONG).show();
							// this activity should be finished
							goToMain();
							return;
						}else{
							imgId = new ObjectId().toString();
							// Camera pictures are stored as type 1, and pictures read through a
							// URI as type 4 (set in setImageDataFromUri).
							cloud.setType(1);
							cloud.setTypeName(getString(R.string.image_history_taked));
						}
					}
				}
			}
			// No picture was read (no bundle, or the picture could not be opened): nothing to keep.
			if (mData == null) {
				goToMain();
				return;
			}
			if (FileUtil.isSDcardReady()) {
				// 1.把从camera中获取的图片放入historyCloud中,同时设置URL链接，更新时间，图像ID等
				cloud.setData(mData);
				cloud.setDate(String.valueOf(System.currentTimeMillis()));
				cloud.setImageId(imgId);
				String htmlUrl = FileUtil.getHtmlRaldetix3Path(context)
						+ "/scan_detail.html";
				String toUrl = htmlUrl + "?imageId=" + imgId;
				cloud.setToUrl(toUrl);
				// Only camera pictures (no content URI) are run through getZipBitmap at scale 1.0
				// and re-encoded as JPEG quality 100 before saving; URI pictures keep the bytes
				// storeAndExit produced.
				if (localUri == null) {
					// 需要先压缩图片并重新放入cloud data中
					ByteArrayOutputStream out = new ByteArrayOutputStream();
					Bitmap bitmap = ImageTransform.getZipBitmap(context,
							cloud.getData(), 1.0f);
					bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
					cloud.setData(out.toByteArray());
				}
				// 2.把图片从Data保存到SD卡中
				String imageUrl = ImageUtil.saveImageToSD(context, cloud);
				// 3.重新设置ImageUrl
				cloud.setImageUrl(imageUrl);
				// 4.保存cloud到本地数据库中
				HistoryUtil.saveHistoryByUser(context, cloud);
			} else {
				Toast.makeText(getBaseContext(),
						getString(R.string.sd_not_available),
						Toast.LENGTH_SHORT).show();
				// this activity should be finished
				goToMain();
			}
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(context);
		ActivityUtil.onResume(this);
		if(url != null){
			mWebView.loadUrl(url);
		}else{
			String htmlUrl = FileUtil.getHtmlRaldetix3Path(context)
					+ "/scan_detail.html";
			String toUrl = htmlUrl + "?imageId=" + imgId;
			mWebView.loadUrl(toUrl);
		}
		// mData is still set only when this picture has not been handed to the service yet; the
		// request follows the page load by one second.
		if (mData != null) {
			// 5. start to upload the image
			mHandler.sendEmptyMessageDelayed(UPLOAD_START, 1000L);
		}
		mWebView.registerReceiver(new String[] { "IMAGE_UPLOAD_SUCCESS" });
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(context);
		ActivityUtil.onPause(this);
		// Paired with the receiver registration in onResume; each resume loads the page again.
		mWebView.loadUrl("about:blank");
		mWebView.unRegisterReceiver();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		System.gc();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Reads the whole stream in 8 KB chunks into mData, then lets storeAndExit replace it with a
	 * resized JPEG. If opening or reading throws, the exception is only printed and mData is left
	 * unchanged, null on first use, which onCreate treats as no picture.
	 */
	private void setImageDataFromUri(Uri imageUri){
		ContentResolver cr = this.getContentResolver();
	    InputStream inputStream;
		try {
			inputStream = cr.openInputStream(imageUri);
			// available() need not give the whole size, nor one read the whole picture.
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			int count;
			while ((count = inputStream.read(buffer)) != -1) {
				bytes.write(buffer, 0, count);
			}
		    mData = bytes.toByteArray();
		    inputStream.close();
		    storeAndExit(mData);
		    imgId = new ObjectId().toString();
		    cloud.setType(4);
			cloud.setTypeName(getString(R.string.image_history_gallery));
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Loads the camera file named by the "dataFile" extra; when it cannot be read, mData stays
	 * null, so onCreate also takes its camera-error branch after this finish().
	 */
	private void handletakepic(Bundle b) {
		// get the image from camera
		String dataFile = b.getString("dataFile");
		byte[] rawData = FileUtil.getByteFromFile(dataFile);
		if (rawData == null) {
			// show error message and finish the activity
			Toast.makeText(context,
					R.string.resizeactivity_toast_cameraerror,
					Toast.LENGTH_LONG).show();
			finish();
		} else {
			storeAndExit(rawData);
		}
	}

	/**
	 * Replaces mData with the picture from ImageTransform.reSizeImage re-encoded as JPEG quality
	 * 100, and recycles the bitmap once its bytes are copied. On OutOfMemoryError mData keeps its
	 * old value: the raw stream bytes when called from setImageDataFromUri, or null when called
	 * from handletakepic.
	 */
	private void storeAndExit(byte[] rawData) {
		System.gc();
		try {
			Bitmap bit = ImageTransform.reSizeImage(rawData);
			if (bit == null) {
				// Not a picture the platform can decode: there is nothing to upload.
				mData = null;
				return;
			}
			ByteArrayOutputStream bout = new ByteArrayOutputStream();
			bit.compress(Bitmap.CompressFormat.JPEG, 100, bout);
			if (!bit.isRecycled()) {
				bit.recycle();
			}
			mData = bout.toByteArray();
		} catch (OutOfMemoryError e) {
			e.printStackTrace();
		}
		System.gc();
	}
	
	private void init(){
		mWebView = (MyWebView) findViewById(R.id.upload_img_myWebView);
		cloud = new HistoryCloud();
		mHandler = new MyHandler();
	}
	
	/**
	 * FLAG_ACTIVITY_CLEAR_TOP brings an existing MainActivity to the front and closes the
	 * activities stacked above it; finish() removes this screen in any case.
	 */
	private void goToMain(){
    	//finish this activity
    	Intent intent = new Intent(context, MainActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
		finish();
    }
	
	//数据和图像上传
	private class MyHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// Built in init during onCreate, so this runs on the main thread; it passes the saved
			// file path and imgId to HttpService.
			case UPLOAD_START:
				// hand the saved image over to the upload service
				Intent service = new Intent(context, HttpService.class);
				service.putExtra("action", "start_to_upload_image");
				//这个路径是裁剪后图片的完整路径
				service.putExtra("filePath", cloud.getImageUrl());
				service.putExtra("imgId", imgId);
				startService(service);
				// Clearing mData marks the picture as handed over, which stops onResume from
				// posting UPLOAD_START again.
				mData = null;
				break;
			default:
				break;
			}
		}
	}
}
