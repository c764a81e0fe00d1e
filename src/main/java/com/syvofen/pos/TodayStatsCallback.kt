/*
 * Caches today's dashboard statistics JSON under cached_owner_today_stats, then redraws today's
 * section on the UI thread. A failed or null reply changes neither the cache nor the screen.
 */
package com.syvofen.pos

import org.json.JSONObject
import java.text.NumberFormat

class TodayStatsCallback(
    private val activity: OwnerMainActivity,
    private val formatRp: NumberFormat
) : NetworkClient.DashboardStatsCallback {
    override fun onResult(success: Boolean, stats: JSONObject?, message: String?) {
        if (success && stats != null) {
            activity.prefs.edit().putString("cached_owner_today_stats", stats.toString()).apply()
            activity.runOnUiThread {
                activity.updateTodayStatsUI(stats, formatRp)
            }
        }
    }
}
