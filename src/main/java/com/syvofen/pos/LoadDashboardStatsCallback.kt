/*
 * Runs after unsynced local transactions are pushed. On success each one is marked synced by id.
 * Whether or not the push worked, it goes on to fetch server statistics with the same URL, token,
 * dates and currency format.
 */
package com.syvofen.pos

import java.text.NumberFormat

class LoadDashboardStatsCallback(
    private val unsynced: List<Transaction>,
    private val activity: OwnerMainActivity,
    private val baseUrl: String,
    private val token: String,
    private val firstDayOfMonthStr: String,
    private val todayStr: String,
    private val yesterdayStr: String,
    private val formatRp: NumberFormat
) : NetworkClient.SyncActionCallback {
    override fun onResult(success: Boolean, message: String?) {
        if (success) {
            for (tx in unsynced) {
                activity.dbHelper.markAsSynced(tx.id)
            }
        }
        activity.fetchServerStats(baseUrl, token, firstDayOfMonthStr, todayStr, yesterdayStr, formatRp)
    }
}
