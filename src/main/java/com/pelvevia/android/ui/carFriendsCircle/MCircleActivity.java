/*
 * Shows the mcircle_activity layout on creation and adds no listeners or data loading of its own.
 */
package com.pelvevia.android.ui.carFriendsCircle;

import android.os.Bundle;

import com.pelvevia.android.R;
import com.pelvevia.android.ui.BaseActivity;

public class MCircleActivity extends BaseActivity {
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mcircle_activity);
	}

}
