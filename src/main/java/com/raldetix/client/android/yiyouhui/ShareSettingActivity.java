/*
 * Share-platform settings screen with one Sina item whose selected state mirrors
 * CommonUtil.getSina. Tapping it starts Sina authorization through UMSnsService when not yet
 * authorized, and ThirdAuthListener flips the item when authorization completes. Any other click,
 * namely the title's left button, closes the screen.
 */
package com.raldetix.client.android.yiyouhui;

import android.os.Bundle;
import android.view.View;

import com.raldetix.client.android.yiyouhui.util.ActivityUtil;
import com.raldetix.client.android.yiyouhui.util.CommonUtil;
import com.raldetix.client.android.yiyouhui.view.NewTitleView;
import com.raldetix.client.android.yiyouhui.view.SettingItemCellView;
import com.umeng.analytics.MobclickAgent;
import com.umeng.api.sns.UMSNSException;
import com.umeng.api.sns.UMSnsService;

/**
 * 设置分享平台页面
 * 
 */
public class ShareSettingActivity extends BaseActivity implements View.OnClickListener {

    private SettingItemCellView mSina;

    private NewTitleView mTitle;

    /**
     * Cached value, read again on each click.
     */
    private boolean isSina;

    /**
     * Handed to UMSnsService and told the result of the Sina authorization.
     */
    private ThirdAuthListener listener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_share_setting_layout);

        init();
    }

    private void init() {
        // 授权侦听器
        listener = new ThirdAuthListener();

        mSina = (SettingItemCellView)findViewById(R.id.sina);
        mTitle = (NewTitleView)findViewById(R.id.login_title);

        mSina.setOnClickListener(this);
        mTitle.setLeftOnClick(this);

        isSina = CommonUtil.getSina(this);
        // The item starts in the stored authorization state.
        mSina.setSettingItemSelected(isSina);

    }

    @Override
    public void onClick(View v) {
        // Read again because authorization may have changed since init.
        isSina = CommonUtil.getSina(this);
        switch (v.getId()) {
            case R.id.sina:
                // If Sina is already authorized, the tap does nothing.
                if (!isSina) {
                    UMSnsService.oauthSina(this, listener);
                }
                break;
            default:
                // Any other registered view is the title's left button, which closes the screen.
                ShareSettingActivity.this.finish();
                break;
        }

    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
        ActivityUtil.onPause(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
        ActivityUtil.onResume(this);
    }

    // 三方授权侦听器
    private class ThirdAuthListener implements UMSnsService.OauthCallbackListener {
        @Override
        public void onComplete(Bundle value, UMSnsService.SHARE_TO platform) {
            if (platform == UMSnsService.SHARE_TO.SINA) {
                // Flips the current state rather than setting it, so an unselected item becomes
                // selected.
                mSina.setSettingItemSelected(!mSina.isSettingItemSelected());
            }
        }

        @Override
        public void onError(UMSNSException e, UMSnsService.SHARE_TO platform) {
            // An error only logs, so the item keeps its state.
            e.printStackTrace();
        }
    }
}
