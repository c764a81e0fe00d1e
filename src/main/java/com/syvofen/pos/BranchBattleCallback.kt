/*
 * Handles the reply to a branch-comparison request. On success, every branch performance is
 * written as one object in a JSON array and cached in shared preferences. The same list is then
 * handed to the owner activity to draw the preview and the per-store figures. On failure or a null
 * list nothing is cached or redrawn, so the screen keeps what it last showed.
 */
package com.syvofen.pos

import org.json.JSONArray
import org.json.JSONObject

class BranchBattleCallback(
    private val activity: OwnerMainActivity,
    private val todayStr: String,
    private val yesterdayStr: String
) : NetworkClient.BranchBattleCallback {
    override fun onResult(success: Boolean, performances: List<BranchPerformance>?, message: String?) {
        if (success && performances != null) {
            try {
                // The cached string uses snake_case keys such as tx_count and items_sold rather
                // than the property names.
                val array = JSONArray()
                for (p in performances) {
                    val obj = JSONObject()
                    obj.put("id", p.id)
                    obj.put("name", p.name)
                    obj.put("address", p.address)
                    obj.put("revenue", p.revenue)
                    obj.put("profit", p.profit)
                    obj.put("tx_count", p.txCount)
                    obj.put("items_sold", p.itemsSold)
                    obj.put("aov", p.aov)
                    obj.put("growth", p.growth)
                    obj.put("grade", p.grade)
                    obj.put("grade_text", p.gradeText)
                    obj.put("strength", p.strength)
                    obj.put("weakness", p.weakness)
                    obj.put("insight", p.insight)
                    obj.put("ads_checked", p.adsChecked)
                    array.put(obj)
                }
                // A serialization error is swallowed here, so the UI update below still runs.
                activity.prefs.edit().putString("cached_owner_branch_battle", array.toString()).apply()
            } catch (e: Exception) {}
            activity.runOnUiThread {
                activity.populateBranchBattlePreview(performances)
                activity.updatePerStoreFromBranchBattle(performances, todayStr, yesterdayStr)
            }
        }
    }
}
