// Stand-in for MPAndroidChart's Legend, written for this app's calls: the entries the chart computes
// from its data sets (one per data set), or the custom ones the app sets instead.
package com.github.mikephil.charting.components;

import java.util.ArrayList;
import java.util.List;

public class Legend extends ComponentBase {
    private List<LegendEntry> mEntries = new ArrayList<>();
    private List<LegendEntry> mCustomEntries;
    private boolean mWordWrapEnabled;

    public LegendEntry[] getEntries() {
        List<LegendEntry> entries = mCustomEntries != null ? mCustomEntries : mEntries;
        return entries.toArray(new LegendEntry[0]);
    }

    public void setEntries(List<LegendEntry> entries) {
        mEntries = entries;
    }

    public void setCustom(List<LegendEntry> entries) {
        mCustomEntries = entries;
    }

    public void setWordWrapEnabled(boolean enabled) {
        mWordWrapEnabled = enabled;
    }
}
