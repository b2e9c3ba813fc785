/*
 * Shows a flip-card guide and immediately opens HomeGuide2Activity above it as a finger-swipe
 * overlay. The overlay broadcasts an action on each animation repeat; MyRecer receives it and
 * flips the card at index i, then advances i. The receiver is registered in onCreate and
 * unregistered in onDestroy. Whatever result the overlay returns, this activity finishes as well.
 */
package com.pelvevia.android.ui.index.guide;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;

import com.pelvevia.android.R;
import com.pelvevia.android.utils.view.flipView.FlipViewController;

public class HomeGuideActivity extends Activity {
	private View finger;
	private FlipAdapter mAdapter;
	private FlipViewController mFlipView;
	/**
	 * Registered in onCreate and unregistered in onDestroy, so broadcasts act on the cards only
	 * while this activity exists.
	 */
	MyRecer myRecer;
	/**
	 * Index of the next card to flip; starts at 0 and grows by one per received broadcast.
	 */
	int i = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.home_guide);

		mFlipView = (FlipViewController) findViewById(R.id.jazzy_pager);
		finger = findViewById(R.id.imageView1);
		mAdapter = new FlipAdapter(this);
		mFlipView.setAdapter(mAdapter);
		myRecer = new MyRecer();
		IntentFilter ift = new IntentFilter();
		ift.addAction("android.intent.action.HomeGuideActivity");
		// Registered before the overlay is started, so the receiver is in place before the
		// overlay's first repeat broadcast.
		registerReceiver(myRecer, ift);
		Intent intent = new Intent(this, HomeGuide2Activity.class);
		startActivityForResult(intent, 0);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(myRecer);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// requestCode and resultCode are not checked: closing the overlay in any way ends the
		// guide.
		finish();
	}

	class MyRecer extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Flips then advances, so the first broadcast flips index 0, the second index 1, and
			// so on.
			mFlipView.getCards().flipIndex(i);
			i++;
		}
	}
}
