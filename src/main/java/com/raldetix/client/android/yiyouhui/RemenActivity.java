/*
 * Shows the hot page in a WebView. onCreate picks the cache mode from connectivity, sends
 * yipai::login links to the login screen and all other links to MyWebView.openOutside, and loads
 * the start URL from DynamicUrlItems. The WebView is kept in a public static field so
 * NewTabActivity can reload it. Back walks the page history first, then needs two presses to exit,
 * counted in a static counter that mHandler resets.
 */
package com.raldetix.client.android.yiyouhui;

import android.annotation.SuppressLint;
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
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.raldetix.client.android.yiyouhui.util.ContextUtil;
import com.raldetix.client.android.yiyouhui.util.DynamicUrlItems;
import com.raldetix.client.android.yiyouhui.util.RaldetixJavaScriptBase;
import com.raldetix.client.android.yiyouhui.view.MyWebView;
import com.raldetix.client.android.yiyouhui.util.PreferenceHelper;
import android.app.AlertDialog;
import com.umeng.analytics.MobclickAgent;

/**
 * 热门页面
 * 
 */

@SuppressLint({ "SetJavaScriptEnabled", "HandlerLeak" })
public class RemenActivity extends Activity {

	private static final int BACK = 5;
	ProgressBar mScroll = null;
	Button refresh = null;
	private WebSettings mWebSettings = null;
	private WebViewClient mWebViewClient = null;
	private boolean needFresh;
	public static WebView mWebView = null;

	// Counts Back presses in the exit window; static, so all instances share it, and mHandler
	// resets it to 0 three seconds after the first press.
	private static int count = 0;

	private static Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {

			case BACK:
				count = 0;
				break;

			}
		}

	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_remen);

		mWebView = (WebView) findViewById(R.id.remen_webview_web);
		mWebView.setBackgroundResource(0);
		mScroll = (ProgressBar) findViewById(R.id.remen_scroll);
		refresh = (Button) findViewById(R.id.remen_refresh);
		mWebView.setHorizontalScrollBarEnabled(true);
		
		mWebSettings = mWebView.getSettings();
		// Exposes RaldetixJavaScriptBase to page scripts under the name yipai.
		mWebView.addJavascriptInterface(new RaldetixJavaScriptBase(this), "yipai");

		// Cache mode is chosen once at creation: offline allows only cached loads, online uses
		// default caching.
		if (!ContextUtil.isConnected(this)) {
			mWebSettings.setCacheMode(WebSettings.LOAD_CACHE_ONLY);
		} else {
			mWebSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
		}
		mWebSettings.setJavaScriptEnabled(true);

		needFresh = true;

		mWebViewClient = new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {

				if (!ContextUtil.isConnected(RemenActivity.this)) {
					view.loadUrl("file:///android_asset/html/404.html");
					needFresh = true;
				} else {

					// Example: "yipai::login?from=x@@extra" splits on @@ to "yipai::login?from=x",
					// then on the escaped ? to "yipai::login", which matches and opens the login
					// screen.
					String[] allUrl = url.split("@@");
					String[] customUrl = allUrl[0].split("\\?");

					if (customUrl[0].equals("yipai::login")) {
						startActivity(new Intent(RemenActivity.this,
								NewLoginActivity.class));
						needFresh = true;
					}
					else
						return MyWebView.openOutside(RemenActivity.this, url);
				}

				// true stops the WebView from loading the URL itself after the 404 page or the
				// login screen.
				return true;
			}

			@Override
			public void onReceivedError(WebView view, int errorCode,
					String description, String failingUrl) {
				super.onReceivedError(view, errorCode, description, failingUrl);
				// On a load error the progress bar hides, the refresh button comes forward, and
				// the bundled 404 page replaces the content.
				mScroll.setVisibility(View.INVISIBLE);
				refresh.bringToFront();
				refresh.setVisibility(View.VISIBLE);
				view.loadUrl("file:///android_asset/html/404.html");
			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				refresh.setVisibility(View.INVISIBLE);
				mScroll.setVisibility(View.VISIBLE);
				mScroll.bringToFront();
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				mScroll.setVisibility(View.INVISIBLE);
				refresh.setVisibility(View.INVISIBLE);
			}
		};
		mWebView.setWebViewClient(mWebViewClient);

		mWebView.setWebChromeClient(new WebChromeClient() {
			@Override
			public boolean onJsAlert(WebView view, String url, String message,
					final JsResult result) {
				// 构建一个Builder来显示网页中的对话框
				AlertDialog.Builder builder = new AlertDialog.Builder(
						RemenActivity.this)
						.setTitle("提示消息")
						.setMessage(message)
						.setPositiveButton("ok",
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										result.confirm();
									}
								});
				// The dialog can't be cancelled, so ok is the only way out; it calls confirm and
				// lets the page's script go on, and returning true marks the alert as handled
				// here.
				builder.setCancelable(false);
				builder.create();
				builder.show();
				return true;
			}

			@Override
			public boolean onJsPrompt(WebView view, final String url,
					final String message, final String defaultValue,
					final JsPromptResult result) {
				return super.onJsPrompt(view, url, message, defaultValue, result);
			}
		});
		// needFresh was set true just above, so creation always loads the start URL.
		if (needFresh) {
			mWebView.loadUrl(DynamicUrlItems.getRemenURL(this));
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (mWebView.canGoBack())
			needFresh = false;

		// The WebView stays hidden while paused and is shown again in onResume.
		mWebView.setVisibility(View.INVISIBLE);

		MobclickAgent.onPause(this);
	}

	@Override
	protected void onResume() {
		super.onResume();

		NewTabActivity.preTab = "remen";
		mWebView.setVisibility(View.VISIBLE);

		MobclickAgent.onResume(this);
	}

	@Override
	public void onBackPressed() {
		// Back steps through page history only while online; otherwise the first press shows a
		// toast, and a second within three seconds stores remen as the last tab and finishes.
		if (mWebView != null && mWebView.canGoBack()
				&& ContextUtil.isConnected(this))
			mWebView.goBack();
		else if (count == 0) {
			count++;

			Toast.makeText(this, getString(R.string.back_message),
					Toast.LENGTH_SHORT).show();

			mHandler.sendEmptyMessageDelayed(BACK, 3000);
		} else if (count == 1) {
			count = 0;

			PreferenceHelper.setLastTab(getBaseContext(), "remen");
			this.finish();
		}
	}
}
