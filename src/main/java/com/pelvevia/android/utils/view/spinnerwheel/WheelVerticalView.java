/*
 * Draws the items around the current one in rows whose height comes from the text size, with two
 * lines framing the middle row. A drag adds to dragOffset, which shifts every row. Each time the
 * offset passes half a row, scrollBy moves the current item by one and setCurrentItem tells the
 * listeners. On lift or cancel the offset is dropped, so the text settles back into its rows.
 */
package com.pelvevia.android.utils.view.spinnerwheel;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * Vertical wheel: the current item in the middle with its neighbours above and below, dragged
 * up or down to change it.
 */
public class WheelVerticalView extends AbstractWheel {

	private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint linePaint = new Paint();
	private float lastY;
	private float dragOffset;

	public WheelVerticalView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	private void init() {
		float density = getResources().getDisplayMetrics().density;
		textPaint.setTextSize(20 * density);
		textPaint.setTextAlign(Paint.Align.CENTER);
		linePaint.setColor(Color.rgb(76, 175, 80));
		linePaint.setStrokeWidth(density);
	}

	private int getItemHeight() {
		// Rows are 1.6 times the text size: 20 sp at density 2 is 40 px text in 64 px rows.
		return (int) (textPaint.getTextSize() * 1.6f);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int w = resolveSize((int) (textPaint.getTextSize() * 2), widthMeasureSpec);
		// Five visible items of 64 px ask for 320 px.
		int h = resolveSize(getItemHeight() * visibleItems, heightMeasureSpec);
		setMeasuredDimension(w, h);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		int itemHeight = getItemHeight();
		float centerY = getHeight() / 2f;
		float centerX = getWidth() / 2f;
		// One extra row past each edge is drawn so rows sliding in during a drag already show: 5
		// visible items draw offsets -3 to 3.
		int half = visibleItems / 2 + 1;
		Paint.FontMetrics fm = textPaint.getFontMetrics();
		// Shifts the baseline so each text is centred vertically on its row's y.
		float baseline = -(fm.ascent + fm.descent) / 2f;
		for (int i = -half; i <= half; i++) {
			CharSequence text = getItemText(currentItem + i);
			if (text == null) {
				continue;
			}
			float y = centerY + i * itemHeight + dragOffset;
			textPaint.setColor(i == 0 ? Color.BLACK : Color.GRAY);
			canvas.drawText(text.toString(), centerX, y + baseline, textPaint);
		}
		canvas.drawLine(0, centerY - itemHeight / 2f, getWidth(), centerY - itemHeight / 2f, linePaint);
		canvas.drawLine(0, centerY + itemHeight / 2f, getWidth(), centerY + itemHeight / 2f, linePaint);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!isEnabled() || getItemsCount() == 0) {
			return false;
		}
		int itemHeight = getItemHeight();
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			lastY = event.getY();
			dragOffset = 0;
			if (getParent() != null) {
				// Keeps a scrolling parent from taking over the vertical drag.
				getParent().requestDisallowInterceptTouchEvent(true);
			}
			break;
		case MotionEvent.ACTION_MOVE:
			dragOffset += event.getY() - lastY;
			lastY = event.getY();
			// Dragging down by one item height brings the previous item to the middle.
			// At either end of a non-cyclic wheel the drag stops.
			while (dragOffset > itemHeight / 2f) {
				int before = currentItem;
				scrollBy(-1);
				// A real move keeps the remainder: 40 px with 64 px rows passes 32 and becomes
				// -24.
				dragOffset = before == currentItem ? 0 : dragOffset - itemHeight;
			}
			while (dragOffset < -itemHeight / 2f) {
				int before = currentItem;
				scrollBy(1);
				dragOffset = before == currentItem ? 0 : dragOffset + itemHeight;
			}
			invalidate();
			break;
		default:
			dragOffset = 0;
			invalidate();
			break;
		}
		return true;
	}
}
