// Stand-in for MPAndroidChart's YAxis, written for this app's calls: a y axis (left or right).
package com.github.mikephil.charting.components;

public class YAxis extends AxisBase {
}
