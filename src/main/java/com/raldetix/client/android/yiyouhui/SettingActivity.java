/*
 * Settings screen whose items open other screens, log the user in or out, run an app update check,
 * or share the app by SMS. init binds every item and registers the activity as the single click
 * listener, and onClick dispatches on the view id. The login button label follows
 * CommonUtil.isLogin: onResume refreshes it, and logout sets it directly. Update state is kept in
 * AppUpdater's static flags, which onBackPressed reads to cancel a running update instead of
 * leaving.
 */
package com.raldetix.client.android.yiyouhui;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.raldetix.client.android.yiyouhui.global.HostConfig;
import com.raldetix.client.android.yiyouhui.http.AppUpdater;
import com.raldetix.client.android.yiyouhui.util.ActivityUtil;
import com.raldetix.client.android.yiyouhui.util.CommonUtil;
import com.raldetix.client.android.yiyouhui.util.ContextUtil;
import com.raldetix.client.android.yiyouhui.util.ImageUtil;
import com.raldetix.client.android.yiyouhui.util.PreferenceHelper;
import com.raldetix.client.android.yiyouhui.view.SettingItemCellView;
import com.umeng.analytics.MobclickAgent;

/**
 * 设置页面
 * 
 */
public class SettingActivity extends BaseActivity implements View.OnClickListener {

    private SettingItemCellView mMyFavourite;

    private SettingItemCellView mMyHistory;

    private SettingItemCellView mPushHistory;

    private Button mLoginButton;

    private Button mBackButton;

    private SettingItemCellView mUserInfo;

    private SettingItemCellView mShareSetting;

    private SettingItemCellView mCheckNew;

    private SettingItemCellView mOrder;

    private SettingItemCellView mAbout;

    private SettingItemCellView mShare;

    private SettingItemCellView mAppSuggest;

    /**
     * Waiting layout shown while AppUpdater checks or downloads; AppUpdater receives it so it can
     * update or hide it.
     */
    private LinearLayout mDownloadWatingLayout;

