package com.pelvevia.android.utils.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;

/**
 * ExpandableListView whose groups open and close with a short fade-in of the children. Adapters
 * extend AnimatedExpandableListAdapter and supply the real child views and counts.
 */
public class AnimatedExpandableListView extends ExpandableListView {

	private static final long ANIMATION_DURATION = 250;

	private AnimatedExpandableListAdapter adapter;

	public AnimatedExpandableListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public void setAdapter(android.widget.ExpandableListAdapter adapter) {
		super.setAdapter(adapter);
		// Other adapters still work but expand and collapse without the fade, since the field
		// stays null.
		if (adapter instanceof AnimatedExpandableListAdapter) {
			this.adapter = (AnimatedExpandableListAdapter) adapter;
		} else {
			this.adapter = null;
		}
	}

	/**
	 * Expands the group; its children fade in the next time they are laid out.
	 */
	public boolean expandGroupWithAnimation(int groupPos) {
		if (adapter != null) {
			// Set before expanding so the child views built for the expansion see the mark.
			adapter.animateGroup = groupPos;
		}
		return expandGroup(groupPos);
	}

	/**
	 * Collapses the group.
	 */
	public boolean collapseGroupWithAnimation(int groupPos) {
		// Clears the mark only for this group, so a pending fade on another group is kept.
		if (adapter != null && adapter.animateGroup == groupPos) {
			adapter.animateGroup = -1;
		}
		return collapseGroup(groupPos);
	}

	public static abstract class AnimatedExpandableListAdapter extends BaseExpandableListAdapter {

		/** The group whose children fade in when next drawn, or -1. */
		private int animateGroup = -1;

		public abstract View getRealChildView(int groupPosition, int childPosition,
				boolean isLastChild, View convertView, ViewGroup parent);

		public abstract int getRealChildrenCount(int groupPosition);

		@Override
		public final View getChildView(int groupPosition, int childPosition, boolean isLastChild,
				View convertView, ViewGroup parent) {
			View view = getRealChildView(groupPosition, childPosition, isLastChild, convertView,
					parent);
			if (groupPosition == animateGroup && view != null) {
				Animation fade = new AlphaAnimation(0f, 1f);
				fade.setDuration(ANIMATION_DURATION);
				view.startAnimation(fade);
				// The mark clears only when the last child is built; until then every child of
				// this group that is built again fades in again.
				if (isLastChild) {
					animateGroup = -1;
				}
			}
			return view;
		}

		@Override
		public final int getChildrenCount(int groupPosition) {
			return getRealChildrenCount(groupPosition);
		}
	}
}
