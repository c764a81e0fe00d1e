/*
 * Shows each branch's performance for the current calendar month as one inflated card per branch,
 * in the order the server returns the list. reloadData runs on the first open and on each
 * pull-to-refresh. It builds a range from the first of the month to the end of today, turns the
 * spinner on, and asks NetworkClient for the ranking. Its callback stops the spinner, clears the
 * old rows, and then shows a message or hands the list to showRanking. The rank on each card is
 * only the list position plus one, so the server's order decides it.
 */
package com.syvofen.pos

import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import java.text.NumberFormat
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

/**
 * Full branch ranking of this month ("Kompetisi Branch Battle"), in the server's order, with the
 * same request OwnerMainActivity makes for its top-3 preview.
 */
class BranchBattleActivity : AppCompatActivity() {

    /**
     * Its spinner is turned on by reloadData and turned off by the fetch callback, whatever the
     * result.
     */
    private lateinit var swipeRefresh: SwipeRefreshLayout
    /**
     * Holds one card per branch; it is emptied before each new result is drawn, so refreshes never
     * stack cards.
     */
    private lateinit var llRows: LinearLayout
    /**
     * Visible for errors and empty results, and hidden only when cards are drawn.
     */
    private lateinit var tvMessage: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        ThemeHelper.INSTANCE.applyTheme(this)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_branch_battle)

        val drawerLayout = findViewById<DrawerLayout>(R.id.drawerLayoutBranchBattle)
        findViewById<View>(R.id.btnNavBranchBattle).setOnClickListener { drawerLayout.openDrawer(GravityCompat.START) }
        DrawerUtil.setupDrawer(this, drawerLayout)

        llRows = findViewById(R.id.llBranchBattleList)
        tvMessage = findViewById(R.id.tvBranchBattleMessage)
        swipeRefresh = findViewById(R.id.swipeRefreshBranchBattle)
        // A pull runs the same reload as the first open.
        swipeRefresh.setOnRefreshListener { reloadData(this) }
        reloadData(this)
    }

    private fun showRanking(branches: List<BranchPerformance>) {
        // Whole rupiah in the Indonesian currency format; rp only puts a space after the symbol,
        // so 1500000.0 is shown with grouped thousands as "Rp 1.500.000".
        val nfCur = NumberFormat.getCurrencyInstance(Locale("in", "ID")).apply { maximumFractionDigits = 0 }
        fun rp(v: Double) = nfCur.format(v).replace("Rp", "Rp ")
        // Rank is position + 1, so the first branch in the server's list is "#1". Growth uses a
        // forced sign and one decimal in the US locale: 12.34 prints "Pertumbuhan: +12.3%" and
        // -4.0 prints "Pertumbuhan: -4.0%".
        branches.forEachIndexed { i, b ->
            val row = layoutInflater.inflate(R.layout.item_branch_battle, llRows, false)
            // Local helper that sets the text of one view inside this row.
            fun set(id: Int, text: String) { row.findViewById<TextView>(id).text = text }
            set(R.id.tvBattleRank, "#${i + 1}")
            set(R.id.tvBattleName, b.name)
            set(R.id.tvBattleAddress, b.address)
            set(R.id.tvBattleGrade, b.grade)
            set(R.id.tvBattleGradeText, b.gradeText)
            set(R.id.tvBattleRevenue, "Omzet: ${rp(b.revenue)}")
            set(R.id.tvBattleProfit, "Laba: ${rp(b.profit)}")
            set(R.id.tvBattleTxCount, "Transaksi: ${b.txCount}")
            set(R.id.tvBattleItemsSold, "Barang terjual: ${b.itemsSold} pcs")
            set(R.id.tvBattleAov, "Rata-rata belanja: ${rp(b.aov)}")
            set(R.id.tvBattleGrowth, String.format(Locale.US, "Pertumbuhan: %+.1f%%", b.growth))
            set(R.id.tvBattleStrength, "💪 Kekuatan: ${b.strength}")
            set(R.id.tvBattleWeakness, "⚠️ Kelemahan: ${b.weakness}")
            set(R.id.tvBattleInsight, "💡 ${b.insight}")
            // Same grade colours as the home screen's preview.
            row.findViewById<TextView>(R.id.tvBattleGrade).setBackgroundColor(Color.parseColor(when (b.grade) {
                "A+", "A" -> "#10B981"
                "B" -> "#3B82F6"
                "C" -> "#F59E0B"
                else -> "#EF4444"
            }))
            // Rows are appended, so on-screen order matches the list order.
            llRows.addView(row)
        }
    }

    companion object {
        /**
         * Pull-to-refresh and the first load: this month's ranking, as OwnerMainActivity asks
         * for it ("monthly", "live", first of the month to today).
         */
        @JvmStatic
        fun reloadData(activity: BranchBattleActivity) {
            // Server URL and token come from the shared prefs on each reload, so new settings are
            // used without reopening.
            val prefs = activity.getSharedPreferences("qasir_prefs", MODE_PRIVATE)
            val sdf = SimpleDateFormat("yyyy-MM-dd", Locale.US)
            val todayStr = sdf.format(Date())
            // Only the date part is formatted, so the time left by Calendar.getInstance does not
            // matter. On the 17th of a month the range sent runs from day 1 00:00:00 to day 17
            // 23:59:59.
            val monthStartStr = sdf.format(Calendar.getInstance().apply { set(Calendar.DAY_OF_MONTH, 1) }.time)
            // Set by code as well, so the first load shows the same spinner as a pull.
            activity.swipeRefresh.isRefreshing = true
            NetworkClient.fetchBranchBattle(
                prefs.getString("server_url", "") ?: "", "$monthStartStr 00:00:00", "$todayStr 23:59:59",
                prefs.getString("sync_token", "") ?: "", "monthly", "live",
                object : NetworkClient.BranchBattleCallback {
                    override fun onResult(success: Boolean, branches: List<BranchPerformance>?, error: String?) {
                        // The message is made visible first and hidden only in the branch that
                        // draws cards.
                        activity.swipeRefresh.isRefreshing = false
                        activity.llRows.removeAllViews()
                        activity.tvMessage.visibility = View.VISIBLE
                        when {
                            // The error text from the callback is shown as it is.
                            !success -> activity.tvMessage.text = "⚠️ Gagal sinkronisasi ke server: $error"
                            // Both a null list and an empty list show the no-data text.
                            branches.isNullOrEmpty() -> activity.tvMessage.text = "Belum ada data peringkat cabang."
                            else -> {
                                activity.tvMessage.visibility = View.GONE
                                // The list is known to be non-null and non-empty here.
                                activity.showRanking(branches)
                            }
                        }
                    }
                }
            )
        }
    }
}