    /**
     * Created on the main thread and handed to AppUpdater along with the layout.
     */
    private Handler mHandler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting_layout);
        moreImageView.setEnabled(false);

        init();

        // 如果是从发现新版本页面发过来的
        if (getIntent().getBooleanExtra("NewVersion", false)) {
            // Starts the same update check as tapping the check item, right after the screen
            // opens.
            mDownloadWatingLayout.setVisibility(View.VISIBLE);
            // 执行下载任务
            AppUpdater.checkNewVersion(this, mHandler, mDownloadWatingLayout, getLayoutInflater());
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Ends the analytics session started in onResume.
        MobclickAgent.onPause(this);
        ActivityUtil.onPause(this);
    }

    /**
     * 初始化函数
     */
    private void init() {
        mMyFavourite = (SettingItemCellView)findViewById(R.id.more_favourite);
        mMyHistory = (SettingItemCellView)findViewById(R.id.more_history);
        mPushHistory = (SettingItemCellView)findViewById(R.id.more_push_history);
        mLoginButton = (Button)findViewById(R.id.setting_login);
        mBackButton = (Button)findViewById(R.id.setting_back);
        mUserInfo = (SettingItemCellView)findViewById(R.id.user_info);
        mShareSetting = (SettingItemCellView)findViewById(R.id.share_setting);
        mOrder = (SettingItemCellView)findViewById(R.id.more_order);
        mCheckNew = (SettingItemCellView)findViewById(R.id.check_new);
        mShare = (SettingItemCellView)findViewById(R.id.setting_share_client);
        mAbout = (SettingItemCellView)findViewById(R.id.about_us);
        mAppSuggest = (SettingItemCellView)findViewById(R.id.app_suggest);
        // The update waiting layout, hidden until an update check starts.
        mDownloadWatingLayout = (LinearLayout)findViewById(R.id.download_layout);

        // All items share this activity as listener; onClick tells them apart by view id.
        mLoginButton.setOnClickListener(this);
        mBackButton.setOnClickListener(this);
        mAbout.setOnClickListener(this);
        mUserInfo.setOnClickListener(this);
        mShareSetting.setOnClickListener(this);
        mShare.setOnClickListener(this);
        mOrder.setOnClickListener(this);
        mCheckNew.setOnClickListener(this);
        mMyFavourite.setOnClickListener(this);
        mMyHistory.setOnClickListener(this);
        mPushHistory.setOnClickListener(this);
        mAppSuggest.setOnClickListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
        ActivityUtil.onResume(this);
        // Refreshed on every resume, so a login done in LoginActivity shows on return.
        if (!CommonUtil.isLogin(this)) {
            mLoginButton.setText(R.string.setting_login);
        } else {
            mLoginButton.setText(R.string.setting_logout);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // 返回按钮
            case R.id.setting_back:
                finish();
                break;
            // 点击我的推送
            case R.id.more_push_history:
                startActivity(new Intent(this, PushHistoryActivity.class));
                break;
            // 点击我的历史
            case R.id.more_history:
                startActivity(new Intent(this, HistoryResultMainActivity.class));
                break;
            // 点击我的收藏
            case R.id.more_favourite:
                startActivity(new Intent(this, FavoriteInClientActivity.class));
                break;
            // 点击个人资料
            case R.id.user_info:
                // Opens the login screen while logged out, and the profile screen when logged in.
                if (!CommonUtil.isLogin(this)) {
                    startActivity(new Intent(this, LoginActivity.class));
                } else {
                    startActivity(new Intent(this, PersonalActivity.class));
                }
                break;
            // 点击分享设置
            case R.id.share_setting:
                startActivity(new Intent(this, ShareSettingActivity.class));
                break;
                // 点击建议与反馈
            case R.id.app_suggest:
                startActivity(new Intent(this, AppSuggestActivity.class));
                break;
            // 检查新版本
            case R.id.check_new:
                // Shows the waiting layout first, so onBackPressed can hide it while AppUpdater
                // works.
                mDownloadWatingLayout.setVisibility(View.VISIBLE);
                AppUpdater.checkNewVersion(SettingActivity.this, mHandler, mDownloadWatingLayout,
                        getLayoutInflater());
                break;
            // 点击推荐给朋友
            case R.id.setting_share_client:
                // 发送短信分享给朋友
                sendMessage(getString(R.string.send_message_content));
                break;
            // 点击关于我们按钮
            case R.id.about_us:
                // The About page is opened in the app's web screen.
                ShowADWebActivity.loadWeb(this, HostConfig.ABOUT);
                break;
            // 点击登录/注销按钮
            case R.id.setting_login:
                // 如果没有已登录，就跳转到登录页面
                if (!CommonUtil.isLogin(this)) {
                    startActivity(new Intent(this, LoginActivity.class));
                } else { // 如果已经登录，就清楚用户数据
                    // Clears the stored user data, then stores the device UUID as the "guid"
                    // preference.
                    PreferenceHelper.clearUserInfo(this);
                    PreferenceHelper.setString(this, "guid", ContextUtil.getDeviceUuid(this));
                    
                    // Logout also removes the cached avatar file and the analytics user.
                    ImageUtil.clearAvtarFile(getBaseContext());
                    
                    // 注销时，清除当前的用户信息
                    CommonUtil.clearUM(getBaseContext());
                    Toast.makeText(this, getString(R.string.logout_message), Toast.LENGTH_SHORT)
                            .show();
                    // Set here because onResume does not run again while the screen stays open.
                    mLoginButton.setText(R.string.setting_login);
                }
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // While an update is unfinished, back hides the waiting layout and sets the cancel flag,
        // and the screen stays open on that press.
        if (!AppUpdater.sIsUpdataFinish) {
            mDownloadWatingLayout.setVisibility(View.GONE);
            AppUpdater.sIsUpdataCancel = true;
        } else {
            finish();
        }
    }

    // 调用短信app，发送短信
    public void sendMessage(String content) {
        // Uses the SMS/MMS type with an sms_body extra. If no app handles this intent, nothing
        // opens.
        Intent smsIntent = new Intent("android.intent.action.VIEW");
        // Pre-fills the message text; the user still picks the recipients.
        smsIntent.putExtra("sms_body", content);
        smsIntent.setType("vnd.android-dir/mms-sms");
        try {
            // A missing SMS app only logs the exception.
            startActivity(smsIntent);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }
}
