/*
 * Builds the settings ("more") tab screen: init binds every setting cell and both buttons to this
 * one click handler, and onClick routes each view id to another screen, to an update check or to a
 * logout. Login state from CommonUtil is read again on each resume and click, so the button label
 * and the login-gated entries follow the current session. Update checks share mHandler and the
 * waiting layout with AppUpdater, and onBackPressed reads AppUpdater's static flags to cancel an
 * unfinished update instead of leaving.
 */
package com.raldetix.client.android.yiyouhui;

import android.app.ActivityGroup;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.raldetix.client.android.yiyouhui.global.HostConfig;
import com.raldetix.client.android.yiyouhui.http.AppUpdater;
import com.raldetix.client.android.yiyouhui.util.CommonUtil;
import com.raldetix.client.android.yiyouhui.util.ImageUtil;
import com.raldetix.client.android.yiyouhui.util.PreferenceHelper;
import com.raldetix.client.android.yiyouhui.view.SettingItemCellView;
import com.umeng.analytics.MobclickAgent;

public class NewSettingActivity extends ActivityGroup implements View.OnClickListener {

	// 最爱
	private SettingItemCellView mMyFavourite;
	// 浏览历史
	private SettingItemCellView mMyHistory;
	// 消息列表
	private SettingItemCellView mPushHistory;
	// 登录/注销按钮
	private Button mLoginButton;
	// 返回
	private Button mBackButton;
	// 用户信息
	private SettingItemCellView mUserInfo;
	// 分享
	private SettingItemCellView mShareSetting;
	// 意见反馈
	private SettingItemCellView mFeedBack;
	// 检查更新
	private SettingItemCellView mCheckNew;
	// 关于一拍
	private SettingItemCellView mAbout;
	// 应用推荐
	private SettingItemCellView mAppSuggest;

	/**
	 * Created on the main thread when the activity is constructed, and passed to
	 * AppUpdater.checkNewVersion by both the automatic and the manual check.
	 */
	private Handler mHandler = new Handler();

