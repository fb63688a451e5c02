// Stand-in for MPAndroidChart's ILineDataSet, written for this app's calls: what the stand-in
// LineChart reads from a data set to draw it.
package com.github.mikephil.charting.interfaces.datasets;

import com.github.mikephil.charting.data.Entry;

public interface ILineDataSet {
    String getLabel();

    int getColor();

    float getLineWidth();

    int getHighLightColor();

    float getHighlightLineWidth();

    boolean isHorizontalHighlightIndicatorEnabled();

    int getEntryCount();

    Entry getEntryForIndex(int index);
}
