package com.raldetix.client.android.yiyouhui.model;

/**
 * 用来存储要上传的图片的相关数据
 */
public class UploadData {
	/**
	 * 上传的图片的二进制数据
	 */
	public byte[] mData;
	/**
	 * 上传图片的guid
	 */
	public String mGuid;
	/**
	 * 用户的id
	 */
	public String mUserId;
	/**
	 * 上传图片的种类
	 */
	public String mChooseType;
	
	/**
	 * 上传时间
	 */
	public String mUploadTime;
}
