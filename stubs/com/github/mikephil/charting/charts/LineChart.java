// Stand-in for MPAndroidChart's LineChart, written for this app's calls: a plain View that keeps the
// data, axes, legend, description and marker it is given, draws each data set as a plain line scaled
// to the view in the data set's colour, and on a touch highlights the nearest entry and draws the
// marker there. It draws no axes, labels or legend.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.IMarker;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.LegendEntry;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

import java.util.ArrayList;
import java.util.List;

public class LineChart extends View {
    private static final float PADDING_DP = 10f;

    private LineData mData;
    private final XAxis mXAxis = new XAxis();
    private final YAxis mAxisLeft = new YAxis();
    private final YAxis mAxisRight = new YAxis();
    private final Legend mLegend = new Legend();
    private final Description mDescription = new Description();
    private IMarker mMarker;
    /**
     * Starts true here, whereas MPAndroidChart draws no grid background until
     * setDrawGridBackground(true) is called.
     */
    private boolean mDrawGridBackground = true;
    private float mExtraBottomOffset;
    private Highlight mHighlight;

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path mPath = new Path();

    public LineChart(Context context) {
        super(context);
    }

    public LineChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LineChart(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * A null argument throws NullPointerException here, whereas MPAndroidChart accepts null and
     * shows its no-data text.
     */
    public void setData(LineData data) {
        mData = data;
        List<LegendEntry> entries = new ArrayList<>();
        for (ILineDataSet set : data.getDataSets()) {
            LegendEntry entry = new LegendEntry();
            entry.label = set.getLabel();
            entry.formColor = set.getColor();
            entries.add(entry);
        }
        mLegend.setEntries(entries);
    }

    public XAxis getXAxis() {
        return mXAxis;
    }

    public YAxis getAxisLeft() {
        return mAxisLeft;
    }

    public YAxis getAxisRight() {
        return mAxisRight;
    }

    public Legend getLegend() {
        return mLegend;
    }

    public Description getDescription() {
        return mDescription;
    }

    public void setDrawGridBackground(boolean enabled) {
        mDrawGridBackground = enabled;
    }

    public void setExtraBottomOffset(float offset) {
        mExtraBottomOffset = offset;
    }

    public void setMarker(IMarker marker) {
        mMarker = marker;
    }

    public IMarker getMarker() {
        return mMarker;
    }

    // The whole range of the data is always visible: this chart does not zoom or scroll.
    public float getHighestVisibleX() {
        return hasEntries() ? mData.getXMax() : 0f;
    }

    public float getVisibleXRange() {
        return hasEntries() ? mData.getXMax() - mData.getXMin() : 0f;
    }

    private boolean hasEntries() {
        return mData != null && mData.getXMin() <= mData.getXMax();
    }

    private float dp(float value) {
        return value * getResources().getDisplayMetrics().density;
    }

    private float left() {
        return dp(PADDING_DP);
    }

    private float right() {
        return getWidth() - dp(PADDING_DP);
    }

    private float top() {
        return dp(PADDING_DP);
    }

    private float bottom() {
        return getHeight() - Math.max(0f, dp(PADDING_DP + mExtraBottomOffset));
    }

    private float xSpan() {
        float span = mData.getXMax() - mData.getXMin();
        return span > 0 ? span : 1f;
    }

    private float ySpan() {
        float span = mData.getYMax() - mData.getYMin();
        return span > 0 ? span : 1f;
    }

    private float toPixelX(float x) {
        return left() + (x - mData.getXMin()) / xSpan() * (right() - left());
    }

    private float toPixelY(float y) {
        return bottom() - (y - mData.getYMin()) / ySpan() * (bottom() - top());
    }

    private static Entry nearestEntry(ILineDataSet set, float x) {
        Entry nearest = null;
        for (int i = 0; i < set.getEntryCount(); i++) {
            Entry e = set.getEntryForIndex(i);
            if (nearest == null || Math.abs(e.getX() - x) < Math.abs(nearest.getX() - x)) {
                nearest = e;
            }
        }
        return nearest;
    }

    /**
     * Only ACTION_DOWN and ACTION_MOVE highlight, and the data set is chosen by x distance alone,
     * with ties going to the earlier set. MPAndroidChart highlights through its tap and drag
     * gestures and picks the entry by pixel distance in both x and y.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getActionMasked();
        if (!hasEntries() || (action != MotionEvent.ACTION_DOWN && action != MotionEvent.ACTION_MOVE)) {
            return super.onTouchEvent(event);
        }
        float x = mData.getXMin() + (event.getX() - left()) / (right() - left()) * xSpan();
        List<ILineDataSet> sets = mData.getDataSets();
        Highlight highlight = null;
        float distance = Float.MAX_VALUE;
        for (int i = 0; i < sets.size(); i++) {
            Entry e = nearestEntry(sets.get(i), x);
            if (e != null && Math.abs(e.getX() - x) < distance) {
                distance = Math.abs(e.getX() - x);
                highlight = new Highlight(e.getX(), i);
            }
        }
        mHighlight = highlight;
        invalidate();
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (!hasEntries()) {
            return;
        }
        if (mDrawGridBackground) {
            mPaint.setStyle(Paint.Style.FILL);
            mPaint.setColor(Color.rgb(240, 240, 240));
            canvas.drawRect(left(), top(), right(), bottom(), mPaint);
        }

        mPaint.setStyle(Paint.Style.STROKE);
        for (ILineDataSet set : mData.getDataSets()) {
            if (set.getEntryCount() == 0) {
                continue;
            }
            mPath.reset();
            for (int i = 0; i < set.getEntryCount(); i++) {
                Entry e = set.getEntryForIndex(i);
                if (i == 0) {
                    mPath.moveTo(toPixelX(e.getX()), toPixelY(e.getY()));
                } else {
                    mPath.lineTo(toPixelX(e.getX()), toPixelY(e.getY()));
                }
            }
            mPaint.setColor(set.getColor());
            mPaint.setStrokeWidth(dp(set.getLineWidth()));
            canvas.drawPath(mPath, mPaint);
        }

        if (mHighlight == null || mHighlight.getDataSetIndex() >= mData.getDataSets().size()) {
            return;
        }
        ILineDataSet set = mData.getDataSets().get(mHighlight.getDataSetIndex());
        Entry e = nearestEntry(set, mHighlight.getX());
        if (e == null) {
            return;
        }
        float px = toPixelX(e.getX());
        float py = toPixelY(e.getY());
        mPaint.setColor(set.getHighLightColor());
        mPaint.setStrokeWidth(dp(set.getHighlightLineWidth()));
        canvas.drawLine(px, top(), px, bottom(), mPaint);
        if (set.isHorizontalHighlightIndicatorEnabled()) {
            canvas.drawLine(left(), py, right(), py, mPaint);
        }
        if (mMarker != null) {
            mMarker.refreshContent(e, mHighlight);
            mMarker.draw(canvas, px, py);
        }
    }
}
