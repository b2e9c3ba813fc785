package com.pelvevia.android.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.ViewGroup;

import com.actionbarsherlock.app.SherlockFragment;

import java.util.List;

/**
 * Pager adapter over a fixed list of fragments, one page each.
 */
public class MainFragmentAdapter extends FragmentPagerAdapter {

	private List<SherlockFragment> fragmentList;

	public MainFragmentAdapter(FragmentManager fm, List<SherlockFragment> list) {
		super(fm);
		// The caller's list is kept, not copied, so the replacements made in instantiateItem show
		// up in it too.
		this.fragmentList = list;
	}

	@Override
	public Fragment getItem(int position) {
		return fragmentList.get(position);
	}

	@Override
	public int getCount() {
		// The page count is fixed by the list size. Entries may be replaced, but none are added or
		// removed here.
		return fragmentList.size();
	}

	/**
	 * The FragmentManager keeps the page fragments of an earlier adapter on the same pager and
	 * shows those again; the list then holds the shown one, so getItem returns an attached
	 * fragment.
	 */
	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		Object item = super.instantiateItem(container, position);
		// The fragment returned by super, whether reused or newly made from getItem, is written
		// back at its position.
		fragmentList.set(position, (SherlockFragment) item);
		return item;
	}
}
