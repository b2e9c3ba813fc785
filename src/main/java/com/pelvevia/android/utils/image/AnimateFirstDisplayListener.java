/*
 * Image-loading listener that keeps the ImageView centred-inside while a request runs. When a
 * bitmap arrives it switches the view to center-crop and fades the image in, but only the first
 * time each URI completes. Seen URIs build up in a list for the life of the listener, so later
 * loads of the same URI appear without animation.
 */
package com.pelvevia.android.utils.image;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public class AnimateFirstDisplayListener extends SimpleImageLoadingListener {

	/**
	 * Holds every URI already animated. It is read and extended in onLoadingComplete, and contains
	 * scans the whole list.
	 */
	List<String> displayedImages = Collections.synchronizedList(new LinkedList<String>());

	@Override
	public void onLoadingStarted(final String imageUri, final View view) {
		// The view is cast without a check, so the listener only works with ImageView targets.
		final ImageView imageView = (ImageView) view;
		imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
		super.onLoadingStarted(imageUri, view);
	}

	@Override
	public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
		// A null bitmap leaves the loading scale type in place and records nothing.
		if (loadedImage != null) {
			final ImageView imageView = (ImageView) view;
			imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);// 显示的图片充满
			boolean firstDisplay = !displayedImages.contains(imageUri);
			if (firstDisplay) {
				// The fade runs for 500 ms.
				FadeInBitmapDisplayer.animate(imageView, 500);
				displayedImages.add(imageUri);
			}
		}
	}
}
