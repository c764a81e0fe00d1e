/*
 * Handles the server's reply to a partial cancellation in the same way as a full one. Success
 * marks the transaction synced and failure shows a long toast. Both paths then reload it from the
 * database, refresh the screen and set RESULT_OK.
 */
package com.syvofen.pos

import android.app.Activity
import android.widget.Toast

class ProcessPartialCancellationCallback(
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
                Toast.makeText(activity, "Batal sebagian berhasil", Toast.LENGTH_SHORT).show()
            } else {
                Toast.makeText(activity, "Batal sebagian lokal, tapi gagal sync: $message", Toast.LENGTH_LONG).show()
            }
            // Reload the transaction from the database so the screen shows its current state
            activity.transaction = activity.dbHelper.getAllTransactions().find { it.id == transaction.id }
            // The reload above leaves activity.transaction null if no stored row matches the id.
            activity.updateUI()
            // This is set regardless of sync success, since the partial cancellation already
            // stands locally.
            activity.setResult(Activity.RESULT_OK)
        }
    }
}
