/*
 * Lets the user write a text message about an item passed in the starting Intent, post it to a
 * server, and optionally share it to the Sina, Tencent and RenRen services through UMSnsService.
 * Tapping a service row toggles its selection only when the matching CommonUtil flag is true;
 * otherwise a dialog offers to open NewShareSettingActivity, and onResume rereads those flags when
 * the user comes back. The title's right button posts the message on a worker thread. That thread
 * reports back through MessageHandler on the main thread, which closes the progress dialog and
 * shows a toast.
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

import com.raldetix.client.android.yiyouhui.util.CommonUtil;
import com.raldetix.client.android.yiyouhui.util.ContextUtil;
import com.raldetix.client.android.yiyouhui.http.HttpPostUtil;
import com.raldetix.client.android.yiyouhui.util.PreferenceHelper;
import com.raldetix.client.android.yiyouhui.view.NewTitleView;
import com.raldetix.client.android.yiyouhui.view.SettingItemCellView;
import com.umeng.api.sns.UMSnsService;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class NewMessageActivity extends Activity implements View.OnClickListener {
	private SettingItemCellView mSina;
	private SettingItemCellView mTencent;
	private SettingItemCellView mRenRen;
	private NewTitleView mTitle;
	/**
	 * Read from CommonUtil in each onResume; true lets the matching row toggle, false makes a tap
	 * show the alert instead.
	 */
	private boolean isSina;
	private boolean isTencent;
	private boolean isRenRen;
	/**
	 * Whether the user picked each service for this message; they start false in init and are
	 * reapplied to the rows in onResume, so the rows keep showing the user's choice.
	 */
	private boolean isSinaFlag;
	private boolean isTencentFlag;
	private boolean isRenRenFlag;
	private EditText mContent;
	private ProgressDialog mProgressDialog;
	private final String TAG = "NewMessageActivity";
	/**
	 * Built in init on the main thread, so its messages are handled there and may touch the views.
	 */
	private MessageHandler mHandler;
	/**
	 * what codes that MessageHandler switches on.
	 */
	private final static int SUCCESS = 0;
	private final static int FAILED = 1;
	private Intent intent;
	/**
	 * Extras from the starting Intent: image and category are sent as imageId and categoryId,
	 * requestUrl is the post target, and detailPageUrl and imageUrl are appended to the shared
	 * text. Each is null if the extra is absent.
	 */
	private String image;
	private String category;
	private String requestUrl;
	private String detailPageUrl;
	private String imageUrl;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.new_message_layout);
		this.init();
	}

	@Override
	protected void onResume() {
		// Reading the flags here rather than in onCreate picks up changes made in
		// NewShareSettingActivity once the user returns from it.
		super.onResume();
		isSina = CommonUtil.getSina(this);
		isTencent = CommonUtil.getTencent(this);
		isRenRen = CommonUtil.getRenRen(this);
		mSina.setSettingItemSelected(isSinaFlag);
		mTencent.setSettingItemSelected(isTencentFlag);
		mRenRen.setSettingItemSelected(isRenRenFlag);
	}

	private void init() {
		mProgressDialog = new ProgressDialog(this);
		mProgressDialog.setMessage(this.getString(R.string.message_progress));
		mHandler = new MessageHandler();
		mSina = (SettingItemCellView) this.findViewById(R.id.sina);
		mTencent = (SettingItemCellView) this.findViewById(R.id.tencent);
		mRenRen = (SettingItemCellView) this.findViewById(R.id.renren);
		mTitle = (NewTitleView) this.findViewById(R.id.title);
		mContent = (EditText) this.findViewById(R.id.content);
		mSina.setOnClickListener(this);
		mTencent.setOnClickListener(this);
		mRenRen.setOnClickListener(this);
		mTitle.setLeftOnClick(this);
		mTitle.setRightOnClick(rightListener);
		isSinaFlag = false;
		isTencentFlag = false;
		isRenRenFlag = false;
		intent = this.getIntent();
		image = intent.getStringExtra("image");
		category = intent.getStringExtra("category");
		requestUrl = intent.getStringExtra("requestUrl");
		detailPageUrl = intent.getStringExtra("detailPageUrl");
		imageUrl = intent.getStringExtra("imageUrl");
	}

	@Override
	public void onClick(View v) {
		// Each service row follows the same rule; any other view routed here, such as the title's
		// left button, closes the screen.
		switch (v.getId()) {
		case R.id.sina:
			if (isSina) {
				isSinaFlag = isSinaFlag ? false : true;
				mSina.setSettingItemSelected(isSinaFlag);
			} else {
				new AlertDialog.Builder(this)
						.setMessage(R.string.sina_alert)
						.setPositiveButton(R.string.alert_ok, listener)
						.setNegativeButton(R.string.alert_cancel, null).show();
			}
			break;
		case R.id.tencent:
			if (isTencent) {
				isTencentFlag = isTencentFlag ? false : true;
				mTencent.setSettingItemSelected(isTencentFlag);
				Log.d(TAG, "isTencentFlag:" + isTencentFlag);
			} else {
				new AlertDialog.Builder(this)
						.setMessage(R.string.tencent_alert)
						.setPositiveButton(R.string.alert_ok, listener)
						.setNegativeButton(R.string.alert_cancel, null).show();
			}
			break;
		case R.id.renren:
			if (isRenRen) {
				isRenRenFlag = isRenRenFlag ? false : true;
				mRenRen.setSettingItemSelected(isRenRenFlag);
			} else {
				new AlertDialog.Builder(this)
						.setMessage(R.string.renren_alert)
						.setPositiveButton(R.string.alert_ok, listener)
						.setNegativeButton(R.string.alert_cancel, null).show();
			}
			break;
		default:
			this.finish();
			break;

		}
	}

	/**
	 * Shared by all three alerts' OK buttons; it opens the share settings screen whichever service
	 * was tapped.
	 */
	private DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

		@Override
		public void onClick(DialogInterface dialog, int which) {
			NewMessageActivity.this.startActivity(new Intent(
					NewMessageActivity.this, NewShareSettingActivity.class));
		}
	};

	/**
	 * Checks connectivity first, then that the text is non-empty, and only then shows the progress
	 * dialog and posts on a new thread, keeping the network call off the main thread.
	 */
	private View.OnClickListener rightListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			Log.d(TAG, requestUrl);
			final String message = mContent.getText().toString();
			if (!ContextUtil.isConnected(NewMessageActivity.this)) {
				Toast.makeText(NewMessageActivity.this,
						getString(R.string.network_unreachable),
						Toast.LENGTH_SHORT).show();
			} else if (message.equals("")) {
				Toast.makeText(NewMessageActivity.this,
						getString(R.string.content_empty), Toast.LENGTH_SHORT)
						.show();
			} else {

				mProgressDialog.show();
				Thread thread = new Thread(new Runnable() {

					@Override
					public void run() {
						// Gives this worker thread its own Looper, so code run here that needs
						// one, such as creating a Handler, does not throw.
						Looper.prepare();
						BasicNameValuePair guid = new BasicNameValuePair(
								"guid", PreferenceHelper
										.getGUID(NewMessageActivity.this));
						BasicNameValuePair imageId = new BasicNameValuePair(
								"imageId", image);
						BasicNameValuePair categoryId = new BasicNameValuePair(
								"categoryId", category);
						BasicNameValuePair content = new BasicNameValuePair(
								"content", message);

						try {
							// Form fields sent to requestUrl: the stored GUID, the two Intent ids
							// and the typed text.
							List<NameValuePair> params = new ArrayList<NameValuePair>();
							params.add(guid);
							params.add(imageId);
							params.add(categoryId);
							params.add(content);
							Log.d(TAG, params.toString());
							JSONObject jsonObject = HttpPostUtil
									.getResponseJSON(requestUrl, params);
							Log.d(TAG, jsonObject.toString());
							if (jsonObject != null) {
								String result = jsonObject.getString("result");
								String shareContent=message+" "+detailPageUrl+" "+imageUrl;
								Log.d(TAG, "shareContent:" + shareContent);
								// SUCCESS is posted for the result "ok", FAILED for any other. The
								// shares below run whatever the result is.
								if (result.equals("ok")) {
									mHandler.sendEmptyMessage(SUCCESS);
								} else {
									mHandler.sendEmptyMessage(FAILED);
								}
								// Selection is read from the row views, which onClick keeps equal
								// to the flags.
								if (mSina.isSettingItemSelected()) {
									// sina share
									Log.d(TAG, "shareSina>>>>>>>>>>>>>>>>>>>");
									UMSnsService
											.update(NewMessageActivity.this,
													UMSnsService.SHARE_TO.SINA,
													shareContent, null);
								}
								if (mTencent.isSettingItemSelected()) {
									// tencent share
									UMSnsService
											.update(NewMessageActivity.this,
													UMSnsService.SHARE_TO.TENC,
													shareContent, null);
								}
								if (mRenRen.isSettingItemSelected()) {
									// renren share
									UMSnsService
											.update(NewMessageActivity.this,
													UMSnsService.SHARE_TO.RENR,
													shareContent, null);
								}
							}
						} catch (Exception e) {
							// Any exception in the post, the JSON parsing or a share posts FAILED.
							mHandler.sendEmptyMessage(FAILED);
							e.printStackTrace();
						}
					}
				});
				thread.start();
			}
		}
	};

	/**
	 * Runs on the main thread. Success closes the screen; failure leaves it open with the text
	 * kept, so the user can send again.
	 */
	class MessageHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case SUCCESS:
				mProgressDialog.dismiss();
				Toast.makeText(NewMessageActivity.this,
						NewMessageActivity.this.getString(R.string.message_success), Toast.LENGTH_SHORT)
						.show();
				NewMessageActivity.this.finish();
				break;
			case FAILED:
				mProgressDialog.dismiss();
				Toast.makeText(NewMessageActivity.this,
						NewMessageActivity.this.getString(R.string.message_failed), Toast.LENGTH_SHORT)
						.show();
				break;
			default:
				break;
			}
		}
	}
}
