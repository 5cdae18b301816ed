/*
 * Hosts a WebView that loads the page from DynamicUrlItems.getZhoubianURL, exposes a JavaScript
 * bridge named "yipai" and shows a progress bar while pages load. Its WebViewClient loads a
 * bundled 404 page when offline or on load errors, sends the "yipai::login" link to the login
 * screen and passes other links to MyWebView.openOutside. JavaScript alerts and prompts become
 * dialogs that cannot be cancelled. Back goes through web history when possible; otherwise two
 * presses within three seconds finish the activity.
 */
package com.raldetix.client.android.yiyouhui;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.raldetix.client.android.yiyouhui.util.ContextUtil;
import com.raldetix.client.android.yiyouhui.util.DynamicUrlItems;
import com.raldetix.client.android.yiyouhui.util.RaldetixJavaScriptBase;
import com.raldetix.client.android.yiyouhui.view.MyWebView;
import com.raldetix.client.android.yiyouhui.util.PreferenceHelper;
import android.app.AlertDialog;
import com.umeng.analytics.MobclickAgent;


public class ZhoubianActivity extends Activity {

	/**
	 * Counts back presses in the current exit window; it is static, so it is shared across
	 * instances, and the BACK message resets it.
	 */
	private static int count = 0;
	private static final int BACK = 5;

	/**
	 * Static, so it holds the view of the most recently created instance.
	 */
	public static WebView mWebView = null;
	ProgressBar mScroll = null;

	private boolean needFresh = false;

	private WebSettings mWebSettings = null;

	private WebViewClient mWebViewClient = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_zhoubian);
		mWebView = (WebView) findViewById(R.id.zhoubian_webview_web);
		mScroll = (ProgressBar) findViewById(R.id.zhoubian_scroll);

		mWebView.setHorizontalScrollBarEnabled(true);

		mWebSettings = mWebView.getSettings();

		mWebView.addJavascriptInterface(new RaldetixJavaScriptBase(this), "yipai");

		if (!ContextUtil.isConnected(this)) {
			// Offline at creation, cached pages are used even when stale, and the network only
			// when nothing is cached.
			mWebSettings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
		}

		mWebSettings.setJavaScriptEnabled(true);
		needFresh = true;

		mWebViewClient = new WebViewClient() {

			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Returning true keeps the WebView from loading the URL itself; the offline and
				// login branches always return true, and other links return what openOutside
				// reports.
				boolean have = true;

				if (!ContextUtil.isConnected(ZhoubianActivity.this)) {
					view.loadUrl("file:///android_asset/html/404.html");
					needFresh = true;
				} else {
					// For "yipai::login?a=1@@x", the split on "@@" gives "yipai::login?a=1" and
					// the split on an escaped "?" gives "yipai::login", which matches. A URL
					// without "@@" stays whole in allUrl[0].
					String[] allUrl = url.split("@@");
					String[] customUrl = allUrl[0].split("\\?");

					if (customUrl[0].equals("yipai::login")) {

						startActivity(new Intent(ZhoubianActivity.this,
								NewLoginActivity.class));
						needFresh = true;
					} else {
						have = MyWebView.openOutside(ZhoubianActivity.this, url);
					}
				}

				return have;
			}

			@Override
			public void onReceivedError(WebView view, int errorCode,
					String description, String failingUrl) {
				super.onReceivedError(view, errorCode, description, failingUrl);
				mScroll.setVisibility(View.INVISIBLE);
				// The failing page is replaced with the bundled 404 page, and the progress bar is
				// hidden.
				view.loadUrl("file:///android_asset/html/404.html");
				needFresh = true;
			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				mScroll.setVisibility(View.VISIBLE);
				// Keeps the progress bar drawn above the WebView.
				mScroll.bringToFront();
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				mScroll.setVisibility(View.INVISIBLE);
			}
		};
		mWebView.setWebViewClient(mWebViewClient);

		mWebView.setWebChromeClient(new WebChromeClient() {
			@Override
			public boolean onJsAlert(WebView view, String url, String message,
					final JsResult result) {
				AlertDialog.Builder builder = new AlertDialog.Builder(
						ZhoubianActivity.this)
						.setTitle("提示消息")
						.setMessage(message)
						.setPositiveButton("ok",
								new DialogInterface.OnClickListener() {
									public void onClick(
											DialogInterface dialog, int which) {
										// The page's alert call stays blocked until confirm runs;
										// returning true tells the WebView this dialog handles it.
										result.confirm();
									}
								});

				builder.setCancelable(false);
				builder.create();
				builder.show();
				return true;
			}

			@Override
			public boolean onJsPrompt(WebView view, String url, String message,
					final String defaultValue, final JsPromptResult result) {
				// The page waits for the answer: "ok" gives it the prompt's default value.
				AlertDialog.Builder builder = new AlertDialog.Builder(
						ZhoubianActivity.this).setTitle("提示消息").setMessage(
						message).setPositiveButton("ok",
								new DialogInterface.OnClickListener() {
									public void onClick(
											DialogInterface dialog, int which) {
										result.confirm(defaultValue);
									}
								});
				builder.setCancelable(false);
				builder.create();
				builder.show();
				return true;
			}
		});

		mWebView.setVisibility(View.VISIBLE);
		mWebView.loadUrl(DynamicUrlItems.getZhoubianURL(this));
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Records this tab as the previous one in NewTabActivity.
		NewTabActivity.preTab = "zhoubian";
		mWebView.setVisibility(View.VISIBLE);
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// The WebView is hidden while paused and shown again in onResume.
		mWebView.setVisibility(View.INVISIBLE);
		if (mWebView != null)
			if (mWebView.canGoBack()) {
				needFresh = false;
			}
		MobclickAgent.onPause(this);
	}

	@Override
	public void onBackPressed() {

		// History is followed only while online; offline, back always falls to the exit logic.
		if (mWebView != null && mWebView.canGoBack()
				&& ContextUtil.isConnected(this)) {
			mWebView.goBack();
		} else {
			// First press: count goes 0 to 1, a toast shows and a reset is queued for 3000 ms. A
			// second press before then finds count 1, resets it, saves "zhoubian" as the last tab
			// and finishes. After 3 s the handler sets count back to 0, so the next press shows
			// the toast again.
			if (count == 0) {
				count++;

				Toast.makeText(this, getString(R.string.back_message),
						Toast.LENGTH_SHORT).show();
				mHandler.sendEmptyMessageDelayed(BACK, 3000);
			} else if (count == 1) {
				count = 0;
				PreferenceHelper.setLastTab(getBaseContext(),
						"zhoubian");
				finish();
			}
		}

	}

	/**
	 * Static, like count, so it can reset the shared counter after any instance is gone.
	 */
	private static Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case BACK:
				count = 0;
				break;
			}
		}
	};

}
