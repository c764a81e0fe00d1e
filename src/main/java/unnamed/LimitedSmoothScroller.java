/*
 * Smooth scroller for a snapping RecyclerView. It scrolls fast and caps the scroll time. Once the
 * target view is laid out, it scrolls by the snap helper's distance to that view and decelerates.
 */
package unnamed;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.View;

public final class LimitedSmoothScroller extends BaseSmoothScroller {
	public final PageSnapHelper scrollHelper;

	public LimitedSmoothScroller(PageSnapHelper snapHelper, Context context) {
		super(context);
		this.scrollHelper = snapHelper;
	}

	@Override
	public final float calculateSpeedPerPixel(DisplayMetrics displayMetrics) {
		// Spreads 100 ms over the screen's dots per inch. At 440 dpi that is about 0.23 ms per
		// pixel.
		return 100.0f / displayMetrics.densityDpi;
	}

	@Override
	public final int calculateTimeForScrolling(int dx) {
		// However long the distance, the computed time never exceeds 100 ms.
		return Math.min(100, super.calculateTimeForScrolling(dx));
	}

	@Override
	public final void onTargetFound(View view, ScrollAction action) {
		PageSnapHelper snapHelper = this.scrollHelper;
		int[] distances = snapHelper.distanceToSnap(snapHelper.recyclerView.getLayoutManager(), view);
		int i = distances[0];
		int i2 = distances[1];
		// The larger of the two snap distances sets the time, and dividing by 0.3356 stretches it
		// for deceleration. The longest possible duration is ceil(100 / 0.3356) = 298 ms, and the
		// action is changed only when the duration is positive.
		int ceil = (int) Math.ceil(calculateTimeForScrolling(Math.max(Math.abs(i), Math.abs(i2))) / 0.3356d);
		if (ceil > 0) {
			action.dx = i;
			action.dy = i2;
			action.duration = ceil;
			action.interpolator = this.decelerateInterpolator;
			action.changed = true;
		}
	}
}
