package com.pelvevia.android.utils.view.spinnerwheel;

import java.util.LinkedList;
import java.util.List;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.pelvevia.android.utils.view.spinnerwheel.adapters.NumericWheelAdapter;

/**
 * A spinner wheel: a list of items from its adapter with one current item. Subclasses lay the
 * items out and turn drags into item changes through scrollBy(int).
 */
public abstract class AbstractWheel extends View {

	protected NumericWheelAdapter viewAdapter;
	protected int currentItem = 0;
	protected int visibleItems = 5;
	protected boolean isCyclic = false;

	private final List<OnWheelChangedListener> changingListeners = new LinkedList<OnWheelChangedListener>();

	public AbstractWheel(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setViewAdapter(NumericWheelAdapter viewAdapter) {
		this.viewAdapter = viewAdapter;
		// Keeps the current item inside the new adapter's range (0 when it has no items).
		// Listeners are not told of this change.
		if (currentItem >= getItemsCount()) {
			currentItem = Math.max(0, getItemsCount() - 1);
		}
		requestLayout();
		invalidate();
	}

	public void setCyclic(boolean isCyclic) {
		this.isCyclic = isCyclic;
		invalidate();
	}

	public void setVisibleItems(int count) {
		visibleItems = count;
		requestLayout();
		invalidate();
	}

	public void addChangingListener(OnWheelChangedListener listener) {
		changingListeners.add(listener);
	}

	public int getCurrentItem() {
		return currentItem;
	}

	/**
	 * Makes index the current item (wrapped on a cyclic wheel, ignored when out of range on
	 * another) and tells the listeners if it changed.
	 */
	public void setCurrentItem(int index) {
		int count = getItemsCount();
		if (count == 0) {
			return;
		}
		if (index < 0 || index >= count) {
			if (!isCyclic) {
				return;
			}
			// For example, with 10 items, -1 becomes 9 and 12 becomes 2.
			index = ((index % count) + count) % count;
		}
		if (index != currentItem) {
			int old = currentItem;
			currentItem = index;
			// currentItem is already the new value when listeners run, so getCurrentItem inside
			// onChanged returns it.
			for (OnWheelChangedListener listener : changingListeners) {
				listener.onChanged(this, old, currentItem);
			}
			invalidate();
		}
	}

	protected int getItemsCount() {
		return viewAdapter == null ? 0 : viewAdapter.getItemsCount();
	}

	/** The text shown for an item index, wrapped on a cyclic wheel; null where there is none. */
	protected CharSequence getItemText(int index) {
		int count = getItemsCount();
		if (count == 0) {
			return null;
		}
		if (index < 0 || index >= count) {
			if (!isCyclic) {
				return null;
			}
			index = ((index % count) + count) % count;
		}
		return viewAdapter.getItemText(index);
	}

	/** Moves the current item by the given number of items (positive: further down the list). */
	protected void scrollBy(int items) {
		int target = currentItem + items;
		if (!isCyclic) {
			// Clamping means a drag past either end stops on the last item instead of being
			// ignored by setCurrentItem. With no items the target becomes 0, and setCurrentItem
			// then returns at once.
			target = Math.max(0, Math.min(getItemsCount() - 1, target));
		}
		setCurrentItem(target);
	}
}
