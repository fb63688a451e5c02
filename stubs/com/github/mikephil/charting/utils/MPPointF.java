// Stand-in for MPAndroidChart's MPPointF, written for this app's calls: a point with float coordinates.
package com.github.mikephil.charting.utils;

public class MPPointF {
    private final float mX;
    private final float mY;

    public MPPointF(float x, float y) {
        mX = x;
        mY = y;
    }

    public float getX() {
        return mX;
    }

    public float getY() {
        return mY;
    }
}
