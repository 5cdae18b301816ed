package com.raldetix.client.android.yiyouhui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

/**
 * Fills the whole view with a translucent blue rectangle and records the
 * canvas size in the static width and height fields.
 */
public final class ScanfinderView extends View {

	/**
	 * Static, so all instances share the size of the last canvas drawn, and it can be read without
	 * a reference.
	 */
	public static int width;
	public static int height;
	private Paint mPaint = new Paint();
	public ScanfinderView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mPaint.setAntiAlias(true);
		mPaint.setStrokeWidth(2);
		mPaint.setTextSize(13); // 字号大小
		mPaint.setTextAlign(Paint.Align.RIGHT);
		// Alpha 200 of 255 leaves the blue fill partly see-through.
		mPaint.setColor(Color.argb(200,43,69,143));
		
	}
	@Override
	protected void onDraw(Canvas canvas){
		canvas.save();
		/*取得画布的长宽*/
		width  = canvas.getWidth();
		height = canvas.getHeight();
		Rect r = new Rect(0,0,width,height);
		canvas.drawRect(r, mPaint);
		canvas.restore();
		}

}
