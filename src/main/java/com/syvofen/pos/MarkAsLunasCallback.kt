/*
 * Handles the server's reply to marking a transaction as paid. On success it records the sync
 * locally and refreshes the detail screen. On failure it only shows the message in a long toast
 * and leaves local state alone.
 */
package com.syvofen.pos

import android.widget.Toast

class MarkAsLunasCallback(
    private val activity: TransactionDetailActivity,
    private val transaction: Transaction
) : NetworkClient.CancelTransactionCallback {

    override fun onResult(success: Boolean, message: String) {
        // Hands the work to the main thread, where Toasts and screen updates have to run.
        activity.runOnUiThread { dispatchResult(success, activity, transaction, message) }
    }

    companion object {
        internal fun dispatchResult(success: Boolean, activity: TransactionDetailActivity, transaction: Transaction, message: String) {
            if (success) {
                activity.dbHelper.markAsSynced(transaction.id)
                // Sets the flag on the activity's own copy rather than the constructor's
                // transaction, so updateUI sees it without a reload.
                activity.transaction?.isSynced = 1
                Toast.makeText(activity, "Berhasil ditandai lunas di server", Toast.LENGTH_SHORT).show()
                activity.updateUI()
            } else {
                Toast.makeText(activity, "Lunas di lokal, tapi gagal sync: $message", Toast.LENGTH_LONG).show()
            }
        }
    }
}
