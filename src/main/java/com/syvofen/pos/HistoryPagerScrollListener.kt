/*
 * Starts loading the next history page when a downward scroll brings the last item into view and
 * no load is already running.
 */
package com.syvofen.pos

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

class HistoryPagerScrollListener(private val activity: HistoryActivity) : RecyclerView.OnScrollListener() {
    override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
        super.onScrolled(recyclerView, dx, dy)
        if (dy > 0) {
            val lm = recyclerView.layoutManager as LinearLayoutManager
            val visibleItemCount = lm.childCount
            val firstVisibleItemPosition = lm.findFirstVisibleItemPosition()
            // For example, with 20 items, the first visible item at position 14 and 6 children
            // visible, 14 + 6 = 20 reaches the total, so a load starts.
            val totalItemCount = lm.itemCount
            
            // Load the next page once the end of the list is reached while scrolling down
            if (!activity.isLoadingMore && (firstVisibleItemPosition + visibleItemCount) >= totalItemCount) {
                activity.loadMoreTransactions()
            }
        }
    }
}
