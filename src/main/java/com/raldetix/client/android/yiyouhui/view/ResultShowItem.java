/*
 * Shows one history record from a cursor row as a rounded thumbnail and a status line, and starts
 * the upload of records still waiting to be sent. newView must come first: it stores the cursor
 * and finds the child views. bindView then takes the thumbnail from a memory cache keyed by the
 * record's date, or decodes it from the stored file, or shows a default image and asks HistoryUtil
 * to download the uploaded copy. upload and freshStat read the same row to send pending data and
 * set the status text.
 */
package com.raldetix.client.android.yiyouhui.view;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.raldetix.client.android.yiyouhui.R;
import com.raldetix.client.android.yiyouhui.global.HistoryInfoConstants.CloudStat;
import com.raldetix.client.android.yiyouhui.global.HistoryInfoConstants.RecognizeStat;
import com.raldetix.client.android.yiyouhui.http.UploadAsynTask;
import com.raldetix.client.android.yiyouhui.model.HistoryCloud;
import com.raldetix.client.android.yiyouhui.model.UploadData;
import com.raldetix.client.android.yiyouhui.util.CaptureLuraCache;
import com.raldetix.client.android.yiyouhui.util.ContextUtil;
import com.raldetix.client.android.yiyouhui.util.HistoryUtil;
import com.raldetix.client.android.yiyouhui.util.ImageTransform;
import com.raldetix.client.android.yiyouhui.util.ImageUtil;
import com.raldetix.client.android.yiyouhui.util.PreferenceHelper;
import com.raldetix.client.android.yiyouhui.util.UserInfoUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.util.concurrent.ExecutorService;

public class ResultShowItem extends RelativeLayout {
	private Context mContext;
	/**
	 * Set by newView; startPostData reads the record's date from it.
	 */
	private Cursor mCursor;
	
	private TextView mTextView;
	private ImageView mImageView;
	
	private String mPath;
	private String mDate;

	private Bitmap mCameraBitmap;
	
	private UploadAsynTask mTask;

	/**
	 * Bytes of the current record's picture, read by upload and sent by startPostData.
	 */
	private byte[] mData;
	
	private OnNoty mOnNoty;
	private ExecutorService mService;
	
	public ResultShowItem(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
	}
	
	public ResultShowItem(Context context) {
		this(context, null);
	}
	
	public interface OnNoty {
		void onNoty();
	}
	
	public void setOnNoty(OnNoty onNoty) {
		mOnNoty = onNoty;
	}

	public void setService(ExecutorService service) {
		mService = service;
	}
	
	/**
	 * setService and setOnNoty must come first for the download below to get them.
	 */
	public void bindView(Cursor cursor) {
		mPath = cursor.getString(cursor.getColumnIndex("original_path"));
		mDate = cursor.getString(cursor.getColumnIndex("date"));
		
		mCameraBitmap = CaptureLuraCache.getInstance(mContext).getBitmapFromMemCache(mDate);
		
		if (mCameraBitmap == null) {
			File file = new File(mPath);
			if (file.exists()) {
				try {
					BitmapFactory.Options options = new BitmapFactory.Options();
					// First pass reads only the size. The sample size is the width over a third of
					// the screen width, integer division: 3000 px on a 1080 px screen gives 3000 /
					// 360 = 8; below 360 px it is 0, decoded at full size.
					options.inJustDecodeBounds = true;
					mCameraBitmap = BitmapFactory.decodeFile(mPath, options);
					int rate = options.outWidth / ( ContextUtil.getScreenMetrics(mContext).widthPixels / 3);
					options.inJustDecodeBounds = false;
					options.inSampleSize = rate;
					mCameraBitmap = BitmapFactory.decodeFile(mPath, options);
					mCameraBitmap = ImageTransform.reSizeForHistory(mContext, mCameraBitmap);
					if (mCameraBitmap != null) {
						CaptureLuraCache.getInstance(mContext).addBitmapToMemoryCache(
								mDate, mCameraBitmap);
					}
				} catch (Exception e) {
					System.gc();
				}
			}
		}
		if (mCameraBitmap != null) {
			BitmapDrawable bmpDraw =new BitmapDrawable(
					getResources(), ImageTransform.toRoundCorner(mCameraBitmap, 60.0f));
			mImageView.setBackgroundDrawable(bmpDraw);
		} else {
			BitmapDrawable bmpDraw =new BitmapDrawable(
					getResources(), ImageTransform.toRoundCorner(
							ImageUtil.getDefaultHistoryMap(mContext), 60.0f));
			mImageView.setBackgroundDrawable(bmpDraw);
			// The uploaded copy at original_url is fetched to mPath, with mOnNoty passed to
			// HistoryUtil.
			HistoryUtil.downloadUploadedImage(mContext, mService, 
					cursor.getString(cursor.getColumnIndex("original_url")), mPath, mOnNoty);
		}
		upload(cursor);
		freshStat(cursor);
	}
	
