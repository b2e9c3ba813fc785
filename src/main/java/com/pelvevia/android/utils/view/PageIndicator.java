package com.pelvevia.android.utils.view;

/**
 * Page change events come from the pager through the indicator, which can pass them on to a
 * listener set with setOnPageChangeListener.
 */
public interface PageIndicator extends CustomViewPager.OnPageChangeListener {
    
    /**
     * Bind the indicator to a CustomViewPager.
     * 
     * @param view
     */
    void setViewPager(CustomViewPager view);

    /**
     * Bind the indicator to a CustomViewPager.
     * 
     * @param view
     * @param initialPosition
     */
    void setViewPager(CustomViewPager view, int initialPosition);

    /**
     * Set the current page of both the pager and indicator.
     * 
     * @param item
     */
    void setCurrentItem(int item);

    /**
     * Set a page change listener which will receive forwarded events.
     * 
     * @param listener
     */
    void setOnPageChangeListener(CustomViewPager.OnPageChangeListener listener);

    /**
     * Notify the indicator that the data set has changed.
     */
    void notifyDataSetChanged();

}
