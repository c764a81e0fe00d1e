/*
 * InsetDrawable that keeps the superclass's inset drawing but overrides size and padding queries:
 * minimum width and height are -1, and getPadding returns false, leaving the Rect untouched.
 */
package unnamed;

import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.InsetDrawable;

public final class ZeroSizeInsetDrawable extends InsetDrawable {

   public ZeroSizeInsetDrawable(Drawable drawable, int inset, int inset2, int inset3, int inset4) {
      super(drawable, inset, inset2, inset3, inset4);
   }

   @Override
   public int getMinimumWidth() {
      return -1;
   }

   @Override
   public int getMinimumHeight() {
      return -1;
   }

   @Override
   public boolean getPadding(Rect rect) {
      return false;
   }
}
