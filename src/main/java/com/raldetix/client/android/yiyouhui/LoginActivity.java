/*
 * Signs the user in, either with a username and password sent to the app's server, or through Sina
 * authorization from UMSnsService followed by a third-party login request. Both paths show a
 * progress dialog, do their network work on a new thread and report one of three codes to
 * LoginHandler. LoginHandler runs on the main thread and dismisses the dialog. It then syncs
 * history and closes, clears stored user info and shows an error, or reports an avatar failure and
 * closes. Registration is opened for a result, and RESULT_OK from it closes this screen too.
 */
package com.raldetix.client.android.yiyouhui;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.raldetix.client.android.yiyouhui.control.UserInfoOperate;
import com.raldetix.client.android.yiyouhui.global.HostConfig;
import com.raldetix.client.android.yiyouhui.http.HttpGetUtil;
import com.raldetix.client.android.yiyouhui.util.ActivityUtil;
import com.raldetix.client.android.yiyouhui.util.ContextUtil;
import com.raldetix.client.android.yiyouhui.util.HistoryUtil;
import com.raldetix.client.android.yiyouhui.util.PreferenceHelper;
import com.raldetix.client.android.yiyouhui.util.RequestUrl;
import com.raldetix.client.android.yiyouhui.view.InputItemView;
import com.raldetix.client.android.yiyouhui.view.NewTitleView;
import com.raldetix.client.android.yiyouhui.view.SettingItemCellView;
import com.umeng.analytics.MobclickAgent;
import com.umeng.api.sns.UMSNSException;
import com.umeng.api.sns.UMSnsService;

import java.io.FileNotFoundException;

import org.json.JSONObject;

public class LoginActivity extends BaseActivity implements View.OnClickListener{

	private InputItemView mUserName;
	private InputItemView mPassword;
	private SettingItemCellView mSinaAuth;
	private Button mRegisterButton;
	private Button mLoginButton;
	private NewTitleView mLoginTitle;
	
	private ProgressDialog mProgressDialog;
	/**
	 * Created in init on the main thread, so the messages the worker threads send are handled
	 * there, where the dialog and toasts may be touched.
	 */
	private LoginHandler mLoginHandler;
	
	private static final String TAG = "NewLoginActivity";
	
