/* Stand-in for MPAndroidChart (not served by any registry here): only what DashboardActivity and CustomMarkerView call. */
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.IMarker;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

import java.util.List;

/** Keeps the LineData it is given and draws each data set as a plain polyline; a touch highlights the nearest entry and shows the marker there. */
public class LineChart extends View {
    private final Description description = new Description();
    private final XAxis xAxis = new XAxis();
    private final YAxis axisLeft = new YAxis();
    private final YAxis axisRight = new YAxis();
    private final Legend legend = new Legend();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private LineData data;
    private IMarker marker;
    private Highlight highlighted;
    /**
     * Empty by default here, so nothing shows without data; MPAndroidChart shows its own no-data
     * message instead.
     */
    private String noDataText = "";
    private int noDataTextColor = Color.GRAY;
    private boolean dragEnabled;

    public LineChart(Context context) { super(context); }

    public LineChart(Context context, AttributeSet attrs) { super(context, attrs); }

    public Description getDescription() { return description; }
    public XAxis getXAxis() { return xAxis; }
    public YAxis getAxisLeft() { return axisLeft; }
    public YAxis getAxisRight() { return axisRight; }
    public Legend getLegend() { return legend; }
    public LineData getData() { return data; }
    public void setData(LineData data) { this.data = data; highlighted = null; }
    public void setMarker(IMarker marker) { this.marker = marker; }
    public void setNoDataText(String text) { noDataText = text; }
    public void setNoDataTextColor(int color) { noDataTextColor = color; }
    public boolean isDragEnabled() { return dragEnabled; }
    public void setDragEnabled(boolean enabled) { dragEnabled = enabled; }
    // Gesture zoom and drag belong to the real library; the stand-in keeps a fixed scale.
    public void setTouchEnabled(boolean enabled) { setClickable(enabled); }
    public void setHighlightPerDragEnabled(boolean enabled) { }
    public void setScaleXEnabled(boolean enabled) { }
    public void setScaleYEnabled(boolean enabled) { }
    public void setPinchZoom(boolean enabled) { }

    /**
     * Both axes run from zero to the largest value here (1 when none is positive), whereas
     * MPAndroidChart fits each axis to the data's own minimum and maximum.
     */
    private float maxY() {
        float max = 0f;
        for (ILineDataSet set : data.getDataSets()) for (Entry e : set.getEntries()) max = Math.max(max, e.getY());
        return max <= 0f ? 1f : max;
    }

    private float maxX() {
        float max = 0f;
        for (ILineDataSet set : data.getDataSets()) for (Entry e : set.getEntries()) max = Math.max(max, e.getX());
        return max <= 0f ? 1f : max;
    }

    private float px(float x) { return getPaddingLeft() + x / maxX() * (getWidth() - getPaddingLeft() - getPaddingRight()); }
    private float py(float y) { return getHeight() - getPaddingBottom() - y / maxY() * (getHeight() - getPaddingTop() - getPaddingBottom()); }

    /** The entry whose point lies nearest to (x, y), or null when there is no data. */
    public Highlight getHighlightByTouchPoint(float x, float y) {
        if (data == null) return null;
        Highlight best = null;
        double bestDistance = Double.MAX_VALUE;
        List<ILineDataSet> sets = data.getDataSets();
        for (int i = 0; i < sets.size(); i++) {
            for (Entry e : sets.get(i).getEntries()) {
                double d = Math.hypot(px(e.getX()) - x, py(e.getY()) - y);
                if (d < bestDistance) { bestDistance = d; best = new Highlight(e.getX(), e.getY(), i); }
            }
        }
        return best;
    }

    /**
     * callListener is ignored, since this stub keeps no selection listener; MPAndroidChart
     * notifies its listener when it is true.
     */
    public void highlightValue(Highlight h, boolean callListener) {
        highlighted = h;
        if (h != null && marker != null) {
            for (Entry e : data.getDataSets().get(h.getDataSetIndex()).getEntries()) {
                if (e.getX() == h.getX()) marker.refreshContent(e, h);
            }
        }
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (data == null) {
            paint.setColor(noDataTextColor);
            paint.setTextSize(32f);
            canvas.drawText(noDataText, getPaddingLeft(), getHeight() / 2f, paint);
            return;
        }
        paint.setStrokeWidth(4f);
        for (ILineDataSet set : data.getDataSets()) {
            paint.setColor(set.getColor());
            List<Entry> entries = set.getEntries();
            for (int i = 1; i < entries.size(); i++) {
                Entry a = entries.get(i - 1), b = entries.get(i);
                canvas.drawLine(px(a.getX()), py(a.getY()), px(b.getX()), py(b.getY()), paint);
            }
        }
        // Only x labels from a set formatter are drawn, always along the bottom; this stub draws
        // no legend, description, grid or y labels, which MPAndroidChart does by default.
        if (xAxis.isDrawLabelsEnabled() && xAxis.getValueFormatter() != null && !data.getDataSets().isEmpty()) {
            paint.setColor(xAxis.getTextColor());
            paint.setTextSize(20f);
            // At most the axis's label count, evenly spaced, each centred on its point and kept inside the view.
            List<Entry> entries = data.getDataSets().get(0).getEntries();
            int step = Math.max(1, (int) Math.ceil((entries.size() - 1) / (double) Math.max(1, xAxis.getLabelCount() - 1)));
            for (Entry e : entries) {
                if (Math.round(e.getX()) % step != 0) continue;
                String label = xAxis.getValueFormatter().getFormattedValue(e.getX());
                float w = paint.measureText(label);
                canvas.drawText(label, Math.max(0f, Math.min(px(e.getX()) - w / 2f, getWidth() - w)), getHeight() - 4f, paint);
            }
        }
        if (highlighted != null && marker != null) marker.draw(canvas, px(highlighted.getX()), py(highlighted.getY()));
    }
}
