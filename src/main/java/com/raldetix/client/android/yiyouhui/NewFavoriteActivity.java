/*
 * Shows the favorites web page and turns the page's special links into app screens. Each onResume
 * either reloads the current page or loads the favorites address built from the stored GUID, and
 * falls back to the bundled 404 page when offline. The WebViewClient catches link clicks:
 * "yipai::login" opens the login screen, "yipai::comment" opens the message screen, and all other
 * links go to MyWebView.openOutside. The link handler and onResume share firstLogin and needFresh,
 * so returning from a launched screen reloads the page in place. JavaScript alerts are passed to
 * mHandler and shown as toasts.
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
import com.raldetix.client.android.yiyouhui.util.CommonUtil;
import com.raldetix.client.android.yiyouhui.util.ContextUtil;
import com.raldetix.client.android.yiyouhui.util.RaldetixJavaScriptBase;
import com.raldetix.client.android.yiyouhui.view.MyWebView;
import com.raldetix.client.android.yiyouhui.util.PreferenceHelper;
import com.raldetix.client.android.yiyouhui.util.RequestUrl;
import com.umeng.analytics.MobclickAgent;

public class NewFavoriteActivity extends Activity {
	/**
	 * Message codes for mHandler; for SHOW_DIALOG, msg.obj carries the alert text.
	 */
	private static final int SHOW_DIALOG = 0;
	private static final int BACK = 5;
	private static int count = 0;
	private static final String TAG = "NewFavoriteActivity";
	/**
	 * Cleared the first time the login screen is launched, from onResume or from the login link,
	 * so this instance prompts for login at most once.
	 */
	public boolean firstLogin = true;
	private WebView mWebView;
	private ProgressBar scroll;
	/**
	 * Set before a page link opens another screen, so the next onResume reloads the current page
	 * instead of loading the favorites start address again.
	 */
	private boolean needFresh;
	private WebSettings mWebSettings;
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case SHOW_DIALOG:
				String mess = (String) msg.obj;
				Toast.makeText(NewFavoriteActivity.this, mess,
						Toast.LENGTH_SHORT).show();
				break;
			case BACK:
				count = 0;
				break;
			default:
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.new_favorite_layout);
		init();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Only the first resume while logged out opens the login screen; on later resumes the page
		// loads without a login.
		if(!CommonUtil.isLogin(this)&&firstLogin){
			Intent intent = new Intent(NewFavoriteActivity.this,NewLoginActivity.class);
			startActivity(intent);
			firstLogin = false;
		}
		if (needFresh) {
			mWebView.reload();
			needFresh = false;
		} else {
			if (ContextUtil.isConnected(this)) {
				// For example, a stored GUID "g1" gives host + favorites path + "?guid=g1".
				String url = HostConfig.HOST_WAITER[0] + RequestUrl.RALDETIX_FAVORITE_URL + "?guid="
						+ PreferenceHelper.getGUID(this);
				mWebView.loadUrl(url);
			} else
				mWebView.loadUrl("file:///android_asset/html/404.html");
		}
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	private void init() {
		needFresh = false;
		mWebView = (WebView) findViewById(R.id.webview);
		scroll = (ProgressBar) findViewById(R.id.favourite_scroll);
		mWebView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				if (!ContextUtil.isConnected(NewFavoriteActivity.this)) {
					view.loadUrl("file:///android_asset/html/404.html");
					return true;
				} else {
					// The page signals actions through "yipai::" links whose parts are separated by "@@"
					String[] allUrl = url.split("@@");
					// Example:
					// "yipai::comment?requestUrl=R?imageId=5&categoryId=2@@detailPageUrl=D@@imageUrl=I"
					// splits on "?" into the action, "requestUrl=R" and "imageId=5&categoryId=2",
					// which give image "5", category "2" and request URL "R".
					String[] customUrl = allUrl[0].split("\\?");
					// Returning true keeps the WebView from loading the custom link, even when
					// login was already offered and nothing opens.
					if (customUrl[0].equals("yipai::login")) {
						if (firstLogin) {
							needFresh = true;
							firstLogin = false;
							Intent intent = new Intent(
									NewFavoriteActivity.this,
									NewLoginActivity.class);
							startActivity(intent);
						}
						return true;
					} else if (customUrl[0].equals("yipai::comment")) {
						// Set before the login check, so the page reloads after either the message
						// screen or the login screen closes.
						needFresh = true;
						if (CommonUtil.isLogin(NewFavoriteActivity.this)) {
							try {
								String[] request = customUrl[1].split("\\=");
								String[] param = customUrl[2].split("\\&");
								String[] imageId = param[0].split("\\=");
								String[] categoryId = param[1].split("\\=");
								String image = imageId[1];
								String category = categoryId[1];
								String requestUrl = request[1];
								String[] detailUrl = allUrl[1]
										.split("detailPageUrl=");
								String[] imageLink = allUrl[2].split("imageUrl=");
								String detailPageUrl = detailUrl[1];
								String imageUrl = imageLink[1];
								Intent intent = new Intent(
										NewFavoriteActivity.this,
										NewMessageActivity.class);
								intent.putExtra("image", image);
								intent.putExtra("category", category);
								intent.putExtra("requestUrl", requestUrl);
								intent.putExtra("detailPageUrl", detailPageUrl);
								intent.putExtra("imageUrl", imageUrl);
								startActivity(intent);
							} catch (ArrayIndexOutOfBoundsException e) {
								// A link that lacks one of these parts opens nothing.
								e.printStackTrace();
							}
						} else {
							Intent intent = new Intent(
									NewFavoriteActivity.this,
									NewLoginActivity.class);
							startActivity(intent);
						}
						return true;
					}
				}
				// Any other link is passed to MyWebView.openOutside, and its return value decides
				// whether the WebView still loads the link itself.
				return MyWebView.openOutside(NewFavoriteActivity.this, url);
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
				// Any load error replaces the page with the bundled 404 page.
				view.loadUrl("file:///android_asset/html/404.html");
			}
		});
		mWebView.setWebChromeClient(new WebChromeClient() {
			@Override
			public boolean onJsAlert(WebView view, String url, String message,
					JsResult result) {
				Message msg = mHandler.obtainMessage(SHOW_DIALOG, message);
				mHandler.sendMessage(msg);
				// The page's script waits until the JsResult is confirmed, and returning true
				// stops the WebView from showing its own dialog.
				result.confirm();
				return true;
			}
		});
		mWebSettings = mWebView.getSettings();
		mWebSettings.setJavaScriptEnabled(true);
		// Page scripts can call RaldetixJavaScriptBase through the global name "yipai".
		mWebView.addJavascriptInterface(new RaldetixJavaScriptBase(this), "yipai");
		// The cache mode is chosen once, at creation; when offline, cached content is used when it
		// exists.
		if (ContextUtil.isConnected(this))
			mWebSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
		else
			mWebSettings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
	}

	@Override
	public void onBackPressed() {
		// Back steps through web history only while online; otherwise it stores "remen" as the
		// last tab and closes the screen.
		if (mWebView != null && mWebView.canGoBack()
				&& ContextUtil.isConnected(this)) {
			mWebView.goBack();
		} else {
			PreferenceHelper.setLastTab(getBaseContext(), "remen");
			finish();
		}
	}

}
