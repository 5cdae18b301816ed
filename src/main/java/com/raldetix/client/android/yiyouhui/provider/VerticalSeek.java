/*
 * A plain View subclass with no drawing or state; only its two constructors are shown.
 */
package com.raldetix.client.android.yiyouhui.provider;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class VerticalSeek extends View{

	public VerticalSeek(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public VerticalSeek(Context context){
		this(context, null);
	}

}
