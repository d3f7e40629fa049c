/*
 * Keeps bitmaps in one process-wide LRU memory cache, reached through a lazily built singleton.
 * The budget is a fifth of the VM's maximum heap, counted in bytes rather than entries. Adding one
 * large bitmap can therefore evict several least-recently-used ones. Lookups treat a recycled
 * bitmap as absent.
 */
package com.lanvavel.slidybook.tools;

import android.graphics.Bitmap;
import android.support.v4.util.LruCache;
import android.util.Log;

import com.lanvavel.slidybook.model.global.Config;

public class LruCacheHelper {

    private static LruCacheHelper _instance;
    private LruCache<String, Bitmap> mMemoryCache;

    private LruCacheHelper() {
        if(Config.DEV_MODE)
            Log.d("CACHE", "************* CONSTRUCTOR *************");

        // Use 1/5th of the max available VM memory (in bytes) for this memory cache.
        final int cacheSize = (int) (Runtime.getRuntime().maxMemory() / 5L);

        mMemoryCache = new LruCache<String, Bitmap>(cacheSize) {

            // Each bitmap weighs its row bytes times its height; a 1000x500 ARGB_8888 bitmap has
            // 4000-byte rows, so it weighs 2,000,000 bytes.
            @Override
            protected int sizeOf(String key, Bitmap bitmap) {
                // The cache size will be measured in bytes rather than number of items.
                return bitmap.getRowBytes() * bitmap.getHeight();
            }
        };
    }

    public static LruCacheHelper getInstance() {
        if(_instance == null) {
            if(Config.DEV_MODE)
                Log.d("CACHE", "************* NEW INSTANCE *************");
            _instance = new LruCacheHelper();
        }

        return _instance;
    }

    public void addBitmapToMemoryCache(String key, Bitmap bitmap) {
        if(Config.DEV_MODE)
            Log.d("CACHE", ">> Ajout de "+key);
        // An existing live entry is kept. A recycled entry reads as null here, so it gets
        // replaced.
        if (getBitmapFromMemCache(key) == null && mMemoryCache != null) {
            if(Config.DEV_MODE)
                Log.d("CACHE", "<><><> Ajout du bitmap avec succès <><><>");
            mMemoryCache.put(key, bitmap);
        }
    }

    public Bitmap getBitmapFromMemCache(String key) {
        if(Config.DEV_MODE)
            Log.d("CACHE", "<< Récupération de "+key);
        Bitmap bmp = mMemoryCache.get(key);

        // Check Bitmap object
        if(bmp != null && bmp.isRecycled())
            bmp = null;

        return bmp;
    }

    public void clean() {
        // Empties the cache but keeps the singleton, so later adds still work.
        mMemoryCache.evictAll();
    }

}
