/*
 * displayImage answers from the memory cache at once. Otherwise it clears the view and hands src
 * to a three-thread pool, where loadBitmap picks a cached or newly downloaded file for http(s)
 * sources, or treats src as a local path, and decodeFile subsamples that file to thumbnail size.
 * The result goes back to the main thread, is cached, and is shown only if the view's tag still
 * equals src; a failed load shows a default image.
 */
package com.raldetix.client.android.yiyouhui.control;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import com.raldetix.client.android.yiyouhui.util.ImageUtil;
import com.raldetix.client.android.yiyouhui.util.MyLuraCache;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Loads thumbnails into ImageViews off the main thread. A web image is downloaded once into the
 * FileCache; any other source is read as a local file path. Decoded bitmaps stay in the app's
 * MyLuraCache until clearCache.
 */
public class ImageLoader {
	private static final int THUMB_SIZE = 200;
	/**
	 * Used for both the connect and the read timeout of a download.
	 */
	private static final int TIMEOUT = 15 * 1000;

	private final Context context;
	private final FileCache fileCache;
	private final MyLuraCache memoryCache;
	/**
	 * At most three loads run at once; further requests queue.
	 */
	private final ExecutorService executor = Executors.newFixedThreadPool(3);
	/**
	 * Carries results to the main thread, the only thread that may touch views.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper());

	public ImageLoader(Context context) {
		this.context = context;
		fileCache = new FileCache(context);
		memoryCache = MyLuraCache.getInstance(context);
	}

	/**
	 * Shows the image of src in imageView. The view is tagged with src, so a recycled view only
	 * gets the image it asked for last.
	 */
	public void displayImage(final String src, final ImageView imageView) {
		imageView.setTag(src);
		// A null src skips the cache lookup and goes through the background path.
		Bitmap cached = src == null ? null : memoryCache.getBitmapFromMemCache(src);
		if (cached != null) {
			imageView.setImageBitmap(cached);
			return;
		}
		// Clears the old picture so a recycled view does not show another row's image while it
		// loads.
		imageView.setImageBitmap(null);
		executor.execute(new Runnable() {
			public void run() {
				final Bitmap shown = loadBitmap(src);
				handler.post(new Runnable() {
					public void run() {
						if (shown != null) {
							// The bitmap is cached even when the view has moved on, so a later
							// request for src is served from memory.
							memoryCache.addBitmapToMemoryCache(src, shown);
						}
						// Stale results are dropped: the view's tag must equal src, with null
						// matching only null.
						if (src == null ? imageView.getTag() != null : !src.equals(imageView.getTag())) {
							return;
						}
						imageView.setImageBitmap(shown != null ? shown
								: ImageUtil.getDefaultHistoryMap(context));
					}
				});
			}
		});
	}

	private Bitmap loadBitmap(String src) {
		if (src == null || src.length() == 0) {
			return null;
		}
		try {
			File file;
			if (src.startsWith("http://") || src.startsWith("https://")) {
				file = fileCache.getFile(src);
				// A URL is downloaded only once; an existing cache file is reused as it is.
				if (!file.exists()) {
					download(src, file);
				}
			} else {
				file = new File(src);
			}
			return decodeFile(file);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	private static void download(String src, File file) throws Exception {
		HttpURLConnection conn = (HttpURLConnection) new URL(src).openConnection();
		conn.setConnectTimeout(TIMEOUT);
		conn.setReadTimeout(TIMEOUT);
		// The download goes into a .tmp file and is renamed only after it completes, so the cache
		// file never holds a partial image; finally removes whatever .tmp file is left.
		File part = new File(file.getPath() + ".tmp");
		try {
			InputStream in = conn.getInputStream();
			OutputStream out = new FileOutputStream(part);
			byte[] buff = new byte[4096];
			int len;
			while ((len = in.read(buff)) != -1) {
				out.write(buff, 0, len);
			}
			out.close();
			in.close();
			part.renameTo(file);
		} finally {
			part.delete();
			conn.disconnect();
		}
	}

	private static Bitmap decodeFile(File file) {
		if (!file.isFile()) {
			return null;
		}
		BitmapFactory.Options bounds = new BitmapFactory.Options();
		bounds.inJustDecodeBounds = true;
		// This pass reads only the size, not the pixels; an unreadable file leaves the size below
		// THUMB_SIZE, so the loop below does not run.
		BitmapFactory.decodeFile(file.getPath(), bounds);
		int scale = 1;
		// Doubles the sample size while both sides would stay at least THUMB_SIZE: 1600x1200 gives
		// 4 (400x300), since 8 would give a height of 150.
		while (bounds.outWidth / (scale * 2) >= THUMB_SIZE
				&& bounds.outHeight / (scale * 2) >= THUMB_SIZE) {
			scale *= 2;
		}
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inSampleSize = scale;
		return BitmapFactory.decodeFile(file.getPath(), opts);
	}

	/**
	 * Drops the decoded bitmaps and the downloaded files.
	 */
	public void clearCache() {
		// The memory cache comes from a shared getInstance, so this empties it for every user of
		// that instance.
		memoryCache.getMap().clear();
		fileCache.clear();
	}
}
