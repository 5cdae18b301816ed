/*
 * Keeps up to ten bitmaps, keyed by id, in one process-wide instance. The map keeps insertion
 * order, so putting an eleventh entry drops the entry inserted first and recycles its bitmap,
 * regardless of which entries were read recently.
 */
package com.raldetix.client.android.yiyouhui.util;

import android.content.Context;
import android.graphics.Bitmap;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class CaptureLuraCache {
	private static CaptureLuraCache sLuraCache;
	
	public static CaptureLuraCache getInstance(Context context) {
		if (sLuraCache == null) {
			sLuraCache = new CaptureLuraCache(context);
		}
		
		return sLuraCache;
	}

	/**
	 * Hard cache with a fixed maximum capacity
	 */
	private LinkedHashMap<String, Bitmap> mMemoryCache =

			new LinkedHashMap<String, Bitmap>(HARD_CACHE_CAPACITY) {

		@Override
		protected boolean removeEldestEntry(Map.Entry<String, Bitmap> eldest) {
			// removeEldestEntry runs after each put, and returning true drops the eldest entry.
			// Any caller still holding that Bitmap is left with a recycled one.
			if (this.size() > HARD_CACHE_CAPACITY) {

				// 如果还没有回收
				if (!eldest.getValue().isRecycled()) {

					eldest.getValue().recycle();
				}

				return true;

			} else {
				return false;
			}

		}
	};

	private static final int HARD_CACHE_CAPACITY = 10;
	
	private CaptureLuraCache(Context context) {
	}


	public void addBitmapToMemoryCache(String id, Bitmap bitmap) {
		mMemoryCache.put(id, bitmap);
	}
	
	/**
	 * Returns the live map rather than a copy, so changes made through it change the cache itself.
	 */
	public HashMap<String, Bitmap> getMap() {
		return mMemoryCache;
	}
	
	public Bitmap getBitmapFromMemCache(String id) {
		return mMemoryCache.get(id);
	}

}
