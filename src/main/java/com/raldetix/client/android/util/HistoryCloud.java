/*
 * Plain holder for one history entry, with a photo id, URLs, description, shooting time, raw
 * bytes, keyword, recognize and upload states, and a delete flag, each reached through a getter
 * and setter.
 */
package com.raldetix.client.android.util;

public class HistoryCloud {
    private int mRecognizeStat;

    private String mPhotoId;

    private String mImageUrl;

    private String mToUrl;

    private String mDescribe;

    private String mShootingtime;

    /**
     * setData stores the caller's array itself, so later changes to that array show through
     * getData.
     */
    private byte[] mData;

    private int mUploadStat;// 0不显示,1 上传中，-1上传出错 2：上传成功

    private String mKeyWord;

    /**
     * Only the flag is kept here; isDelete and setDelete read and write it.
     */
    private boolean mIsDelete;

    public int getRecognizeStat() {
		return mRecognizeStat;
	}

	public void setRecognizeStat(int recognizeStat) {
		this.mRecognizeStat = recognizeStat;
	}

	public String getKeyWord() {
		return mKeyWord;
	}

	public void setKeyWord(String keyWord) {
		this.mKeyWord = keyWord;
	}

	public void setData(byte[] data) {
        this.mData = data;
    }

    public byte[] getData() {
        return mData;
    }

    public int getUploadStat() {
        return mUploadStat;
    }

    public void setUploadStat(int uploadStat) {
        this.mUploadStat = uploadStat;
    }

    public boolean isDelete() {
        return mIsDelete;
    }

    public void setDelete(boolean isDelete) {
        this.mIsDelete = isDelete;
    }

    public String getToUrl() {
        return mToUrl;
    }

    public void setToUrl(String toUrl) {
        this.mToUrl = toUrl;
    }

    public String getPhotoId() {
        return mPhotoId;
    }

    public void setPhotoId(String photoId) {
        this.mPhotoId = photoId;
    }

    public String getImageUrl() {
        return mImageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.mImageUrl = imageUrl;
    }

    public String getDescribe() {
        return mDescribe;
    }

    public void setDescribe(String describe) {
        this.mDescribe = describe;
    }

    /**
     * getDate and setDate read and write mShootingtime; no field is named date.
     */
    public String getDate() {
        return mShootingtime;
    }

    public void setDate(String date) {
        this.mShootingtime = date;
    }

}
