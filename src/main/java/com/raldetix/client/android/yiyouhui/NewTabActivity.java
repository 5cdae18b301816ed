/*
 * Hosts the app's five bottom tabs, each running the activity chosen by getContentByType under an
 * indicator from getIndicatorByType. The TabHost and TabWidget sit in static fields so other
 * classes can reach them through getTabHost. Each tab change stores the tab as the last one
 * through PreferenceHelper, except takepic, which launches MainActivity instead of showing a page.
 * The hot and nearby tabs reload their static WebViews' start URLs when tapped while already
 * showing.
 */
package com.raldetix.client.android.yiyouhui;

import android.app.TabActivity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.Toast;

import com.raldetix.client.android.http.HostConfig;
import com.raldetix.client.android.yiyouhui.util.CommonUtil;
import com.raldetix.client.android.yiyouhui.util.ContextUtil;
import com.raldetix.client.android.yiyouhui.util.DynamicUrlItems;
import com.raldetix.client.android.yiyouhui.util.PreferenceHelper;
import com.raldetix.client.android.yiyouhui.hpns.HpnsMessageList;

public class NewTabActivity extends TabActivity {
	private static TabHost mTabHost;
	private static TabWidget mTabWidget;

	public static final String TAB_CHANGE_KEY = "TAB_CHANGE_KEY";
	/**
	 * Tab indices; they must match the order of the addTab calls in initTab, because
	 * setCurrentTab, getChildAt and getChildTabViewAt all work by position.
	 */
	private static final int REMEN = 0;
	private static final int ZHOUBIAN = 1;
	private static final int TAKEPIC = 2;
	private static final int ACTIVITY = 3;
	private static final int MORE = 4;

