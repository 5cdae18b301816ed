/*
 * A worker thread of a multi-threaded file download: each thread owns one fixed-size block of the
 * file, requests that byte range with an HTTP Range header, and writes it into the shared save
 * file at the block's offset. Progress goes back to FileDownloader through update with the
 * per-block position and append with each chunk size. Callers poll isFinish and getCurrentStartPos
 * to tell completion from failure.
 */
package com.raldetix.client.android.yiyouhui.upgrade;

import android.util.Log;

import com.raldetix.client.android.yiyouhui.http.FileDownloader;

import java.io.File;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;

public class DownloadThread extends Thread{
	private static final String TAG = "DownloadThread";
	private File saveFile;
	private URL downUrl;
	/**
	 * Size in bytes of every block; threadId is 1-based, so block n starts at block * (n - 1).
	 */
	private int block;
	private int threadId =-1;
	/**
	 * Bytes of this block already written; it can be passed in to resume a partial block.
	 */
	private int currentStartPos;
	private boolean finish = false;
	private FileDownloader downloader;
	
	public DownloadThread(FileDownloader downloader, URL downUrl, File saveFile, 
		int block,int currentStartPos,int threadId){
		this.downUrl = downUrl;
		this.saveFile = saveFile;
		this.block = block;
		this.downloader = downloader;
		this.threadId = threadId;
		this.currentStartPos = currentStartPos;
	}
	
	@Override
	public void run() {
		// only download when this thread's block is not yet complete
		if(currentStartPos < block){
			try {
				HttpURLConnection http = (HttpURLConnection) downUrl.openConnection();
				http.setConnectTimeout(5*1000);
				http.setRequestMethod("GET");
				// With block 1000, threadId 2 and currentStartPos 200, the request is
				// bytes=1200-1999.
				int startPos = block * (threadId-1) + currentStartPos;
				int endPos = block*threadId-1;
				   http.setRequestProperty("Range", "bytes=" + startPos + "-"+ endPos);
				   InputStream inStream = http.getInputStream();
                  byte[] buffer = new byte[1024];
                  int offset = 0;
                  print("Thread " + this.threadId + " start download from position "+ startPos);
                  // "rwd" mode makes each write reach the device before it returns.
                  RandomAccessFile threadfile = new RandomAccessFile(this.saveFile, "rwd");
                  threadfile.skipBytes(startPos);
                  while((offset = inStream.read(buffer, 0, 1024))!=-1){
                	  threadfile.write(buffer, 0, offset);
                	  currentStartPos = currentStartPos + offset;
                	  // Reports the offset within the block, while append reports only the new
                	  // byte count.
                	  downloader.update(this.threadId, currentStartPos);
                	  downloader.append(offset);
                  }
                  threadfile.close();
                  inStream.close();
                  print("Thread " +this.threadId+" download finish");
                  this.finish = true;				
			} catch (Exception e) {
				// -1 marks this thread as failed for callers of getCurrentStartPos.
				this.currentStartPos = -1;
				print("Thread "+ this.threadId +":"+e);
				e.printStackTrace();
			}
		}
	}

	private static void print(String msg){
		Log.i(TAG, msg);
	}
	
	public boolean isFinish(){
		return finish;
	}
	
	public long getCurrentStartPos(){
		return currentStartPos;
	}		
}
