package com.syvofen.pos

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import unnamed.RecyclerScrollListener

/**
 * Drives paging for the history list by asking the activity for more transactions near the end of
 * the list.
 */
class HistoryPagerScrollListener(private val activity: HistoryActivity) : RecyclerScrollListener() {
    override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
        super.onScrolled(recyclerView, dx, dy)
        // Upward scrolls never start a page load.
        if (dy > 0) {
            // This cast fails unless the RecyclerView uses a LinearLayoutManager.
            val lm = recyclerView.layoutManager as LinearLayoutManager
            val visibleItemCount = lm.N0()
            val firstVisibleItemPosition = lm.v()
            val totalItemCount = lm.B()
            
            // Load the next page once the end of the list is reached while scrolling down
            if (!activity.isLoadingMore && (firstVisibleItemPosition + visibleItemCount) >= totalItemCount) {
                activity.loadMoreTransactions()
            }
        }
    }
}
