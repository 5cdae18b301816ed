/*
 * Downloads each page in PAGES into the FileStore html folder and stops at the first failed
 * download. Only after every page has been saved does it record the new version and the
 * isNeedUpdate flag. A failed run leaves both preferences as they were, while pages fetched before
 * the failure stay in the folder.
 */
package com.raldetix.client.android.yiyouhui.service;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

import com.raldetix.client.android.yiyouhui.global.GlobalConstants;
import com.raldetix.client.android.yiyouhui.global.HostConfig;
import com.raldetix.client.android.yiyouhui.util.FileUtil;
import com.raldetix.client.android.yiyouhui.util.PreferenceHelper;

/**
 * "ACTION_UPDATE_BUBBLE" fetches the bubble pages from the server into the FileStore folder and,
 * when all arrived, stores the extra "bubbleVersion" and sets "isNeedUpdate", so the next
 * FileUtil.checkHtmls copies them over the pages in use.
 */
public class UpdateHtmlService extends IntentService {

	private static final String TAG = "UpdateHtmlService";

	// The bubble pages; scan_detail.html on the server is a photo's result page, not a page to
	// keep.
	private static final String[] PAGES = { GlobalConstants.BUBBLE_NAVIGATION };

	public UpdateHtmlService() {
		super("UpdateHtmlService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null || !"ACTION_UPDATE_BUBBLE".equals(intent.getAction())) {
			return;
		}
		// Read before downloading; a missing extra gives null, which is later passed to setString
		// as it is.
		String bubbleVersion = intent.getStringExtra(GlobalConstants.BUBBLE_NAVIGATION_VERSION_KEY);
		String dir = FileUtil.getHtmlPathInFileStoreDir(getApplicationContext());
		for (String page : PAGES) {
			// Each page is fetched from HOST_WAITER[0] under "/raldetix3/" with its own file name.
			if (!FileUtil.saveRemouteFile(HostConfig.HOST_WAITER[0] + "/raldetix3/" + page, dir)) {
				Log.e(TAG, "update failed : " + page);
				return;
			}
		}
		// Reached only when no download failed; with an empty PAGES array it would be reached
		// without any download.
		PreferenceHelper.setBoolean(getApplicationContext(), "isNeedUpdate", true);
		PreferenceHelper.setString(getApplicationContext(),
				GlobalConstants.BUBBLE_NAVIGATION_VERSION_KEY, bubbleVersion);
	}
}
