// Stand-in for MPAndroidChart's ComponentBase, written for this app's calls: the on/off switch shared
// by the axes, the legend and the description.
package com.github.mikephil.charting.components;

public abstract class ComponentBase {
    protected boolean mEnabled = true;

    public void setEnabled(boolean enabled) {
        mEnabled = enabled;
    }
}
