/*
 * Draws a crop rectangle with a handle bitmap at each corner, and lets the user resize or move it
 * by touch. The rectangle is stored as a centre point plus a half width and half height, and
 * onDraw turns these into the edge fields before drawing. On ACTION_DOWN, onTouchEvent chooses
 * resize for a touch near a corner or move for a touch in the inner area. Each ACTION_MOVE then
 * updates the half lengths or the centre, clamps them to the view and calls invalidate().
 */
package com.raldetix.client.android.yiyouhui.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.raldetix.client.android.yiyouhui.util.CommonLib;
import com.raldetix.client.android.yiyouhui.R;

import java.io.InputStream;

/**
 * @desc	可拖动的视图控件
 * 
 */
public class DragView extends View {
	
	private Paint mPaint;
	private float mYcentre;
	private float mXcentre;
	public float mFromLeft ;
	public float mFromTop ;
	public float mRightFromLeft;
	public float mBottomFromTop;
	public float mHalfLengthX = 0;
	public float mHalfLengthY = 0;
	private int mMoveSize = 20;//边缘调整大小
	/**
	 * While this is true, the next onDraw centres the rectangle, because the view size is not
	 * known in the constructor.
	 */
	private boolean mIsFirst = true;
	private Rect mRect;
	private float mChageFromX = 0;
	private float mChageFromY = 0;
	/**
	 * Corner being dragged: 0 top-left, 1 top-right, 2 bottom-left, 3 bottom-right, and -1 when no
	 * resize is active.
	 */
	private int mWhichDirect = -1;
	private boolean mIsMoving = false;			//标记是否拖动截图
	private Bitmap mDrag;						//标记阴影图

	/**
	 * Minimum side length in pixels. Halving it uses integer division, so 301 px gives a minimum
	 * half length of 150.
	 */
	private final static int DRAG_BASIC_LENGTH = CommonLib.getPixByDip(150);	//拖动的基本大小
	
	public DragView(Context context) {
		this(context, null);
	}
	
	
	public DragView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mPaint = new Paint();
		mPaint.setAntiAlias(true);
		mPaint.setStrokeWidth(CommonLib.getPixByDip(2));
		mPaint.setStyle(Paint.Style.STROKE);
		mPaint.setColor(context.getResources().getColor(R.color.drag_rect));
		mHalfLengthX = DRAG_BASIC_LENGTH/2;
		mHalfLengthY = DRAG_BASIC_LENGTH/2;
		setBackgroundColor(Color.TRANSPARENT);
		
		InputStream is = context.getResources().openRawResource(R.drawable.drag);
		
