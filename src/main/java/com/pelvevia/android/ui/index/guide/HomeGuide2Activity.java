/*
 * Shows a looping finger-swipe hint over the guide and uses it to drive the guide's card flips.
 * Each repeat of the 80 dp leftward slide sends a broadcast that HomeGuideActivity receives to
 * flip the next card. Touching the fingerFlip view closes this overlay with result 0, which also
 * ends the guide underneath.
 */
package com.pelvevia.android.ui.index.guide;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;

import com.pelvevia.android.R;
import com.pelvevia.android.utils.Utility;

public class HomeGuide2Activity extends Activity {
	/**
	 * The view that carries the swipe animation; assigned in onCreate before moveFinger runs,
	 * which needs it.
	 */
	private View finger;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.home_guidefinger);
		finger = findViewById(R.id.home_finger);
		moveFinger();
		// Any touch on this view, not just a completed swipe, closes the overlay.
		findViewById(R.id.fingerFlip).setOnTouchListener(new View.OnTouchListener() {
					@Override
					public boolean onTouch(View arg0, MotionEvent arg1) {
						setResult(0);
						finish();
						return false;
					}
				});
	}

	private void moveFinger() {
		// Moves only horizontally, from the laid-out position to 80 dp left; dp2px converts to
		// pixels for the screen density.
		Animation mva = new TranslateAnimation(0, -Utility.dp2px(this, 80), 0, 0);
		mva.setDuration(2500);
		// 1000 repeats after the first run at 2500 ms each keep the hint going about 2502 s unless
		// the overlay is closed first.
		mva.setRepeatCount(1000);
		mva.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
				// Each repeat flips one more card in HomeGuideActivity, so card flips keep pace
				// with the finger.
				Intent intent = new Intent("android.intent.action.HomeGuideActivity");
				sendBroadcast(intent);
			}

			@Override
			public void onAnimationEnd(Animation animation) {
			}
		});
		finger.startAnimation(mva);
		// Sent once per moveFinger call, right after the animation starts, unlike the per-repeat
		// broadcast above.
		Intent intent = new Intent("android.intent.action.fragmentMain");
		sendBroadcast(intent);
	}
}
