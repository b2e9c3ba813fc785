package com.pelvevia.android.utils.view;

/**
 * This interface is used to communication between a page indicator
 * and it's adapters.
 */
public interface IconPagerAdapter {
    /**
     * Get icon representing the page at {@code index} in the adapter.
     */
    int getIconResId(int index);

    // From PagerAdapter
    /**
     * Return the number of pages to display
     */
    int getCount();
}
