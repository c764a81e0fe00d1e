/*
 * Linear layout parameters with six extra per-child fields. Every constructor only forwards to the
 * superclass, so these fields start at Java defaults: false for the flags and zero for the counts.
 */
package unnamed;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;

import androidx.appcompat.widget.LinearLayoutCompat;

public final class ExtendedLayoutParams extends LinearLayoutCompat.LayoutParams {
    public boolean hidden;
    public int weight;
    public int spacing;
    public boolean fixed;
    public boolean expanded;
    public boolean wrapping;

    public ExtendedLayoutParams(int w, int h) {
        super(w, h);
    }

    public ExtendedLayoutParams(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ExtendedLayoutParams(ViewGroup.LayoutParams lp) {
        super(lp);
    }
}
