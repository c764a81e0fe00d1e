/*
 * Stores downloaded transactions, or shows a failure toast on the UI thread, then always runs the
 * optional onComplete so a caller can continue after success or failure.
 */
package com.syvofen.pos

import android.widget.Toast

class TransactionDownloadCallback(
    private val activity: SettingsActivity, 
    private val onComplete: (() -> Unit)?
) : NetworkClient.SyncTransactionsCallback {

    override fun onResult(transactionsSuccess: Boolean, transactions: List<Transaction>?, message: String?) {
        if (transactionsSuccess && transactions != null) {
            activity.dbHelper.syncTransactionsFromServer(transactions)
        } else {
            activity.runOnUiThread { showTransactionDownloadError(activity, message) }
        }
        // onComplete is called on the thread that delivered the result, not posted to the UI
        // thread.
        onComplete?.invoke()
    }

    companion object {
        private fun showTransactionDownloadError(activity: SettingsActivity, message: String?) {
            Toast.makeText(activity, "Gagal unduh riwayat: $message", Toast.LENGTH_SHORT).show()
        }
    }
}
