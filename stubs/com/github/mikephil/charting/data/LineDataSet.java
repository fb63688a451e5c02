// Stand-in for MPAndroidChart's LineDataSet, written for this app's calls: a labelled list of entries
// with the line and highlight settings the app gives it. The stand-in chart draws neither circles
// nor values, so those two settings are only kept.
package com.github.mikephil.charting.data;

import android.graphics.Color;

import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

import java.util.List;

public class LineDataSet implements ILineDataSet {
    private final List<Entry> mEntries;
    private final String mLabel;
    private int mColor = Color.BLACK;
    private float mLineWidth = 1f;
    private boolean mDrawCircles = true;
    private boolean mDrawValues = true;
    private int mHighLightColor = Color.GRAY;
    private float mHighlightLineWidth = 1f;
    private boolean mDrawHorizontalHighlightIndicator = true;

    /**
     * A null list stays null, so getEntryCount throws; MPAndroidChart substitutes an empty list.
     */
    public LineDataSet(List<Entry> entries, String label) {
        mEntries = entries;
        mLabel = label;
    }

    public void setColor(int color) {
        mColor = color;
    }

    public void setDrawCircles(boolean enabled) {
        mDrawCircles = enabled;
    }

    /**
     * Stored as given, unlike MPAndroidChart, which clamps the width and converts it from dp to
     * pixels.
     */
    public void setLineWidth(float width) {
        mLineWidth = width;
    }

    /**
     * Also not converted from dp to pixels here.
     */
    public void setHighlightLineWidth(float width) {
        mHighlightLineWidth = width;
    }

    public void setDrawHorizontalHighlightIndicator(boolean enabled) {
        mDrawHorizontalHighlightIndicator = enabled;
    }

    public void setHighLightColor(int color) {
        mHighLightColor = color;
    }

    public void setDrawValues(boolean enabled) {
        mDrawValues = enabled;
    }

    @Override
    public String getLabel() {
        return mLabel;
    }

    @Override
    public int getColor() {
        return mColor;
    }

    @Override
    public float getLineWidth() {
        return mLineWidth;
    }

    @Override
    public int getHighLightColor() {
        return mHighLightColor;
    }

    @Override
    public float getHighlightLineWidth() {
        return mHighlightLineWidth;
    }

    @Override
    public boolean isHorizontalHighlightIndicatorEnabled() {
        return mDrawHorizontalHighlightIndicator;
    }

    @Override
    public int getEntryCount() {
        return mEntries.size();
    }

    @Override
    public Entry getEntryForIndex(int index) {
        return mEntries.get(index);
    }
}
