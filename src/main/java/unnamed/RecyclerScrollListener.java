/*
 * Base scroll listener whose two scroll hooks do nothing unless a subclass overrides them.
 */
package unnamed;

import androidx.recyclerview.widget.RecyclerView;

public abstract class RecyclerScrollListener {
	public void onScrollStateChanged(RecyclerView recyclerView, int i) {
	}

	public void onScrolled(RecyclerView recyclerView, int i, int i2) {
	}
}
