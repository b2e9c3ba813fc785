// Stand-in for MPAndroidChart (v2 API): the chart legend.
package com.github.mikephil.charting.components;

public class Legend extends ComponentBase {
}
