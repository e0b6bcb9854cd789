// Small stand-in for MPAndroidChart 3.1.0 (JitPack only): the members this app calls, drawn plainly.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;

import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.ChartData;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.formatter.ValueFormatter;
import com.github.mikephil.charting.interfaces.datasets.IDataSet;

/**
 * Plot area scaled to the view: y labels, x labels through the axis formatter, the legend and
 * the data (subclasses). setVisibleXRangeMaximum + moveViewToX pick the x window shown.
 */
public abstract class BarLineChartBase<T extends ChartData<? extends IDataSet<? extends Entry>>> extends Chart<T> {
    protected final YAxis mAxisLeft = new YAxis();
    protected final YAxis mAxisRight = new YAxis();
    /**
     * Y labels and value labels use this fixed default formatter in this stub, unlike
     * MPAndroidChart, where a formatter set on the axis or data set is used.
     */
    private final ValueFormatter mYFormatter = new ValueFormatter() {};
    private float mVisibleXRange = Float.NaN;
    private float mViewX = Float.NEGATIVE_INFINITY;
    /** The plot rectangle and the value ranges it shows, set on each draw. */
    protected float mLeft, mTop, mRight, mBottom, mXMin, mXMax, mYMin, mYMax;

    public BarLineChartBase(Context context) {
        super(context);
    }

