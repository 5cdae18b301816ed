/*
 * Shows a three-page image guide in a ViewPager, with a row of dots and a cursor image that slides
 * over them, and leaves for MainActivity from the last page. onCreate finds the views and builds
 * the dots once. onResume rebuilds the page views, the adapter and the listeners each time. The
 * page listener moves the cursor and posts handler messages that arm a left-swipe exit or show the
 * close button. The listener, the handler and the cursor animation share curPos (last selected
 * page) and offset (cursor width in pixels).
 */
package com.raldetix.client.android.viewpager;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.raldetix.client.android.yiyouhui.MainActivity;
import com.raldetix.client.android.yiyouhui.R;
import com.raldetix.client.android.yiyouhui.util.ContextUtil;
import com.raldetix.client.android.yiyouhui.util.ImageTransform;

import java.util.ArrayList;
import java.util.List;

public class MyViewPagerActivity extends Activity implements View.OnClickListener{
	
	/**
	 * Guide images, one per page; its length sets the page count, the dot count and the modulo
	 * used by the adapter.
	 */
	private int[] ids=new int[]{R.drawable.guide_1,R.drawable.guide_2,R.drawable.guide_3};
	/**
	 * Cursor images indexed by page position; only the first ids.length entries are reached.
	 */
	private int[] dots = new int[]{R.drawable.dot_1,R.drawable.dot_2,R.drawable.dot_3,R.drawable.dot_4,R.drawable.dot_5};
	
	private ViewPager pager;
	private ImageView curDot;
	private LinearLayout dotContain;
	private List<ImageView> guides=new ArrayList<ImageView>();
	private Context context;
	/**
	 * Width of the cursor, used as the horizontal step between dots; filled by the pre-draw
	 * listener and read by moveCursorTo.
	 */
	private int offset;
	private int curPos=0;
	/**
	 * Touch-down and touch-up x positions compared by the swipe listener on the last page.
	 */
	private float x1,x2;
	private ImageView close;
	
	private static final int TO_THE_END = 0;
	private static final int LEAVE_FROM_END = 1;
	