		mDrag = BitmapFactory.decodeStream(is);
	}
	
	/**
	 * Only resets the state; the rectangle is re-centred on the next onDraw, which this method
	 * does not request.
	 */
	public void reset() {
		mIsFirst = true;
		mHalfLengthX = DRAG_BASIC_LENGTH/2;
		mHalfLengthY = DRAG_BASIC_LENGTH/2;
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		
		if( mIsFirst ) {
			mYcentre = getHeight() / 2;
			mXcentre = getWidth() / 2;
			mIsFirst = false;
		}
		
		mFromLeft = mXcentre - mHalfLengthX;
		mFromTop = mYcentre - mHalfLengthY;
		mRightFromLeft = mXcentre + mHalfLengthX;
		mBottomFromTop = mYcentre + mHalfLengthY;
		
		mRect = new Rect((int)mFromLeft, (int)mFromTop, (int)mRightFromLeft, (int)mBottomFromTop);
		canvas.drawRect(mRect, mPaint);
		
		//绘制拖动阴影图标
		drawDrags(canvas);
	}
	
	/**
	 * 绘制阴影图标
	 * @param canvas
	 */
	private void drawDrags(Canvas canvas) {
		// Each bitmap is offset by half its size so that it sits centred on a corner.
		float drag_w = mDrag.getWidth();
		float drag_h = mDrag.getHeight();
		canvas.drawBitmap(mDrag, mFromLeft - drag_w/2, mFromTop-drag_h/2, null);
		canvas.drawBitmap(mDrag, mRightFromLeft-drag_w/2, mFromTop-drag_h/2, null);
		canvas.drawBitmap(mDrag, mFromLeft-drag_w/2, mBottomFromTop-drag_h/2, null);
		canvas.drawBitmap(mDrag, mRightFromLeft-drag_w/2, mBottomFromTop-drag_h/2, null);
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		final float x = event.getX();
		final float y = event.getY();
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN: 
			// Resize takes priority. When a corner is hit, ACTION_MOVE ignores mIsMoving even if
			// canMove also returned true.
			mWhichDirect = canChageSize(x, y);
			if( mWhichDirect != -1) {
				mChageFromX = x;
				mChageFromY = y;
			}
				
			if( canMove(x, y) ) {
				mIsMoving = true;
			}
			break;
		case MotionEvent.ACTION_UP: 
			mWhichDirect = -1;
			mIsMoving = false;
			break;
		case MotionEvent.ACTION_MOVE: 
			//改变大小
			if(mWhichDirect != -1) {
				// The centre stays fixed, so the rectangle grows or shrinks on both sides. The
				// bounds clamp afterwards keeps it inside the view.
				changeSize(x, y);
				float off_x = x - mChageFromX;		//此处关键！~
				mHalfLengthX += off_x;
				if( mHalfLengthX < DRAG_BASIC_LENGTH/2 ) {
					mHalfLengthX = DRAG_BASIC_LENGTH/2;
				}
				mChageFromX = x;
				float off_y = mChageFromY - y;
				mHalfLengthY += off_y;
				if( mHalfLengthY < DRAG_BASIC_LENGTH/2 ) {
					mHalfLengthY = DRAG_BASIC_LENGTH/2;
				}
				mChageFromY = y;
				setOffChangeSizeOfBounds();
				invalidate();
			}
			//移动
			if(mIsMoving && mWhichDirect == -1) {
				// The centre jumps to the finger and is then clamped so that the whole rectangle
				// stays visible.
				mYcentre = y;
				mXcentre = x;
				setOffMoveSetOfBounds(x, y);
				invalidate();
			}
			break;
		default:
			break;
		}
		return true;
	}
	
	/**
	 * 改变大小时边缘设定
	 */
	private void setOffChangeSizeOfBounds() {
		
		// An overflowing side is fixed by shrinking the half length to the distance from the
		// centre to that edge. For example, centre x 200 with half length 250 becomes a half
		// length of 200.
		if( mXcentre - mHalfLengthX < 0) {
			mHalfLengthX = mXcentre;
		}
		if( mYcentre - mHalfLengthY < 0) {
			mHalfLengthY = mYcentre;
		}
		if( mXcentre + mHalfLengthX > getWidth()) {
			mHalfLengthX = getWidth() - mXcentre;
		}
		if( mYcentre + mHalfLengthY > getHeight()) {
			mHalfLengthY = getHeight() - mYcentre;
		}
	}
	
	private boolean sizeNotOut() {
		return mFromLeft > 0 && mRightFromLeft < getWidth() &&
				mFromTop > 0 && mBottomFromTop < getHeight();
	}
	
	/**
	 * 移动时边界设定
	 */
	private void setOffMoveSetOfBounds(float x, float y) {
		// With a width of 720 and a half length of 150, a touch at x 700 gives a centre of 570,
		// which puts the right edge at 720.
		if( x < mHalfLengthX ) {
			mXcentre = mHalfLengthX;
		}
		if(  x > getWidth() - mHalfLengthX ) {
			mXcentre = getWidth() - mHalfLengthX;
		}
		if( y < mHalfLengthY ) {
			mYcentre = mHalfLengthY;
		}
		if( y > getHeight() - mHalfLengthY ) {
			mYcentre = getHeight() - mHalfLengthY;
		}
	}
	
	/**
	 * 改变大小
	 */
	private void changeSize(float x, float y) {
		float off_x = 0;
		float off_y = 0;
		// Each case adds how far the finger moved outward along the dragged corner's direction.
		// For the top-left corner, moving from x 100 to x 90 adds 10 to the half width.
		switch ( mWhichDirect ) {
		case 0: 
			off_x = mChageFromX - x;
			mHalfLengthX += off_x;
			mChageFromX = x;
			off_y = mChageFromY - y;
			mHalfLengthY += off_y;
			mChageFromY = y;
			break;
		case 1: 
			off_x = x - mChageFromX;
			mHalfLengthX += off_x;
			mChageFromX = x;
			off_y = mChageFromY - y;
			mHalfLengthY += off_y;
			mChageFromY = y;
			break;
		case 2: 
			off_x = mChageFromX - x;
			mHalfLengthX += off_x;
			mChageFromX = x;
			off_y = y - mChageFromY;
			mHalfLengthY += off_y;
			mChageFromY = y;
			break;
		case 3: 
			off_x = x - mChageFromX;
			mHalfLengthX += off_x;
			mChageFromX = x;
			off_y = y - mChageFromY;
			mHalfLengthY += off_y;
			mChageFromY = y;
			break;
		default:
			break;
		}
		
		if( mHalfLengthX < DRAG_BASIC_LENGTH/2 ) {
			mHalfLengthX = DRAG_BASIC_LENGTH/2;
		}
		if( mHalfLengthY < DRAG_BASIC_LENGTH/2 ) {
			mHalfLengthY = DRAG_BASIC_LENGTH/2;
		}
	}
	
	/**
	 * 是否可拖动调整大小
	 * @param x
	 * @param y
	 * @return	0:左上角  1:右上角 2:左下角   3: 右下角   -1：不可调整 
	 */
	private int canChageSize(float x, float y) {
		if( isInSize(mXcentre - mHalfLengthX, mYcentre - mHalfLengthY, x, y) ) {
			return 0;
		}
		if( isInSize(mXcentre + mHalfLengthX, mYcentre - mHalfLengthY, x, y) ) {
			return 1;
		}
		if( isInSize(mXcentre - mHalfLengthX, mYcentre + mHalfLengthY, x, y) ) {
			return 2;
		}
		if( isInSize(mXcentre + mHalfLengthX, mYcentre + mHalfLengthY, x, y) ) {
			return 3;
		}
		return -1;
	}
	
	/**
	 * 坐标是否在某一点附近（为改变大小点）
	 * @param x 	某一点的横坐标
	 * @param y		某一点的纵坐标
	 * @param nowX	当前点的坐标
	 * @param nowY	当前点的坐标
	 * @return	是否在某一点附近（方圆25）
	 */
	private boolean isInSize(float x, float y, float nowX, float nowY) {
		// A 50-pixel square around the corner counts as a hit. For a corner at (100, 100), the
		// touch must fall strictly between 75 and 125 on both axes.
		int changeSizeOffset = 25;
		return nowX > x - changeSizeOffset && nowX < x + changeSizeOffset 
				&& nowY > y - changeSizeOffset && nowY < y + changeSizeOffset;
	}
	
	/**
	 * 是否可以拖动
	 * @param x
	 * @param y
	 * @return	坐标是否在可拖动的中心区域内
	 */
	private boolean canMove(float x, float y) {
		// The move area spans two thirds of each half length around the centre, so a half length
		// of 150 gives 100.
		float moveSizeOffsetX = mHalfLengthX - mHalfLengthX / 3;
		float moveSizeOffsetY = mHalfLengthY - mHalfLengthY / 3;
		
		
		return x > mXcentre - moveSizeOffsetX && 
				x < mXcentre + moveSizeOffsetX &&
				y > mYcentre - moveSizeOffsetY &&
				y < mYcentre + moveSizeOffsetY;
		
	}
	
}
