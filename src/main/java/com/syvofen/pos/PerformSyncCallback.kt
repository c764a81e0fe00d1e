/*
 * After an upload attempt, marks each listed transaction as synced only on success. It then starts
 * a download with the same url, token, store and kasbon flag in every case.
 */
package com.syvofen.pos

class PerformSyncCallback(
    private val unsynced: MutableList<Transaction>,
    private val activity: HistoryActivity,
    private val url: String,
    private val token: String,
    private val storeId: Int,
    private val isKasbon: Boolean
) : NetworkClient.SyncActionCallback {
    override fun onResult(success: Boolean, errorMessage: String?) {
        if (success) {
            for (t in unsynced) {
                activity.dbHelper.markAsSynced(t.id)
            }
        }
        activity.downloadTransactionsForRefresh(url, token, storeId, isKasbon)
    }
}