	@Override protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.viewpage);
		context=MyViewPagerActivity.this;
		initView();
		initDot();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		init();
	}
	
	private ImageView buildImageView(){
		ImageView iv=new ImageView(this);
		ViewGroup.LayoutParams params=new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
		iv.setLayoutParams(params);
		iv.setScaleType(ImageView.ScaleType.CENTER);
		return iv;
	}
	
	private void init() {
		// Cleared first so that repeated onResume calls keep exactly one view per image instead of
		// adding more.
		guides.clear();
		for (int i = 0; i < ids.length; i++) {
			ImageView iv=buildImageView();
			guides.add(iv);
		}
		curDot.getViewTreeObserver().addOnPreDrawListener(
				new ViewTreeObserver.OnPreDrawListener() {
					public boolean onPreDraw() {
						// Read before every draw so the step follows the cursor's laid-out width;
						// it stays 0 until the first draw.
						offset = curDot.getWidth();
						return true;
					}
				});
		GuidePagerAdapter adapter=new GuidePagerAdapter();
		pager.setAdapter(adapter);
		pager.clearAnimation();
		pager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener(){
			public void onPageSelected(int position) {
				super.onPageSelected(position);
				// The adapter count equals ids.length, so pos equals position here.
				int pos = position%ids.length;
				if(position != ids.length) moveCursorTo(pos);
				// Example with three pages: selecting page 2 posts TO_THE_END after 500 ms, and
				// going from page 2 back to 1 posts LEAVE_FROM_END after 100 ms because curPos is
				// still 2.
				if(pos==ids.length-1){
					handler.sendEmptyMessageDelayed(TO_THE_END, 500);
				}else if(curPos==ids.length-1){
					handler.sendEmptyMessageDelayed(LEAVE_FROM_END, 100);
				}
				// Updated only after moveCursorTo, which needs the old curPos as the start of its
				// slide.
				curPos = pos;
			}
		});
		// the new adapter starts at the first page: show the page left, as curPos stands for it
		pager.setCurrentItem(curPos, false);

	}

	private Handler handler=new Handler(){
		@Override public void handleMessage(Message msg) {
			if(msg.what==TO_THE_END){
				// on the last page, a swipe to the left ends the introduction
				pager.setOnTouchListener(new View.OnTouchListener() {
					public boolean onTouch(View arg0, MotionEvent event) {
						if (event.getAction() == MotionEvent.ACTION_DOWN) {
							x1 = event.getX();
						} else if (event.getAction() == MotionEvent.ACTION_UP) {
							x2 = event.getX();
							// x1 > x2 means the finger moved left. The listener stays installed
							// after leaving the last page, so the curPos test keeps a swipe
							// elsewhere from ending the guide.
							if (x1 > x2) {
								if (curPos == ids.length-1 ) {
									finishIntroduction();
									return true;
								}
							}
						}
						// Returning false lets the ViewPager still handle the touch for normal
						// paging.
						return false;
					}
				});
			}else if(msg.what==LEAVE_FROM_END){
				close.setVisibility(View.VISIBLE);
			}
		};
	};
	
	private void initView() {
		dotContain = (LinearLayout) findViewById(R.id.dot_contain);
		pager = (ViewPager) findViewById(R.id.viewPager);
		curDot = (ImageView) findViewById(R.id.cur_dot);
		close = (ImageView) findViewById(R.id.viewpager_close);
		close.setOnClickListener(this);
	}
	
	private boolean initDot() {
		if (ids.length > 0) {
			// Each dot gets layout weight 1, so the dots share the container width evenly.
			for (int i = 0; i < ids.length; i++) {
				ImageView dotView = new ImageView(this);
				dotView.setImageResource(R.drawable.dot_w);
				dotView.setLayoutParams(new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT,
						1));
				dotContain.addView(dotView);
			}
			return true;
		}
		return false;
	}

	private void moveCursorTo(int position) {
		AnimationSet animationSet = new AnimationSet(true);
		// Slides from the old dot to the new one, for example with offset 20 from page 0 to page
		// 2: 0 to 40 pixels. fillAfter keeps the cursor at the end point.
		TranslateAnimation tAnim = new TranslateAnimation(offset * curPos,
				offset * position, 0, 0);
		animationSet.addAnimation(tAnim);
		animationSet.setDuration(300);
		animationSet.setFillAfter(true);
		curDot.setImageResource(dots[position]);
		curDot.startAnimation(animationSet);
	}

	public void onClick(View arg0) {
		switch (arg0.getId()) {
		// Both the close image and an open id end the introduction.
		case R.id.viewpager_close:
		case R.id.open:{
			finishIntroduction();
			break;
		}
		default:break;
		}
	}

	private void finishIntroduction(){
		// The guide finishes after starting MainActivity, so Back does not return to it.
		startActivity(new Intent(context, MainActivity.class));
		finish();
	}
	
	class GuidePagerAdapter extends PagerAdapter{
		public void destroyItem(View arg0, int arg1, Object arg2) {
			// Position modulo the list size maps the page onto the view list that init filled with
			// one view per image.
			int pos=arg1%guides.size();
			// Drops the page's bitmap as it leaves, so only the pages the pager keeps hold decoded
			// images.
			guides.get(pos).setImageBitmap(null);
			((ViewPager)arg0).removeView(guides.get(pos));
			System.gc();
		}

		public void finishUpdate(View arg0) {}

		public int getCount() {
			return guides.size();
		}

		public Object instantiateItem(View arg0, int arg1) {
			int pos=arg1%guides.size();
			Display display=ContextUtil.getScreenDisplay(context);
			// Decodes the page image sized to the screen each time the page is created, because
			// destroyItem cleared it.
			guides.get(pos).setImageBitmap(ImageTransform.resizeImageToFitScreen(context, ids[pos], display.getWidth(), display.getHeight()));
			((ViewPager)arg0).addView(guides.get(pos),0);
			// The page key is the ImageView itself, which isViewFromObject matches by identity.
			return guides.get(pos);
		}

		public boolean isViewFromObject(View arg0, Object arg1) {
			return arg0==arg1;
		}

		public void restoreState(Parcelable arg0, ClassLoader arg1) {
			
		}

		public Parcelable saveState() {
			// Returns no state, so the adapter keeps nothing across restores.
			return null;
		}

		public void startUpdate(View arg0) {
			
		}
		
	}
}
