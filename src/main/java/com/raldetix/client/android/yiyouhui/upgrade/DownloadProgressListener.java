package com.raldetix.client.android.yiyouhui.upgrade;

public interface DownloadProgressListener {
	public void onDownloadSize(int size);
	
	public void onDownloadFinish();
}
