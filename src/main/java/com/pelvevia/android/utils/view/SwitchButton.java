/*
 * Draws an on/off switch from the state flag: a rounded track, green when on and grey when off,
 * with a white thumb at the right or left end. The view is its own click listener, so each click
 * flips the state, redraws and passes the new state to the listener if one is set.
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
 * On/off switch drawn as a rounded track with a round thumb; a tap flips it and reports the new
 * state to the OnChangeListener.
 */
public class SwitchButton extends View implements View.OnClickListener {

	private boolean state = false;
	private OnChangeListener listener;
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF rect = new RectF();

	public SwitchButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	private void init() {
		setOnClickListener(this);
	}

	public void setOnChangeListener(OnChangeListener listener) {
		this.listener = listener;
	}

	@Override
	public void onClick(View v) {
		// The state flips before invalidate and the callback, so both the redraw and the listener
		// see the new value.
		state = !state;
		invalidate();
		if (listener != null) {
			listener.onChange(this, state);
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		float density = getResources().getDisplayMetrics().density;
		// Asks for 52 by 30 dp, which is 104 by 60 px at density 2; resolveSize lets an exact spec
		// override this and an at-most spec cap it.
		int w = resolveSize((int) (52 * density), widthMeasureSpec);
		int h = resolveSize((int) (30 * density), heightMeasureSpec);
		setMeasuredDimension(w, h);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float w = getWidth();
		float h = getHeight();
		// Half the height as corner radius makes the track ends fully round; the thumb radius r -
		// 3 leaves a 3 px rim.
		float r = h / 2f;
		paint.setColor(state ? Color.rgb(76, 175, 80) : Color.rgb(200, 200, 200));
		rect.set(0, 0, w, h);
		canvas.drawRoundRect(rect, r, r, paint);
		paint.setColor(Color.WHITE);
		float cx = state ? w - r : r;
		canvas.drawCircle(cx, r, r - 3, paint);
	}

	public interface OnChangeListener {
		public void onChange(SwitchButton sb, boolean state);
	}
}
