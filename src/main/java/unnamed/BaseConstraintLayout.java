/*
 * Abstract ConstraintLayout that also implements ViewContract; its only constructor passes a null
 * Context and AttributeSet upward.
 */
package unnamed;

import android.content.Context;
import android.util.AttributeSet;

import androidx.constraintlayout.widget.ConstraintLayout;

public abstract class BaseConstraintLayout extends ConstraintLayout implements ViewContract {
   protected BaseConstraintLayout() {
      super((Context)null, (AttributeSet)null);
   }

   public static final int DEFAULT_VALUE = 0;
}
