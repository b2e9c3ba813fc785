package com.pelvevia.android.ui.index.guide;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

import com.pelvevia.android.R;
import com.pelvevia.android.ui.index.fragment.TravelAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * The guide's flip cards: the three pages of the home page (car, weather, driving limit), shown
 * under the guide overlay that teaches flipping them.
 */
public class FlipAdapter extends TravelAdapter {

	public FlipAdapter(Context c) {
		super(c, pages(c));
	}

	/**
	 * Static because it runs inside the super() call, before any instance field exists. Inflating
	 * with a null parent drops each page root's layout_* attributes.
	 */
	private static List<View> pages(Context c) {
		LayoutInflater inflater = LayoutInflater.from(c);
		List<View> pages = new ArrayList<View>();
		pages.add(inflater.inflate(R.layout.home_page1, null));
		pages.add(inflater.inflate(R.layout.home_page2, null));
		pages.add(inflater.inflate(R.layout.home_page3, null));
		return pages;
	}
}
