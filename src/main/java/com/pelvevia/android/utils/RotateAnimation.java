package com.pelvevia.android.utils;

import android.graphics.Matrix;
import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * Half turn of a small icon (the title arrow) about the given centre: from 0 to 180 degrees when
 * opening (show), back from 180 to 0 when closing. Use with setFillAfter(true) to keep the end
 * position.
 */
public class RotateAnimation extends Animation {

	private static final long DURATION = 300;

	private final float centerX;
	private final float centerY;
	private final float fromDegrees;
	private final float toDegrees;

	public RotateAnimation(float centerX, float centerY, boolean show) {
		this.centerX = centerX;
		this.centerY = centerY;
		this.fromDegrees = show ? 0f : 180f;
		this.toDegrees = show ? 180f : 0f;
		setDuration(DURATION);
	}

	@Override
	protected void applyTransformation(float interpolatedTime, Transformation t) {
		float degrees = fromDegrees + (toDegrees - fromDegrees) * interpolatedTime;
		Matrix matrix = t.getMatrix();
		matrix.setRotate(degrees, centerX, centerY);
	}
}
