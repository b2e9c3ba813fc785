package com.pelvevia.android.ui.index.fragment;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.List;

/**
 * The home page's flip cards: it hands out the page views it was given, one per position.
 */
public class TravelAdapter extends BaseAdapter {

	/**
	 * Fixed pages. getView ignores convertView and always returns the same View for a position, so
	 * views are never recycled between positions.
	 */
	private List<View> pages;

	public TravelAdapter(Context c, List<View> pages) {
		this.pages = pages;
	}

	@Override
	public int getCount() {
		return pages.size();
	}

	@Override
	public Object getItem(int position) {
		return pages.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		return pages.get(position);
	}
}
