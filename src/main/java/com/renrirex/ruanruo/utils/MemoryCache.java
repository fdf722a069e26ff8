/*
 * Keeps bitmaps in two levels: a byte-sized strong LruCache, and a static soft-reference map that
 * receives whatever the LRU drops. get checks the LRU first, then promotes a still-live soft entry
 * back into it. Recycled bitmaps found at either level are removed and treated as misses.
 */
package com.renrirex.ruanruo.utils;

import android.graphics.Bitmap;
import android.support.v4.util.LruCache;

import com.renrirex.ruanruo.application.RenrirexContext;

import java.lang.ref.SoftReference;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/***
 * 使用LruCache缓存
 */
class MemoryCache {

    private Map<String, Bitmap> cache = Collections.synchronizedMap(new LinkedHashMap<String,
            Bitmap>(10, 1.5f, true));//Last Argument true for LRU ordering

    /**
     * Static, so every MemoryCache instance shares the soft-reference level.
     */
    private static final ConcurrentHashMap<String, SoftReference<Bitmap>> mapCache =
            new ConcurrentHashMap<String, SoftReference<Bitmap>>(32);//new ConcurrentHashMap with a small capacity （32）

    /**
     * One eighth of PHONE_MEM megabytes: 512 gives 64 MB, or 67108864 bytes.
     */
    private final int LRU_SIZE = 1024 * 1024 * RenrirexContext.PHONE_MEM / 8;//PHONE_MEM（MB）的1/8.
    private final int DEFAULT_LRU_SIZE = 2 * 1024 * 1024; //如果获取失败，分配默认大小2MB内存给LruCache

    private android.support.v4.util.LruCache<String, Bitmap> lruCache;

    MemoryCache() {
        // A zero LRU_SIZE, as when PHONE_MEM is below 8, falls back to 2 MB.
        lruCache = new android.support.v4.util.LruCache<String, Bitmap>(LRU_SIZE != 0 ? LRU_SIZE : DEFAULT_LRU_SIZE) {
            // A 200x200 ARGB_8888 bitmap has 800 row bytes, so it counts as 160000 bytes.
            @Override
            protected int sizeOf(String key, Bitmap bitmap) {
                // The cache size will be measured in bytes rather than number of items.
                return bitmap.getRowBytes() * bitmap.getHeight();
            }

            // Called for evictions and also for explicit removes and replacements, so every bitmap
            // leaving the LRU lands in mapCache.
            @Override
            protected void entryRemoved(boolean evicted, String key, Bitmap oldValue, Bitmap newValue) {
                mapCache.put(key, new SoftReference<Bitmap>(oldValue));//将移除的图片交给mapCache管理
            }

        };
    }

    public android.graphics.Bitmap get(String url) {
        synchronized (lruCache) {
            Bitmap bitmap = lruCache.get(url);
            if (bitmap != null && !bitmap.isRecycled()) {
                return bitmap;
            } else {
                // The remove moves the recycled bitmap into mapCache through entryRemoved, where
                // the lookup below discards it.
                lruCache.remove(url);
            }
        }

        SoftReference<Bitmap> bitmapReference = mapCache.get(url);
        if (bitmapReference != null) {
            Bitmap bitmap = bitmapReference.get();
            if (bitmap != null && !bitmap.isRecycled()) {//如果图片被搞了出来放回到lruCache中
                // Promotion puts the bitmap back under the byte limit and may evict others into
                // mapCache.
                if (lruCache.get(url) == null) lruCache.put(url, bitmap);
                mapCache.remove(url);
                return bitmap;
            } else {
                mapCache.remove(url);
            }
        }
        return null;
    }

    public void insert(String url, Bitmap bitmap) {
        // An existing entry is kept, so a second insert for the same URL does not replace the
        // first bitmap.
        if (url != null && bitmap != null && lruCache != null && lruCache.get(url) == null) {
            synchronized (lruCache) {
                lruCache.put(url, bitmap);
            }
        }
    }

    public void clear() {
        cache.clear();
        synchronized (lruCache) {
            lruCache.evictAll();
        }
        mapCache.clear();
    }

    /**
     * Recycles the bitmap before removing it; removing from the LRU then moves the recycled bitmap
     * into mapCache, which the next get drops.
     */
    public void removeBitmapFromCache(String url) {
        if (url != null) {
            if (lruCache.get(url) != null) {
                recycleBitmap(lruCache.get(url));
                lruCache.remove(url);
            } else if (mapCache.containsKey(url)) {
                SoftReference<Bitmap> reference = mapCache.get(url);
                Bitmap bitmap = reference.get();
                recycleBitmap(bitmap);
                mapCache.remove(url);
            }
        }
    }

    private void recycleBitmap(Bitmap bitmap) {
        if (bitmap != null && !bitmap.isRecycled()) bitmap.recycle();
    }
}
