/*
 * Draws a thumb bitmap that the user drags up and down a vertical track, and reports a progress
 * value to an optional listener. The constructor reads the design size, thumb image, thumb inset
 * and maximum from XML attributes. On the first draw, and the first draw after reset, onDraw
 * scales the inset to the real height, puts the thumb at the bottom and works out progress per
 * pixel. Touch handling clamps the thumb inside the insets, turns its top edge into progress and
 * reports max minus progress, so the top reports max and the bottom reports 0.
 */
package com.raldetix.client.android.yiyouhui.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.raldetix.client.android.yiyouhui.R;

public class VerticalSeekBar extends View {
    private Bitmap mThumb;

    private int mWidth;
    private int mHeight;
    /**
     * Resource id of the thumb drawable, decoded once into mThumb.
     */
    private int mDot;

    /**
     * Set again by reset so the next onDraw recomputes the scale and thumb position.
     */
    private boolean mIsFirst = true;

    /**
     * Ratio of the real height to the attribute height, applied to the inset.
     */
    private float mOffset;
    private float mThumbY;
    private float mThumbOffset;
    /**
     * Unscaled inset, kept so each recompute starts from it instead of scaling an already scaled
     * value.
     */
    private final float mOriginalThumbOffset;
    /**
     * Progress units per pixel of thumb travel.
     */
    private float mProgressOffset;
    private boolean mCanMove = false;

    private int mProgress = 0;
    private int mMax = 0;

    private OnProgressChangeListener mOnProgressChangeListener;

    public VerticalSeekBar(Context context) {
        this(context, null);
    }

    public VerticalSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.VerticalSeekBar);
        mWidth = a.getInt(R.styleable.VerticalSeekBar_width, 0);
        mHeight = a.getInt(R.styleable.VerticalSeekBar_height, 0);
        mDot = a.getResourceId(R.styleable.VerticalSeekBar_dot, 0);
        mThumbOffset = a.getInt(R.styleable.VerticalSeekBar_thumbOffset, 0);
        mOriginalThumbOffset = a.getInt(R.styleable.VerticalSeekBar_thumbOffset, 0);
        mThumb = BitmapFactory.decodeResource(getResources(), mDot);
        mMax = a.getInt(R.styleable.VerticalSeekBar_max, 0);
    }

    public void setOnProgressChangeListener(OnProgressChangeListener l) {
        mOnProgressChangeListener = l;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The attribute size, within what the parent allows.
        int height = resolveSize(mHeight, heightMeasureSpec);
        int width = resolveSize(mWidth, widthMeasureSpec);
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mIsFirst) {
            // Example: attribute height 200 and real height 400 give 2, so an inset of 10 becomes
            // 20.
            mOffset = (float) getHeight() / (float) mHeight;
            mIsFirst = false;
            mThumbOffset = mOriginalThumbOffset;
            mThumbOffset *= mOffset;

            mThumbY = (getHeight() - mThumbOffset - mThumb.getHeight());
            // Example: height 400, inset 20, thumb 40, max 100 gives 100 / 320 = 0.3125 per pixel.
            mProgressOffset = mMax / (getHeight() - 2 * mThumbOffset - mThumb.getHeight());
        }
        canvas.drawBitmap(mThumb, 0, mThumbY, null);
    }

    private void onProgressChange(int progress) {
        if (mOnProgressChangeListener != null) {
            // Inverts the value so that a thumb at the top reports mMax.
            mOnProgressChangeListener.onProgressChangeListener(mMax - progress);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float y = event.getY();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                if (canMove(y)) {
                    mCanMove = true;
                    // Centres the thumb on the finger, then clamps it between the top and bottom
                    // insets.
                    mThumbY = y - mThumb.getHeight() / 2;
                    if (mThumbY < mThumbOffset) {
                        mThumbY = mThumbOffset;
                    }
                    if ((mThumbY + mThumb.getHeight()) > getHeight() - mThumbOffset) {
                        mThumbY = getHeight() - mThumbOffset - mThumb.getHeight();
                    }

                    // Example with the values above: thumb top at 20 gives 0 (reported as 100), at
                    // 340 gives 100 (reported as 0).
                    int progress = (int) ((mThumbY - mThumbOffset) * mProgressOffset);
                    // The listener is called only when the whole-number progress changes.
                    if (progress != mProgress) {
                        mProgress = progress;
                        onProgressChange(mProgress);
                    }

                    invalidate();
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (mCanMove) {
                    mThumbY = y - mThumb.getHeight() / 2;
                    if (mThumbY < mThumbOffset) {
                        mThumbY = mThumbOffset;
                    }
                    if ((mThumbY + mThumb.getHeight()) > getHeight() - mThumbOffset) {
                        mThumbY = getHeight() - mThumbOffset - mThumb.getHeight();
                    }
                    int progress = (int) ((mThumbY - mThumbOffset) * mProgressOffset);
                    if (progress != mProgress) {
                        mProgress = progress;
                        onProgressChange(mProgress);
                    }
                    invalidate();
                }
                break;
            case MotionEvent.ACTION_UP:
                break;
            default:
                // Only actions other than down, move and up clear the drag flag.
                mCanMove = false;
        }
        return true;
    }

    private boolean canMove(float y) {
        // A drag starts only when the touch lands strictly between the two insets.
        if (y > mThumbOffset && y < getHeight() - mThumbOffset) {
            return true;
        }
        return false;
    }

    /**
     * The per-pixel scale uses the new max only after onDraw recomputes it, for example after
     * reset.
     */
    public void setMax(int maxZoom) {
        this.mMax = maxZoom;
    }

    public interface OnProgressChangeListener {
        public abstract void onProgressChangeListener(int progress);
    }

    public void reset() {
        mProgress = 0;
        mIsFirst = true;
        invalidate();
    }
}
