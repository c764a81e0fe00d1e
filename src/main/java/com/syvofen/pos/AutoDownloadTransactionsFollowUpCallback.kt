/*
 * Saves successfully downloaded transactions locally and refreshes today's sales stats on the UI
 * thread; a failed download changes nothing.
 */
package com.syvofen.pos

class AutoDownloadTransactionsFollowUpCallback(private val activity: MainActivity) : NetworkClient.SyncTransactionsCallback {
    override fun onResult(success: Boolean, transactions: List<Transaction>?, message: String?) {
        if (success && transactions != null) {
            activity.dbHelper.syncTransactionsFromServer(transactions)
            activity.runOnUiThread(Runnable { activity.updateTodaySalesStats() })
        }
    }
}
