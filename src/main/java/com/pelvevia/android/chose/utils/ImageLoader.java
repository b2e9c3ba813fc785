package com.pelvevia.android.chose.utils;

import java.util.LinkedList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;
import android.widget.ImageView;

/**
 * Loads local picture files into ImageViews as small thumbnails, off the main thread, with a
 * memory cache. Pending loads are taken first-in-first-out or, for scrolling grids,
 * last-in-first-out, so the pictures just scrolled to come first.
 */
public class ImageLoader {

	public enum Type {
		FIFO, LIFO
	}

	private static ImageLoader mInstance;

	private final LruCache<String, Bitmap> mLruCache;
	private final ExecutorService mThreadPool;
	private final LinkedList<Runnable> mTasks = new LinkedList<Runnable>();
	private final Type mType;
	private final Handler mUiHandler = new Handler(Looper.getMainLooper());

	private ImageLoader(int threadCount, Type type) {
		mType = type;
		// The cache is capped at one eighth of the heap, counted in bytes by sizeOf. E.g. a 64 MB
		// heap allows 8 MB of bitmaps.
		int cacheSize = (int) (Runtime.getRuntime().maxMemory() / 8);
		mLruCache = new LruCache<String, Bitmap>(cacheSize) {
			@Override
			protected int sizeOf(String key, Bitmap value) {
				// rowBytes × height is the pixel buffer size, the same unit as the cap.
				return value.getRowBytes() * value.getHeight();
			}
		};
		mThreadPool = Executors.newFixedThreadPool(threadCount);
	}

	/** The one loader; the arguments count only on the first call. */
	public static synchronized ImageLoader getInstance(int threadCount, Type type) {
		if (mInstance == null) {
			mInstance = new ImageLoader(threadCount, type);
		}
		return mInstance;
	}

	/**
	 * Shows the picture at path in imageView. A view reused for another path before its load
	 * ends keeps the later picture.
	 */
	public void loadImage(final String path, final ImageView imageView) {
		// The tag is set before the cache check, so a pending load for this view's old path cannot
		// overwrite it.
		imageView.setTag(path);
		Bitmap cached = mLruCache.get(path);
		if (cached != null) {
			imageView.setImageBitmap(cached);
			return;
		}
		// A view not yet laid out reports 0; 200×200 is then used as the target.
		final int width = imageView.getWidth() > 0 ? imageView.getWidth() : 200;
		final int height = imageView.getHeight() > 0 ? imageView.getHeight() : 200;
		synchronized (mTasks) {
			mTasks.add(new Runnable() {

				@Override
				public void run() {
					final Bitmap bitmap = decodeThumbnail(path, width, height);
					// A file that cannot be decoded leaves the view unchanged and is not cached.
					if (bitmap == null) {
						return;
					}
					mLruCache.put(path, bitmap);
					mUiHandler.post(new Runnable() {

						@Override
						public void run() {
							// Checked on the main thread, just before drawing.
							if (path.equals(imageView.getTag())) {
								imageView.setImageBitmap(bitmap);
							}
						}
					});
				}
			});
		}
		// Each call queues one task and one worker run, and that run polls whichever task the
		// order gives. This is what lets LIFO serve the newest request first.
		mThreadPool.execute(new Runnable() {

			@Override
			public void run() {
				Runnable task;
				synchronized (mTasks) {
					task = mType == Type.LIFO ? mTasks.pollLast() : mTasks.pollFirst();
				}
				if (task != null) {
					task.run();
				}
			}
		});
	}

	private static Bitmap decodeThumbnail(String path, int reqWidth, int reqHeight) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);
		int sampleSize = 1;
		// Doubles while both sides stay at or above the target, so the thumbnail is never smaller
		// than requested. E.g. 4000×3000 for 200×200 stops at 8 (3000/16 = 187 < 200), giving
		// 500×375.
		while (options.outWidth / (sampleSize * 2) >= reqWidth
				&& options.outHeight / (sampleSize * 2) >= reqHeight) {
			sampleSize *= 2;
		}
		// Must be reset, or the second decode returns no bitmap.
		options.inJustDecodeBounds = false;
		options.inSampleSize = sampleSize;
		return BitmapFactory.decodeFile(path, options);
	}
}
