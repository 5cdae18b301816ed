/*
 * Builds a title bar from new_title_view with a left image, middle text and right image, showing
 * the parts chosen by the "type" attribute. The constructor reads the attributes and init applies
 * them at once; callers then attach click listeners to the two images.
 */
package com.raldetix.client.android.yiyouhui.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.raldetix.client.android.yiyouhui.R;

public class NewTitleView extends LinearLayout {
	private ImageView leftImageView;
	private ImageView rightImageView;
	private TextView middleTextView;
	
	private int leftImageResourceId;
	private int rightImageResourceId;
	private int middleTextResourceId;
	
	/**
	 * From the "type" attribute, 0 when absent: 0 left only, 1 all parts, 2 no middle text, 3 no
	 * right image. Other values leave the inflated layout as it is.
	 */
	private int mType;
	private static final int ALL = 1;
	private static final int NO_RIGHT = 3;
	private static final int NO_TEXT = 2;
	private static final int ONLYLEFT = 0;
	
	private Context mContext;

	public NewTitleView(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray mTypedArray = context.obtainStyledAttributes(attrs, R.styleable.newTitleView);
		leftImageResourceId = mTypedArray.getResourceId(R.styleable.newTitleView_left, 0);
		rightImageResourceId = mTypedArray.getResourceId(R.styleable.newTitleView_right, 0);
		middleTextResourceId = mTypedArray.getResourceId(R.styleable.newTitleView_middle, 0);
		mType = mTypedArray.getInt(R.styleable.newTitleView_type, 0);
		
		mContext = context;
		init();
	}
	
	private void init() {
		View view = LayoutInflater.from(mContext).inflate(R.layout.new_title_view, this);
		leftImageView = (ImageView) view.findViewById(R.id.left);
		rightImageView = (ImageView) view.findViewById(R.id.right);
		middleTextView = (TextView) view.findViewById(R.id.middle);
		
		// Hidden parts use INVISIBLE, so they keep their space. Types 1 and 3 pass the middle
		// resource to setText, so that attribute must be set.
		switch (mType) {
		case ONLYLEFT:
			middleTextView.setVisibility(View.INVISIBLE);
			rightImageView.setVisibility(View.INVISIBLE);
			leftImageView.setBackgroundResource(leftImageResourceId);
			break;
		case ALL:
			leftImageView.setBackgroundResource(leftImageResourceId);
			rightImageView.setBackgroundResource(rightImageResourceId);
			middleTextView.setText(middleTextResourceId);
			middleTextView.setTextColor(Color.WHITE);
			break;
		case NO_RIGHT:
			rightImageView.setVisibility(View.INVISIBLE);
			leftImageView.setBackgroundResource(leftImageResourceId);
			middleTextView.setText(middleTextResourceId);
			middleTextView.setTextColor(Color.WHITE);
			break;
		case NO_TEXT:
			middleTextView.setVisibility(View.INVISIBLE);
			leftImageView.setBackgroundResource(leftImageResourceId);
			rightImageView.setBackgroundResource(rightImageResourceId);
			break;
		}
	}
	
	/**
	 * Usable right after construction, because init finds the views in the constructor.
	 */
	public void setLeftOnClick(OnClickListener l) {
		leftImageView.setOnClickListener(l);
	}
	
	public void setRightOnClick(OnClickListener l) {
		rightImageView.setOnClickListener(l);
	}
}
