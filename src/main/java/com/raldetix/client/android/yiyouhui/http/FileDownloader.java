/*
 * The constructor asks for the file's size and decides whether saved progress can be used.
 * download then preallocates the file when starting fresh, starts one DownloadThread per block,
 * and every 900 ms restarts failed threads, saves progress and reports the byte count. Threads
 * call update and append concurrently, so data is a ConcurrentHashMap and append is synchronized.
 */
package com.raldetix.client.android.yiyouhui.http;

import android.content.Context;
import android.util.Log;

import com.raldetix.client.android.yiyouhui.upgrade.DownloadThread;
import com.raldetix.client.android.yiyouhui.upgrade.FileDBService;

import java.io.File;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads one file with several DownloadThreads, each fetching its own block by HTTP Range.
 * How far each thread got is saved per URL and thread in FileDBService, so a download that broke
 * off resumes from there.
 */
public class FileDownloader {
	private static final String TAG = "FileDownloader";

	/** A failed thread is started again from its saved position at most this often. */
	private static final int MAX_RETRIES = 3;

	private FileDBService fileService;
	private String downloadUrl;
	private File saveFile;
	private int fileSize = 0;
	/**
	 * Block size rounded up: 1000 bytes over 3 threads gives 334, so the blocks start at 0, 334
	 * and 668, and the last holds only 332 bytes.
	 */
	private int block;
	/**
	 * Bytes written so far; on resume it starts from the saved total.
	 */
	private int downloadSize = 0;
	private DownloadThread[] threads;
	/** thread id (from 1) to the bytes written inside its block */
	private Map<Integer, Integer> data = new ConcurrentHashMap<Integer, Integer>();

	/**
	 * Asks the server for the file's size and loads any saved progress of this URL.
	 * 
	 * @param filePath where the file is written
	 * @param threadNum number of download threads
	 * @throws RuntimeException when the size cannot be had
	 */
	public FileDownloader(Context context, String downloadUrl, String filePath, int threadNum) {
		try {
			this.downloadUrl = downloadUrl;
			this.fileService = new FileDBService(context);
			this.saveFile = new File(filePath);
			this.threads = new DownloadThread[threadNum];
			HttpURLConnection conn = (HttpURLConnection) new URL(downloadUrl).openConnection();
			conn.setConnectTimeout(5 * 1000);
			conn.setRequestMethod("GET");
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				throw new RuntimeException("server answered " + conn.getResponseCode());
			}
			// getContentLength is -1 when the server gives no length, which the next check
			// rejects.
			fileSize = conn.getContentLength();
			conn.disconnect();
			if (fileSize <= 0) {
				throw new RuntimeException("unknown file size");
			}
			block = (fileSize + threadNum - 1) / threadNum;
			Map<Integer, Integer> logdata = fileService.getData(downloadUrl);
			// Saved progress is used only if it has one entry per thread and the file already
			// exists at full length; otherwise any old entries are deleted and the download starts
			// fresh.
			if (logdata.size() == threadNum && saveFile.exists() && saveFile.length() == fileSize) {
				data.putAll(logdata);
				for (int i = 1; i <= threadNum; i++) {
					downloadSize += data.get(i);
				}
				print("resume from " + downloadSize + " of " + fileSize);
			} else if (!logdata.isEmpty()) {
				fileService.delete(downloadUrl);
			}
		} catch (RuntimeException e) {
			// RuntimeExceptions pass through as they are; checked ones are wrapped.
			throw e;
		} catch (Exception e) {
			throw new RuntimeException("can't connect to " + downloadUrl, e);
		}
	}

	public int getFileSize() {
		return fileSize;
	}

	/** Called by each thread with how far it got inside its block. */
	public void update(int threadId, int pos) {
		data.put(threadId, pos);
	}

	/** Called by each thread with the bytes it just wrote. */
	public synchronized void append(int size) {
		downloadSize += size;
	}

	/**
	 * Downloads the file, reporting the bytes so far to the listener; returns when it is complete.
	 * 
	 * @throws Exception when a thread keeps failing
	 */
	public int download(DownloadProgressListener listener) throws Exception {
		// With no usable progress, the file is set to its full length so each thread can write at
		// its own offset, every position is reset to 0, and the positions are saved.
		if (data.size() != threads.length) {
			RandomAccessFile randOut = new RandomAccessFile(saveFile, "rw");
			randOut.setLength(fileSize);
			randOut.close();
			data.clear();
			for (int i = 1; i <= threads.length; i++) {
				data.put(i, 0);
			}
			fileService.save(downloadUrl, data);
		}
		URL url = new URL(downloadUrl);
		// Retries are counted per thread across the whole download.
		int[] retries = new int[threads.length];
		for (int i = 0; i < threads.length; i++) {
			threads[i] = startThread(url, i + 1);
		}
		boolean notFinish = true;
		while (notFinish) {
			Thread.sleep(900);
			notFinish = false;
			for (int i = 0; i < threads.length; i++) {
				// A null entry is a thread whose block was already complete.
				if (threads[i] != null && !threads[i].isFinish()) {
					notFinish = true;
					// A start position of -1 marks a failed thread. It is restarted from its saved
					// position, and after MAX_RETRIES restarts the progress is saved and an
					// Exception thrown.
					if (threads[i].getCurrentStartPos() == -1) {
						if (++retries[i] > MAX_RETRIES) {
							fileService.update(downloadUrl, data);
							throw new Exception("thread " + (i + 1) + " failed");
						}
						threads[i] = startThread(url, i + 1);
					}
				}
			}
			// Progress is saved every round, so a later resume loses at most one round of work.
			fileService.update(downloadUrl, data);
			if (listener != null) {
				listener.onDownloadSize(downloadSize);
			}
		}
		print("download finish: " + downloadSize + " of " + fileSize);
		if (listener != null) {
			listener.onDownloadFinish();
		}
		return downloadSize;
	}

	/**
	 * Starts the thread from its saved position; returns null when its block is already written.
	 */
	private DownloadThread startThread(URL url, int threadId) {
		int pos = data.get(threadId);
		// Done when pos fills the block or the absolute offset reaches the end: with 1000 bytes
		// and a block of 334, thread 3 at pos 332 gives 668+332 = 1000, so it returns null.
		if (pos >= block || block * (threadId - 1) + pos >= fileSize) {
			return null;
		}
		DownloadThread thread = new DownloadThread(this, url, saveFile, block, pos, threadId);
		thread.setPriority(Thread.MIN_PRIORITY);
		thread.start();
		return thread;
	}

	private static void print(String msg) {
		Log.i(TAG, msg);
	}
}
