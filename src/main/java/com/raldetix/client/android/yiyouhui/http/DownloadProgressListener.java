/*
 * Callbacks reporting download size progress and completion.
 */
package com.raldetix.client.android.yiyouhui.http;

/**
 * 文件下载监听器
 */

public interface DownloadProgressListener {
    public void onDownloadSize(int fileSize);
    public void onDownloadFinish();
}
