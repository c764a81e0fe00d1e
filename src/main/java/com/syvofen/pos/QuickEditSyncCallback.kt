/*
 * Finishes a quick price edit once its sync attempt returns. On the UI thread it shows a toast for
 * the outcome, reloads the activity's products and closes the edit dialog.
 */
package com.syvofen.pos

import android.app.Dialog
import android.widget.Toast

class QuickEditSyncCallback(
    private val activity: MainActivity,
    private val dialog: Dialog
) : NetworkClient.SyncActionCallback {
    override fun onResult(success: Boolean, message: String?) {
        activity.runOnUiThread {
            showSyncResult(
                success = success,
                activity = activity,
                message = message,
                dialog = dialog
            )
        }
    }

    companion object {
        private fun showSyncResult(
            success: Boolean,
            activity: MainActivity,
            message: String?,
            dialog: Dialog
        ) {
            if (success) {
                Toast.makeText(activity, "Berhasil update & sinkron!", Toast.LENGTH_SHORT).show()
            } else {
                Toast.makeText(activity, "Tersimpan lokal, sinkron gagal: $message", Toast.LENGTH_SHORT).show()
            }
            // The reload and dismiss run whether or not the sync succeeded. The failure toast puts
            // the callback's message into its text, and that message may be null.
            activity.loadProducts()
            dialog.dismiss()
        }
    }
}
