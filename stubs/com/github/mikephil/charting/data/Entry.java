// Stand-in for MPAndroidChart (v2 API): one value at an x index.
package com.github.mikephil.charting.data;

public class Entry {

    private final float val;

    /**
     * xIndex is dropped, unlike the library's Entry.
     */
    public Entry(float val, int xIndex) {
        this.val = val;
    }

    public float getVal() {
        return val;
    }
}
