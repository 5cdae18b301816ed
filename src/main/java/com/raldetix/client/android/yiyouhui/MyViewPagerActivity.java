/*
 * Shows a two-image introduction in a ViewPager, with a row of dots and a separate highlighted dot
 * that slides to the current page, then opens MainActivity. onCreate finds the views and adds one
 * plain dot per image. Every onResume rebuilds the page views and the adapter and re-attaches the
 * page listener. Page changes move the dot and, through a Handler, swap the close icon and arm a
 * touch listener, so that a left swipe on the last page ends the guide, as does a tap on the close
 * icon. curPos carries the previously selected page across these callbacks.
 */
package com.raldetix.client.android.yiyouhui;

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

import com.raldetix.client.android.yiyouhui.util.ActivityUtil;
import com.raldetix.client.android.yiyouhui.util.ContextUtil;
import com.raldetix.client.android.yiyouhui.util.ImageTransform;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

/**
 * 图片引导页
 */
public class MyViewPagerActivity extends Activity implements View.OnClickListener{
	private Context context;
	//图片引导页
	private int[] ids = {R.drawable.guide_1,R.drawable.guide_2};
	//引导列表
	private List<ImageView> guides = new ArrayList<ImageView>();
	//dot容器
	private LinearLayout dotContain;
	//图片引导页
	private ViewPager pager;
	//pager当前移动的dot
	private ImageView curDot;
	//移动dot因为dot移动的距离
	private int offset;
	//跳过引导页
	private ImageView close;
	//记录当前的图片位置
	private int curPos = 0;
	//两个dot的屏幕距离
	private final int MARGIN = 10; 
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_viewpage);
		context = this;
		initView();
		initDot();
	}
		
		@Override
	protected void onResume() {
			super.onResume();
			init();
			MobclickAgent.onResume(this);
			ActivityUtil.onResume(this);
	}
		
		@Override
		protected void onPause() {
			super.onPause();
			ActivityUtil.onPause(this);
			MobclickAgent.onPause(this);
		}
		
		/**
		 * @Title: buildImageView
		 * @Description: 生成一个图片引导视图 
		 * @param  @return
		 * @return  ImageView
		 */
		private ImageView buildImageView() {
			ImageView iv = new ImageView(this);
			ViewGroup.LayoutParams params = 
					new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
			iv.setLayoutParams(params);
			// CENTER draws the bitmap at its own size without scaling; instantiateItem supplies a
			// bitmap built from the screen width and height.
			iv.setScaleType(ImageView.ScaleType.CENTER);
			return iv;
		}
		/**
		 * @Title: init
		 * @Description: 初始化
		 * @param  
		 * @return  void
		 */
		private void init() {
			// Cleared first because init runs on every resume; without it the list, and with it
			// getCount, would grow by ids.length each time.
			guides.clear();
			for (int i = 0; i < ids.length; i++) {
				ImageView iv = buildImageView();
				guides.add(iv);
			}
			curDot.getViewTreeObserver().addOnPreDrawListener(
				new ViewTreeObserver.OnPreDrawListener() {
					
					@Override
					public boolean onPreDraw() {
						// Example: a 20 px wide curDot gives offset 30, so page 1's position is 30
						// px right of page 0's. Returning true lets the draw proceed.
						offset = curDot.getWidth() + MARGIN;
						return true;
					}
				}
			);
			GuidePagerAdapter adapter = new GuidePagerAdapter();
			pager.setAdapter(adapter);
			pager.clearAnimation();
			pager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
				public void onPageSelected(int position) {
					super.onPageSelected(position);
					final int pos = position % ids.length;
					if (position!=ids.length) {
						moveCursorTo(pos);
					}
					// Entering the last page swaps the icon and arms the swipe listener after 500
					// ms; leaving it, judged by the previous curPos, restores the close icon after
					// 100 ms. With two images, selecting 1 sends TO_THE_END, then selecting 0
					// while curPos is 1 sends LEAVE_FROM_END.
					if (pos == ids.length -1) {
						handler.sendEmptyMessageDelayed(TO_THE_END,500);
					} else if (curPos == ids.length -1){
						handler.sendEmptyMessageDelayed(LEAVE_FROM_END,100);
					}
					curPos = pos;
				}
			});
			// The new adapter starts at the first page: show the page left, which curPos, the
			// close icon and the last page's touch listener still stand for.
			pager.setCurrentItem(curPos, false);
		}

		
		
		/**
		 * @Title: initView
		 * @Description: 初始化控件
		 * @param  
		 * @return  void
		 */
		private void initView() {
			dotContain = (LinearLayout) findViewById(R.id.dot_contain);
			pager = (ViewPager) findViewById(R.id.viewPager);
			curDot = (ImageView) findViewById(R.id.cur_dot);
			close = (ImageView) findViewById(R.id.viewpager_close);
			close.setOnClickListener(this);
		}
		/**
		 * @Title: initDot
		 * @Description: 初始化dot点
		 * @param  
		 * @return  boolean
		 */
		private boolean initDot() {
			// Adds one default dot per image, each with weight 1 so the row shares its width;
			// returns whether any dot was added.
			if (ids.length>0) {
				for (int i = 0; i < ids.length; i++) {
					ImageView dotView = new ImageView(this);
					dotView.setImageResource(R.drawable.dot_default);
					LinearLayout.LayoutParams param = 
					           new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
					dotView.setLayoutParams(param);
					dotView.setPadding(0, 0, MARGIN, 0);
					dotContain.addView(dotView);
				}
				return true;
			}
			return false;
		}

		
		/**
		 * @Title: moveCursorTo
		 * @Description: 移动底下标识圆点,在image发生变化的时候
		 * 这里如果要统一所有picture的东西,应该是遍历child,然后进行遍历
		 * @param  @param position
		 * @return  void
		 */
		private void moveCursorTo(final int position) {
			AnimationSet animationSet = new AnimationSet(true);
			// Starts at the old page's x and ends at the new one's, so curPos must still hold the
			// old page here. Example: offset 30, moving from page 1 to page 0 animates from 30 to
			// 0 px; fillAfter keeps the dot there after the 300 ms.
			TranslateAnimation tAnim = new TranslateAnimation((offset)*curPos,(offset)*position,0,0);
			animationSet.addAnimation(tAnim);
			animationSet.setDuration(300);
			animationSet.setFillAfter(true);
			curDot.setImageResource(R.drawable.dot_choose);
			curDot.startAnimation(animationSet);
		}

		
		
		private static final int TO_THE_END = 0; 
		private static final int LEAVE_FROM_END = 1; 
		private Handler handler = new Handler() {
			public void handleMessage(Message msg) {
				if (msg.what == TO_THE_END) {
					close.setImageResource(R.drawable.guide_open);
					// The listener stays attached after the pager leaves the last page; the curPos
					// check limits it to that page. Returning false for every other event lets the
					// pager go on scrolling.
					pager.setOnTouchListener(new View.OnTouchListener() {
						
						@Override
						public boolean onTouch(View v, MotionEvent event) {
							if (event.getAction() == MotionEvent.ACTION_DOWN)
								x1 = event.getX();
							else if (event.getAction() == MotionEvent.ACTION_UP) {
								x2 = event.getX();
								// 在最后一页继续左滑则结束引导
								if (x1 > x2 && curPos == ids.length -1) {
									finishIntroduction();
									return true;
								}
							}
							return false;
						}
					});
				} else if (msg.what == LEAVE_FROM_END) {
					close.setImageResource(R.drawable.guide_close);
				}
			};
		};
		/**
		 * Touch x at finger down and at finger up, kept between the separate events of the touch
		 * listener.
		 */
		private float x1;
		private float x2;
		
		
		
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.viewpager_close:
			// R.id.open also ends the guide when a view with that id uses this listener.
			case R.id.open:
				finishIntroduction();
				break;
			default:
				break;
			}
			
		}

		/**
		 * @Title: finishIntroduction
		 * @Description: 关闭引导去到主页面
		 * @param  
		 * @return  void
		 */
		private void finishIntroduction() {
			Intent intent = new Intent(context,MainActivity.class);
			// CLEAR_TOP removes any activities above an existing MainActivity in the task; finish
			// then removes this screen.
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			finish();
		}
		
		
		/**
		 * 引导页适配器
		 * @Title:GuidePagerAdapter
		 * @Package com.raldetix.client.android.yiyouhui
		 */
		class GuidePagerAdapter extends PagerAdapter{

			@Override
			public void destroyItem(View container, int position, Object object) {
				// Maps the page back to its cached ImageView and releases its bitmap before
				// removing it; instantiateItem decodes the image again if the page comes back.
				int pos = position % guides.size();
				guides.get(pos).setImageBitmap(null);
				((ViewPager) container).removeView(guides.get(pos));
				System.gc();
			}

			@Override
			public void finishUpdate(View container) {

			}

			@Override
			public int getCount() {
				return guides.size();
			}

			@Override
			public Object instantiateItem(View container, int position) {
				int pos = position % guides.size();
				Display display = ContextUtil.getScreenDisplay(context);
				// Decodes the image anew on each call, sized from the current display; the view
				// itself serves as the page key, matched by identity in isViewFromObject.
				guides.get(pos).setImageBitmap(ImageTransform.resizeImageToFitScreen(context,
						ids[pos], display.getWidth(), display.getHeight()));
				((ViewPager) container).addView(guides.get(pos), 0);
				return guides.get(pos);
			}

			@Override
			public boolean isViewFromObject(View view, Object object) {
				return view == object;
			}

			@Override
			public void restoreState(Parcelable state, ClassLoader loader) {}

			@Override
			public Parcelable saveState() {
				// Returns no state, so the pager has nothing from this adapter to restore.
				return null;
			}

			@Override
			public void startUpdate(View container) {}
			
		}
		
	}
