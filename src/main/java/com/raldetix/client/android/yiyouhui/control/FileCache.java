/*
 * Maps URLs to files in the app cache directory, naming each file after its URL's hashCode, and
 * can empty that directory.
 */
package com.raldetix.client.android.yiyouhui.control;

import android.content.Context;

import com.raldetix.client.android.yiyouhui.util.FileUtil;

import java.io.File;

public class FileCache {
	private Context context;

	public FileCache(Context ctx) {
		context = ctx;
	}

	public String getSavePath(String url) {
		// The name is the decimal hash, possibly negative (e.g. "-42"), so two URLs with equal
		// hashCode share one file.
		String fName = String.valueOf(url.hashCode());
		return getCacheDir() + "/" + fName;
	}

	public String getCacheDir() {
		return FileUtil.getCahceDir(context).getAbsolutePath();
	}

	public File getFile(String url) {
		// Only builds the path; nothing is created or checked on disk.
		File f = new File(getSavePath(url));
		return f;
	}
	
	public void clear(){
		FileUtil.clearDir(FileUtil.getCahceDir(context));
	}
}
