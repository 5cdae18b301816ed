/*
 * Registration screen that checks the agreement toggle and four text fields on the UI thread, then
 * sends the values in one request on a worker thread. The worker turns the JSON reply into a
 * message code for RegisterHandler, which dismisses the progress dialog and shows the outcome. On
 * success the returned user info is saved, RESULT_OK is set and the screen closes. Tapping the
 * agreement row flips the toggle and opens the bundled terms page when switching it on.
 */
package com.raldetix.client.android.yiyouhui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.raldetix.client.android.yiyouhui.control.UserInfoOperate;
import com.raldetix.client.android.yiyouhui.util.CommonUtil;
import com.raldetix.client.android.yiyouhui.util.ContextUtil;
import com.raldetix.client.android.yiyouhui.http.HttpGetUtil;
import com.raldetix.client.android.yiyouhui.util.RequestUrl;
import com.raldetix.client.android.yiyouhui.view.InputItemView;
import com.raldetix.client.android.yiyouhui.view.NewTitleView;

import org.json.JSONObject;

public class NewRegisterActivity extends Activity implements View.OnClickListener {
	private static final String TAG = "NewRegisterActivity";

	/**
	 * Message codes for RegisterHandler. ID_EXIST is sent for any nonzero "ec" value, not only for
	 * a taken name.
	 */
	private static final int SUCCESS = 0;
	private static final int FAILED = 1;
	private static final int ID_EXIST = 2;
	private InputItemView mUserName;
	private InputItemView mEmailAddress;
	private InputItemView mPassword;
	private InputItemView mPasswordAgain;
	private Button mRadioButton;
	private Button mRegister;
	private ProgressDialog mProgressDialog;
	private LinearLayout mAgree;
	private NewTitleView mRegisterTitle;
	private RegisterHandler mRegisterHandler;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.new_register_layout);
		init();

	}

	private void init() {
		mProgressDialog = new ProgressDialog(this);
		mProgressDialog.setMessage(getString(R.string.register_progress));
		// Created on the main thread with no looper argument, so messages from the worker thread
		// are handled on the UI thread.
		mRegisterHandler = new RegisterHandler();
		mUserName = (InputItemView) findViewById(R.id.register_username);
		mEmailAddress = (InputItemView) findViewById(R.id.register_email_address);
		mPassword = (InputItemView) findViewById(R.id.register_password);
		mPasswordAgain = (InputItemView) findViewById(R.id.register_password_again);

		mRegisterTitle = (NewTitleView) findViewById(R.id.register_title);
		mAgree = (LinearLayout) findViewById(R.id.register_agree);
		mRegister = (Button) findViewById(R.id.register);
		mRadioButton = (Button) findViewById(R.id.register_radiobutton);
		// Agreement starts selected, so a user can register without touching the agreement row.
		mRadioButton.setSelected(true);

		mAgree.setOnClickListener(this);
		mRegister.setOnClickListener(this);

		// The title's left button has an id the switch does not match, so it reaches the default
		// branch and closes the screen.
		mRegisterTitle.setLeftOnClick(this);
		mPassword.setEditTextTransition();
		mPasswordAgain.setEditTextTransition();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.register:
			final String username = mUserName.getText();
			final String email = mEmailAddress.getText();
			final String password = mPassword.getText();
			String pwdag = mPasswordAgain.getText();
			// Checks run in this order and the first failure shows its toast and stops, so
			// mismatched passwords combined with a bad email show only the mismatch message.
			if (!mRadioButton.isSelected()) {
				Toast.makeText(this, getString(R.string.not_agree),
						Toast.LENGTH_SHORT).show();
				break;
			}
			if (!password.equals(pwdag)) {
				Toast.makeText(this, getString(R.string.pwd_no_match),
						Toast.LENGTH_SHORT).show();
				break;
			}
			if (!CommonUtil.isEmail(email)) {
				Toast.makeText(this, getString(R.string.email_err),
						Toast.LENGTH_SHORT).show();
				break;
			}
			// Password must be 4 to 20 characters and username 1 to 30, so "abc" is rejected and
			// "abcd" accepted.
			if (password.length() < 4 || password.length() > 20
					|| username.length() == 0 || username.length() > 30) {
				Toast.makeText(this, getString(R.string.username_pwd_err),
						Toast.LENGTH_SHORT).show();
				break;
			}
			
			if (ContextUtil.isConnected(this)) {
				// Shown before the worker starts; every handled message code dismisses it.
				mProgressDialog.show();
				new Thread(new Runnable() {
					
					@Override
					public void run() {
						try {
							String url = RequestUrl.getRaldetixRegisterRequestUrl(username, password, email);
							JSONObject jsonObject = HttpGetUtil.getResponseJSON(url);
							Log.d(TAG, "jsonObject:" + jsonObject);
							if (jsonObject != null) {
								String ec = jsonObject.getString("ec");
								// "0" means success; a non-numeric "ec" throws
								// NumberFormatException, which the catch below turns into FAILED.
								if (Integer.valueOf(ec) == 0) {
									// User info is saved on the worker thread before the success
									// message is posted.
									UserInfoOperate.saveUserInfo(jsonObject, NewRegisterActivity.this);
									mRegisterHandler.sendEmptyMessage(SUCCESS);
								} else {
									Message msg = new Message();
									msg.what = ID_EXIST;
									Bundle data = new Bundle();
									// A reply without "es" throws JSONException here, which ends
									// in FAILED rather than ID_EXIST.
									data.putString("errorMsg", jsonObject.getString("es"));
									msg.setData(data);
									mRegisterHandler.sendMessage(msg);
								}
							} else {
								mRegisterHandler.sendEmptyMessage(FAILED);
							}
						} catch (Exception e) {
							mRegisterHandler.sendEmptyMessage(FAILED);
							e.printStackTrace();
						}
					}
				}).start();
			} else {
				Toast.makeText(this, getString(R.string.check_network),
						Toast.LENGTH_SHORT).show();
				break;
			}
			break;
		case R.id.register_agree:
			// The terms page opens only when turning agreement on; turning it off opens nothing.
			if (!mRadioButton.isSelected()) {
				ShowADWebActivity.loadWeb(this, "file:///android_asset/html/tiaokuan.html");
			}
			mRadioButton.setSelected(mRadioButton.isSelected() ? false : true);
			break;
		default:
			finish();
			break;
		}
	}
	
	private class RegisterHandler extends Handler {
		
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case SUCCESS:
				mProgressDialog.dismiss();
				Toast.makeText(NewRegisterActivity.this, R.string.register_success, Toast.LENGTH_SHORT).show();
				setResult(RESULT_OK);
				finish();
				break;
			case FAILED:
				mProgressDialog.dismiss();
				Toast.makeText(NewRegisterActivity.this, R.string.register_failed, Toast.LENGTH_SHORT).show();
				break;
			case ID_EXIST:
				mProgressDialog.dismiss();
				String errorMsg = msg.getData().getString("errorMsg");
				// A null or empty server message falls back to the id_exist string.
				if (errorMsg != null && !"".equals(errorMsg)) {
					Toast.makeText(NewRegisterActivity.this, errorMsg, Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(NewRegisterActivity.this, R.string.id_exist, Toast.LENGTH_SHORT).show();
				}
				break;
			default:
				break;
			}
		}
	}
}
