/*
 * Corner size taken as a fraction of a shape's shorter side, with equality and hashing based on
 * that fraction.
 */
package unnamed;

import android.graphics.RectF;

import com.google.android.material.shape.CornerSize;

import java.util.Arrays;

public final class PercentCornerSize implements CornerSize {
	public final float size;

	public PercentCornerSize(float size) {
		this.size = size;
	}

	@Override
	public final float getCornerSize(RectF rectF) {
		// For a 200×80 rectangle with size 0.25, the corner is 80 × 0.25 = 20.
		return Math.min(rectF.width(), rectF.height()) * this.size;
	}

	public final boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (!(obj instanceof PercentCornerSize)) {
			return false;
		}
		PercentCornerSize percentCornerSize = (PercentCornerSize) obj;
		return this.size == percentCornerSize.size;
	}

	public final int hashCode() {
		return Arrays.hashCode(new Object[]{Float.valueOf(this.size)});
	}

	public final String toString() {
		float f = this.size;
		// Shows the fraction as a truncated percentage, so 0.125 prints as 12%.
		return ((int) (f * 100.0f)) + "%";
	}
}
