/*
 * Handles the server's reply to a full cancellation that has already been applied locally. Success
 * marks the row synced; failure shows the message in a long toast. Both paths then reload the
 * transaction from the database, refresh the screen and return RESULT_OK.
 */
package com.syvofen.pos

import android.app.Activity
import android.widget.Toast

class ProcessCancellationCallback(
    private val activity: TransactionDetailActivity,
    private val transaction: Transaction
) : NetworkClient.CancelTransactionCallback {

    override fun onResult(success: Boolean, message: String) {
        activity.runOnUiThread { dispatchResult(success, activity, transaction, message) }
    }

    companion object {
        internal fun dispatchResult(success: Boolean, activity: TransactionDetailActivity, transaction: Transaction, message: String) {
            if (success) {
                activity.dbHelper.markAsSynced(transaction.id)
                Toast.makeText(activity, "Transaksi berhasil dibatalkan", Toast.LENGTH_SHORT).show()
            } else {
                Toast.makeText(activity, "Batal di lokal, tapi gagal sync ke server: $message", Toast.LENGTH_LONG).show()
            }
            // Reload the transaction from the database so the screen shows its current state
            activity.transaction = activity.dbHelper.getAllTransactions().find { it.id == transaction.id }
            // If no stored transaction has this id, activity.transaction is null at this point.
            activity.updateUI()
            // This runs on both branches, so the caller gets RESULT_OK even when the server sync
            // failed.
            activity.setResult(Activity.RESULT_OK)
        }
    }
}
