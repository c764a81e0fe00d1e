/*
 * After a successful upload, marks each uploaded transaction as synced, refreshes today's sales
 * stats and shows a toast with the count. The product download starts on the UI thread whether the
 * upload succeeded or not.
 */
package com.syvofen.pos

import android.widget.Toast

class AutoSyncUnsyncedTransactionsCallback(private val unsynced: List<Transaction>, private val activity: MainActivity) : NetworkClient.SyncActionCallback {
    override fun onResult(success: Boolean, message: String?) {
        if (success) {
            for (t in unsynced) {
                activity.dbHelper.markAsSynced(t.id)
            }
            activity.runOnUiThread {
                activity.updateTodaySalesStats()
                Toast.makeText(activity, "Otomatis menyinkronkan " + unsynced.size + " transaksi tertunda ke cloud!", Toast.LENGTH_SHORT).show()
                activity.autoDownloadProducts()
            }
        } else {
            // Even when the upload fails, the product download still runs.
            activity.runOnUiThread(Runnable { activity.autoDownloadProducts() })
        }
    }
}
