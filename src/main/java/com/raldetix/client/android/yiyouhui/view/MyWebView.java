/*
 * Hosts the app's web pages in a WebView with JavaScript, DOM storage, an app cache and a "yipai"
 * bridge to native code. The inner view client follows each load: it broadcasts start, finish,
 * error and navigation events, hands media and document URLs to other apps, reports time on page
 * to HttpService, and runs a 5-second timer that can open WeakConnectActivity. The client and its
 * timeout handler share the outer fields startUrl, errorUrl and socketBytes. Callers pair
 * registerReceiver with unRegisterReceiver; an upload-success broadcast makes the page run
 * imageUploadSuccess().
 */
package com.raldetix.client.android.yiyouhui.view;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.MimeTypeMap;
import android.webkit.WebBackForwardList;
import android.webkit.WebChromeClient;
import android.webkit.WebHistoryItem;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.raldetix.client.android.yiyouhui.R;
import com.raldetix.client.android.yiyouhui.WeakConnectActivity;
import com.raldetix.client.android.yiyouhui.global.BroadCastActions;
import com.raldetix.client.android.yiyouhui.global.HostConfig;
import com.raldetix.client.android.yiyouhui.service.HttpService;
import com.raldetix.client.android.yiyouhui.util.ContextUtil;
import com.raldetix.client.android.yiyouhui.util.RaldetixJavaScript;
import com.raldetix.client.android.yiyouhui.util.FileUtil;

import java.util.Timer;
import java.util.TimerTask;

public class MyWebView extends WebView {

	private WebSettings mWebSettings = null;
	/**
	 * URL of the load that started most recently; the timeout handler compares against it to tell
	 * whether its load is still current.
	 */
	private String startUrl = "";
	private Context context;
	/**
	 * Last failing URL; while set, the timeout never opens the weak-connection screen.
	 */
	private String errorUrl = null;
	private final long TIMEOUT = 5000;
	/**
	 * ContextUtil.getUidRxBytes at the start of the current load, the baseline the timeout check
	 * subtracts.
	 */
	private long socketBytes = -1;
	private String pageName = null;
	private MyBroadcastReceiver mReceiver = null;

	public MyWebView(Context context) {
		super(context);
		this.context = context;
		initSettings();
	}

