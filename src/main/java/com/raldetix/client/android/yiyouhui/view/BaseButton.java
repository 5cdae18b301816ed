/*
 * Button that picks its background selector and text colour from a button_type XML attribute. The
 * constructor reads the attribute once and init() applies the matching style. Values 0, 1 and 2
 * choose the foot, dialog and special styles, and any other value keeps the platform Button look.
 */
package com.raldetix.client.android.yiyouhui.view;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.Button;

import com.raldetix.client.android.yiyouhui.R;

public class BaseButton extends Button {
	private final int TYPE_FOOT_BUTTON = 0;
	private final int TYPE_DIALOG_BUTTON = 1;
	private final int TYPE_SPECIAL_BUTTON = 2;
	private Context mContext;
	private Resources mResources;
	private int mType;
	public BaseButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.baseButton);
		// When the attribute is absent the foot-button look is used.
		mType = ta.getInt(R.styleable.baseButton_button_type, TYPE_FOOT_BUTTON);
		// Recycle only after mType has been read, because the TypedArray must not be used
		// afterwards.
		ta.recycle();
		mResources = mContext.getResources();
		init();
	}
	private void init() {
		// mType is set only in the constructor, so the style chosen here is fixed for the life of
		// the button.
		switch (mType) {
		case TYPE_FOOT_BUTTON:
			this.setBackgroundResource(R.drawable.foot_button_selector);
			this.setTextColor(mResources.getColor(R.color.foot_button_text_color));
			break;
		case TYPE_DIALOG_BUTTON:
			this.setBackgroundResource(R.drawable.dialog_button_selector);
			this.setTextColor(mResources.getColor(R.color.dialog_button_text_color));
			break;
		case TYPE_SPECIAL_BUTTON:
			this.setBackgroundResource(R.drawable.special_button_selector);
			this.setTextColor(mResources.getColor(R.color.special_button_text_color));
		default:
			break;
		}
	}
	
}
