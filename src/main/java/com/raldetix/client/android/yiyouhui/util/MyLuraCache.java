/*
 * A single shared cache of bitmaps keyed by string, held in an access-ordered LinkedHashMap so
 * each lookup moves an entry to the tail and the least recently used entry becomes eldest.
 * addBitmapToMemoryCache keeps a byte total, counted as rowBytes times height, and an entry count
 * beside the map. Eviction happens only inside put, through removeEldestEntry.
 */
package com.raldetix.client.android.yiyouhui.util;

import android.content.Context;
import android.graphics.Bitmap;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class MyLuraCache {
	private static MyLuraCache sLuraCache;
	private int totalSize = 0;
	private static final int HARD_CACHE_CAPACITY = 20;
	private static final int HARD_MEMORY_CLASS = 1024 * 1024 * 4;
	private int mSize = 0;
	private LinkedHashMap<String, Bitmap> mMemoryCache = new LinkedHashMap<String, Bitmap>(
			10, 0.75f, true) {

		@Override
		protected boolean removeEldestEntry(Map.Entry<String, Bitmap> eldest) {
			 // The eldest entry is recycled and dropped only when more than 20 entries are held
			 // and the byte total is above 4 MiB; 21 entries totalling 3 MiB are all kept.
			 if (size() > HARD_CACHE_CAPACITY) {  
				int size = eldest.getValue().getRowBytes() * eldest.getValue().getHeight();
				if(totalSize > HARD_MEMORY_CLASS){
	                totalSize -= size;  
	                mSize--;
	                if (!eldest.getValue().isRecycled()) {
                		eldest.getValue().recycle(); 
                	}
	                
	                return true;
				}
	        }  
	        return false;  
			 
		};
	};
	
	private MyLuraCache(Context mContext){
	}
	
	/**
	 * The first call's context creates the instance; later contexts are ignored, and the
	 * constructor keeps none.
	 */
	public static MyLuraCache getInstance(Context context){
		if(sLuraCache == null){
			sLuraCache = new MyLuraCache(context);
		}
		return sLuraCache;
	}
	
	public void addBitmapToMemoryCache(String req , Bitmap bitmap){
		int size = bitmap.getRowBytes() * bitmap.getHeight();
        totalSize += size;
        mSize++;
        
        Bitmap old = mMemoryCache.put(req, bitmap);
        // A replaced bitmap no longer counts.
        if (old != null) {
            totalSize -= old.getRowBytes() * old.getHeight();
            mSize--;
        }
	}
	
	/**
	 * Returns the live map, so entries changed through it bypass the byte total and count.
	 */
	public HashMap<String, Bitmap> getMap(){
		return mMemoryCache;
	
	}
	
	public Bitmap getBitmapFromMemCache(String req) {  
        return mMemoryCache.get(req);  
    }  
}