	public MyWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		initSettings();
	}

	/**
	 * Called from both constructors, so clients and bridge are in place before anything loads. The
	 * cache cap is 8*1024*1024 = 8,388,608 bytes. The cache mode is chosen once here: a view built
	 * offline keeps preferring cached copies, even stale ones, for its whole life.
	 */
	public void initSettings() {
		setWebChromeClient(new MyWebChromeClient());
		setWebViewClient(new MyWebViewClient());
		addJavascriptInterface(
				new RaldetixJavaScript(context, this), 
				"yipai");
		setBackgroundColor(Color.TRANSPARENT);
		mWebSettings = getSettings();
		mWebSettings.setAllowFileAccess(true);
		mWebSettings.setJavaScriptEnabled(true);
		mWebSettings.setDomStorageEnabled(true);
		mWebSettings.setAppCacheMaxSize(8*1024*1024);
		mWebSettings.setAppCacheEnabled(true);
		mWebSettings.setAppCachePath(FileUtil.getPrivateDirectory(
				context, "htmlCache").getAbsolutePath());
		mWebSettings.setAllowFileAccess(true);
		mWebSettings.setLoadsImagesAutomatically(true);
		mWebSettings.setSupportZoom(true);
		mWebSettings.setUseWideViewPort(true);
		mWebSettings.setLoadWithOverviewMode(true);
		if (ContextUtil.isConnected(context)) {
			mWebSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
		} else {
			mWebSettings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
		}
	}
	
	public String getStartUrl() {
		return startUrl;
	}
	
	/**
	 * Steps back two entries when the current URL, original before redirects if known, contains
	 * "404.html", else one. From index 2 the jump lands on index 0; at index 1 it falls back to a
	 * single goBack.
	 */
	public void goBackURL() {
		if (canGoBack()) {
			WebBackForwardList mWbf = copyBackForwardList();
			WebHistoryItem mWebHistoryItem = mWbf.getCurrentItem();
			
			int index = mWbf.getCurrentIndex();
			String backurl = null;
			if (mWebHistoryItem.getOriginalUrl() != null) {
				backurl = mWebHistoryItem.getOriginalUrl();
			} else {
				backurl = mWebHistoryItem.getUrl();
			}
			Log.d("Test", "backurl : " + backurl);
			if (backurl != null && backurl.contains("404.html") && index > 1) {
				goBackOrForward(-2);
			} else {
				goBack();
			}
		}
	}

	private class MyWebChromeClient extends WebChromeClient {
		
		/**
		 * Grants twice the space asked for: needing 3 MB sets the quota to 6 MB.
		 */
		@Override
		public void onReachedMaxAppCacheSize(long spaceNeeded, long totalUsedQuota,
					WebStorage.QuotaUpdater quotaUpdater) {
			quotaUpdater.updateQuota(spaceNeeded * 2);
			super.onReachedMaxAppCacheSize(spaceNeeded, totalUsedQuota, quotaUpdater);
		}
	
		/**
		 * Returning true tells the WebView the alert is handled; the page's script waits until the
		 * dialog's only button calls result.confirm(). A failure to show the dialog is only
		 * printed.
		 */
		@Override
		public boolean onJsAlert(WebView view, String url, String message,
				final JsResult result) {
			try {
				AlertDialog.Builder mBuilder = new AlertDialog.Builder(context)
						.setTitle("提示消息").setMessage(message)
						.setPositiveButton("ok", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								result.confirm();
							}
						});
				mBuilder.setCancelable(false);
				mBuilder.create();
				mBuilder.show();
			} catch (Exception e) {
				e.printStackTrace();
			}
			return true;
		}
	
		@Override
		public boolean onJsPrompt(WebView view, String url, String message,
				String defaultValue, JsPromptResult result) {
			return super.onJsPrompt(view, url, message, defaultValue, result);
		}		
	
	}
	
	private class MyWebViewClient extends WebViewClient {
		private Timer mTimer;
		/**
		 * Time the previous page finished, the start of its time-on-page interval; -1 until one
		 * has finished.
		 */
		private long startTime = -1;
		private final int PAGE_START = 0;
		private boolean isPageFinish = false;

		// Fires when a page has not finished loading within TIMEOUT; opens the weak-connection screen if little data arrived
		private Handler mTimeOutHandler = new Handler() {
			// The no-argument Handler uses the looper of the thread that built the client, so this
			// runs there rather than on the Timer thread.
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				switch (msg.what) {
				case PAGE_START:
					String failingUrl = (String) msg.obj;
					Log.d("TestDebug", "time out url : " + failingUrl);
					// A stale message fails the last test, because every onPageStarted overwrites
					// startUrl.
					if (errorUrl == null	
							&& (failingUrl.contains("http://")
							|| failingUrl.contains("https://"))
							&& startUrl.equals(failingUrl)) {
						// Bytes received since the load began, against 5 * 1024 = 5,120: 2,000
						// bytes opens WeakConnectActivity, 50,000 only stops the timer. The load
						// itself is never stopped here.
						long socketLen = ContextUtil.getUidRxBytes(context) - socketBytes;
						if (socketLen < 5 * 1024) {
							stopTimer();
							context.startActivity(new Intent(
									context, WeakConnectActivity.class));
						} else {
							stopTimer();
						}
						Log.d("TestDebug", "reload");
					}
					break;
				}
			}
		};
		
		/**
		 * A no-op when no timer is armed, so every callback, and the timer task itself, can call
		 * it.
		 */
		private void stopTimer() {
			if (mTimer != null) {
				mTimer.purge();
				mTimer.cancel();
				mTimer = null;
				System.gc();
			}
		}
		
		/**
		 * Covers the page being left: onPageStarted calls this before overwriting startUrl, and
		 * startTime is that page's finish time. Example: finished at 10,000 ms, next start at
		 * 10,300 ms, so 300 ms is not sent; at 12,000 ms both times go out as decimal strings.
		 */
		private void sendStaticsData() {
			if (isPageFinish && startTime != -1 && !startUrl.equals("") && startUrl != null) {
				long endTime = System.currentTimeMillis();
				if ((endTime - startTime) > 500) { // 500毫秒以上的才上报
					Intent intent = new Intent(context, HttpService.class);
					intent.putExtra("action", "page_remain_time");
					intent.putExtra("startTime", startTime + "");
					intent.putExtra("endTime", endTime + "");
					intent.putExtra("pageUrl", startUrl);
					context.startService(intent);
				}
			}
		}
		
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
			
			// Extensions match anywhere in the URL, so "?f=a.mp4" counts too, and ".docx" is
			// already caught by ".doc". The WebView's own load is not cancelled, and the steps
			// below still run.
			if (url.indexOf(".mp4") != -1 || url.indexOf(".3gp") != -1
					|| url.indexOf(".avi") != -1 || url.indexOf(".wav") != -1
					|| url.indexOf(".wma") != -1 || url.indexOf(".rmvb") != -1
					|| url.indexOf(".swf") != -1 || url.indexOf(".sdp") != -1) {
				playVideoByThird(url);
			} else if (url.indexOf(".mp3") != -1) { 
				playAudioByThird(url);
			} else if (url.indexOf(".apk") != -1 ||
					   url.indexOf(".jar") != -1 ||
					   url.indexOf(".doc") != -1 ||
					   url.indexOf(".txt") != -1 ||
					   url.indexOf(".zip") != -1 ||
					   url.indexOf(".rar") != -1 ||
					   url.indexOf(".docx") != -1 ||
					   url.indexOf(".xls") != -1) {
				Intent intentView = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
				context.startActivity(Intent.createChooser(intentView, context.getString(R.string.download_app)));
			}
			
			// Every http or https URL counts here, so leaving any web page triggers the report.
			if (isServerUrl(url)) {
				sendStaticsData();
			}
			startUrl = url;
			
			stopTimer();
			// Any older timer is dropped before the new baseline is taken.
			socketBytes = ContextUtil.getUidRxBytes(context);
			
			Intent intent = new Intent();
			intent.setAction(BroadCastActions.LOAD_START);
			context.sendBroadcast(intent);
			Log.d("Test", "startUrl : " + startUrl);
			// Armed only for web URLs while connected; the task reads startUrl when it fires,
			// 5,000 ms later.
			if (url.startsWith("http://") || url.startsWith("https://")) {
				if (ContextUtil.isConnected(context)) {
					mTimer = new Timer();
					mTimer.schedule(new TimerTask() {
						@Override
						public void run() {
							Message msg = new Message();
							msg.what = PAGE_START;
							msg.obj = startUrl;
							mTimeOutHandler.sendMessage(msg);
							stopTimer();
						}
					}, TIMEOUT);
				}
			}
			// Reset after the report above has read it, so the next start reports only if this
			// page finishes.
			isPageFinish = false;
		}
	
		/**
		 * An error is forgotten only when a different URL finishes, so the failing URL's own
		 * finish keeps errorUrl set.
		 */
		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
		
			Intent intent = new Intent();
			intent.setAction(BroadCastActions.LOAD_FINISH);
			context.sendBroadcast(intent);
		
			if (errorUrl != null && !errorUrl.equals(url)) {
				errorUrl = null;
			}
			stopTimer();
			startTime = System.currentTimeMillis();
			isPageFinish = true;
		}
	
		@Override
		public void onReceivedError(WebView view, int errorCode,
				String description, String failingUrl) {
			super.onReceivedError(view, errorCode, description, failingUrl);
			errorUrl = failingUrl;
			Intent intent = new Intent();
			intent.setAction(BroadCastActions.LOAD_ERROR);
			intent.putExtra("failingUrl", failingUrl);
			context.sendBroadcast(intent);
		}
	
		/**
		 * Every navigation is broadcast, even one that then opens outside; true keeps the WebView
		 * from loading it.
		 */
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			Intent intent = new Intent();
			intent.setAction(BroadCastActions.LOAD_SHOULD_OVERRIDE_URL);
			intent.putExtra("url", url);
			context.sendBroadcast(intent);
			return openOutside(context, url) || super.shouldOverrideUrlLoading(view, url);
		}
		
	}

	public boolean isServerUrl(String url) {
		return url.startsWith("http://") || url.startsWith("https://");
	}

	/**
	 * A web page on a host other than the app's servers (HostConfig.HOST_WAITER) opens in the
	 * browser, away from the "yipai" bridge; true when it did.
	 */
	public static boolean openOutside(Context context, String url) {
		if (!url.startsWith("http://") && !url.startsWith("https://")) {
			return false;
		}
		// Hosts are compared ignoring case, against only the host of each HOST_WAITER entry. A web
		// URL with a null host matches nothing and opens outside.
		String host = Uri.parse(url).getHost();
		for (String server : HostConfig.HOST_WAITER) {
			if (host != null && host.equalsIgnoreCase(Uri.parse(server).getHost())) {
				return false;
			}
		}
		context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
		return true;
	}
	
	/**
	 * One receiver object is reused; each call registers it again with a filter of the given
	 * actions.
	 */
	public void registerReceiver(String[] actiones) {
		if (mReceiver == null) {
			mReceiver = new MyBroadcastReceiver();
		}
		IntentFilter filter = new IntentFilter();
		for (int i = 0; i < actiones.length; i++) {
			filter.addAction(actiones[i]);
		}
		context.registerReceiver(mReceiver, filter);
	}
	
	/**
	 * Before the first registerReceiver this does nothing.
	 */
	public void unRegisterReceiver() {
		if (mReceiver != null) {
			context.unregisterReceiver(mReceiver);
		}
	}
	
	private class MyBroadcastReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals(BroadCastActions.IMAGE_UPLOAD_SUCCESS_ACTION)) {
				Log.d("Test", "upload finish start load js");
				// Runs the global imageUploadSuccess function of whatever page is loaded at that
				// moment; other actions are ignored.
				loadUrl("javascript:imageUploadSuccess()");
			}
		}
		
	}
	
	public void playVideoByThird(String url) {
		if (url.startsWith("http://") || url.startsWith("https://")) {
			playVideoFromInternet(url);
		} else {
			playVideo(url);
		}
	}
	
	
	private void playVideoFromInternet(String url) {
		// The type is null for an extension MimeTypeMap doesn't know, leaving only the URI.
		String file_ext = MimeTypeMap.getFileExtensionFromUrl(url);
		String mtype = MimeTypeMap.getSingleton().getMimeTypeFromExtension(file_ext);
		Intent media = new Intent(Intent.ACTION_VIEW);
		media.setDataAndType(Uri.parse(url), mtype);
		context.startActivity(media);
	}
	
	private void playVideo(String videoPath) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		String strend = "*";
		if (videoPath.toLowerCase().endsWith(".mp4")) {
			strend = "mp4";
		} else if (videoPath.toLowerCase().endsWith(".3gp")) {
			strend = "3gp";
		} else if (videoPath.toLowerCase().endsWith(".mov")) {
			strend = "mov";
		} else if (videoPath.toLowerCase().endsWith(".wmv")) {
			strend = "wmv";
		}
		intent.setDataAndType(Uri.parse(videoPath), "video/" + strend);
		context.startActivity(Intent.createChooser(intent, context.getString(R.string.choose_video_app)));
	}
	
	public void playAudioByThird(String audioPath) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		// The type is always "audio/mp3", and the intent starts directly, without the chooser the
		// video path uses.
		intent.setDataAndType(Uri.parse(audioPath), "audio/mp3");
		context.startActivity(intent);
	}
	
	public String getPageName() {
		return pageName;
	}

	public void setPageName(String pageName) {
		this.pageName = pageName;
	}
}
