/*
 * Chart popup marker that shows the label and rupiah value of the highlighted entry. The entry's x
 * value selects the label, and the marker is drawn centered above the point.
 */
package com.syvofen.pos;

import android.content.Context;
import android.widget.TextView;

import com.github.mikephil.charting.components.MarkerView;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.utils.MPPointF;

import java.text.NumberFormat;
import java.util.List;
import java.util.Locale;

import kotlin.text.StringsKt;

public final class CustomMarkerView extends MarkerView {

    private final TextView tvLabel;

    private final TextView tvValue;

    /**
     * Indexed by the entry's x value; an entry whose x falls outside the list gets the label Data.
     */
    private final List<String> labels;

    private final NumberFormat currencyFormat;

    /**
     * Computed on the first getOffset call and reused; later size changes do not update it.
     */
    private MPPointF mOffset;

    public CustomMarkerView(Context context, int layoutResource, List<String> labels) {
        super(context, layoutResource);
        this.labels = labels;

        this.tvLabel = findViewById(R.id.tvMarkerLabel);

        this.tvValue = findViewById(R.id.tvMarkerValue);

        this.currencyFormat = NumberFormat.getCurrencyInstance(new Locale("in", "ID"));
        this.currencyFormat.setMaximumFractionDigits(0);
    }

    // Centers the marker horizontally and places it above the highlighted point
    @Override
    public MPPointF getOffset() {
        if (this.mOffset == null) {
            // A 200 by 80 marker gives (-100, -100): half its width to the left, and its height
            // plus 20 above the point.
            this.mOffset = new MPPointF(-(getWidth() / 2.0f), -getHeight() - 20.0f);
        }
        return this.mOffset;
    }

    @Override
    public void refreshContent(Entry e, Highlight highlight) {
        if (e != null) {
            // The cast truncates, so an entry at x 2.7 reads the label at index 2.
            int xValue = (int) e.getX();
            if (xValue < 0 || xValue >= this.labels.size()) {
                this.tvLabel.setText("Data");
            } else {
                this.tvLabel.setText(this.labels.get(xValue));
            }

            // Uses the same space-after-Rp formatting as the cart rows, with no decimals.
            String formatValue = this.currencyFormat.format(e.getY());
            this.tvValue.setText(StringsKt.replace(formatValue, "Rp", "Rp ", false));
        }
        super.refreshContent(e, highlight);
    }
}
