/*
 * Shows the user's favorites page from the server in a WebView and turns special links on that
 * page into native screens. onResume chooses what to show: a reload after a native screen asked
 * for one, the favorites URL with the stored GUID when online, or a bundled 404 page otherwise.
 * The WebView client intercepts "yipai::login" and "yipai::comment" links and parses the comment
 * parameters into extras for the message screen. It sets needFresh so the page reloads on return.
 * JavaScript alerts appear as toasts through the handler.
 */
package com.raldetix.client.android.yiyouhui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.raldetix.client.android.yiyouhui.global.HostConfig;
import com.raldetix.client.android.yiyouhui.util.ActivityUtil;
import com.raldetix.client.android.yiyouhui.util.CommonUtil;
import com.raldetix.client.android.yiyouhui.util.ContextUtil;
import com.raldetix.client.android.yiyouhui.util.PreferenceHelper;
import com.raldetix.client.android.yiyouhui.util.RequestUrl;
import com.raldetix.client.android.yiyouhui.view.MyWebView;
import com.umeng.analytics.MobclickAgent;

public class FavoriteActivity extends Activity {
	private static final int SHOW_DIALOG = 0;

	private static final int BACK = 5;
	/**
	 * The handler is created on the main thread, so toasts requested from WebView callbacks are
	 * queued there. Only SHOW_DIALOG is acted on.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {

			switch (msg.what) {
			case SHOW_DIALOG:
				Toast.makeText(FavoriteActivity.this, (String) msg.obj,
						Toast.LENGTH_SHORT).show();
				break;

			default:
				break;
			}
		};
	};

	private MyWebView mWebView;
	private WebSettings mWebSettings;
	/**
	 * Limits the automatic login prompt, from onResume or from a yipai::login link, to once in
	 * this activity's lifetime.
	 */
	public boolean firstLogin = true;
	private ProgressBar scroll;
	/**
	 * Set when leaving for a native screen. The next onResume then reloads the current page
	 * instead of loading the favorites URL again.
	 */
	private boolean needFresh;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_favorite_layout);
		init();
	}

	@Override
	protected void onResume() {
		super.onResume();
		String url = "";
		if (!CommonUtil.isLogin(FavoriteActivity.this) && firstLogin) {
			startActivity(new Intent(FavoriteActivity.this, LoginActivity.class));
			firstLogin = false;
		}
		// needFresh is checked before the connection, so a reload is tried even offline. A failed
		// load then lands on the 404 page through onReceivedError.
		if (needFresh) {
			mWebView.reload();
			needFresh = false;
		} else if (ContextUtil.isConnected(this)) {
			url = HostConfig.HOST_WAITER[0] + RequestUrl.RALDETIX_FAVORITE_URL + "?guid=" + PreferenceHelper.getGUID(this);
			mWebView.loadUrl(url);
		}else {
			mWebView.loadUrl("file:///android_asset/html/404.html");
		}
		MobclickAgent.onResume(this);
		ActivityUtil.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
		ActivityUtil.onPause(this);
	}

	private void init() {
		needFresh = false;
		mWebView = (MyWebView) findViewById(R.id.webview);
		scroll = (ProgressBar) findViewById(R.id.favourite_scroll);
		mWebView.setWebViewClient(new WebViewClient() {
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				boolean ret = false;
				if (!ContextUtil.isConnected(FavoriteActivity.this)) {
					view.loadUrl("file:///android_asset/html/404.html");
					ret = true;
				} else {
					// Links are split on "@@", and the first part is split on "?". Only positions
					// matter, not key names. For example,
					// "yipai::comment?requestUrl=R?image=5&category=9@@detailPageUrl=D@@imageUrl=U"
					// gives request URL R, image 5, category 9, detail page D and image U.
					String[] allUrl = url.split("@@");
					String[] customUrl = allUrl[0].split("\\?");
					if (customUrl[0].equals("yipai::login")) {
						// A login link opens the login screen only the first time. Later ones are
						// swallowed but still return true, so the WebView never tries to load the
						// custom scheme.
						if (firstLogin) {
							needFresh = true;
							firstLogin = false;
							startActivity(new Intent(FavoriteActivity.this,
									LoginActivity.class));
						}
						ret = true;
					} else if (customUrl[0].equals("yipai::comment")) {
						// Set before the login check, so the page reloads on return whether the
						// user commented or only logged in.
						needFresh = true;
						if (CommonUtil.isLogin(FavoriteActivity.this)) {
							try {
								String[] requestStrings = customUrl[1].split("\\=");
								String[] config = customUrl[2].split("\\&");
								String[] imageIdStrings = config[0].split("\\=");
								String[] categoryIdStrings = config[1].split("\\=");
								String requestUrlString = requestStrings[1];
								String imageIdString = imageIdStrings[1];
								String categoryIdString = categoryIdStrings[1];

								String[] detailPageUrlStrings = allUrl[1]
										.split("detailPageUrl=");
								String[] imageUrlStrings = allUrl[2]
										.split("imageUrl=");
								String detailPageUrl = detailPageUrlStrings[1];
								String imageUrl = imageUrlStrings[1];

								Intent i = new Intent(FavoriteActivity.this,
										MessageActivity.class);
								i.putExtra("image",
										imageIdString);
								i.putExtra(
										"category",
										categoryIdString);
								i.putExtra(
										"requestUrl",
										requestUrlString);
								i.putExtra(
										"detailPageUrl",
										detailPageUrl);
								i.putExtra(
										"imageUrl",
										imageUrl);
								startActivity(i);
							} catch (ArrayIndexOutOfBoundsException e) {
								// A link that lacks one of these parts opens nothing.
								e.printStackTrace();
							}
						} else {
							startActivity(new Intent(FavoriteActivity.this,
									LoginActivity.class));
						}
						ret = true;
					}
				}
				// A page outside the app's servers opens in the browser; false lets the WebView
				// load ordinary URLs itself.
				return ret || MyWebView.openOutside(FavoriteActivity.this, url);
			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				scroll.setVisibility(View.VISIBLE);
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				scroll.setVisibility(View.INVISIBLE);
			}

			@Override
			public void onReceivedError(WebView view, int errorCode,
					String description, String failingUrl) {
				view.loadUrl("file:///android_asset/html/404.html");
			}
		});

		mWebView.setWebChromeClient(new WebChromeClient() {
			public boolean onJsAlert(WebView view, String url, String message,
					final JsResult result) {

				// The alert text is queued as a toast. Confirming at once and returning true tells
				// the WebView the alert is handled, so no dialog appears and the script goes on.
				Message msg = mHandler.obtainMessage(SHOW_DIALOG, message);
				mHandler.sendMessage(msg);

				result.confirm();

				return true;
			};
		});
		mWebSettings = mWebView.getSettings();
		mWebSettings.setJavaScriptEnabled(true);
		// Cache mode is chosen once. Being offline at creation means pages come only from the
		// cache for this activity's lifetime, even after the connection returns.
		if (ContextUtil.isConnected(this)) {
			mWebSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
		} else {
			mWebSettings.setCacheMode(WebSettings.LOAD_CACHE_ONLY);
		}
	}

	@Override
	public void onBackPressed() {
		// Back steps through page history only while online. When offline, or with no history, it
		// closes the screen.
		if (mWebView != null && mWebView.canGoBack()
				&& ContextUtil.isConnected(this)) {
			mWebView.goBack();
		} else {
			finish();
		}
	}

}
