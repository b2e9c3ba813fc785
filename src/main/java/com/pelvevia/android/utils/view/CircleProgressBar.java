/*
 * Draws a grey full ring with a green arc over it whose sweep is progress percent of 360 degrees,
 * starting at the top. The ring fits the largest centered square of the view, inset by half the
 * stroke so the stroke stays inside.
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
 * Ring that fills clockwise from the top with progress 0..100. setProgress may be called from
 * any thread (an ObjectAnimator or a worker thread).
 */
public class CircleProgressBar extends View {

	private float progress = 0;
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF oval = new RectF();

	public CircleProgressBar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public float getProgress() {
		return progress;
	}

	public void setProgress(float progress) {
		// Clamped, so 150 draws a full ring and -5 an empty one.
		this.progress = Math.max(0, Math.min(100, progress));
		// postInvalidate, unlike invalidate, may be called off the UI thread.
		postInvalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float stroke = getResources().getDisplayMetrics().density * 6;
		float size = Math.min(getWidth(), getHeight());
		// Example: a 200x120 view at density 2 gives stroke 12 and size 120, so left is 40 + 6 =
		// 46, top is 6, and the oval spans 46..154 by 6..114.
		float left = (getWidth() - size) / 2f + stroke / 2f;
		float top = (getHeight() - size) / 2f + stroke / 2f;
		oval.set(left, top, left + size - stroke, top + size - stroke);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(stroke);
		paint.setColor(Color.rgb(224, 224, 224));
		canvas.drawArc(oval, 0, 360, false, paint);
		paint.setColor(Color.rgb(76, 175, 80));
		// -90 degrees is the top; progress 25 sweeps 90 degrees to the right-hand side.
		canvas.drawArc(oval, -90, 360 * progress / 100f, false, paint);
	}
}
