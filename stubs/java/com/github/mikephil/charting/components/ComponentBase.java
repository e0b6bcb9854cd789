// Small stand-in for MPAndroidChart 3.1.0 (JitPack only): the members this app calls, drawn plainly.
package com.github.mikephil.charting.components;

import android.graphics.Color;

public abstract class ComponentBase {
    protected boolean mEnabled = true;
    protected int mTextColor = Color.BLACK;
    /** In dp. */
    protected float mTextSize = 10f;
    protected float mYOffset = 5f;

    public void setEnabled(boolean enabled) { mEnabled = enabled; }
    public boolean isEnabled() { return mEnabled; }
    public void setTextColor(int color) { mTextColor = color; }
    public int getTextColor() { return mTextColor; }
    public void setTextSize(float dp) { mTextSize = Math.max(6f, Math.min(24f, dp)); }
    /**
     * This returns dp, while the library's getter returns pixels.
     */
    public float getTextSize() { return mTextSize; }
    public void setYOffset(float dp) { mYOffset = dp; }
    public float getYOffset() { return mYOffset; }
}
