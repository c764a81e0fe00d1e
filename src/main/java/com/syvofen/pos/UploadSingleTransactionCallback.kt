/*
 * Handles the server's reply to uploading one transaction. Success marks it synced in the database
 * and on the passed object, refreshes the screen and sets RESULT_OK. Failure only shows the
 * message.
 */
package com.syvofen.pos

import android.app.Activity
import android.widget.Toast

class UploadSingleTransactionCallback(
    private val activity: TransactionDetailActivity,
    private val transaction: Transaction
) : NetworkClient.SyncActionCallback {

    override fun onResult(success: Boolean, message: String?) {
        activity.runOnUiThread { dispatchResult(success, activity, transaction, message) }
    }

    companion object {
        internal fun dispatchResult(success: Boolean, activity: TransactionDetailActivity, transaction: Transaction, message: String?) {
            if (success) {
                Toast.makeText(activity, "Transaksi berhasil diunggah", Toast.LENGTH_SHORT).show()
                activity.dbHelper.markAsSynced(transaction.id)
                // Nothing is reloaded here, unlike in the cancellation callbacks, so the in-memory
                // flag is set directly.
                transaction.isSynced = 1
                activity.updateUI()
                activity.setResult(Activity.RESULT_OK)
            } else {
                Toast.makeText(activity, "Gagal: $message", Toast.LENGTH_LONG).show()
            }
        }
    }
}