	/**
	 * Waiting panel made visible before each update check and hidden by onBackPressed while the
	 * update is unfinished.
	 */
	private LinearLayout mDownloadWatingLayout;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.new_setting_layout);
		init();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// Records this tab as the previous one, in a static field on NewTabActivity, each time the
		// screen leaves the foreground.
		NewTabActivity.preTab = "more";
		MobclickAgent.onPause(this);
	}

	/**
	 * Must run after setContentView, because every lookup here searches the inflated settings
	 * layout; the whole activity is the listener, so onClick tells the views apart only by id.
	 */
	private void init() {
		mMyFavourite = (SettingItemCellView) findViewById(R.id.more_favourite);
		mMyHistory = (SettingItemCellView) findViewById(R.id.more_history);
		mPushHistory = (SettingItemCellView) findViewById(R.id.more_push_history);

		mLoginButton = (Button) findViewById(R.id.setting_login);
		mBackButton = (Button) findViewById(R.id.setting_back);

		mUserInfo = (SettingItemCellView) findViewById(R.id.user_info);
		mShareSetting = (SettingItemCellView) findViewById(R.id.share_setting);
		mFeedBack = (SettingItemCellView) findViewById(R.id.feed_back);
		mCheckNew = (SettingItemCellView) findViewById(R.id.check_new);
		mAbout = (SettingItemCellView) findViewById(R.id.about_us);
		mAppSuggest = (SettingItemCellView) findViewById(R.id.app_suggest);

		mDownloadWatingLayout = (LinearLayout) findViewById(R.id.download_layout);

		mLoginButton.setOnClickListener(this);
		mBackButton.setOnClickListener(this);
		mAbout.setOnClickListener(this);
		mUserInfo.setOnClickListener(this);
		mShareSetting.setOnClickListener(this);
		mFeedBack.setOnClickListener(this);
		mCheckNew.setOnClickListener(this);
		mMyFavourite.setOnClickListener(this);
		mMyHistory.setOnClickListener(this);
		mPushHistory.setOnClickListener(this);
		mAppSuggest.setOnClickListener(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Checked on every resume, so the label is right after coming back from the login screen.
		if (!CommonUtil.isLogin(this))
			mLoginButton.setText(R.string.setting_login);
		else
			mLoginButton.setText(R.string.setting_logout);

		Intent intent = getIntent();
		boolean newVersion = intent.getBooleanExtra("NewVersion", false);

		// The automatic check runs only when the launching intent carries NewVersion=true and the
		// stored check flag is set; the flag is cleared before the call, so later resumes of the
		// same intent skip the check while the flag stays false.
		if (newVersion && PreferenceHelper.isCheckNew(this)) {
			mDownloadWatingLayout.setVisibility(View.VISIBLE);
			PreferenceHelper.setCheckNew(this, false);
			AppUpdater.checkNewVersion(NewSettingActivity.this, mHandler,
					mDownloadWatingLayout, getLayoutInflater());
		}
		MobclickAgent.onResume(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.setting_back:
			finish();
			break;
		case R.id.more_push_history:
			Intent pushIntent = new Intent(NewSettingActivity.this,
					NewPushHistoryActivity.class);
			startActivity(pushIntent);
			break;
		case R.id.more_favourite:
			if (CommonUtil.isLogin(this)) {
				Intent favoriteIntent = new Intent(NewSettingActivity.this,
						NewFavoriteActivity.class);
				startActivity(favoriteIntent);

			} else {
				Intent loginIntent = new Intent(NewSettingActivity.this,
						NewLoginActivity.class);
				startActivity(loginIntent);
			}
			break;
		case R.id.more_history:
			Intent intent = new Intent(NewSettingActivity.this, HistoryGroupActivity.class);
			startActivity(intent);
			break;
		case R.id.user_info:
			if (!CommonUtil.isLogin(this)) {
				Intent i = new Intent(NewSettingActivity.this,
						NewLoginActivity.class);
				startActivity(i);

			} else {
				Intent i = new Intent(NewSettingActivity.this,
						NewPersonalActivity.class);
				startActivity(i);
			}
			break;
		case R.id.share_setting:
			Intent settingIntent = new Intent(NewSettingActivity.this,
					NewShareSettingActivity.class);
			startActivity(settingIntent);
			break;
		case R.id.app_suggest:
			Intent appSuggestintent = new Intent(NewSettingActivity.this,
					AppSuggestActivity.class);
			startActivity(appSuggestintent);
			break;
		case R.id.feed_back:
			// Gated on login like the favourite and user info entries; a logged-in user gets
			// AppSuggestActivity, the same screen as the app_suggest cell.
			if (!CommonUtil.isLogin(this)) {
				Intent i = new Intent(NewSettingActivity.this,
						NewLoginActivity.class);
				startActivity(i);
			} else {
				Intent i = new Intent(NewSettingActivity.this,
						AppSuggestActivity.class);
				startActivity(i);
			}
			break;
		case R.id.check_new:

			// The manual check ignores the NewVersion extra and the stored flag, and leaves the
			// flag unchanged.
			mDownloadWatingLayout.setVisibility(View.VISIBLE);
			AppUpdater.checkNewVersion(NewSettingActivity.this, mHandler,
					mDownloadWatingLayout, getLayoutInflater());
			break;
		case R.id.about_us:
			ShowADWebActivity.loadWeb(this, HostConfig.ABOUT);
			break;
		case R.id.setting_login:
			if (!CommonUtil.isLogin(this)) {
				Intent i = new Intent(NewSettingActivity.this,
						NewLoginActivity.class);
				this.startActivity(i);
			} else {
				// Logout clears the stored user info, the avatar file and the CommonUtil UM data,
				// then sets the label here because onResume does not run while the screen stays in
				// front.
				PreferenceHelper.clearUserInfo(this);
				ImageUtil.clearAvtarFile(this);
				CommonUtil.clearUM(this);
				Toast.makeText(this, getString(R.string.logout_message),
						Toast.LENGTH_SHORT).show();
				mLoginButton.setText(R.string.setting_login);
			}
			break;
		}
	}

	@Override
	public void onBackPressed() {
		// While an update is unfinished, Back hides the waiting panel and sets AppUpdater's static
		// cancel flag instead of closing; once it reports finished, Back closes the screen.
		if (!AppUpdater.sIsUpdataFinish) {
			mDownloadWatingLayout.setVisibility(View.GONE);
			AppUpdater.sIsUpdataCancel = true;
		} else
			finish();
	}
}
