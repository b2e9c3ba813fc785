/*
 * Hands out a Volley ImageLoader backed by an in-memory LRU bitmap cache sized to an eighth of the
 * maximum heap. The loader is tied to the global queue in CbbConfig, which is filled from
 * RequestManager when empty. The loader and its cache are rebuilt whenever that queue changes.
 */
package com.pelvevia.android.utils.model.images;

import android.graphics.Bitmap;
import android.util.LruCache;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.pelvevia.android.utils.CbbConfig;
import com.pelvevia.android.utils.model.RequestManager;

/**
 * Volley ImageLoader, 内存缓存
 */
public class ImageCacheManager {
	private static ImageCacheManager instance;

	private ImageLoader mImageLoader;
	private RequestQueue mQueue;

	public static synchronized ImageCacheManager getInstance() {
		if (instance == null) {
			instance = new ImageCacheManager();
		}
		return instance;
	}

	public ImageLoader getImageLoader() {
		// 使用当前的全局队列; 队列更换后重建
		if (CbbConfig.requestQueue == null) {
			CbbConfig.requestQueue = RequestManager.getRequestQueue();
		}
		// Rebuilding also creates a new cache, so bitmaps cached under the old queue are dropped.
		if (mImageLoader == null || mQueue != CbbConfig.requestQueue) {
			mQueue = CbbConfig.requestQueue;
			mImageLoader = new ImageLoader(mQueue, new BitmapLruCache());
		}
		return mImageLoader;
	}

	private static class BitmapLruCache extends LruCache<String, Bitmap> implements ImageLoader.ImageCache {
		BitmapLruCache() {
			// The limit is in bytes, because sizeOf reports bytes: a 256 MB heap gives a 32 MB
			// cache.
			super((int) (Runtime.getRuntime().maxMemory() / 8));
		}

		@Override
		protected int sizeOf(String key, Bitmap value) {
			// Row bytes times height is the bitmap's pixel memory, so entries are weighed by
			// bytes, not counted.
			return value.getRowBytes() * value.getHeight();
		}

		@Override
		public Bitmap getBitmap(String url) {
			return get(url);
		}

		@Override
		public void putBitmap(String url, Bitmap bitmap) {
			put(url, bitmap);
		}
	}
}
