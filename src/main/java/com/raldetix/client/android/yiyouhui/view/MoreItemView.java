/*
 * Row view with a label and an icon. The constructor reads text and image resource ids from the
 * more_item_text and more_item_image attributes. init() then inflates more_item into this layout
 * and applies both ids.
 */
package com.raldetix.client.android.yiyouhui.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.raldetix.client.android.yiyouhui.R;

public class MoreItemView extends LinearLayout {
private Context context;
private TextView mTextView;
private ImageView mImageView;

private int mTextViewResourceId;
private int mImageViewResourceId;


	public MoreItemView(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray mTypedArray=context.obtainStyledAttributes(attrs, R.styleable.moreItem);
		mTextViewResourceId=mTypedArray.getResourceId(R.styleable.moreItem_more_item_text, 0);
		mImageViewResourceId=mTypedArray.getResourceId(R.styleable.moreItem_more_item_image, 0);
		this.context=context;
		init();
	}
	private void init() {
		View view = LayoutInflater.from(context).inflate(R.layout.more_item, this);
		mTextView = (TextView) view.findViewById(R.id.more_item_text);
		mImageView = (ImageView) view.findViewById(R.id.more_item_image);
		mTextView.setText(mTextViewResourceId);
		// The image is applied as the view's background, so it stretches to the ImageView's bounds
		// rather than being set as its content.
		mImageView.setBackgroundResource(mImageViewResourceId);
		
		
	}
	
}
