// Stand-in for MPAndroidChart's LegendEntry, written for this app's calls: one label and its colour.
package com.github.mikephil.charting.components;

public class LegendEntry {
    public String label;
    public int formColor;

    public LegendEntry() {
    }
}
