// Stand-in for MPAndroidChart's LineData, written for this app's calls: the data sets of one chart
// and the range of their values.
package com.github.mikephil.charting.data;

import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

import java.util.List;

/**
 * Min and max are computed only once, in the constructor; unlike MPAndroidChart's ChartData, there
 * is no notifyDataChanged() to recompute them after entries change.
 */
public class LineData {
    private final List<ILineDataSet> mDataSets;
    private float mXMin = Float.MAX_VALUE;
    private float mXMax = -Float.MAX_VALUE;
    private float mYMin = Float.MAX_VALUE;
    private float mYMax = -Float.MAX_VALUE;

    public LineData(List<ILineDataSet> dataSets) {
        mDataSets = dataSets;
        for (ILineDataSet set : dataSets) {
            for (int i = 0; i < set.getEntryCount(); i++) {
                Entry e = set.getEntryForIndex(i);
                mXMin = Math.min(mXMin, e.getX());
                mXMax = Math.max(mXMax, e.getX());
                mYMin = Math.min(mYMin, e.getY());
                mYMax = Math.max(mYMax, e.getY());
            }
        }
    }

    public List<ILineDataSet> getDataSets() {
        return mDataSets;
    }

    public float getXMin() {
        return mXMin;
    }

    public float getXMax() {
        return mXMax;
    }

    public float getYMin() {
        return mYMin;
    }

    public float getYMax() {
        return mYMax;
    }
}