	/**
	 * Acts only on UPLOAD_PRE records. If the file can't be read or the device is offline, the
	 * record, keyed by its date, is stored as UNUPLOAD instead of being sent.
	 */
	private void upload(Cursor cursor) {
		int cloud_stat = cursor.getInt(cursor.getColumnIndex("cloud_stat"));
		if (cloud_stat == CloudStat.UPLOAD_PRE) {
			try {
				File mFile = new File(cursor.getString(cursor
						.getColumnIndex("original_path")));
				// 将图像数据读入到内存
				byte[] b = new byte[1024];
				FileInputStream fi = new FileInputStream(mFile);
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				// read returns -1 at end of file, ending the loop; each pass copies only the len
				// bytes just read.
				for (int len; (len = fi.read(b, 0, b.length)) > 0;) {
					baos.write(b, 0, len);
				}
				fi.close();
				mData = baos.toByteArray();

			} catch (Exception e) {
				e.printStackTrace();
				// No picture to send: the record is kept as failed, not sent with an older item's data.
				mData = null;
			}
			if (mData == null || !ContextUtil.isConnected(mContext)) {
				HistoryCloud cloud = new HistoryCloud();
				cloud.setUploadStat(CloudStat.UNUPLOAD);
				cloud.setData(mData);
				cloud.setDate(
						cursor.getString(cursor.getColumnIndex("date")));
				HistoryUtil.updateHistoryByUser(mContext, cloud);
			} else {
				startPostData();
			}
		}
	}

	public Cursor getCursor() {
		return mCursor;
	}
	
	/**
	 * Uploaded records show the recognition result: keywords when present, else generic success
	 * text, or the unrecognized text. Other upload states map one to one to a status string; a
	 * state with no case leaves the text unchanged.
	 */
	private void freshStat(Cursor cursor) {
		int recognize_stat = cursor.getInt(cursor.getColumnIndex("recognize_stat"));
		int cloud_stat = cursor.getInt(cursor.getColumnIndex("cloud_stat"));
		String keywords = cursor.getString(cursor.getColumnIndex("key_words"));
		// cloud_stat: 0 success, 1 fail, 2 uploading, 3 pending, 4 recognizing
		if (cloud_stat == CloudStat.UPLOADED) {
			switch (recognize_stat) {
			case RecognizeStat.RECOGNIZED:
				if (cloud_stat == CloudStat.UPLOADED) {
					if (!TextUtils.isEmpty(keywords)) {
						mTextView.setText(keywords);
					} else {
						mTextView.setText(R.string.upload_stat_success);
					}
				} else if (cloud_stat == CloudStat.UNUPLOAD) {
					mTextView.setText(R.string.upload_stat_fail);
				} else {
					mTextView.setText(R.string.upload_stat_ing);
				}
				break;
			case RecognizeStat.UNRECOGNIZED:
				mTextView.setText(R.string.upload_stat_unrecognize);
				break;
			}
		} else {
			switch (cloud_stat) {
			case CloudStat.UNUPLOAD:
				mTextView.setText(R.string.upload_stat_fail);
				break;
			case CloudStat.UPLOADGING:
				mTextView.setText(R.string.upload_stat_ing);
				break;
			case CloudStat.UPLOAD_PRE:
				mTextView.setText(R.string.upload_stat_pre);
				break;
			case CloudStat.RECOGNIZING:
				mTextView.setText(R.string.upload_stat_recognizing);
				break;
			}
		}
	}

	/**
	 * Sends the bytes with the fixed choose type, device GUID, user id and the record's date as
	 * upload time. The date also keys HistoryUtil.sUploadingTask, so rebinding the record while
	 * that key is present starts no second task.
	 */
	private void startPostData() {
		UploadData data = new UploadData();
		data.mChooseType = String.valueOf(2032);
		data.mData = mData;
		data.mGuid = PreferenceHelper.getGUID(mContext);
		data.mUploadTime = mCursor.getString(
				mCursor.getColumnIndex("date"));
		data.mUserId = new UserInfoUtil(mContext).getUserData().getUserId();
		if (!HistoryUtil.sUploadingTask.containsKey(data.mUploadTime)) {
			mTask = new UploadAsynTask(mContext, data.mUploadTime);
			mTask.execute(data);
			HistoryUtil.sUploadingTask.put(data.mUploadTime, data.mUploadTime);
		}
	}

	/**
	 * Must run before bindView, which fills these views, and before startPostData reads mCursor.
	 */
	public void newView(Cursor cursor) {
		mCursor = cursor;
		mImageView = (ImageView) findViewById(R.id.image_show);
		mTextView = (TextView) findViewById(R.id.text_result);
	}

}
