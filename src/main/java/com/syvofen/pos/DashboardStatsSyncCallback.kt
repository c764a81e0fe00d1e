/*
 * Marks every transaction in the list as synced, but only when the sync succeeded. Either way, it
 * then reloads the dashboard stats using the same URL, token and store id.
 */
package com.syvofen.pos

class DashboardStatsSyncCallback(
    private val unsynced: List<Transaction>,
    private val dbHelper: DatabaseHelper,
    private val activity: DashboardActivity,
    private val url: String,
    private val token: String,
    private val storeId: Int
) : NetworkClient.SyncActionCallback {
    override fun onResult(success: Boolean, message: String?) {
        if (success) {
            for (trx in unsynced) {
                dbHelper.markAsSynced(trx.id)
            }
        }
        activity.fetchDashboardStatsOnly(url, token, storeId)
    }
}
