/*
 * RecyclerView.ViewHolder base whose only work is passing the item view up.
 */
package unnamed;

import android.view.View;

public abstract class BaseViewHolder extends androidx.recyclerview.widget.RecyclerView.ViewHolder {
   public BaseViewHolder(View item) {
      super(item);
   }
}
