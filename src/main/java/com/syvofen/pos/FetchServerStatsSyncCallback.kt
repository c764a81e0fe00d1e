/*
 * Finishes a transaction pull. On success, the returned history is stored locally on a separate
 * thread, and the refresh time is saved and shown on the owner's label. In every case the
 * pull-to-refresh spinner is stopped.
 */
package com.syvofen.pos

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class FetchServerStatsSyncCallback(
    private val activity: OwnerMainActivity
) : NetworkClient.SyncTransactionsCallback {
    override fun onResult(success: Boolean, history: List<Transaction>?, msg: String?) {
        if (success && history != null) {
            Thread {
                activity.dbHelper.syncTransactionsFromServer(history)
            }.start()
        }
        // The time reads as hours and minutes with a literal WIB suffix, for example 14:05 WIB.
        val sdfTrx = SimpleDateFormat("HH:mm 'WIB'", Locale("in", "ID"))
        val refreshTime = sdfTrx.format(Date())
        if (success && history != null) activity.prefs.edit().putString("last_refresh_time", refreshTime).apply()

        activity.runOnUiThread {
            if (success && history != null) activity.tvOwnerLastRefreshed.text = "🔄 Terakhir diperbarui: $refreshTime"
            activity.swipeRefreshOwner.isRefreshing = false
        }
    }
}
