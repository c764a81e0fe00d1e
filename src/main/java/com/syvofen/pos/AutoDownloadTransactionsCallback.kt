/*
 * Saves successfully downloaded transactions locally, then refreshes today's sales stats on the UI
 * thread; failures are ignored.
 */
package com.syvofen.pos

class AutoDownloadTransactionsCallback(private val activity: MainActivity) : NetworkClient.SyncTransactionsCallback {
    override fun onResult(success: Boolean, transactions: List<Transaction>?, message: String?) {
        if (success && transactions != null) {
            activity.dbHelper.syncTransactionsFromServer(transactions)
            activity.runOnUiThread(Runnable { activity.updateTodaySalesStats() })
        }
    }
}
