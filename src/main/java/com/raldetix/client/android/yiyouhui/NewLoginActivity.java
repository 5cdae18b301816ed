/*
 * Login screen that checks the entered username and password and runs the login request on a
 * background thread. The thread reports its result to LoginHandler on the main thread. The Sina
 * and Tencent buttons start OAuth through UMSnsService. When OAuth completes, the third-party
 * token is exchanged with the server for a guid and access token, the profile fields are saved,
 * and the avatar is downloaded to the SD card. LoginHandler ends every attempt: on success it
 * syncs history and closes the screen, on failure it clears the stored user info, and if the
 * avatar download fails it closes the screen with a warning. A RESULT_OK from the register screen
 * also closes this screen.
 */
package com.raldetix.client.android.yiyouhui;

import android.app.Activity;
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
import com.raldetix.client.android.yiyouhui.util.ContextUtil;
import com.raldetix.client.android.yiyouhui.util.FileUtil;
import com.raldetix.client.android.yiyouhui.util.HistoryUtil;
import com.raldetix.client.android.yiyouhui.http.HttpGetUtil;
import com.raldetix.client.android.yiyouhui.util.ImageUtil;
import com.raldetix.client.android.yiyouhui.util.PreferenceHelper;
import com.raldetix.client.android.yiyouhui.util.RequestUrl;
import com.raldetix.client.android.yiyouhui.view.InputItemView;
import com.raldetix.client.android.yiyouhui.view.NewTitleView;
import com.raldetix.client.android.yiyouhui.view.SettingItemCellView;
import com.umeng.analytics.MobclickAgent;
import com.umeng.api.sns.UMSNSException;
import com.umeng.api.sns.UMSnsService;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;

import org.json.JSONObject;

public class NewLoginActivity extends Activity implements View.OnClickListener {

	private static final String TAG = "NewLoginActivity";
	private Button mRegisterButton;
	private Button mLoginButton;
	private ProgressDialog mProgressDialog;
	private LoginHandler mLoginHandler;
	private InputItemView mUserName;
	private InputItemView mPassword;
	private SettingItemCellView mSinaAuth;
	private SettingItemCellView mTencentAuth;
	private NewTitleView mLoginTitle;

