/*
 * Handles the next page of transactions on the UI thread. A non-empty page is merged into the
 * local database, moves the page offset forward by PAGE_SIZE and is appended to the list. An empty
 * page or a failure marks the server end instead.
 */
package com.syvofen.pos

class FetchMoreCallback(private val activity: HistoryActivity) : NetworkClient.SyncTransactionsCallback {
    override fun onResult(success: Boolean, serverList: List<Transaction>?, error: String?) {
        activity.runOnUiThread(object : Runnable {
            override fun run() {
                handleResult(success, serverList, activity)
            }
        })
    }

    companion object {
        fun handleResult(success: Boolean, serverList: List<Transaction>?, activity: HistoryActivity) {
            if (success && serverList != null) {
                if (serverList.isEmpty()) {
                    activity.hasReachedServerEnd = true
                } else {
                    activity.dbHelper.syncTransactionsFromServer(serverList)
                    activity.isLastPage = false
                    activity.currentPageOffset += activity.PAGE_SIZE
                    activity.loadHistory(isAppend = true)
                }
            } else {
                activity.hasReachedServerEnd = true
            }
            // This flag is cleared last in every branch, so the scroll listener can ask for
            // another page.
            activity.isLoadingMore = false
        }
    }
}
