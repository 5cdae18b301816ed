/*
 * Keeps up to ten bitmaps in memory under string keys through a lazily created single instance,
 * recycling each bitmap that is pushed out.
 */
package com.raldetix.client.android.util;

import android.content.Context;
import android.graphics.Bitmap;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class CaptureLuraCache {
    private static CaptureLuraCache sLuraCache;
    
    private LinkedHashMap<String, Bitmap> mMemoryCache;
    
    
    private static final int HARD_CACHE_CAPACITY = 10;
    
    public static CaptureLuraCache getInstance(Context context){
        if(sLuraCache == null){
            sLuraCache = new CaptureLuraCache(context);
        }
        return sLuraCache;
    }
    
    
    private CaptureLuraCache(Context context){

        // Default insertion order means the eldest entry is the first key put, not the least
        // recently read; putting an existing key again keeps its place.
        mMemoryCache = new LinkedHashMap<String, Bitmap>(HARD_CACHE_CAPACITY) {
            /**
             * 超出缓存容量时移除最早放入的元素并回收其bitmap
             *
             * @param eldest 最早放入的那个元素
             */
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, Bitmap> eldest) {
                // Runs after each put: storing an eleventh distinct key evicts and recycles the
                // first, so callers must not keep using an evicted bitmap.
                if (size() > HARD_CACHE_CAPACITY) {
                    // 当LiknkedHashMap中的数据超过了我们规定的缓存容量时，将这个最早放入的元素移除
                    if (!eldest.getValue().isRecycled()) {
                        // 回收被移除的bitmap
                        eldest.getValue().recycle();
                    }
                    return true;
                }
                return false;
            }
        };
        
    }
    
    public void addBitmapToMemoryCache(String strKey, Bitmap bitmap) {
        // 此处将bitmap放入到LinkedHashMap里
        mMemoryCache.put(strKey, bitmap);
    }
    
    /**
     *  获取图片缓存当中的数据！ 
     *  
     * @return 图片缓存当中数据的Map
     */
    public HashMap<String, Bitmap> getMap(){
        // Returns the live map, so changes made through it affect the cache directly.
        return mMemoryCache;
    }
    
    public Bitmap getBitmapFromMemCache(String picTime) {
        return mMemoryCache.get(picTime);
    }
    
    
}