	/**
	 * Message codes that the worker threads send to LoginHandler.
	 */
	private static final int FAILED = 1;
	private static final int SUCCESS = 0;
	private static final int AVTAR_DOWNLOAD_FAILED = 2;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.new_login_layout);
		init();
	}

	private void init() {
		mProgressDialog = new ProgressDialog(this);
		mProgressDialog.setMessage(getString(R.string.login_progress));
		// Created on the main thread during onCreate, so handleMessage runs where the dialog and
		// toasts may be touched.
		mLoginHandler = new LoginHandler();
		mRegisterButton = (Button) findViewById(R.id.register);
		mLoginButton = (Button) findViewById(R.id.login);
		mUserName = (InputItemView) findViewById(R.id.login_username);
		mPassword = (InputItemView) findViewById(R.id.login_password);
		mSinaAuth = (SettingItemCellView) findViewById(R.id.sina_auth);
		mTencentAuth = (SettingItemCellView) findViewById(R.id.tencent_auth);
		mLoginTitle = (NewTitleView) findViewById(R.id.login_title);
		mRegisterButton.setOnClickListener(this);
		mLoginButton.setOnClickListener(this);
		mSinaAuth.setOnClickListener(this);
		mTencentAuth.setOnClickListener(this);
		mLoginTitle.setLeftOnClick(this);
		mPassword.setEditTextTransition();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.register:
			Intent intent = new Intent(this, NewRegisterActivity.class);
			// Request code 0; the result is handled in onActivityResult.
			startActivityForResult(intent, 0);
			break;
		case R.id.login:
			final String username = mUserName.getText();
			final String password = mPassword.getText();
			// Password must be 4 to 20 characters and username 1 to 30. For example, password
			// "abc" (3) is rejected before any network check.
			if (password.length() < 4 || password.length() > 20
					|| username.length() == 0 || username.length() > 30) {
				Toast.makeText(this, getString(R.string.username_pwd_err),
						Toast.LENGTH_SHORT).show();
				break;
			}
			if (!ContextUtil.isConnected(this)) {
				Toast.makeText(this, getString(R.string.network_unreachable),
						Toast.LENGTH_SHORT).show();
				break;
			}
			// The dialog is shown before the thread starts, and every LoginHandler branch
			// dismisses it.
			mProgressDialog.show();
			new Thread(new Runnable() {

				@Override
				public void run() {
					try {
						String url = RequestUrl.getRaldetixLoginRequestUrl(
								username, password);
						JSONObject jsonObject = HttpGetUtil
								.getResponseJSON(url);
						Log.d(TAG, "jsonobject:" + jsonObject.toString());
						if (jsonObject != null) {
							String ec = jsonObject.getString("ec");
							// "ec" arrives as a string. "0" means success and the user info is
							// saved. Any other number sends FAILED with the server's "es" text,
							// and a non-numeric value throws and is caught below as FAILED.
							if (Integer.valueOf(ec) == 0) {
								UserInfoOperate.saveUserInfo(jsonObject,
										NewLoginActivity.this);
								mLoginHandler.sendEmptyMessage(SUCCESS);
							} else {
								Message msg = new Message();
								msg.what = FAILED;
								Bundle bundle = new Bundle();
								bundle.putString("errorMsg",
										jsonObject.getString("es"));
								msg.setData(bundle);
								mLoginHandler.sendMessage(msg);
							}
						}
					} catch (Exception e) {
						// A FileNotFoundException is reported as an avatar failure. Any other
						// error sends FAILED with no message, so the handler shows the generic
						// login-failed text.
						if (e instanceof FileNotFoundException) {
							mLoginHandler.sendEmptyMessage(AVTAR_DOWNLOAD_FAILED);
						} else {
							mLoginHandler.sendEmptyMessage(FAILED);
							e.printStackTrace();
						}
					}
				}
			}).start();
			break;
		case R.id.sina_auth:
			UMSnsService.oauthSina(this, listener);
			break;
		case R.id.tencent_auth:
			UMSnsService.oauthTenc(this, listener);
			break;
		// Any other click, which includes the title's left button, reports RESULT_OK and closes
		// the screen.
		default:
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
	 * Shared by both OAuth buttons; "which" tells the callbacks which service finished.
	 */
	UMSnsService.OauthCallbackListener listener = new UMSnsService.OauthCallbackListener() {

		@Override
		public void onError(UMSNSException arg0, UMSnsService.SHARE_TO arg1) {
			// OAuth errors are only printed; no progress dialog has been shown at this point.
			arg0.printStackTrace();
		}

		@Override
		public void onComplete(Bundle arg0, final UMSnsService.SHARE_TO which) {
			mProgressDialog.show();
			new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						JSONObject json = UMSnsService.getAccessToken(
								NewLoginActivity.this, which);
						String token = json.getString("key");
						String username = UMSnsService.getUserNickname(
								NewLoginActivity.this, which);
						// The token and nickname are stored before the request URL is built, and
						// the URL builder receives only the context.
						PreferenceHelper.setThirdAccessToken(
								NewLoginActivity.this, token);
						PreferenceHelper.setUserName(NewLoginActivity.this,
								username);
						String url = RequestUrl
								.getThirdLoginRequestUrl(NewLoginActivity.this);
						Log.d(TAG, "url:" + url);
						JSONObject jsonObject = HttpGetUtil
								.getResponseJSON(url);
						if (jsonObject != null && jsonObject.optInt("ec") == 0) {
							String guid = jsonObject.getString("guid");
							String access_token = jsonObject
									.getString("access_token");
							PreferenceHelper.setGuid(NewLoginActivity.this,
									guid);
							PreferenceHelper.setAcessToken(
									NewLoginActivity.this, access_token);
							// Each optional profile field is stored only when it is present and
							// not empty, so a field sent as "" never replaces a stored value.
							if (jsonObject.has("description")) {
								String description = jsonObject
										.getString("description");
								if (!description.equals(""))
									PreferenceHelper.setSignature(
											NewLoginActivity.this, description);
							}
							if (jsonObject.has("sex")) {
								String sex = jsonObject.getString("sex");
								if (!sex.equals(""))
									PreferenceHelper.setSex(
											NewLoginActivity.this, sex);
							}
							if (jsonObject.has("email")) {
								String email = jsonObject.getString("email");
								if (!email.equals(""))
									PreferenceHelper.setEmail(
											NewLoginActivity.this, email);
							}
							if (jsonObject.has("url")) {
								String avtarUrl = jsonObject.getString("url");
								// The avatar is fetched only when a URL is given and the SD card
								// is ready; without it, the login still succeeds with no file
								// written.
								if ((!avtarUrl.equals(""))
										&& FileUtil.isSDcardReady()) {
									URL mUrl = new URL(avtarUrl);
									InputStream inputStream = mUrl
											.openStream();
									File avtar = ImageUtil
											.makeAvtarFile(NewLoginActivity.this);
									FileOutputStream outputStream = new FileOutputStream(
											avtar);
									// Copies in 1024-byte chunks until read returns -1. Each write
									// uses only the bytes read, so a last chunk of 300 bytes
									// writes 300, not 1024.
									byte[] bytes = new byte[1024];
									while (true) {
										int readed = inputStream.read(bytes);
										if (readed == -1)
											break;
										outputStream.write(bytes, 0, readed);
									}
									inputStream.close();
									outputStream.close();
								}
							}
							// SUCCESS is sent only after the avatar copy ends, so the handler runs
							// once the file has been written.
							mLoginHandler.sendEmptyMessage(SUCCESS);
						} else {
							mLoginHandler.sendEmptyMessage(FAILED);
						}
					} catch (Exception e) {
						if (e instanceof FileNotFoundException) {
							mLoginHandler.sendEmptyMessage(AVTAR_DOWNLOAD_FAILED);
						} else {
							mLoginHandler.sendEmptyMessage(FAILED);
							e.printStackTrace();
						}
					}
				}
			}).start();
		}
	};

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A register screen that ends with RESULT_OK closes this screen too; other result codes
		// keep it open.
		if (resultCode == RESULT_OK) {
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

	class LoginHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case SUCCESS:
				mProgressDialog.dismiss();
				// The sync URL fills the host + HISTORY_SYNC_HOST format with the long stored
				// under the GUID key (default 0), then the GUID. For example, GUID "g1" with
				// nothing stored gives the arguments "0" and "g1".
				HistoryUtil.syncHistoryCloud(
						NewLoginActivity.this.getBaseContext(),
						String.format(HostConfig.HOST_WAITER[0] + HostConfig.HISTORY_SYNC_HOST, String
								.valueOf(PreferenceHelper
										.getLong(NewLoginActivity.this, PreferenceHelper
												.getGUID(NewLoginActivity.this), 0L)),
								PreferenceHelper
										.getGUID(NewLoginActivity.this)));
				Toast.makeText(NewLoginActivity.this,
						getString(R.string.login_success), Toast.LENGTH_SHORT)
						.show();
				NewLoginActivity.this.finish();
				break;
			case FAILED:
				mProgressDialog.dismiss();
				// Stored user info is cleared on every failure, including OAuth attempts that have
				// already saved a token and nickname.
				PreferenceHelper.clearUserInfo(NewLoginActivity.this);
				String errorMsg = msg.getData().getString("errorMsg");
				if (errorMsg == null || "".equals(errorMsg))
					Toast.makeText(NewLoginActivity.this,
							getString(R.string.login_failed),
							Toast.LENGTH_SHORT).show();
				else
					Toast.makeText(NewLoginActivity.this, errorMsg,
							Toast.LENGTH_SHORT).show();
				break;
			case AVTAR_DOWNLOAD_FAILED:
				mProgressDialog.dismiss();
				Toast.makeText(NewLoginActivity.this,
						getString(R.string.avtar_download_failed),
						Toast.LENGTH_SHORT).show();
				// The screen closes as it does on success, but without the history sync or the
				// success toast.
				NewLoginActivity.this.finish();
				break;
			}
		}
	}

}
