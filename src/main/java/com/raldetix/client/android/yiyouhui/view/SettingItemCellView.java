/*
 * Inflates a settings-row layout into this LinearLayout and fills its two labels and two images
 * from XML attributes. The constructor stores resource ids and an item type from attributes, then
 * init inflates the layout and configures children by that type. SETTING hides the left image and
 * middle text, INTRODUCTION hides only the left image, and AUTHORITY hides only the middle text.
 * Selection is applied to both images together, and the getter reports selected only when both
 * are.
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

/**
 * 设置项cell view
 */
public class SettingItemCellView extends LinearLayout {

	private ImageView leftImageView, rightImageView;
	private TextView leftTextView, middleTextView;
	private int leftTextResourceId, middleTextResourceId, leftImageResourceId,
	rightImageResourceId;
	/**
	 * Item type from the itemType attribute, matched against SETTING, INTRODUCTION and AUTHORITY
	 * in init.
	 */
	private int mType;
	private Context mContext;
	private static final int SETTING = 0;
	private static final int INTRODUCTION = 1;
	private static final int AUTHORITY = 2;

	public SettingItemCellView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// A missing type attribute gives 0, which is SETTING.
		TypedArray mTypedArray = context.obtainStyledAttributes(attrs,
				R.styleable.settingCellView);
		// 获取xml中的文字、图片和类型属性
		leftTextResourceId = mTypedArray.getResourceId(R.styleable.settingCellView_leftText, 0);
		middleTextResourceId = mTypedArray.getResourceId(R.styleable.settingCellView_middleText, 0);
		leftImageResourceId = mTypedArray.getResourceId(R.styleable.settingCellView_leftImage, 0);
		rightImageResourceId = mTypedArray.getResourceId(R.styleable.settingCellView_rightImage, 0);
		mType = mTypedArray.getInt(R.styleable.settingCellView_itemType, 0);

		mContext = context;
		// init reads mType and the stored resource ids, so it must run after they are assigned.
		init();
	}

	private void init() {
		View view = LayoutInflater.from(mContext).inflate(
				R.layout.setting_item_cell_view, this);
		leftTextView = (TextView) view.findViewById(R.id.left_text);
		// The single-argument setTextSize takes scaled pixels, so 19 follows the user's font
		// scale.
		leftTextView.setTextSize(19);
		middleTextView = (TextView) view.findViewById(R.id.middle_text);
		middleTextView.setTextSize(19);
		leftImageView = (ImageView) view.findViewById(R.id.left_image);
		rightImageView = (ImageView) view.findViewById(R.id.right_image);

		// Any other type value falls to default and leaves every child visible with only the
		// layout's own content.
		switch (mType) {
		case SETTING:
			leftImageView.setVisibility(View.GONE);
			middleTextView.setVisibility(View.GONE);
			// Images are set as backgrounds rather than sources; passing 0 from a missing
			// attribute removes the background.
			rightImageView.setBackgroundResource(rightImageResourceId);
			leftTextView.setText(leftTextResourceId);
			break;
		case INTRODUCTION:
			leftImageView.setVisibility(View.GONE);
			leftTextView.setText(leftTextResourceId);
			middleTextView.setText(middleTextResourceId);
			rightImageView.setBackgroundResource(rightImageResourceId);
			break;
		case AUTHORITY:
			middleTextView.setVisibility(View.GONE);
			leftImageView.setBackgroundResource(leftImageResourceId);
			leftTextView.setText(leftTextResourceId);
			rightImageView.setBackgroundResource(rightImageResourceId);
			break;
		default:
			break;
		}

	}

	/**
	 * 设置左右图片的选中状态，用于切换背景图片
	 */
	public void setSettingItemSelected(boolean selected) {
		// Selecting both images lets their background selectors swap drawables together.
		rightImageView.setSelected(selected);
		leftImageView.setSelected(selected);
	}

	/**
	 * 获取当前状态
	 */
	public boolean isSettingItemSelected() {
		// Returns true only when both images are selected; a call to setSettingItemSelected always
		// leaves them matching.
		return (rightImageView.isSelected() && leftImageView.isSelected());
	}

	/**
	 * 設置標題
	 */
	public void setMiddleText(String text) {
		// This replaces the text from middleText, and it still updates the view when the type has
		// hidden it.
		middleTextView.setText(text);
	}

	/**
	 * 獲得標題
	 */
	public String getMiddleText() {
		return middleTextView.getText().toString();
	}
}
