/*
 * A list row showing one history record: a thumbnail, a recognised-text label, an upload-status
 * icon and a hidden option bar with upload, delete and cancel buttons. The owner must call
 * setOptionMap, setService and the listener setters before bindView. bindView reads the current
 * cursor row, takes the image from the memory cache, the local file or a download, and picks the
 * layout for the row's cloud status. Whether the option bar is open lives in a shared map keyed by
 * row id, so the item changes that map and calls OnNoty for a redraw instead of toggling the views
 * itself.
 */
package com.raldetix.client.android.yiyouhui.view;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.raldetix.client.android.yiyouhui.HistoryShowView;
import com.raldetix.client.android.yiyouhui.MediaActivity;
import com.raldetix.client.android.yiyouhui.R;
import com.raldetix.client.android.yiyouhui.global.HistoryInfoConstants.CloudStat;
import com.raldetix.client.android.yiyouhui.util.CommonLib;
import com.raldetix.client.android.yiyouhui.util.CommonUtil;
import com.raldetix.client.android.yiyouhui.util.ContextUtil;
import com.raldetix.client.android.yiyouhui.util.HistoryUtil;
import com.raldetix.client.android.yiyouhui.util.ImageTransform;
import com.raldetix.client.android.yiyouhui.util.ImageUtil;
import com.raldetix.client.android.yiyouhui.util.MyLuraCache;
import com.raldetix.client.android.yiyouhui.util.PreferenceHelper;

import java.io.File;
import java.util.HashMap;
import java.util.concurrent.ExecutorService;

public class HistoryResultSingleItem extends RelativeLayout {

    private String mId;
    private Button mUploadBtn;
    private Button mDeleteBtn;
    private Button mCancelBtn;
    private LinearLayout mOptionLayout;
    private LinearLayout mOptionBackLayout;
    /**
     * This map is shared with the other rows and owned by the caller; a true value for a row id
     * means that row's option bar is open.
     */
    private HashMap<String, Boolean> mOptionMap;
    private Context mContext;
    private ImageView mImageView;
    private ImageView mImageStat;
    private TextView mContentView;
    private Cursor mCursor;
    private int mStat;
    private Bitmap mBit = null;
    private String mPath;
    private long mDate;
    private OnDelete mOnDelete;
    private OnUpload mOnUpload;
    private OnNoty mOnNoty;
    private String mToUrl;
    private String mContent;
    private String mPhotoId;
    private ExecutorService mService;
    /**
     * Passed to HistoryShowView when an uploaded non-media record is opened; it stays empty unless
     * setOneDay is called.
     */
    private String mOneday = "";


    /**
     * The id argument receives the record's date value, not its _id.
     */
    public interface OnUpload {
        public void onUpload(long id);
    }

    public void setOnDelete(OnDelete delete) {
        this.mOnDelete = delete;
    }

    public void setOnNoty(OnNoty noty) {
        this.mOnNoty = noty;
    }

    public void setOnUpload(OnUpload upload) {
        this.mOnUpload = upload;
    }

    /**
     * The id argument here also receives the record's date value.
     */
    public interface OnDelete {
        public void onDelete(long id, String path);
    }

    public interface OnNoty {
        public void onNoty();
    }

    public HistoryResultSingleItem(Context context) {
        this(context, null);
        this.mContext = context;
    }

    public HistoryResultSingleItem(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.mContext = context;
    }



    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        mImageView = (ImageView) findViewById(R.id.image);

        //set image's width and height
        int widthPixels = ContextUtil.getScreenMetrics(mContext).widthPixels / 2;
        int heightPixles = (int) (ContextUtil.getScreenMetrics(mContext).heightPixels / 2.4);
        LayoutParams params = new LayoutParams(widthPixels, heightPixles);
        mImageView.setLayoutParams(params);

