/*
 * Reacts to the result of syncing one transaction; on failure it does nothing.
 */
package com.syvofen.pos

import android.widget.Toast

class MarkSyncedCallback(
    private val activity: MainActivity,
    private val transaction: Transaction
) : NetworkClient.SyncActionCallback {
    override fun onResult(success: Boolean, message: String?) {
        if (success) {
            // The local record is marked on the thread that delivers the callback, and only the
            // toast is posted to the UI thread.
            activity.dbHelper.markAsSynced(transaction.id)
            activity.runOnUiThread {
                showSyncedToast(activity)
            }
        }
    }

    companion object {
        private fun showSyncedToast(activity: MainActivity) {
            Toast.makeText(activity, "Transaksi otomatis tersinkron ke cloud!", Toast.LENGTH_SHORT).show()
        }
    }
}
