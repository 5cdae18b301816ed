/*
 * Shows a captured image passed in the "data" extra, re-encodes it as JPEG and uploads it as a
 * multipart form, either automatically 2000 ms after each resume or when the OK button is tapped.
 * If there is no network when an upload would start, the image is stored in history with upload
 * state 1 and the screen closes. The upload runs on a worker thread through the static
 * HttpSocketConnectionLoader with this activity as listener, and receiveFilish parses the JSON
 * reply, saves a history entry and, on success, opens the returned URL. The flag mIsCancel, the
 * pending UPLOAD_START message and the connection are shared by the lifecycle callbacks, the
 * handler and the upload thread, and onPause clears all three. A separate thread reads a cached
 * address and sends it to the handler for the location label.
 */
package com.raldetix.client.android.yiyouhui;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.raldetix.client.android.util.HttpUtil;
import com.raldetix.client.android.yiyouhui.global.HostConfig;
import com.raldetix.client.android.yiyouhui.http.AndroidLog;
import com.raldetix.client.android.yiyouhui.http.FormFile;
import com.raldetix.client.android.yiyouhui.http.Header;
import com.raldetix.client.android.yiyouhui.http.HttpConnectionListener;
import com.raldetix.client.android.yiyouhui.http.HttpMessageHeader;
import com.raldetix.client.android.yiyouhui.http.HttpSocketConnectionLoader;
import com.raldetix.client.android.yiyouhui.http.SimpleHeader;
import com.raldetix.client.android.yiyouhui.model.HistoryCloud;
import com.raldetix.client.android.yiyouhui.util.CommonUtil;
import com.raldetix.client.android.yiyouhui.util.ContextUtil;
import com.raldetix.client.android.yiyouhui.util.DynamicUrlItems;
import com.raldetix.client.android.yiyouhui.util.HistoryUtil;
import com.raldetix.client.android.yiyouhui.util.PreferenceHelper;
import com.raldetix.client.android.yiyouhui.util.UserInfoUtil;
import com.umeng.analytics.MobclickAgent;

import java.io.ByteArrayOutputStream;

import org.json.JSONException;
import org.json.JSONObject;

