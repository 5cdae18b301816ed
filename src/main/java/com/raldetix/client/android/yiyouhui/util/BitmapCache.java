/*
 * Process-wide singleton that maps drawable resource ids to decoded bitmaps held by soft
 * references. getBitmap returns the cached bitmap while it is still reachable and not recycled;
 * otherwise it decodes the resource again and replaces the entry. All methods synchronize on the
 * instance, so concurrent callers decode one at a time.
 */
package com.raldetix.client.android.yiyouhui.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.lang.ref.SoftReference;
import java.util.HashMap;

/**
 * Decoded drawable resources, kept by id through soft references so memory pressure can free them.
 */
public class BitmapCache {

	private static BitmapCache sCache;
	private final HashMap<Integer, SoftReference<Bitmap>> mRefs = new HashMap<Integer, SoftReference<Bitmap>>();

	private BitmapCache() {
	}

	public static synchronized BitmapCache getInstance() {
		if (sCache == null) {
			sCache = new BitmapCache();
		}
		return sCache;
	}

	public synchronized Bitmap getBitmap(int resId, Context context) {
		SoftReference<Bitmap> ref = mRefs.get(resId);
		Bitmap bitmap = ref == null ? null : ref.get();
		if (bitmap == null || bitmap.isRecycled()) {
			bitmap = BitmapFactory.decodeResource(context.getResources(), resId);
			if (bitmap != null) {
				// A failed decode is not cached, so the next call tries again.
				mRefs.put(resId, new SoftReference<Bitmap>(bitmap));
			}
		}
		return bitmap;
	}

	/** Forgets the cached bitmaps; ones still shown are not recycled. */
	public synchronized void clearCache() {
		mRefs.clear();
	}
}