	public static String preTab;
	private TabHost.OnTabChangeListener mTabChangeListener = new TabHost.OnTabChangeListener() {

		@Override
		public void onTabChanged(String tabId) {
			// takepic is never stored, so the stored value still names the tab shown before it
			// when it is restored below.
			if (!tabId.equals("takepic")) {
				PreferenceHelper.setLastTab(getBaseContext(), tabId);
			}

			if (tabId.equals("takepic")) { // 点击拍照按钮时
				Intent intent = new Intent(NewTabActivity.this,
						MainActivity.class);
				startActivity(intent);
				// Finishes this tab activity after starting MainActivity, then switches back to
				// the stored tab so the camera tab is not left selected.
				NewTabActivity.this.finish();
				mTabHost.setCurrentTabByTag(PreferenceHelper
						.getLastTab(getBaseContext()));
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.new_tab_layout);

		initTab();

		HostConfig.getUsefulHost(this);

		mTabHost.setOnTabChangedListener(mTabChangeListener);
		mTabWidget.getChildAt(REMEN).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// A tap on the hot tab while it is current reloads its start URL, but only once
				// its static WebView exists and has loaded a page; otherwise the tap just selects
				// the tab.
				if (mTabHost.getCurrentTab() == REMEN
						&& RemenActivity.mWebView != null
						&& RemenActivity.mWebView.getUrl() != null) {
					RemenActivity.mWebView.loadUrl(DynamicUrlItems
							.getRemenURL(NewTabActivity.this));
				}

				mTabHost.setCurrentTab(REMEN);
			}
		});
		mTabWidget.getChildAt(ZHOUBIAN).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (mTabHost.getCurrentTab() == ZHOUBIAN
						&& ZhoubianActivity.mWebView != null
						&& ZhoubianActivity.mWebView.getUrl() != null) {
					ZhoubianActivity.mWebView.loadUrl(DynamicUrlItems
							.getZhoubianURL(NewTabActivity.this));
				}

				mTabHost.setCurrentTab(ZHOUBIAN);
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (!ContextUtil.isConnected(this)) {
			Toast.makeText(this, R.string.no_connection, Toast.LENGTH_SHORT)
					.show();
		}

		// The activity tab's background is set again on every resume so its message marker follows
		// CommonUtil.isHasMessage.
		if (CommonUtil.isHasMessage(this)) {
			mTabHost.getTabWidget()
					.getChildTabViewAt(ACTIVITY)
					.setBackgroundResource(
							R.drawable.tab_activity_has_msg_selector);
		} else {
			mTabHost.getTabWidget().getChildTabViewAt(ACTIVITY)
					.setBackgroundResource(R.drawable.tab_activity_selector);
		}
	}

	private void initTab() {
		mTabHost = getTabHost();

		mTabHost.addTab(mTabHost.newTabSpec("remen")
				.setIndicator(getIndicatorByType(REMEN))
				.setContent(getContentByType(REMEN)));
		mTabHost.addTab(mTabHost.newTabSpec("zhoubian")
				.setIndicator(getIndicatorByType(ZHOUBIAN))
				.setContent(getContentByType(ZHOUBIAN)));
		mTabHost.addTab(mTabHost.newTabSpec("takepic")
				.setIndicator(getIndicatorByType(TAKEPIC))
				.setContent(getContentByType(TAKEPIC)));
		mTabHost.addTab(mTabHost.newTabSpec("activity")
				.setIndicator(getIndicatorByType(ACTIVITY))
				.setContent(getContentByType(ACTIVITY)));
		mTabHost.addTab(mTabHost.newTabSpec("more")
				.setIndicator(getIndicatorByType(MORE))
				.setContent(getContentByType(MORE)));

		// tab_chooser picks the first tab by index, defaulting to 0, the hot tab; onNewIntent
		// applies the same extra when the activity is reused.
		int currentTab = getIntent().getIntExtra("tab_chooser", 0);
		mTabHost.setCurrentTab(currentTab);

		// 按屏幕宽度计算标签栏高度
		mTabWidget = getTabWidget();
		ViewGroup.LayoutParams layoutpara = mTabWidget.getLayoutParams();
		// Height is width / 96 / 5 * 90; a display 480 pixels wide gives 480 / 96 = 5, / 5 = 1, *
		// 90 = 90 pixels, cut to an int.
		layoutpara.height = (int) (getWindowManager().getDefaultDisplay()
				.getWidth() * 1.0 / 96 / 5 * 90);
		mTabWidget.setLayoutParams(layoutpara);
	}

	private View getIndicatorByType(int type) {
		// Each call inflates a new indicator view; an unknown type returns it with no background
		// set.
		View v = LayoutInflater.from(this).inflate(
				R.layout.tab_indicator_layout, null);
		switch (type) {
		case REMEN:
			v.setBackgroundResource(R.drawable.tab_remen_selector);
			break;
		case ZHOUBIAN:
			v.setBackgroundResource(R.drawable.tab_zhoubian_selector);
			break;
		case TAKEPIC:
			v.setBackgroundResource(R.drawable.tab_takepic_selector);
			break;
		case ACTIVITY:
			v.setBackgroundResource(R.drawable.tab_activity_selector);
			break;
		case MORE:
			v.setBackgroundResource(R.drawable.tab_more_selector);
			break;
		}
		return v;
	}

	private Intent getContentByType(int type) {
		Intent intent = new Intent();

		switch (type) {

		case REMEN:
			intent.setClass(this, RemenActivity.class);
			break;
		case ZHOUBIAN:
			intent.setClass(this, ZhoubianActivity.class);
			break;
		case TAKEPIC:
			intent.setClass(this, TmpActivity.class);
			break;
		case ACTIVITY:
			intent.setClass(this, HpnsMessageList.class);
			break;
		case MORE:
			intent.setClass(this, NewSettingActivity.class);
			break;
		default:
			break;
		}
		return intent;
	}

	/**
	 * The context argument is ignored; this returns the static host set by the latest onCreate, or
	 * null before any.
	 */
	public static TabHost getTabHost(Context context) {
		return mTabHost;

	}

	@Override
	public void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		int currentTab = intent.getIntExtra("tab_chooser", 0);
		mTabHost.setCurrentTab(currentTab);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Resets the stored last tab to the hot tab whenever this activity is destroyed, including
		// when the takepic tab finishes it.
		PreferenceHelper.setLastTab(getBaseContext(), "remen");
	}
}