        mImageView.setAdjustViewBounds(false);
        mImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);


        mImageStat = (ImageView) findViewById(R.id.stat);
        mContentView = (TextView) findViewById(R.id.text);

        mUploadBtn = (Button) findViewById(R.id.upload);
        mDeleteBtn = (Button) findViewById(R.id.delete);
        mCancelBtn = (Button) findViewById(R.id.cancel);
        mOptionLayout = (LinearLayout) findViewById(R.id.option_layout);
        mOptionBackLayout = (LinearLayout) findViewById(R.id.option_backgroud_layout);

        mUploadBtn.setOnClickListener(mOnClickListener);
        mDeleteBtn.setOnClickListener(mOnClickListener);
        mCancelBtn.setOnClickListener(mOnClickListener);
    }

    /**
     * The cursor must already be on the row. The columns are read by name, so the query must
     * return all eight of them.
     */
    public void bindView(Cursor cursor) {
        mCursor = cursor;

        mId = mCursor.getString(mCursor.getColumnIndex("_id"));
        mPath = mCursor.getString(mCursor.getColumnIndex("original_path"));
        mStat = mCursor.getInt(mCursor.getColumnIndex("cloud_stat"));
        mDate = mCursor.getLong(mCursor.getColumnIndex("date"));
        mToUrl = mCursor.getString(mCursor.getColumnIndex("url"));
        mContent = mCursor.getString(mCursor.getColumnIndex("key_words"));
        mPhotoId = mCursor.getString(mCursor.getColumnIndex("photo_id"));
        String originalUrl = mCursor.getString(mCursor.getColumnIndex("original_url"));
        // The memory cache is keyed by the row _id, so a row that is bound again reuses its
        // decoded thumbnail.
        mBit = MyLuraCache.getInstance(mContext).getBitmapFromMemCache(
                mId);
        if (mBit == null && new File(mPath).exists()) {
            try {
                BitmapFactory.Options opt = new BitmapFactory.Options();
                // The first pass only reads the image dimensions, so the sample size can be chosen
                // before any pixels are allocated.
                opt.inJustDecodeBounds = true;
                mBit = BitmapFactory.decodeFile(mPath, opt);
                // This aims at a third of the screen width. For example, a photo 3000 pixels wide
                // on a 1080-wide screen gives 3000 / 360 = 8, so the decoder keeps one pixel in
                // eight each way. Images narrower than 360 give 0, which the decoder treats as no
                // subsampling.
                int factor = opt.outWidth
                        / (ContextUtil.getScreenMetrics(mContext).widthPixels / 3);
                opt.inJustDecodeBounds = false;
                opt.inSampleSize = factor;
                mBit = BitmapFactory.decodeFile(mPath, opt);
                mBit = ImageTransform.reSizeForHistory(mContext, mBit);
            } catch (Exception e) {
                // If no bitmap survives the failure, the row falls through to the
                // placeholder-and-download branch below.
                System.gc();
            }
            if (mBit != null) {
                MyLuraCache.getInstance(mContext).addBitmapToMemoryCache(mId, mBit);
            }
        }

        if (mBit != null) {
            mImageView.setImageBitmap(mBit);
        } else {
            mImageView.setImageBitmap(ImageUtil.getDefaultHistoryMap(mContext));
            // With no local image, the row shows the default placeholder and fetches original_url
            // toward mPath using mService, passing mOnNoty along.
            HistoryUtil.downloadUploadedImage(mContext, mService, originalUrl, mPath, mOnNoty);
        }
        // The column may hold the literal text "null", which is treated the same as empty.
        if (!TextUtils.isEmpty(mContent) && !mContent.equals("null")) {
            mContentView.setText(mContent);
        } else {
            mContentView.setText(R.string.upload_stat_unrecognize);
        }

        // A record that has not been uploaded always shows the failure text, which overrides the
        // keywords set above. It also keeps the upload button visible and uses narrow side
        // padding.
        if (mStat == CloudStat.UNUPLOAD) {
            mUploadBtn.setVisibility(View.VISIBLE);
            mOptionBackLayout.setPadding(0, 0, 0, 0);
            mOptionLayout.setPadding(CommonLib.getPixByDip(9),
                    0,
                    CommonLib.getPixByDip(9),
                    CommonLib.getPixByDip(50));
            mImageStat.setImageDrawable(mContext.getResources().getDrawable(
                    R.drawable.history_stat_unuploaded));
            mContentView.setText(R.string.upload_stat_fail);
        } else if (mStat == CloudStat.UPLOADED || mStat == CloudStat.UPLOADGING) {
            mUploadBtn.setVisibility(View.GONE);
            mOptionBackLayout.setPadding(CommonLib.getPixByDip(5), 0, 0, 0);
            mOptionLayout.setPadding(CommonLib.getPixByDip(25),
                    0,
                    CommonLib.getPixByDip(25),
                    CommonLib.getPixByDip(50));
            if (mStat == CloudStat.UPLOADED) {
                mImageStat.setImageDrawable(mContext.getResources().getDrawable(
                        R.drawable.history_stat_uploaded));
            }
            else if (mStat == CloudStat.UPLOADGING) {
                mImageStat.setImageDrawable(mContext.getResources().getDrawable(R.drawable.history_stat_uploading));
            }
        }
        // Restores the open or closed option bar from the shared map, because the view may have
        // been used for another row before.
        if (mOptionMap.containsKey(mId) && mOptionMap.get(mId)) {
            mOptionLayout.setVisibility(View.VISIBLE);
        } else {
            mOptionLayout.setVisibility(View.GONE);
        }

        // A long press only records the open state and asks the owner to redraw; the bar itself
        // appears when the row is next bound.
        setOnLongClickListener(new OnLongClickListener() {

            @Override
            public boolean onLongClick(View v) {
                mOptionMap.put(mId, true);
                mOnNoty.onNoty();

                return true;
            }

        });
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping a row whose bar is open closes the bar through the map. Otherwise only
                // an uploaded record with a URL opens anything.
                LinearLayout option_layout = (LinearLayout) v.findViewById(R.id.option_layout);
                if (option_layout.getVisibility() == View.VISIBLE) {
                    mOptionMap.put(mId, false);
                    mOnNoty.onNoty();
                } else {
                    if (mStat == CloudStat.UPLOADED) {
                        if (!TextUtils.isEmpty(mToUrl)) {
                            // The extensions are matched anywhere in the URL, not just at its end.
                            // Any match opens MediaActivity, and everything else opens
                            // HistoryShowView.
                            if (mToUrl.indexOf(".mp4") != -1
                                    || mToUrl.indexOf(".3gp") != -1
                                    || mToUrl.indexOf(".avi") != -1
                                    || mToUrl.indexOf(".wav") != -1
                                    || mToUrl.indexOf(".wma") != -1
                                    || mToUrl.indexOf(".mp3") != -1
                                    || mToUrl.indexOf(".swf") != -1
                                    || mToUrl.indexOf(".sdp") != -1) {
                                MediaActivity.launchActivity(mContext,
                                        mToUrl,
                                        mContent,
                                        mPath);
                            } else {
                                HistoryShowView.launchActivity(mContext, mToUrl, mOneday);
                            }
                        }
                    }
                }
            }
        });
    }

    /**
     * Handles the option-bar buttons. Every button, cancel included, ends by hiding the bar and
     * clearing this row's map entry.
     */
    OnClickListener mOnClickListener = new OnClickListener() {

        @Override
        public void onClick(View v) {
            LinearLayout option_layout = (LinearLayout) findViewById(R.id.option_layout);
            int id = v.getId();
            switch (id) {
                case R.id.upload:
                    // Starts posting the file, passes the date to the owner, marks the row as
                    // uploading in storage, then asks for a redraw so the uploading icon shows.
                    HistoryUtil.startPostData(mContext, mPath, mDate);
                    mOnUpload.onUpload(mDate);
                    HistoryUtil.updateHistoryStatByPicId(mContext, mId, CloudStat.UPLOADGING);
                    mOnNoty.onNoty();
                    break;
                case R.id.delete:
                    // Only an uploaded record of a logged-in user goes through the owner callback
                    // and is deleted in the cloud by GUID and photo id. Any other record is
                    // deleted by date and path through deleteHistoryByIdUseThread.
                    if (CommonUtil.isLogin(mContext)
                            && mStat == CloudStat.UPLOADED) {
                        mOnDelete.onDelete(mDate, mPath);
                        HistoryUtil.deleteCloudHistory(mContext,
                                PreferenceHelper.getGUID(mContext),
                                mPhotoId);
                    } else {
                        HistoryUtil.deleteHistoryByIdUseThread(mContext,
                                mDate, mPath);
                    }
                    break;
            }
            option_layout.setVisibility(View.GONE);
            mOptionMap.put(mId, false);
        }
    };

    public void setOptionMap(HashMap<String, Boolean> optionMap) {
        this.mOptionMap = optionMap;
    }

    public void setService(ExecutorService service) {
        this.mService = service;
    }

    public void setOneDay(String oneday) {
        mOneday = oneday;
    }
}
