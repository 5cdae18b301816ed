/*
 * Posts a text comment about an image to the server URL given in the launch intent, and can also
 * share it to Sina through UMSnsService. The title's right button checks the network and non-empty
 * text, shows a progress dialog and runs the POST on a new thread. The result reaches
 * MessageHandler, which init creates on the main thread, as SUCCESS or FAILED. The Sina item can
 * be selected only when CommonUtil.getSina reports true; otherwise a dialog offers
 * ShareSettingActivity, and onResume re-reads that flag on return.
 */
package com.raldetix.client.android.yiyouhui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.raldetix.client.android.yiyouhui.http.HttpPostUtil;
import com.raldetix.client.android.yiyouhui.util.CommonUtil;
import com.raldetix.client.android.yiyouhui.util.ContextUtil;
import com.raldetix.client.android.yiyouhui.util.PreferenceHelper;
import com.raldetix.client.android.yiyouhui.view.NewTitleView;
import com.raldetix.client.android.yiyouhui.view.SettingItemCellView;
import com.umeng.api.sns.UMSnsService;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class MessageActivity extends Activity implements View.OnClickListener {

	private final String TAG = "NewMessageActivity";

	private NewTitleView mTitle;
	private SettingItemCellView mSina;
	private EditText mContent;

	private Intent intent;

	private String image; // image id
	private String category; // category id
	private String requestUrl; // url the message is posted to

	/**
	 * These two URLs are appended to the message in the text shared to Sina.
	 */
	private String detailPageUrl;
	private String imageUrl;

	/**
	 * isSina says whether Sina sharing is available and is read in onResume; isSinaFlag is the
	 * user's selection, starting false.
	 */
	private boolean isSina, isSinaFlag;
	// 进度条
	private ProgressDialog mProgressDialog;
	// 分享状态
	private final static int SUCCESS = 0;
	private final static int FAILED = 1;
	private MessageHandler mHandler;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_message_layout);
		init();
	}

	@Override
	protected void onResume() {
		super.onResume();
		isSina = CommonUtil.getSina(this);
		// The item shows the user's selection, which is kept across returns from the settings
		// screen.
		mSina.setSettingItemSelected(isSinaFlag);
	}

	private void init() {
		mProgressDialog = new ProgressDialog(this);
		mProgressDialog.setMessage(getString(R.string.message_progress));
		mHandler = new MessageHandler();
		mSina = (SettingItemCellView) findViewById(R.id.sina);
		mTitle = (NewTitleView) findViewById(R.id.title);
		mContent = (EditText) findViewById(R.id.content);

		mSina.setOnClickListener(this);

		mTitle.setLeftOnClick(this);
		// The left button goes to onClick, which closes the screen; the right button posts.
		mTitle.setRightOnClick(rightListener);

		isSinaFlag = false;

		intent = getIntent();
		image = intent.getStringExtra("image");
		category = intent.getStringExtra("category");
		requestUrl = intent.getStringExtra("requestUrl");
	
		detailPageUrl = intent.getStringExtra("detailPageUrl");
		imageUrl = intent.getStringExtra("imageUrl");

	}

	private View.OnClickListener rightListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {

			Log.d(TAG, requestUrl);

			final String message = mContent.getText().toString();

			if (!ContextUtil.isConnected(MessageActivity.this)) {
				Toast.makeText(MessageActivity.this,
						getString(R.string.network_unreachable),
						Toast.LENGTH_SHORT).show();
			} else if (message.equals("")) {
				Toast.makeText(MessageActivity.this,
						getString(R.string.content_empty), Toast.LENGTH_SHORT)
						.show();
			} else {
				mProgressDialog.show();
				new Thread(new Runnable() {
					@Override
					public void run() {
						// Looper.prepare gives this worker thread its own message queue.
						Looper.prepare();
						// Form fields: guid from preferences, imageId, categoryId and content.
						BasicNameValuePair guidNameValuePair = new BasicNameValuePair(
								"guid", PreferenceHelper
										.getGUID(MessageActivity.this));
						BasicNameValuePair imageNameValuePair = new BasicNameValuePair(
								"imageId", image);
						BasicNameValuePair categoryNameValuePair = new BasicNameValuePair(
								"categoryId", category);
						BasicNameValuePair contentNameValuePair = new BasicNameValuePair(
								"content", message);
						try {
							List<NameValuePair> valuePairs = new ArrayList<NameValuePair>();
							valuePairs.add(guidNameValuePair);
							valuePairs.add(imageNameValuePair);
							valuePairs.add(categoryNameValuePair);
							valuePairs.add(contentNameValuePair);
							Log.d(TAG, valuePairs.toString());
							// Any exception in the request, the parsing or the share sends FAILED
							// through the catch.
							JSONObject jsonObject = HttpPostUtil
									.getResponseJSON(requestUrl, valuePairs);
							Log.d(TAG, jsonObject.toString());
							if (jsonObject != null) {
								String sResult = jsonObject.getString("result");
								// Text shared to Sina: the message, the detail page URL and the
								// image URL, separated by spaces.
								final String shareContent = message + " "
										+ detailPageUrl + " " + imageUrl;
								Log.d(TAG, "shareContent:" + shareContent);
								// An "ok" result sends SUCCESS, any other FAILED.
								if (sResult.equals("ok")) {
									mHandler.sendEmptyMessage(SUCCESS);
								} else {
									mHandler.sendEmptyMessage(FAILED);
								}
								// The share depends on the item's shown selection and runs after
								// the result message, whatever the result.
								if (mSina.isSettingItemSelected()) {
									Log.d(TAG,
											"shareSina>>>>>>>>>>>>>>>>>>>");
									UMSnsService
											.update(MessageActivity.this,
													UMSnsService.SHARE_TO.SINA,
													shareContent,
													null);
								}
							}
						} catch (Exception e) {
							mHandler.sendEmptyMessage(FAILED);
							e.printStackTrace();
						}
					}
				}).start();
			}
		}
	};

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.sina:
			// Without Sina access the selection can't change; the dialog's OK opens
			// ShareSettingActivity.
			if (isSina) {
				isSinaFlag = !isSinaFlag;
				mSina.setSettingItemSelected(isSinaFlag);
			} else {
				new AlertDialog.Builder(this).setMessage(R.string.sina_alert)
						.setPositiveButton(R.string.alert_ok, listener)
						.setNegativeButton(R.string.alert_cancel, null).show();
			}
			break;
		default:
			// Any other view using this listener, such as the title's left button, closes the
			// screen.
			finish();
			break;
		}
	}

	private DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialogInterface, int i) {
			startActivity(new Intent(MessageActivity.this,
					ShareSettingActivity.class));
		}
	};

	class MessageHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			// Runs on the main thread: SUCCESS closes the screen, while FAILED keeps it open with
			// the text for another try.
			switch (msg.what) {
			case SUCCESS:
				mProgressDialog.dismiss();
				Toast.makeText(MessageActivity.this,
						getString(R.string.message_success), Toast.LENGTH_SHORT)
						.show();
				finish();
				break;
			case FAILED:
				mProgressDialog.dismiss();
				Toast.makeText(MessageActivity.this,
						getString(R.string.message_failed), Toast.LENGTH_SHORT)
						.show();
				break;
			}
		}
	}

}
