// Stand-in for MPAndroidChart (v2 API): formats a value label.
package com.github.mikephil.charting.utils;

public interface ValueFormatter {

    String getFormattedValue(float value);
}
