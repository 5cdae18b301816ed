/*
 * Shows rich push content as a title line and a WebView, loading the param extra only when it is
 * an http or https URL. A static handler, progress dialog and instance reference are shared across
 * the process, so other code can reach the current screen and keep at most one loading dialog
 * showing. A new intent that has an action reloads content in the same activity. Back sends the
 * task to the background instead of closing it.
 */
package com.torlazo.richpush;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Window;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.TextView;

import unnamed.MessageHandler;
import unnamed.RichWebViewClient;
import unnamed.ViewIds;
import unnamed.LayoutResources;
import unnamed.Logger;

public class richContentTypeView extends Activity {
	/**
	 * Set in onCreate to the most recently created activity and never cleared in this class.
	 */
	public static richContentTypeView instance = null;
	public static Handler handler;
	/**
	 * Held statically so dismissProgressDialog can close the dialog whatever context opened it.
	 */
	private static ProgressDialog progressDialog = null;
	static FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
			FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT,
			Gravity.BOTTOM);
	static {
		// Created once, when the class is loaded.
		handler = new MessageHandler();
	}

	public static void dismissProgressDialog() {
		if ((progressDialog != null) && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
	}

	public static void showProgressDialog(Context context) {
		if (null == context) {
			Logger.info("richContentTypeView",
					"startProgressDialog | context is null");
			return;
		}

		try {
			// A new dialog is built only when none is showing, so repeated calls during one load
			// still show a single dialog.
			if ((progressDialog == null) || !progressDialog.isShowing()) {
				progressDialog = new ProgressDialog(context);
				progressDialog.setMessage("Loading");
				progressDialog.setCancelable(true);
				progressDialog.show();
			}
		} catch (Exception e) {
			// Any exception while creating or showing the dialog is only logged, not passed on.
			Log.e("RichPush", "start progress dialog error:" + e.getMessage());
		}
	}
    
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
        LayoutResources.init(this);
        setContentView(LayoutResources.richpush);
		instance = this;

		Logger.debug("richContentTypeView", "onCreate");
		
        WebView myWebView = (WebView)findViewById(ViewIds.wv_url);
        WebSettings settings = myWebView.getSettings();
        settings.setSupportZoom(true);
        settings.setJavaScriptEnabled(true);
        settings.setBuiltInZoomControls(true);
        settings.setLoadWithOverviewMode(true);
        settings.setUseWideViewPort(true);
        settings.setAppCacheEnabled(false);
        myWebView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
        // Zoom, JavaScript and viewport settings are applied before loadContent starts the first
        // load.
        myWebView.setWebViewClient(new RichWebViewClient(this));
		
		loadContent();
    }


    private void loadContent() {
    	Intent rpIntent = getIntent();
    	String url = rpIntent.getStringExtra("param");
    	String title = rpIntent.getStringExtra("title");

        WebView myWebView = (WebView)findViewById(ViewIds.wv_url);
    	// A null or non-web URL is logged and not loaded, but the title is still set.
    	if (isWebUrl(url)) {
    		myWebView.loadUrl(url);
    	} else {
    		Logger.info("richContentTypeView", "loadContent | unsupported url");
    	}
        TextView tv = (TextView)findViewById(ViewIds.rp_tv_title);
        tv.setText(title);    	
    }

    private static boolean isWebUrl(String url) {
    	if (url == null) {
    		return false;
    	}
    	// Trimming first lets a URL with leading spaces pass; the check ignores case, so "HTTP"
    	// passes while schemes such as file or javascript fail.
    	String scheme = Uri.parse(url.trim()).getScheme();
    	return "http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {   
        	// Back keeps the activity and its page alive behind other tasks; every other key goes
        	// to the default handling.
        	moveTaskToBack(true);

        	return true;
        }

        return super.onKeyDown(keyCode, event);
    }
    
    @Override
	protected void onNewIntent(final Intent intent) {
		// An intent without an action is ignored, leaving the current page on screen.
		if (null == intent || null == intent.getAction()) {
			Logger.info("richContentTypeView", "onNewIntent|intent is null");
			return;
		}

		setIntent(intent);
    	loadContent();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}
}
