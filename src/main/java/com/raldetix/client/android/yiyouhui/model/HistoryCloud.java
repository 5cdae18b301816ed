/*
 * Plain mutable record for one history entry: image bytes and links, ids, shooting time, keyword,
 * description, upload and recognition status codes, and a type with its display name. It has no
 * logic, and every getter returns exactly what its setter stored.
 */
package com.raldetix.client.android.yiyouhui.model;

public class HistoryCloud {
    /**
     * Kept separate from mPhotoId, and neither id is derived from the other here.
     */
    private String imageId; 
	private boolean mIsDelete;
	/**
	 * The array is kept by reference, so later changes to the caller's array show through getData.
	 */
	private byte[] mData;
	private String mToUrl;
	private String mImageUrl;
	private String mPhotoId;
	private String mShootingtime;
	private String mKeyWord;
	private String mDescribe;
	/**
	 * Both status codes start at 0 until set, and this class gives no meaning to their values.
	 */
	private int mUploadStat;
	private int mRecognizeStat;
	private int type;
    private String typeName;
	public int getRecognizeStat() {
		return mRecognizeStat;
	}

	public void setRecognizeStat(int recognizeStat) {
		mRecognizeStat = recognizeStat;
	}

	public String getKeyWord() {
		return mKeyWord;
	}

	public void setKeyWord(String keyWord) {
		mKeyWord = keyWord;
	}

	public void setData(byte[] data) {
		mData = data;
	}

	public byte[] getData() {
		return mData;
	}

	public int getUploadStat() {
		return mUploadStat;
	}

	public void setUploadStat(int stat) {
		mUploadStat = stat;
	}

	public boolean isDelete() {
		return mIsDelete;
	}

	public void setDelete(boolean isDelete) {
		mIsDelete = isDelete;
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
    
	public String getImageId() {
        return imageId;
    }
    
    public void setImageId(String imageId) {
        this.imageId = imageId;
    }

	public void setDescribe(String describe) {
		this.mDescribe = describe;
	}

	/**
	 * The date accessors read and write mShootingtime; there is no separate date field.
	 */
	public String getDate() {
		return mShootingtime;
	}

	public void setDate(String shootingtime) {
		this.mShootingtime = shootingtime;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

    public String getTypeName() {
        return typeName;
    }

    public void setTypeName(String typeName) {
        this.typeName = typeName;
    }
}
