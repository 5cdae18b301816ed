/*
 * Lets the user link Sina, Tencent and RenRen accounts through UMSnsService OAuth, and shows each
 * link as a selected setting cell. init and every click read the stored link flags from CommonUtil
 * again; a click on an unlinked platform starts its OAuth flow, and the shared ThirdAuthListener
 * updates the matching cell when that flow completes.
 */
package com.raldetix.client.android.yiyouhui;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import com.raldetix.client.android.yiyouhui.util.CommonUtil;
import com.raldetix.client.android.yiyouhui.view.NewTitleView;
import com.raldetix.client.android.yiyouhui.view.SettingItemCellView;
import com.umeng.analytics.MobclickAgent;
import com.umeng.api.sns.UMSNSException;
import com.umeng.api.sns.UMSnsService;

public class NewShareSettingActivity extends Activity implements
		View.OnClickListener {

	private final String TAG = "NewShareSettingActivity";
	private SettingItemCellView mSina;
	private SettingItemCellView mTencent;
	private SettingItemCellView mRenRen;
	private NewTitleView mTitle;
	private boolean isSina;
	private boolean isTencent;
	private boolean isRenRen;

	private ThirdAuthListener listener;
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.new_share_setting_layout);
		init();
	}
	
	private void init(){
		listener = new ThirdAuthListener();
		mSina = (SettingItemCellView)findViewById(R.id.sina);
		mTencent = (SettingItemCellView)findViewById(R.id.tencent);
		mRenRen = (SettingItemCellView)findViewById(R.id.renren);
		mTitle = (NewTitleView)findViewById(R.id.login_title);
		mSina.setOnClickListener(this);
		mTencent.setOnClickListener(this);
		mRenRen.setOnClickListener(this);
		mTitle.setLeftOnClick(this);
		isSina = CommonUtil.getSina(this);
		isTencent = CommonUtil.getTencent(this);
		isRenRen = CommonUtil.getRenRen(this);
		mSina.setSettingItemSelected(isSina);
		mTencent.setSettingItemSelected(isTencent);
		mRenRen.setSettingItemSelected(isRenRen);
	}

	@Override
	public void onClick(View v) {
		// Flags are read again on each click instead of being taken from init, since a flow
		// finished in between may have changed them; a click on a platform that is already linked
		// does nothing.
		isSina = CommonUtil.getSina(this);
		isTencent = CommonUtil.getTencent(this);
		isRenRen = CommonUtil.getRenRen(this);
		switch(v.getId()){
		case R.id.sina:
			if (!isSina) {
				UMSnsService.oauthSina(this, listener);
			}
			break;
		case R.id.tencent:
			if (!isTencent) {
				UMSnsService.oauthTenc(this, listener);
			}
			break;
		case R.id.renren:
			if (!isRenRen) {
				UMSnsService.oauthRenr(this, listener);
			}
			break;
		// Any other clicked view, here the title's left button, closes the screen.
		default:
			finish();
		}
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}
	
	/**
	 * One instance serves all three platforms and picks the cell from the platform argument.
	 */
	private class ThirdAuthListener implements UMSnsService.OauthCallbackListener {
		@Override
		public void onComplete(Bundle value, UMSnsService.SHARE_TO platform) {
			if (platform == UMSnsService.SHARE_TO.SINA) {
				// Inverts the cell's current state instead of setting it; because OAuth starts
				// only for unlinked platforms, a cell that showed unlinked turns selected.
				mSina.setSettingItemSelected(mSina.isSettingItemSelected()?false:true);
			} else if (platform == UMSnsService.SHARE_TO.TENC) {
				mTencent.setSettingItemSelected(mTencent.isSettingItemSelected()?false:true);
				Log.d(TAG, "selected:"+mTencent.isSettingItemSelected());
			} else if (platform == UMSnsService.SHARE_TO.RENR) {
				mRenRen.setSettingItemSelected(mRenRen.isSettingItemSelected()?false:true);
			}
		}

		@Override
		public void onError(UMSNSException error, UMSnsService.SHARE_TO platform) {
			// Errors only print a stack trace; the cell keeps its state and the user sees nothing.
			error.printStackTrace();
		}
	}

}
