/*
 * Shows network images in ImageViews through the Universal Image Loader singleton and reads back
 * images it has already cached. Both display overloads go through getLoader, which initialises the
 * singleton with the library's default configuration on first use, and then through buildOptions,
 * which turns the option type and placeholder resources into display options. getImageBitMap never
 * initialises the loader, so it returns null until something else has done so.
 */
package com.pelvevia.android.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.utils.DiskCacheUtils;
import com.nostra13.universalimageloader.utils.MemoryCacheUtils;

import java.io.File;
import java.util.List;

/**
 * universal-image-loader 封装
 */
public class ImageLoaderUtil {

	/** 普通图片 */
	public static final int OTHEROPTIONTYPE = 0;
	/** 用户头像 (圆角) */
	public static final int USEROPTIONTYPE = 1;
	/** 日记图片 (淡入) */
	public static final int RECORDOPTIONTYPE = 2;
	/** 帖子图片 (淡入) */
	public static final int BBSOPTIONTYPE = 3;

	/**
	 * @param loadingRes 加载中图片, 0 为无
	 * @param emptyUriRes 地址为空时的图片, 0 为无
	 * @param failRes 失败时的图片, 0 为无
	 */
	public static void getUrlImage(String url, ImageView iv, int optionType, int loadingRes,
			int emptyUriRes, int failRes) {
		// Passes a null listener, so no loading callbacks are delivered.
		getUrlImage(url, iv, null, optionType, loadingRes, emptyUriRes, failRes);
	}

	public static void getUrlImage(String url, ImageView iv, ImageLoadingListener listener,
			int optionType, int loadingRes, int emptyUriRes, int failRes) {
		// getLoader takes the view's context but initialises with its application context.
		ImageLoader loader = getLoader(iv.getContext());
		loader.displayImage(url, iv, buildOptions(optionType, loadingRes, emptyUriRes, failRes), listener);
	}

	/**
	 * 已加载过的图片 (内存或磁盘缓存), 没有时返回 null
	 */
	public static Bitmap getImageBitMap(String url) {
		ImageLoader loader = ImageLoader.getInstance();
		if (!loader.isInited() || url == null) {
			return null;
		}
		// The memory cache can hold several bitmaps for one URI, one per decoded size; the first
		// one found is returned whatever its size.
		List<Bitmap> cached = MemoryCacheUtils.findCachedBitmapsForImageUri(url, loader.getMemoryCache());
		if (cached != null && !cached.isEmpty()) {
			return cached.get(0);
		}
		// A disk hit is decoded at full size with no sampling, so a large file gives a large
		// bitmap.
		File file = DiskCacheUtils.findInCache(url, loader.getDiskCache());
		if (file != null && file.exists()) {
			return BitmapFactory.decodeFile(file.getAbsolutePath());
		}
		return null;
	}

	/**
	 * Synchronized so two threads showing their first image cannot both call init.
	 */
	private static synchronized ImageLoader getLoader(Context context) {
		ImageLoader loader = ImageLoader.getInstance();
		if (!loader.isInited()) {
			loader.init(ImageLoaderConfiguration.createDefault(context.getApplicationContext()));
		}
		return loader;
	}

	private static DisplayImageOptions buildOptions(int optionType, int loadingRes, int emptyUriRes,
			int failRes) {
		// RGB_565 stores no alpha and uses two bytes per pixel, half the memory of ARGB_8888.
		DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder()
				.cacheInMemory(true).cacheOnDisk(true)
				.bitmapConfig(Bitmap.Config.RGB_565);
		// A resource id of 0 means no placeholder for that state.
		if (loadingRes != 0) {
			builder.showImageOnLoading(loadingRes);
		}
		if (emptyUriRes != 0) {
			builder.showImageForEmptyUri(emptyUriRes);
		}
		if (failRes != 0) {
			builder.showImageOnFail(failRes);
		}
		// USEROPTIONTYPE (1) rounds corners with a 12 px radius, and RECORDOPTIONTYPE or
		// BBSOPTIONTYPE (2 or 3) fade in over 300 ms. OTHEROPTIONTYPE and any unknown value get
		// the plain displayer.
		switch (optionType) {
		case USEROPTIONTYPE:
			builder.displayer(new RoundedBitmapDisplayer(12));
			break;
		case RECORDOPTIONTYPE:
		case BBSOPTIONTYPE:
			builder.displayer(new FadeInBitmapDisplayer(300));
			break;
		default:
			builder.displayer(new SimpleBitmapDisplayer());
			break;
		}
		return builder.build();
	}
}