    public BarLineChartBase(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public YAxis getAxisLeft() { return mAxisLeft; }
    public YAxis getAxisRight() { return mAxisRight; }
    /**
     * These four setters have empty bodies in this stub, which has no touch handling, unlike
     * MPAndroidChart, where they turn dragging, scaling, pinch zoom and double-tap zoom on or off.
     */
    public void setDragEnabled(boolean enabled) {}
    public void setScaleEnabled(boolean enabled) {}
    public void setPinchZoom(boolean enabled) {}
    public void setDoubleTapToZoomEnabled(boolean enabled) {}

    public void setVisibleXRangeMaximum(float range) {
        mVisibleXRange = range;
        invalidate();
    }

    /** The window's left edge; clamped so the window stays on the data. */
    public void moveViewToX(float x) {
        mViewX = x;
        invalidate();
    }

    /** Extra x room at each end, e.g. half a bar. */
    protected float xPadding() { return 0f; }

    /** Whether the y range always includes 0 (bars grow from it). */
    protected boolean includeZero() { return false; }

    protected abstract void drawData(Canvas canvas);

    protected float toX(float x) {
        return mLeft + (x - mXMin) / (mXMax - mXMin) * (mRight - mLeft);
    }

    protected float toY(float y) {
        return mBottom - (y - mYMin) / (mYMax - mYMin) * (mBottom - mTop);
    }

    @Override
    protected void drawChart(Canvas canvas) {
        mXMin = mXAxis.isAxisMinCustom() ? mXAxis.getAxisMinimum() : mData.getXMin() - xPadding();
        mXMax = mXAxis.isAxisMaxCustom() ? mXAxis.getAxisMaximum() : mData.getXMax() + xPadding();
        if (mVisibleXRange > 0 && mVisibleXRange < mXMax - mXMin) {
            float left = Math.max(mXMin, Math.min(mViewX, mXMax - mVisibleXRange));
            mXMin = left;
            mXMax = left + mVisibleXRange;
        }
        if (mXMax <= mXMin) { mXMin -= 0.5f; mXMax += 0.5f; }
        mYMin = includeZero() ? 0f : Float.MAX_VALUE;
        mYMax = includeZero() ? 0f : -Float.MAX_VALUE;
        for (IDataSet<? extends Entry> set : mData.getDataSets()) {
            for (int i = 0; i < set.getEntryCount(); i++) {
                Entry e = set.getEntryForIndex(i);
                if (e.getX() < mXMin || e.getX() > mXMax) continue;
                mYMin = Math.min(mYMin, e.getY());
                mYMax = Math.max(mYMax, e.getY());
            }
        }
        if (mYMin > mYMax) { mYMin = 0f; mYMax = 1f; }
        float span = mYMax - mYMin;
        if (span == 0) span = Math.max(1f, Math.abs(mYMax));
        // 10% headroom above and below, but never below a zero baseline.
        mYMax += span * 0.1f;
        mYMin = includeZero() && mYMin >= 0 ? mYMin : mYMin - span * 0.1f;

        mPaint.setStyle(Paint.Style.FILL);
        mLeft = getPaddingLeft() + px(4);
        mRight = getWidth() - getPaddingRight() - px(4);
        mTop = getPaddingTop() + px(8);
        mBottom = getHeight() - getPaddingBottom() - px(4);
        int yCount = mAxisLeft.getLabelCount();
        if (mAxisLeft.isEnabled()) mLeft += yLabelWidth(mAxisLeft, yCount) + px(6);
        if (mAxisRight.isEnabled()) mRight -= yLabelWidth(mAxisRight, mAxisRight.getLabelCount()) + px(6);
        if (mLegend.isEnabled()) {
            float h = px(mLegend.getTextSize()) + px(mLegend.getYOffset()) + px(4);
            if (mLegend.getVerticalAlignment() == Legend.LegendVerticalAlignment.TOP) mTop += h; else mBottom -= h;
        }
        boolean xTop = mXAxis.getPosition() == XAxis.XAxisPosition.TOP
                || mXAxis.getPosition() == XAxis.XAxisPosition.TOP_INSIDE;
        float xLabelH = px(mXAxis.getTextSize()) + px(6);
        if (mXAxis.isEnabled()) { if (xTop) mTop += xLabelH; else mBottom -= xLabelH; }
        if (mRight <= mLeft || mBottom <= mTop) return;

        drawYAxis(canvas, mAxisLeft, mLeft - px(6), Paint.Align.RIGHT);
        drawYAxis(canvas, mAxisRight, mRight + px(6), Paint.Align.LEFT);
        if (mXAxis.isEnabled()) drawXLabels(canvas, xTop ? mTop - px(6) : mBottom + xLabelH - px(2));
        if (mLegend.isEnabled()) drawLegend(canvas);

        canvas.save();
        canvas.clipRect(mLeft - px(6), mTop - px(6), mRight + px(6), mBottom);
        drawData(canvas);
        drawValues(canvas);
        canvas.restore();
    }

    private float yLabelWidth(YAxis axis, int count) {
        mPaint.setTextSize(px(axis.getTextSize()));
        float w = 0;
        for (int i = 0; i < count; i++) {
            w = Math.max(w, mPaint.measureText(mYFormatter.getFormattedValue(mYMin + i * (mYMax - mYMin) / (count - 1))));
        }
        return w;
    }

    /** Evenly spaced value labels with light grid lines across the plot. */
    private void drawYAxis(Canvas canvas, YAxis axis, float x, Paint.Align align) {
        if (!axis.isEnabled()) return;
        int count = axis.getLabelCount();
        mPaint.setTextSize(px(axis.getTextSize()));
        mPaint.setTextAlign(align);
        for (int i = 0; i < count; i++) {
            float v = mYMin + i * (mYMax - mYMin) / (count - 1);
            float y = toY(v);
            mPaint.setColor(0x22000000);
            canvas.drawRect(mLeft, y, mRight, y + px(0.5f), mPaint);
            mPaint.setColor(axis.getTextColor());
            canvas.drawText(mYFormatter.getFormattedValue(v), x, y + mPaint.getTextSize() / 3, mPaint);
        }
    }

    /** Forced labels are spread evenly; otherwise one every interval (a multiple of the granularity). */
    private void drawXLabels(Canvas canvas, float baseline) {
        mPaint.setTextSize(px(mXAxis.getTextSize()));
        mPaint.setTextAlign(Paint.Align.CENTER);
        mPaint.setColor(mXAxis.getTextColor());
        int count = mXAxis.getLabelCount();
        float range = mXMax - mXMin;
        float interval = range / (mXAxis.isForceLabelsEnabled() ? count - 1 : count);
        float g = mXAxis.getGranularity();
        if (!mXAxis.isForceLabelsEnabled() && mXAxis.isGranularityEnabled() && g > 0) {
            interval = (float) Math.ceil(interval / g) * g;
        }
        if (interval <= 0) return;
        float first = mXAxis.isForceLabelsEnabled() ? mXMin : (float) Math.ceil(mXMin / interval) * interval;
        if (mXAxis.isCenterAxisLabelsEnabled()) first += interval / 2;
        ValueFormatter f = mXAxis.getValueFormatter();
        for (int i = 0; i < 50 && first + i * interval <= mXMax + range * 1e-4f; i++) {
            float v = first + i * interval;
            canvas.drawText(f.getFormattedValue(v), toX(v), baseline, mPaint);
        }
    }

    private void drawLegend(Canvas canvas) {
        float text = px(mLegend.getTextSize());
        mPaint.setTextSize(text);
        mPaint.setTextAlign(Paint.Align.LEFT);
        float total = 0;
        for (IDataSet<? extends Entry> set : mData.getDataSets()) {
            total += text + px(4) + mPaint.measureText(String.valueOf(set.getLabel())) + px(12);
        }
        Legend.LegendHorizontalAlignment h = mLegend.getHorizontalAlignment();
        float x = h == Legend.LegendHorizontalAlignment.LEFT ? mLeft
                : h == Legend.LegendHorizontalAlignment.RIGHT ? mRight - total : (getWidth() - total) / 2;
        float baseline = mLegend.getVerticalAlignment() == Legend.LegendVerticalAlignment.TOP
                ? getPaddingTop() + px(mLegend.getYOffset()) + text
                : getHeight() - getPaddingBottom() - px(mLegend.getYOffset());
        for (IDataSet<? extends Entry> set : mData.getDataSets()) {
            mPaint.setColor(set.getColor());
            canvas.drawRect(x, baseline - text * 0.8f, x + text * 0.8f, baseline, mPaint);
            x += text + px(4);
            mPaint.setColor(mLegend.getTextColor());
            canvas.drawText(String.valueOf(set.getLabel()), x, baseline, mPaint);
            x += mPaint.measureText(String.valueOf(set.getLabel())) + px(12);
        }
    }

    /**
     * Value labels here always use 9-unit text in a fixed grey, unlike MPAndroidChart, where the
     * data set's value text size and color apply.
     */
    private void drawValues(Canvas canvas) {
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setTextSize(px(9));
        mPaint.setTextAlign(Paint.Align.CENTER);
        for (IDataSet<? extends Entry> set : mData.getDataSets()) {
            if (!set.isDrawValuesEnabled()) continue;
            mPaint.setColor(0xFF444444);
            for (int i = 0; i < set.getEntryCount(); i++) {
                Entry e = set.getEntryForIndex(i);
                canvas.drawText(mYFormatter.getFormattedValue(e.getY()), toX(e.getX()), toY(e.getY()) - px(5), mPaint);
            }
        }
    }
}
