/*
 * Marks each uploaded transaction as synced by id on success, or shows a failure toast on the UI
 * thread; onComplete runs in both cases.
 */
package com.syvofen.pos

import android.widget.Toast

class UploadTransactionsCallback(
    private val unsynced: List<Transaction>,
    private val activity: SettingsActivity,
    private val onComplete: (() -> Unit)?
) : NetworkClient.SyncActionCallback {

    override fun onResult(transSuccess: Boolean, transMessage: String?) {
        if (transSuccess) {
            // Only the transactions given at construction are marked, so any added after the
            // upload began stay unsynced.
            for (t in unsynced) {
                activity.dbHelper.markAsSynced(t.id)
            }
        } else {
            activity.runOnUiThread { showUploadError(activity, transMessage) }
        }
        onComplete?.invoke()
    }

    companion object {
        private fun showUploadError(activity: SettingsActivity, message: String?) {
            Toast.makeText(activity, "Gagal unggah: $message", Toast.LENGTH_SHORT).show()
        }
    }
}