	private static final int SUCCESS = 0;
	private static final int FAILED = 1;
	private static final int AVTAR_DOWNLOAD_FAILED = 2;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login_layout);
		init();
	}
	
	private void init(){
		mProgressDialog = new ProgressDialog(this);
		mProgressDialog.setMessage(getString(R.string.login_progress));
		mLoginHandler = new LoginHandler();
		mRegisterButton = (Button)findViewById(R.id.register);
		mLoginButton = (Button)findViewById(R.id.login);
		mUserName = (InputItemView)findViewById(R.id.login_username);
		mPassword = (InputItemView)findViewById(R.id.login_password);
		mSinaAuth = (SettingItemCellView)findViewById(R.id.sina_auth);
		mLoginTitle = (NewTitleView)findViewById(R.id.login_title);
		mRegisterButton.setOnClickListener(this);
		mLoginButton.setOnClickListener(this);
		mSinaAuth.setOnClickListener(this);
		mLoginTitle.setLeftOnClick(this);
		mPassword.setEditTextTransition();
	}
	
	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.register:
			Intent i = new Intent(LoginActivity.this, RegisterActivity.class);
			startActivityForResult(i, 0);
			break;
		case R.id.login:
			final String username = mUserName.getText();
			final String password = mPassword.getText();
			// Accepts passwords of 4 to 20 characters and usernames of 1 to 30; for example, the
			// password "abc" (length 3) is rejected here without any request.
			if((password.length() < 4) || (password.length() > 20) || 
					(username.length() == 0) || (username.length() > 30)){
				Toast.makeText(this, getString(R.string.username_pwd_err), Toast.LENGTH_SHORT).show();
			}else{
				if(ContextUtil.isConnected(this)){
					mProgressDialog.show();
					new Thread(new Runnable(){
						@Override
						public void run() {
							try{
								String url = RequestUrl.getRaldetixLoginRequestUrl(username, password);
								JSONObject jsonObject = HttpGetUtil.getResponseJSON(url);
								Log.d(TAG, "jsonobject:"+jsonObject.toString());
								if(jsonObject != null){
									String ec = jsonObject.getString("ec");
									// Success is an "ec" of 0; a value that is not a number makes
									// Integer.valueOf throw, and the catch below turns that into
									// FAILED.
									if(Integer.valueOf(ec) == 0){
										UserInfoOperate.saveUserInfo(jsonObject,LoginActivity.this);
										mLoginHandler.sendEmptyMessage(SUCCESS);
									}else{
										Message msg = new Message();
										msg.what = FAILED;
										Bundle data = new Bundle();
										// The server's "es" text travels in the message bundle and
										// is shown in place of the generic failure string.
										data.putString("errorMsg", jsonObject.getString("es"));
										msg.setData(data);
										mLoginHandler.sendMessage(msg);
									}
								}
								
							}catch(Exception e){
								// A FileNotFoundException from any step is reported as
								// AVTAR_DOWNLOAD_FAILED, which, unlike FAILED, does not clear
								// stored user info and does close the screen.
								if(e instanceof FileNotFoundException){
									mLoginHandler.sendEmptyMessage(AVTAR_DOWNLOAD_FAILED);
								}else{
									mLoginHandler.sendEmptyMessage(FAILED);
									e.printStackTrace();
								}
								
							}	
						}
					}).start();
				}else{
					Toast.makeText(this, getString(R.string.network_unreachable), Toast.LENGTH_SHORT).show();
				}
			}
			break;
		case R.id.sina_auth:
			UMSnsService.oauthSina(this, listener);
			break;
		default:
			// Clicks without a matching id, such as the title's left button registered in init,
			// close the screen with RESULT_OK, the same as Back.
			setResult(RESULT_OK);
			finish();
			break;
		}
	}
	
	@Override
	public void onBackPressed() {
		setResult(RESULT_OK);
		finish();
	}
	
	/**
	 * Callback for UMSnsService.oauthSina; the dialog and thread start only in onComplete, and
	 * onError only prints, so no dialog is left showing on error.
	 */
	UMSnsService.OauthCallbackListener listener = new UMSnsService.OauthCallbackListener() {

		@Override
		public void onComplete(Bundle bundle, UMSnsService.SHARE_TO platform) {
			mProgressDialog.show();
			final UMSnsService.SHARE_TO which = platform;
			new Thread(new Runnable(){

				@Override
				public void run() {
					try {
						JSONObject jsonToken = UMSnsService.getAccessToken(LoginActivity.this,
								which);
						String thirdToken = jsonToken.getString("key");
						String nickName = UMSnsService.getUserNickname(LoginActivity.this, which);
						// The token's "key" and the nickname are written to preferences before the
						// URL is built, and the URL builder is given only the activity.
						PreferenceHelper.setString(LoginActivity.this, "third_token", thirdToken);
						PreferenceHelper.setString(LoginActivity.this, "username", nickName);
						String url = RequestUrl.getThirdLoginRequestUrl(LoginActivity.this);
						JSONObject json = HttpGetUtil.getResponseJSON(url);
						// optInt returns 0 when "ec" is missing, so a response without that field
						// is also taken as success.
						if (json != null && json.optInt("ec") == 0) {
							UserInfoOperate.saveUserInfo(json, LoginActivity.this);
							mLoginHandler.sendEmptyMessage(SUCCESS);
						} else {
							mLoginHandler.sendEmptyMessage(FAILED);
						}
					} catch (Exception e) {
						if(e instanceof FileNotFoundException){
							mLoginHandler.sendEmptyMessage(AVTAR_DOWNLOAD_FAILED);
						}else{
							mLoginHandler.sendEmptyMessage(FAILED);
							e.printStackTrace();
						}
					}
				}
				
			}).start();
			
		}

		@Override
		public void onError(UMSNSException exception, UMSnsService.SHARE_TO arg1) {
			exception.printStackTrace();
		}
		
	};
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		// Any child returning RESULT_OK closes this screen; RegisterActivity is the only one
		// started for a result here.
		if(resultCode == RESULT_OK){
			finish();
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
	
	class LoginHandler extends Handler{
		@Override
		public void handleMessage(Message msg) {
			switch(msg.what){
			case SUCCESS:
				mProgressDialog.dismiss();
				// The sync address is filled with the long stored under the GUID as key ("0" when
				// none is stored) and then the GUID itself.
				String guid = PreferenceHelper.getGUID(LoginActivity.this);
				HistoryUtil.syncHistoryCloud(LoginActivity.this,
						String.format(HostConfig.HOST_WAITER[0] + HostConfig.HISTORY_SYNC_HOST,
								String.valueOf(PreferenceHelper.getLong(getBaseContext(), guid, 0L)), guid));
				Toast.makeText(LoginActivity.this, getString(R.string.login_success), Toast.LENGTH_SHORT).show();
				finish();
				break;
			case FAILED:
				mProgressDialog.dismiss();
				// Called for failures from both login paths, including after the Sina path has
				// already written third_token and username.
				PreferenceHelper.clearUserInfo(LoginActivity.this);
				// getData() gives an empty bundle when none was attached, as for the FAILED sent
				// from the catch blocks, so errorMsg is null and the generic login_failed text is
				// shown.
				String errorMsg = msg.getData().getString("errorMsg");
				if(errorMsg != null && !errorMsg.isEmpty()){
					Toast.makeText(LoginActivity.this, errorMsg, Toast.LENGTH_SHORT).show();
				}else{
					Toast.makeText(LoginActivity.this, getString(R.string.login_failed), Toast.LENGTH_SHORT).show();
				}
				break;
			case AVTAR_DOWNLOAD_FAILED:
				mProgressDialog.dismiss();
				Toast.makeText(LoginActivity.this, getString(R.string.avtar_download_failed), Toast.LENGTH_SHORT).show();
				finish();
				break;
			}
		}
		
	}
}
