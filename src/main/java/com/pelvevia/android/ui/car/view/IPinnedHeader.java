package com.pelvevia.android.ui.car.view;

import android.view.View;

public interface IPinnedHeader {
	/**
	 * The three values are the states getPinnedHeaderState may return; configurePinnedHeader is
	 * then asked to draw the header for that position.
	 */
	int PINNED_HEADER_GONE = 0;
	int PINNED_HEADER_VISIBLE = 1;
	int PINNED_HEADER_PUSHED_UP = 2;
	
	/**
	 * 获取固定节点头的状态
	 * 
	 * @param position
	 * @return
	 */
	int getPinnedHeaderState(int position);
	
	/**
	 * 配置固定节点头
	 * 
	 * @param header
	 * @param position
	 */
	void configurePinnedHeader(View header, int position);
	
}
