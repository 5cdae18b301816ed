/*
 * Shows a push message as a dialog, or acts on it at once, based on the extras of the intent that
 * started it. showPopup reads the ad id, sequence, type, title and content, then picks a button
 * label and icon from the type and the locale held by RichPushUtil. It also reports the display
 * and clears the pending flag. When the ispop extra is false it skips the dialog and calls
 * openAction, which for types 1 to 3 opens the param string as a view intent and finishes.
 * onNewIntent swaps in the new intent first, so the same instance can show a later push.
 */
package com.torlazo.richpush;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;

import unnamed.PopupAcceptListener;
import unnamed.PopupDismissListener;
import unnamed.RichPushStats;
import unnamed.RichPushUtil;
import unnamed.Logger;

public class Popup extends Activity {
	private int adId = 0;
	private int seq = 0;
	private String title;
	private CharSequence content;
	private int type;
	private Uri uri;
	private Bitmap icon;
	/**
	 * Default label; every branch of showPopup overwrites it, so it only holds until the first
	 * call.
	 */
	private String buttonText = "OK";
	
	private void showPopup(){
		String param;

		Intent intent = getIntent();
		adId = intent.getIntExtra("adid", 0);
		seq = intent.getIntExtra("seq", 0);
		type = intent.getIntExtra("type", 0);
		param = intent.getStringExtra("param");
		title = intent.getStringExtra("title");
		content = intent.getStringExtra("content");
		// Types 1 and 5 share the open text and url icon, 2 and 3 get download and call labels,
		// and any other type gets a plain confirm label and no icon.
		if (1 == type) {
			buttonText = RichPushUtil.getOpenText();
			icon = RichPushUtil.loadIcon(this, "url.png");
		} else if (2 == type) {
			String t_locale = RichPushUtil.locale;
			// Locales must match exactly, so a value such as en_GB falls through to the final else
			// and still gets the English label.
			if ("en_US".compareTo(t_locale) == 0) {
				buttonText = "download";
			} else if ("zh_TW".compareTo(t_locale) == 0) {
				buttonText = "下載";
			} else if ("zh_CN".compareTo(t_locale) == 0) {
				buttonText = "下载";
			} else {
				buttonText = "download";
			}
			icon = RichPushUtil.loadIcon(this, "download.png");
		} else if (3 == type) {
			String t_locale = RichPushUtil.locale;
			if ("en_US".compareTo(t_locale) == 0) {
				buttonText = "call";
			} else if ("zh_TW".compareTo(t_locale) == 0) {
				buttonText = "撥號";
			} else if ("zh_CN".compareTo(t_locale) == 0) {
				buttonText = "拨号";
			} else {
				buttonText = "call";
			}
			icon = RichPushUtil.loadIcon(this, "call.png");
		} else if (5 == type) {
			buttonText = RichPushUtil.getOpenText();
			icon = RichPushUtil.loadIcon(this, "url.png");
		} else {
			String t_locale = RichPushUtil.locale;
			if ("en_US".compareTo(t_locale) == 0) {
				buttonText = "OK";
			} else if ("zh_TW".compareTo(t_locale) == 0) {
				buttonText = "確定";
			} else if ("zh_CN".compareTo(t_locale) == 0) {
				buttonText = "确定";
			} else {
				buttonText = "OK";
			}
			icon = null;
		}

		// Event 5 is reported for this ad and sequence before the ispop check, so it is counted
		// whether or not a dialog appears.
		RichPushStats.report(this, adId, seq, 5);
		RichPushStats.setPending(this, false);
		// A missing ispop extra defaults to true, so the dialog is shown.
		boolean showPop = intent.getBooleanExtra("ispop", true);
		if (showPop) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setIcon(new BitmapDrawable(icon));
			builder.setTitle(title);
			builder.setMessage(content);
			builder.setPositiveButton(buttonText, new PopupAcceptListener(this));
			String t_locale = RichPushUtil.locale;
			if ("en_US".compareTo(t_locale) == 0) {
				builder.setNegativeButton("cancel", new PopupDismissListener(this));
			} else if ("zh_TW".compareTo(t_locale) == 0) {
				builder.setNegativeButton("取消", new PopupDismissListener(this));
			} else if ("zh_CN".compareTo(t_locale) == 0) {
				builder.setNegativeButton("取消", new PopupDismissListener(this));
			} else {
				builder.setNegativeButton("cancel", new PopupDismissListener(this));
			}
			builder.create().show();
		} else {
			// With no dialog there is no choice to wait for, so the action runs and the activity
			// closes straight away.
			openAction();
			finish();
		}
	}
	
	/**
	 * Branches on the type read by showPopup: types 1 to 3 open param as a view URI, report event
	 * 2, clear pending and finish; type 5 and all others leave the activity as it is.
	 */
	public final void openAction() {
		switch (type) {
		case 1:
		case 2:
		case 3: {
			// Reads param from the current intent rather than a field, so after onNewIntent it
			// follows the newest push.
			String url = getIntent().getStringExtra("param");
			uri = Uri.parse(url);
			Intent intent = new Intent(Intent.ACTION_VIEW, uri);

			RichPushStats.report(this, adId, seq, 2);
			RichPushStats.setPending(this, false);
			this.startActivity(intent);

			finish();
			break;
		}
		case 5:
			break;
		default:
            Logger.debug("Popup", "no url or MAP");
			break;
		}
	}

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		showPopup();
    }

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// setIntent must come before showPopup, which reads every value through getIntent.
		setIntent(intent);
		
        Logger.debug("Popup", "new intent at ui alert dialog");
		showPopup();
	}
}
