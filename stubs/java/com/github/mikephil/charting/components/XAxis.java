// Small stand-in for MPAndroidChart 3.1.0 (JitPack only): the members this app calls, drawn plainly.
package com.github.mikephil.charting.components;

/** Labels go above the plot for TOP and TOP_INSIDE, below it otherwise. */
public class XAxis extends AxisBase {
    public enum XAxisPosition { TOP, BOTTOM, BOTH_SIDED, TOP_INSIDE, BOTTOM_INSIDE }

    private XAxisPosition mPosition = XAxisPosition.TOP;

    public void setPosition(XAxisPosition pos) { mPosition = pos; }
    public XAxisPosition getPosition() { return mPosition; }
}
