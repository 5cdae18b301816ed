/*
 * Feedback form. The title bar's left button closes the screen. The right button checks
 * connectivity and that both fields are filled, then posts the title, content and device GUID from
 * a background thread. The reply's "ec" field decides between SUCCESS and FAILED, which
 * FeedBackHandler turns into a toast on the main thread. The title and content fields are written
 * on the main thread before the thread starts, and the thread only reads them.
 */
package com.raldetix.client.android.yiyouhui;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.raldetix.client.android.yiyouhui.http.HttpPostUtil;
import com.raldetix.client.android.yiyouhui.util.ContextUtil;
import com.raldetix.client.android.yiyouhui.util.PreferenceHelper;
import com.raldetix.client.android.yiyouhui.util.RequestUrl;
import com.raldetix.client.android.yiyouhui.view.NewTitleView;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class AppSuggestActivity extends Activity {

	private static final String TAG = "AppSuggestActivity";
	private NewTitleView mNewTitleView;
	private EditText mTitle;
	private EditText mContent;
	/**
	 * Snapshots taken when the button is pressed; the worker thread reads these rather than the
	 * EditTexts.
	 */
	private String content;
	private String title;
	/**
	 * Created in onCreate on the main thread, so the messages the worker thread sends are handled
	 * there.
	 */
	private FeedBackHandler handler;
	/**
	 * Message codes the worker sends to handler.
	 */
	private static final int FAILED = 0;
	private static final int SUCCESS = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.feed_back);
		mNewTitleView = (NewTitleView) findViewById(R.id.new_feedback_title);
		mTitle = (EditText) findViewById(R.id.feedback_title);
		mContent = (EditText) findViewById(R.id.feedback_content);
		mNewTitleView.setLeftOnClick(leftListener);
		mNewTitleView.setRightOnClick(rightListener);
		handler = new FeedBackHandler();

	}

	@Override
	protected void onResume() {
		super.onResume();
		// Analytics session tracking, paired with the call in onPause.
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	private View.OnClickListener leftListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			finish();
		}
	};
	private View.OnClickListener rightListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Offline, only a dialog is shown and nothing is sent.
			if (!ContextUtil.isConnected(AppSuggestActivity.this)) {
				AlertDialog.Builder noConnected = new AlertDialog.Builder(
						AppSuggestActivity.this);
				noConnected
						.setTitle(R.string.dialog_hint)
						.setMessage(R.string.feedback_no_connect)
						.setNegativeButton(R.string.close, null).show();
			} else {
				content = mContent.getText().toString();
				title = mTitle.getText().toString();
				// Either field empty stops the send; text of only spaces still passes, since
				// nothing is trimmed.
				if (content.length() <= 0 || title.length() <= 0) {
					AlertDialog.Builder noComplete = new AlertDialog.Builder(
							AppSuggestActivity.this);
					noComplete.setTitle(R.string.dialog_hint)
							.setMessage(R.string.feedback_no_comlete)
							.setNegativeButton(R.string.close, null).show();
				} else {
					// Each valid press starts its own request thread.
					new Thread(new Runnable() {
						@Override
						public void run() {
							try {
								BasicNameValuePair cmd = new BasicNameValuePair(
										"cmd", "CMD6006");
								BasicNameValuePair action = new BasicNameValuePair(
										"action", "addV2");
								BasicNameValuePair bodytitle = new BasicNameValuePair(
										"title", title);
								BasicNameValuePair bodycontent = new BasicNameValuePair(
										"content", content);
								BasicNameValuePair guid = new BasicNameValuePair(
										"guid", PreferenceHelper
												.getGUID(AppSuggestActivity.this));
								// userid is always sent as "0".
								BasicNameValuePair userid = new BasicNameValuePair(
										"userid", "0");
								List<NameValuePair> requestlist = new ArrayList<>();
								requestlist.add(cmd);
								requestlist.add(action);
								requestlist.add(bodytitle);
								requestlist.add(bodycontent);
								requestlist.add(guid);
								requestlist.add(userid);
								// Posts the pairs as a form to the feedback URL and returns the
								// reply as a JSONObject, or null.
								JSONObject jsonObject = HttpPostUtil
										.getResponseJSON(
												RequestUrl
														.getFeedBackRequestUrl(),
												requestlist);
								// A null reply sends no message, so no toast appears.
								if (jsonObject != null) {
									Log.d(TAG, "json" + jsonObject.toString());
									// ec is read as a string and parsed; "0" is success and any
									// other number is failure. A missing or non-numeric ec throws,
									// and the catch below reports FAILED.
									String ec = jsonObject.getString("ec");
									if (Integer.valueOf(ec) == 0) {
										handler.sendEmptyMessage(SUCCESS);
									} else {
										handler.sendEmptyMessage(FAILED);
									}
								}
							} catch (Exception e) {
								e.printStackTrace();
								// Any exception, whether from the network or from parsing, is
								// reported as FAILED.
								handler.sendEmptyMessage(FAILED);
							}
						}
					}).start();
				}
			}
		}
	};

	class FeedBackHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// Codes other than FAILED and SUCCESS are ignored.
			switch (msg.what) {
			case FAILED:
				Toast.makeText(AppSuggestActivity.this,
						getString(R.string.feedback_failed), Toast.LENGTH_SHORT)
						.show();
				break;
			case SUCCESS:
				Toast.makeText(AppSuggestActivity.this,
						getString(R.string.feedback_success),
						Toast.LENGTH_SHORT).show();
				// The screen closes only on success; after a failure the typed text stays so the
				// user can send again.
				AppSuggestActivity.this.finish();
				break;
			}
		}
	}
}
