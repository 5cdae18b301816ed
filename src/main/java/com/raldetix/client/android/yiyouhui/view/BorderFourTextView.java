/*
 * TextView that draws a one-pixel frame in a fixed colour around its bounds, after its normal text
 * drawing.
 */
package com.raldetix.client.android.yiyouhui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.TextView;

public class BorderFourTextView extends TextView {
	public BorderFourTextView(Context context,AttributeSet attr){
		super(context, attr);
	}
	@Override
	public void onDraw(Canvas canvas){
		super.onDraw(canvas);
		Paint paint = new Paint();
		paint.setColor(Color.parseColor("#CCCFFF"));//边框颜色
		// Subtracting one puts the right and bottom lines on the last visible column and row, for
		// example x = 99 for a width of 100.
		canvas.drawLine(0, 0, this.getWidth() -1, 0, paint);
		canvas.drawLine(0, 0, 0, this.getHeight() -1, paint);
		canvas.drawLine(this.getWidth() -1, 0, this.getWidth() -1, this.getHeight() -1, paint);
		canvas.drawLine(0, this.getHeight() -1, this.getWidth() -1, this.getHeight() -1, paint);
	}
}
