/*
 * Mutable holder for rotate-and-crop settings: the crop size, vertical and horizontal offsets, and
 * an overall width and height, all stored as floats.
 */
package com.raldetix.client.android.util;

/**
 * 旋转裁剪配置项
 */
public class CutInfo {
	/**
	 * The fields are public, so callers can bypass the setters; nothing here validates the values
	 * or keeps them consistent with each other, so a caller must supply sane numbers.
	 */
	public float mCutHeight;
	public float mCutWidth;
//	  上          下
//  ************************
//  *                              *
//  ************************
	public float mFromTop;
	/**
	 * Pairs with mFromTop as the vertical offsets in the sketch above, just as mRightFromLeft
	 * pairs with mFromLeft for the horizontal ones.
	 */
	public float mBottomFromTop;
	
//	   左          右
//	*****************
//	*         *       *
//	*****************
	public float mFromLeft;
	public float mRightFromLeft;
	
	public float mHeight;
	public float mWidth;
	public float getCutHeight() {
		return mCutHeight;
	}
	public void setCutHeight(float mCutHeight) {
		this.mCutHeight = mCutHeight;
	}
	public float getCutWidth() {
		return mCutWidth;
	}
	public void setCutWidth(float mCutWidth) {
		this.mCutWidth = mCutWidth;
	}
	public float getFromTop() {
		return mFromTop;
	}
	public void setFromTop(float mFromTop) {
		this.mFromTop = mFromTop;
	}
	public float getBottomFromTop() {
		return mBottomFromTop;
	}
	public void setBottomFromTop(float mBottomFromTop) {
		this.mBottomFromTop = mBottomFromTop;
	}
	public float getRightFromLeft() {
		return mRightFromLeft;
	}
	public void setRightFromLeft(float mRightFromLeft) {
		this.mRightFromLeft = mRightFromLeft;
	}
	public float getFromLeft() {
		return mFromLeft;
	}
	public void setFromLeft(float mFromLeft) {
		this.mFromLeft = mFromLeft;
	}
	public float getHeight() {
		return mHeight;
	}
	public void setHeight(float mHeight) {
		this.mHeight = mHeight;
	}
	public float getWidth() {
		return mWidth;
	}
	public void setWidth(float mWidth) {
		this.mWidth = mWidth;
	}
}