public class NewResizeActivity extends BaseActivity implements View.OnClickListener,
		HttpConnectionListener {
	private static final String TAG = "NewResizeActivity";
	/**
	 * Message codes for mHandler; SET_GPS_TEXT carries the label text as a String in msg.obj.
	 */
	private static final int UPLOAD_FAILED = 2;
	private static final int UPLOAD_START = 3;
	private static final int SET_GPS_TEXT = 4;

	private ImageView backImageView;
	private ImageView okImageView;
	private ImageView mScanImageView;
	private TextView mLocateText;
	private Animation scanAnimation;
	private FrameLayout showImage;
	
	/**
	 * Static and replaced by every upload, so cancelUpload acts only on the most recent
	 * connection.
	 */
	private static HttpSocketConnectionLoader conn;
	/**
	 * Replaced in onCreate by the re-encoded JPEG; those bytes are the ones uploaded and stored in
	 * history.
	 */
	private byte[] mData;
	/**
	 * Set each time an upload starts; sent as the shootingtime header and stored as the history
	 * date.
	 */
	private long mUploadTime;
	private boolean mIsCancel;
	
	private Bitmap cameraBitmap;
	
	/**
	 * Built during field initialisation on the main thread, so its messages, including those from
	 * the location thread, are handled on the UI thread.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(final android.os.Message msg) {
			switch (msg.what) {
			case UPLOAD_FAILED:
				Toast.makeText(getBaseContext(), "暂时无法识别", Toast.LENGTH_SHORT).show();
				finish();
				break;
			case UPLOAD_START:
				mUploadTime = System.currentTimeMillis();
				/**
				 * 如果网络不可连接，存到历史记录
				 **/
				if (!ContextUtil.isConnected(getBaseContext())) {
					// Nothing is sent, so this entry has only the image, the date and upload state
					// 1, with no photo id or URLs.
					HistoryCloud cloud = new HistoryCloud();
					cloud.setData(mData);
					cloud.setDate(String.valueOf(mUploadTime));
					cloud.setUploadStat(1);

					HistoryUtil.saveHistoryByUser(getBaseContext(), cloud);
					Toast.makeText(getBaseContext(),
							getString(R.string.saved_image), Toast.LENGTH_SHORT)
							.show();
					finish();
					return;
				}

				/**
				 * 如果不是取消发送动作，则发出发送信息
				 **/
				mScanImageView.setVisibility(View.VISIBLE);
				mScanImageView.startAnimation(scanAnimation);
				// mIsCancel is set by back or pause and cleared by resume. While it is set, no
				// start posts data, though the animation still runs.
				if (!mIsCancel) {
					startPostData();
				}
				break;
			case SET_GPS_TEXT:
				mLocateText.setText((String)msg.obj);
				break;
			default:
				break;
			}

		};
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.new_resize_layout);
		init();
		mData = getIntent().getByteArrayExtra("data");
		// Integer division, so 1500 bytes logs as "1k".
		Log.i(TAG, "origin data:  " + mData.length / 1024 + "k");

		cameraBitmap = BitmapFactory.decodeByteArray(mData, 0,
				mData.length);
		showImage.setBackgroundDrawable(new BitmapDrawable(cameraBitmap));
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Quality 90; the output bytes replace the original extra in mData.
		cameraBitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
		mData = out.toByteArray();

	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The check keeps a second recycle from running on an already recycled bitmap.
		if (!cameraBitmap.isRecycled()) {
			cameraBitmap.recycle();
		}
		System.gc();
	}

	private void cancelUpload() {
		if (conn != null) {
			conn.cancel();
		}
	}

	@Override
	protected void onResume() {
		Log.i("yao", "onResume....");
		super.onResume();
		MobclickAgent.onResume(this);
		// Every resume schedules another automatic start 2000 ms later, which the pause before
		// dropped; the upload a pause cancelled starts again.
		mIsCancel = false;
		mHandler.sendEmptyMessageDelayed(UPLOAD_START, 2000);
	}
	
	private void startPostData() {

		CommonUtil.runInNewThread(new Runnable() {

			@Override
			public void run() {
				// The connection is created on the worker thread and stored in the static field so
				// onPause can cancel it.
				conn = new HttpSocketConnectionLoader(NewResizeActivity.this,
						new AndroidLog());
				FormFile file = new FormFile().setContentType("image/jpeg")
						.setData(mData).setFormName("UploadFile")
						.setFileName(System.currentTimeMillis() + ".jpeg");
				Header header = new SimpleHeader();
				String location = "";
				// Location is sent only when both latitude and longitude are non-empty; otherwise
				// the header carries an empty string.
				if (!TextUtils.isEmpty(HttpUtil.LONGITUDE)
						&& !TextUtils.isEmpty(HttpUtil.LATITUDE)) {
					JSONObject obj = new JSONObject();
					// Cached descriptions are keyed by "latitude,longitude"; with no entry the
					// description is an empty string.
					if (!TextUtils.isEmpty(HttpUtil.sLocateMap.get(HttpUtil.LATITUDE
							+ "," + HttpUtil.LONGITUDE))) {
						try {
							obj.put(
									"description",
									HttpUtil.sLocateMap.get(HttpUtil.LATITUDE
											+ "," + HttpUtil.LONGITUDE));
						} catch (JSONException e) {
							e.printStackTrace();
						}
					} else {
						try {
							obj.put("description", "");
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
					try {
						obj.put("longitude", HttpUtil.LONGITUDE);
						obj.put("latitude", HttpUtil.LATITUDE);
					} catch (JSONException e) {
						e.printStackTrace();
					}
					// The header value is a JSON object string with description, longitude and
					// latitude keys.
					location = obj.toString();
				}

				header.add("type", "2032");
				header.add("userid", new UserInfoUtil(NewResizeActivity.this).getUserData().getUserId());
				header.add("token", "html");
				header.add("guid", PreferenceHelper.getGUID(NewResizeActivity.this));
				header.add("shootingtime", mUploadTime + "");
				header.add("location", location);
				header.add("deviceToken", PreferenceHelper.getHpnsRegisterId(NewResizeActivity.this));
				// Target is the first HOST_WAITER entry plus "/yipai" and the upload gateway path,
				// passed through processUrl before use.
				String url = DynamicUrlItems.processUrl(NewResizeActivity.this, HostConfig.HOST_WAITER[0] + "/yipai"
						+ HostConfig.UPLOAD_IMAGE_GATEWAY);
				conn.submitFormFiles(url, header, new FormFile[]{file});
			}
		});
	}

	private void init() {
		backImageView = (ImageView) findViewById(R.id.resize_back);
		okImageView = (ImageView) findViewById(R.id.resize_ok);
		mScanImageView = (ImageView)findViewById(R.id.scan_image);
		showImage = (FrameLayout) findViewById(R.id.show_capture);
		mLocateText = (TextView)findViewById(R.id.locate_text);
		mLocateText.setVisibility(View.INVISIBLE);
		scanAnimation = AnimationUtils.loadAnimation(this, R.anim.scanning);
		
		backImageView.setOnClickListener(this);
		okImageView.setOnClickListener(this);
		
		getLocation();
	}

	private void getLocation(){
			// The cached address is split on "&" and its second part is parsed. Any missing part,
			// empty result or exception falls through to the locate_failed text, so the label is
			// always set once.
			new Thread(new Runnable() {
				
				@Override
				public void run() {
					
					String cacheGps = PreferenceHelper.getLocalAddress(
		        			getApplicationContext());
		        	try{
		        		if (!TextUtils.isEmpty(cacheGps)) {
		        			// For example "a&b" yields ss[1] = "b"; a value without "&" has length
		        			// 1 and is skipped.
		        			String[] ss = cacheGps.split("&");
		        			if (ss.length > 1) {
		        				String locate = HttpUtil.getLocateFromJson(ss[1]);
								if (!TextUtils.isEmpty(locate)) {
									Message msg = Message.obtain();
									msg.what = SET_GPS_TEXT;
									msg.obj = locate;
									
									mHandler.sendMessage(msg);
									return;
								}
		        			}
		        		} 
		        	}catch(Exception e){
		        		e.printStackTrace();
		        	}
		        	
		        	Message msg = Message.obtain();
					msg.what = SET_GPS_TEXT;
					msg.obj = getString(R.string.locate_failed);
					
					mHandler.sendMessage(msg);
		        	
				}
			}).start();
	}

	@Override
	public void onBackPressed() {
		// Set before super so that an UPLOAD_START still queued cannot post once the screen begins
		// closing.
		mIsCancel = true;
		super.onBackPressed();
	}

	@Override
	protected void onPause() {
		// Leaving the screen drops the pending automatic start, cancels an in-flight upload and
		// blocks later starts.
		mIsCancel = true;
		mHandler.removeMessages(UPLOAD_START);
		cancelUpload();
		super.onPause();
		MobclickAgent.onPause(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.resize_back:
			finish();
			break;
		case R.id.resize_ok:
			// Same path as UPLOAD_START, triggered by hand; the automatic start is then dropped.
			mHandler.removeMessages(UPLOAD_START);
			mUploadTime = System.currentTimeMillis();
			/**
			 * 如果网络不可连接，存到历史记录
			 **/
			if (!ContextUtil.isConnected(getBaseContext())) {
				HistoryCloud cloud = new HistoryCloud();
				cloud.setData(mData);
				cloud.setDate(String.valueOf(mUploadTime));
				cloud.setUploadStat(1);
				
				HistoryUtil.saveHistoryByUser(getBaseContext(), cloud);
				Toast.makeText(getBaseContext(),
						getString(R.string.saved_image), Toast.LENGTH_SHORT)
						.show();
				finish();
				return;
			}
			

			/**
			 * 如果不是取消发送动作，则发出发送信息
			 **/
			mScanImageView.setVisibility(View.VISIBLE);
			mScanImageView.startAnimation(scanAnimation);
			// While the screen is resumed mIsCancel is false, so a tap normally posts.
			if (!mIsCancel) {
				startPostData();
			}
			
			break;
		default:
			break;
		}
	}
	

	/**
	 * The upload and receive progress callbacks only log or do nothing; only receiveFilish and
	 * onError act.
	 */
	@Override
	public void startUpload(HttpMessageHeader header, int size) {
		Log.i(TAG, "startUpload:");
	}

	@Override
	public void uploading(int dataLength, int uploadingDataLen, float percent, int usedMillisecond) {

	}

	@Override
	public void uploadFilish() {
		Log.i(TAG, "uploadFilish:");
	}

	@Override
	public void startReceive(HttpMessageHeader header, int size) {
		Log.i(TAG, "startReceive:");
	}

	@Override
	public void receiving(int dataLength, int loadingDataLen, float percent, int usedMillisecond) {
		Log.i(TAG, "receiving:");
	}

	@Override
	public void receiveFilish(byte[] data, int size, int code) {
		// Decoded with the platform default charset.
		String result = new String(data);
		try {
			JSONObject obj = new JSONObject(result);
			int ec = obj.getInt("ec");
			HistoryCloud cloud = new HistoryCloud();
			// On success the entry keeps the target URL and server keyword with recognize state 0.
			// Otherwise it gets the unrecognised keyword, recognize state 1 and no target URL, and
			// only a toast is shown.
			if (ec == 0) {
				/**
				 * 如果成功了，存入历史记录并将返回的URL交由浏览器转向
				 **/
				String url = obj.getString("url");
				String imageUrl = obj.getString("imageSelfUrl");
				String photoId = obj.getString("photo_id");
				cloud.setPhotoId(photoId);
				cloud.setImageUrl(imageUrl);
				cloud.setToUrl(url);
				cloud.setData(mData);
				cloud.setDate(String.valueOf(mUploadTime));
				cloud.setRecognizeStat(0);
				cloud.setKeyWord(obj.getString("keyword"));
				cloud.setUploadStat(0);
				HistoryUtil.saveHistoryByUser(this, cloud);
				ShowADWebActivity.loadWeb(getBaseContext(), url);
				finish();
			} else {
				String photoId = obj.getString("photo_id");
				String imageUrl = obj.getString("imageSelfUrl");
				cloud.setPhotoId(photoId);
				cloud.setImageUrl(imageUrl);
				cloud.setDate(String.valueOf(mUploadTime));
				cloud.setData(mData);
				cloud.setKeyWord(getString(R.string.upload_stat_unrecognize));
				cloud.setRecognizeStat(1);
				cloud.setUploadStat(0);
				HistoryUtil.saveHistoryByUser(this, cloud);
				Toast.makeText(this, "暂时无法识别", Toast.LENGTH_SHORT).show();
				finish();
			}
		} catch (JSONException e) {
			e.printStackTrace();
			finish();
		}

	}

	@Override
	public void progress(int percent) {

	}

	@Override
	public void onError(Exception e, String simpleMessage, int code, int which) {
		Log.i(TAG, "onError:");
		// The toast is shown through mHandler so it runs on the UI thread.
		mHandler.sendEmptyMessage(UPLOAD_FAILED);
		finish();
	}
}
