/*
 * Draws a background ring in one color and a progress arc in another, clockwise from the top for
 * progress times 360 degrees, with an 8 dp stroke fitted into the centered square of the view. The
 * color and marker setters redraw with invalidate, so they belong on the UI thread. setProgress
 * uses postInvalidate and may be called from another thread.
 */
package com.pelvevia.android.utils.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * Ring progress with progress as a fraction 0..1, a background ring and an optional marker at
 * the start (top) of the ring.
 */
public class HoloCircularProgressBar extends View {

	private float progress = 0f;
	private boolean markerEnabled = true;
	private int progressColor = Color.rgb(76, 175, 80);
	private int progressBackgroundColor = Color.rgb(224, 224, 224);
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF oval = new RectF();

	public HoloCircularProgressBar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setMarkerEnabled(boolean enabled) {
		markerEnabled = enabled;
		invalidate();
	}

	public void setProgressColor(int color) {
		progressColor = color;
		invalidate();
	}

	public void setProgressBackgroundColor(int color) {
		progressBackgroundColor = color;
		invalidate();
	}

	public float getProgress() {
		return progress;
	}

	public void setProgress(float progress) {
		// Clamped to 0..1: 0.5 sweeps 180 degrees and 1.2 draws a full ring.
		this.progress = Math.max(0f, Math.min(1f, progress));
		postInvalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float stroke = getResources().getDisplayMetrics().density * 8;
		float size = Math.min(getWidth(), getHeight());
		// Half the stroke is added so the stroke stays inside the view bounds.
		float left = (getWidth() - size) / 2f + stroke / 2f;
		float top = (getHeight() - size) / 2f + stroke / 2f;
		oval.set(left, top, left + size - stroke, top + size - stroke);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(stroke);
		paint.setColor(progressBackgroundColor);
		canvas.drawArc(oval, 0, 360, false, paint);
		paint.setColor(progressColor);
		canvas.drawArc(oval, -90, 360 * progress, false, paint);
		if (markerEnabled) {
			// The 2-degree arc from -91 to -89 straddles the top, so the start point shows in the
			// progress color even at progress 0.
			canvas.drawArc(oval, -91, 2, false, paint);
		}
	}
}
