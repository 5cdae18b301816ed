/*
 * Two-line cell that pairs a title with a value. The constructor reads resource ids from the
 * input_title and input_value attributes, and init() inflates base_input_cell into this layout and
 * fills both text views. Callers can replace the value later through either setValue overload.
 */
package com.raldetix.client.android.yiyouhui.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.raldetix.client.android.yiyouhui.R;

public class BaseInputCellView extends LinearLayout {
	private int mTitleId;
	private int mValueId;
	private Context mContext;
	private TextView mTitleView;
	private TextView mValueView;
	public BaseInputCellView(Context context,AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.baseInputCell);
		mTitleId = ta.getResourceId(R.styleable.baseInputCell_input_title, 0);
		mValueId = ta.getResourceId(R.styleable.baseInputCell_input_value, 0);
		ta.recycle();
		init();
	}
	private void init() {
		View view = LayoutInflater.from(mContext).inflate(R.layout.base_input_cell, this);
		mTitleView = (TextView) view.findViewById(R.id.title_text);
		mValueView = (TextView) view.findViewById(R.id.value_text);
		mTitleView.setText(mTitleId);
		// A zero id means the attribute was absent, so the value view keeps whatever text the
		// layout gives it.
		if( mValueId > 0 )
			mValueView.setText(mValueId);
	}
	
	/**
	 * 设置提示文本
	 * @param id	提示文本ID
	 */
	public void setValue(int id) {
		mValueView.setText(id);
	}
	
	/**
	 * 设置提示文本
	 * @param string	提示文本
	 */
	public void setValue(String string) {
		mValueView.setText(string);
	}
}
