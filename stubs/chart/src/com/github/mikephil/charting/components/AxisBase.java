/* Stand-in for MPAndroidChart (not served by any registry here): only what DashboardActivity and CustomMarkerView call. */
package com.github.mikephil.charting.components;

import com.github.mikephil.charting.formatter.IndexAxisValueFormatter;

public abstract class AxisBase extends ComponentBase {
    private boolean drawLabels = true;
    private int gridColor;
    private int labelCount = 6;
    private IndexAxisValueFormatter valueFormatter;

    /**
     * Ignored here, and grid lines are never drawn, unlike MPAndroidChart, where they show by
     * default.
     */
    public void setDrawGridLines(boolean enabled) { }
    public boolean isDrawLabelsEnabled() { return drawLabels; }
    public void setDrawLabels(boolean enabled) { drawLabels = enabled; }
    public int getGridColor() { return gridColor; }
    public void setGridColor(int color) { gridColor = color; }
    public int getLabelCount() { return labelCount; }
    public void setLabelCount(int count) { labelCount = count; }
    public void setGranularity(float granularity) { }
    public void setGranularityEnabled(boolean enabled) { }
    public IndexAxisValueFormatter getValueFormatter() { return valueFormatter; }
    public void setValueFormatter(IndexAxisValueFormatter formatter) { valueFormatter = formatter; }
}
