/*
 * Draws red L-shaped marks at the four corners of a frame inset by a tenth of the canvas width and
 * height. Each draw also records the canvas size in the public width and height fields.
 */
package com.raldetix.client.android.yiyouhui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

/**
 * 取景框四脚的修饰
 */
public class PointOutView extends View {
	private Paint paint;
	private static final String TAG = "PointOutView";
	public int width;
	public int height;

	public PointOutView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initPointOut();
	}

	private void initPointOut() {
		paint = new Paint();
		paint.setAntiAlias(true);
		paint.setStrokeWidth(2f);
		paint.setColor(Color.RED);

	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		width = canvas.getWidth();
		height = canvas.getHeight();
		Log.e(TAG, "PointOutView-->Width:" + width + "  height:" + height);
		// The insets scale with the canvas: a 400 by 300 canvas gives offsets of 40 and 30, so the
		// top-left mark starts at (40, 30).
		int offsevtX = width / 10;
		int offsevtY = height / 10;

		canvas.drawColor(Color.TRANSPARENT);
		// Each corner has a 15-pixel horizontal arm and a 20-pixel vertical arm, both pointing
		// toward the inside of the frame.
		canvas.drawLine(offsevtX, offsevtY, offsevtX + 15, offsevtY, paint);
		canvas.drawLine(offsevtX, offsevtY, offsevtX, offsevtY + 20, paint);

		canvas.drawLine(width - offsevtX - 15, offsevtY, width - offsevtX,
				offsevtY, paint);
		canvas.drawLine(width - offsevtX, offsevtY, width - offsevtX, offsevtY
				+ 20, paint);

		canvas.drawLine(offsevtX, height - offsevtY, offsevtX + 15, height
				- offsevtY, paint);
		canvas.drawLine(offsevtX, height - offsevtY, offsevtX, height
				- offsevtY - 20, paint);

		canvas.drawLine(width - offsevtX, height - offsevtY, width - offsevtX
				- 15, height - offsevtY, paint);
		canvas.drawLine(width - offsevtX, height - offsevtY, width - offsevtX,
				height - offsevtY - 20, paint);

	}
}
