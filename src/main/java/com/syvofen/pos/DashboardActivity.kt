/*
 * Shows an owner-only sales dashboard: it checks the stored role, binds the views, sets the period
 * to the current month and then requests stats for the chosen store and date range. The date
 * chips, the store picker and swipe-to-refresh each write the shared state (currentStartDate,
 * currentEndDate, currentFilterType and the selected_store_* preferences) and then call
 * loadDashboardStats. That method uploads unsynced local transactions through
 * DashboardStatsSyncCallback when any exist, and otherwise fetches stats directly. populateStats
 * turns the returned JSON into headline figures, a revenue and profit line chart and two ranked
 * product lists, and caches the numbers that the comparison dialogs read later. The companion
 * functions hold the click handlers; they take the activity as a parameter so they can reach its
 * private state.
 */
package com.syvofen.pos

import android.app.DatePickerDialog
import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.Window
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast

import androidx.core.view.ViewCompat
import androidx.core.widget.NestedScrollView
import androidx.drawerlayout.widget.DrawerLayout
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.github.mikephil.charting.charts.LineChart
import com.github.mikephil.charting.components.Legend
import com.github.mikephil.charting.components.XAxis
import com.github.mikephil.charting.data.Entry
import com.github.mikephil.charting.data.LineData
import com.github.mikephil.charting.data.LineDataSet
import com.github.mikephil.charting.formatter.IndexAxisValueFormatter
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet
import com.google.android.material.bottomsheet.BottomSheetBehavior

import java.text.NumberFormat
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

import org.json.JSONArray
import org.json.JSONObject

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.GravityCompat
import com.google.android.material.bottomsheet.BottomSheetDialog

class DashboardActivity : AppCompatActivity() {
    /**
     * Bound in onCreate. Unlike the other view fields it is not private, so it can be reached from
     * outside the class.
     */
    lateinit var llAiForecast: LinearLayout

    /**
     * Period bounds as "yyyy-MM-dd HH:mm:ss" text, with the start at 00:00:00 and the end at
     * 23:59:59. setupDateFilterChips and each chip handler set them, and every stats and forecast
     * request sends them. They are null only until setupDateFilterChips runs during onCreate.
     */
    private var currentStartDate: String? = null
    private var currentEndDate: String? = null

    /**
     * Opened in onCreate before anything reads it. checkOwnerRoleGuard opens it itself if it is
     * still uninitialized.
     */
    private lateinit var prefs: SharedPreferences
    private lateinit var tvDashRevenue: TextView

    /**
     * Caption views that updateTitles rewrites with the current period name.
     */
    private lateinit var tvDashRevenueTitle: TextView
    private lateinit var tvDashDiscount: TextView
    private lateinit var tvDashDiscountTitle: TextView
    private lateinit var tvDashTxCount: TextView

    private lateinit var tvDashTxCountTitle: TextView
    private lateinit var tvDashNet: TextView

    private lateinit var tvDashNetTitle: TextView
    private lateinit var llTopProducts: LinearLayout
    private lateinit var llLowStock: LinearLayout

    private lateinit var tvDashboardPeriodTitle: TextView
    private lateinit var drawerLayout: DrawerLayout
    private lateinit var tvDashLastRefreshed: TextView

    private lateinit var lineChart: LineChart

    /**
     * Values cached by the last successful populateStats. The card-click comparison dialogs read
     * these instead of fetching again, so before the first successful load they show zeros.
     */
    private var currentOmzet = 0.0
    private var currentNetProfit = 0.0
    private var currentDiscount = 0.0
    private var currentPrevRevenue = 0.0
    private var currentPrevTransactions = 0
    private var currentPrevNetProfit = 0.0
    /**
     * Percent changes copied as-is from the server response; they are not recomputed here from the
     * current and previous values.
     */
    private var currentRevenuePct = 0.0
    private var currentTxCountPct = 0.0
    private var currentNetPct = 0.0

    /**
     * Cost total, either taken from the server or derived in populateStats, and clamped to zero or
     * more.
     */
    private var currentTotalModal = 0.0
    /**
     * Set by the chip handlers to "today", "yesterday", "week", "month", "ytd", "max" or "custom".
     * It picks the comparison labels, turns on the data-range title for "max", and is passed with
     * the stats request.
     */
    private var currentFilterType = "month"

    private lateinit var pbLoading: ProgressBar

    // Store selection list to select/switch store
    var storesList = mutableListOf<Store>()
    /**
     * Set to true when a store fetch starts, and checked so that further taps are ignored while it
     * is true. Both this field and storesList are public, so code outside the class can read and
     * update them.
     */
    var isFetchingStores = false

    private lateinit var tvDashRevenuePct: TextView
    private lateinit var tvDashTxCountPct: TextView
    private lateinit var tvDashNetPct: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        ThemeHelper.INSTANCE.applyTheme(this)
        super.onCreate(savedInstanceState)
        // Preferences must be open before the role guard reads them.
        prefs = getSharedPreferences("qasir_prefs", Context.MODE_PRIVATE)
        
        // Guard and redirect non-owner roles
        if (!checkOwnerRoleGuard()) return
        
        // The layout is inflated only after the guard passes. A non-owner gets a finished activity
        // with no content and with none of the lateinit views bound.
        setContentView(R.layout.activity_dashboard)

        pbLoading = findViewById(R.id.pbDashboardLoading)

        // Drawer navigation button
        val btnNavDashboard = findViewById<View>(R.id.btnNavDashboard)

        // SwipeRefresh
        val swipeRefreshLayout = findViewById<androidx.swiperefreshlayout.widget.SwipeRefreshLayout>(R.id.swipeRefreshDashboard)
        // Swipe-to-refresh reloads with the period and store that are currently set. The spinner
        // is stopped either on the missing-config early return in loadDashboardStats or in the
        // result handler of fetchDashboardStatsOnly.
        swipeRefreshLayout.setOnRefreshListener {
            loadDashboardStats()
        }

        // Views
        tvDashRevenue = findViewById(R.id.tvDashRevenue)
        tvDashTxCount = findViewById(R.id.tvDashTxCount)
        tvDashNet = findViewById(R.id.tvDashNet)
        tvDashRevenuePct = findViewById(R.id.tvDashRevenuePct)
        tvDashTxCountPct = findViewById(R.id.tvDashTxCountPct)
        tvDashNetPct = findViewById(R.id.tvDashNetPct)

        tvDashDiscount = findViewById(R.id.tvDashDiscount)
        llTopProducts = findViewById(R.id.llTopProducts)
        llLowStock = findViewById(R.id.llLowStock)
        llAiForecast = findViewById(R.id.llAiForecast)
        drawerLayout = findViewById(R.id.drawerLayoutDashboard)
        tvDashboardPeriodTitle = findViewById(R.id.tvDashboardPeriodTitle)
        tvDashLastRefreshed = findViewById(R.id.tvDashLastRefreshed)

        tvDashRevenueTitle = findViewById(R.id.tvDashRevenueTitle)
        tvDashTxCountTitle = findViewById(R.id.tvDashTxCountTitle)
        tvDashNetTitle = findViewById(R.id.tvDashNetTitle)
        tvDashDiscountTitle = findViewById(R.id.tvDashDiscountTitle)

        lineChart = findViewById(R.id.lineChart)
        setupLineChart()
        // Chip setup must run before the loadDashboardStats call at the end of onCreate, because
        // it fills currentStartDate, currentEndDate and currentFilterType, which the request
        // sends.
        setupDateFilterChips()

        btnNavDashboard.setOnClickListener {
            openDrawer(this, it)
        }

        DrawerUtil.setupDrawer(this, drawerLayout)

        setupStoreSpinner()

        // Setup Clicks for Comparisons
        findViewById<View?>(R.id.cardDashRevenue)?.setOnClickListener {
            showRevenueComparison()
        }
        // Each card opens a dialog built from values cached by the last populateStats. The cards
        // are looked up as nullable, so a layout that lacks one simply skips that listener.
        findViewById<View?>(R.id.cardDashTxCount)?.setOnClickListener {
            showTransactionComparison()
        }
        findViewById<View?>(R.id.cardDashNet)?.setOnClickListener {
            showProfitComparison()
        }
        findViewById<View?>(R.id.cardDashDiscount)?.setOnClickListener {
            showDiscountBreakdown()
        }

        // Initial load, using the month range that setupDateFilterChips set.
        loadDashboardStats()
    }
    /**
     * Returns true only when the stored role is exactly "owner". A missing role reads as the empty
     * string and fails the check. On failure it shows a toast, starts MainActivity as a fresh task
     * with the old task cleared, finishes this activity and returns false.
     */
    private fun checkOwnerRoleGuard(): Boolean {
        if (!::prefs.isInitialized) {
            prefs = getSharedPreferences("qasir_prefs", Context.MODE_PRIVATE)
        }
        val role = prefs.getString("role", "") ?: ""
        if (role != "owner") {
            Toast.makeText(this, "Fitur ini khusus Owner", Toast.LENGTH_SHORT).show()
            val intent = Intent(this, MainActivity::class.java)
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
            startActivity(intent)
            finish()
            return false
        }
        return true
    }

    override fun onResume() {
        super.onResume()
        // Re-checks the role each time the activity returns to the foreground. The return value is
        // ignored here, because on failure the guard has already finished the activity.
        checkOwnerRoleGuard()
    }

    /**
     * Owners see the selected store name with a dropdown marker and can tap it to pick another
     * store; the default label applies when no store has been chosen yet. Other roles see their
     * own store_name and get no click handler.
     */
    private fun setupStoreSpinner() {
        val tvStoreSelector = findViewById<TextView>(R.id.tvHeaderDashboardBranch)
        val llStoreSelector = findViewById<LinearLayout>(R.id.llHeaderDashboardBranch)
        val role = prefs.getString("role", "operator") ?: "operator"
        val selectedStoreName = prefs.getString("selected_store_name", "Semua Cabang Toko")

        if (role == "owner") {
            tvStoreSelector.text = "$selectedStoreName ▼"
            llStoreSelector.setOnClickListener {
                fetchStoresAndShowDialog()
            }
        } else {
            tvStoreSelector.text = prefs.getString("store_name", "Pusat")
        }
    }

    /**
     * Uses the cached list directly when it already holds more than one store. Otherwise, unless a
     * fetch is already running, it requests the list from the server. The header shows a loading
     * text meanwhile, and StoresFetchCallback receives the header view and its original text.
     */
    private fun fetchStoresAndShowDialog() {
        if (storesList.size > 1) {
            showStoreSelectionDialog()
            return
        }
        // Ignores taps while a store request is pending.
        if (isFetchingStores) return
        val serverUrl = prefs.getString("server_url", "") ?: ""
        val syncToken = prefs.getString("sync_token", "") ?: ""
        // Both the server URL and the sync token must be set. If either is missing it stops here
        // with a toast and leaves isFetchingStores false.
        if (serverUrl.isEmpty() || syncToken.isEmpty()) {
            Toast.makeText(this, "Konfigurasi server tidak lengkap!", Toast.LENGTH_SHORT).show()
            return
        }
        isFetchingStores = true
        val tvStoreSelector = findViewById<TextView>(R.id.tvHeaderDashboardBranch)
        val originalText = tvStoreSelector.text
        tvStoreSelector.text = "Memuat..."
        
        NetworkClient.fetchStoresFromServer(serverUrl, syncToken, StoresFetchCallback(this, tvStoreSelector, originalText), this, true)
    }

    /**
     * Saves the chosen store id and name as the owner's selection. loadDashboardStats,
     * loadBusinessRecommendations and the header all read them from there. It then reloads with
     * the current period.
     */
    private fun selectStore(store: Store) {
        val selectedStoreId = store.id
        val selectedStoreName = store.storeName
        // apply writes to disk in the background, but the in-memory preferences change at once, so
        // the loadDashboardStats call below already reads the new id.
        prefs.edit()
            .putInt("selected_store_id", selectedStoreId)
            .putString("selected_store_name", selectedStoreName)
            .apply()

        findViewById<TextView>(R.id.tvHeaderDashboardBranch).text = "$selectedStoreName ▼"
        Toast.makeText(this, "Filter cabang: $selectedStoreName", Toast.LENGTH_SHORT).show()
        loadDashboardStats()
    }

    /**
     * Wires each period chip to its companion handler, then selects the month range without
     * loading. onCreate triggers the first load afterwards.
     */
    private fun setupDateFilterChips() {
        val chipDashToday = findViewById<TextView>(R.id.chipDashToday)
        val chipDashYesterday = findViewById<TextView>(R.id.chipDashYesterday)
        val chipDashWeek = findViewById<TextView>(R.id.chipDashWeek)
        val chipDashMonth = findViewById<TextView>(R.id.chipDashMonth)
        val chipDashMax = findViewById<TextView>(R.id.chipDashMax)
        val chipDashSelect = findViewById<TextView>(R.id.chipDashSelect)
        val chipDashYTD = findViewById<TextView>(R.id.chipDashYTD)

        // updateChipSelection only compares each entry with the chosen chip, so the order of this
        // list has no effect on behaviour.
        val allChips = listOf(chipDashToday, chipDashYesterday, chipDashWeek, chipDashMonth, chipDashYTD, chipDashMax, chipDashSelect)

        // dbFormat builds the date part of the request bounds; displayFormat builds the period
        // title with Indonesian month names.
        val dbFormat = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
        val displayFormat = SimpleDateFormat("d MMM yyyy", Locale("in", "ID"))

        chipDashToday.setOnClickListener {
            handleTodayChipClick(chipDashToday, dbFormat, this, displayFormat, allChips, it)
        }

        chipDashYesterday.setOnClickListener {
            handleYesterdayChipClick(chipDashYesterday, dbFormat, this, displayFormat, allChips, it)
        }

        chipDashWeek.setOnClickListener {
            handleWeekChipClick(chipDashWeek, dbFormat, displayFormat, this, allChips, it)
        }

        chipDashMonth.setOnClickListener {
            handleMonthChipClick(chipDashMonth, dbFormat, displayFormat, this, allChips, it)
        }

        chipDashYTD.setOnClickListener {
            handleYtdChipClick(chipDashYTD, dbFormat, displayFormat, this, allChips, it)
        }

        chipDashMax.setOnClickListener {
            handleAllTimeChipClick(chipDashMax, this, allChips, it)
        }

        chipDashSelect.setOnClickListener {
            showCustomDatePicker(chipDashSelect, dbFormat, this, displayFormat, allChips, it)
        }

        // Select Month by default
        val cal = Calendar.getInstance()
        // Default range runs from the first day of the current month through today, as whole days.
        // For example, on the 17th the start is the 1st at 00:00:00 and the end is the 17th at
        // 23:59:59.
        val endDateStr = dbFormat.format(cal.time)
        cal.set(Calendar.DAY_OF_MONTH, 1)
        val startDateStr = dbFormat.format(cal.time)

        currentStartDate = "$startDateStr 00:00:00"
        currentEndDate = "$endDateStr 23:59:59"
        currentFilterType = "month"
        updateChipSelection(allChips, chipDashMonth)

        // Set dynamic title
        val monthStartCal = Calendar.getInstance()
        // The title repeats the month-start calculation with fresh Calendar instances, this time
        // in display form.
        monthStartCal.set(Calendar.DAY_OF_MONTH, 1)
        val startPrettyStr = displayFormat.format(monthStartCal.time)
        val endPrettyStr = displayFormat.format(Calendar.getInstance().time)
        tvDashboardPeriodTitle.text = "$startPrettyStr - $endPrettyStr"
        updateTitles("Bulan Ini")
    }

    /**
     * Prefixes each of the four card captions with its metric name; for the month period the
     * revenue caption reads "Omzet Bulan Ini".
     */
    private fun updateTitles(periodName: String) {
        tvDashRevenueTitle.text = "Omzet $periodName"
        tvDashTxCountTitle.text = "Total Transaksi $periodName"
        tvDashNetTitle.text = "Laba Bersih $periodName"
        tvDashDiscountTitle.text = "Total Diskon $periodName"
    }

    /**
     * Gives exactly one chip the selected background and white text and resets every other chip in
     * the list. Calling it with a new chip therefore clears the previous selection.
     */
    private fun updateChipSelection(allChips: List<TextView>, selectedChip: TextView) {
        for (chip in allChips) {
            if (chip == selectedChip) {
                chip.setBackgroundResource(R.drawable.chip_selected)
                chip.setTextColor(Color.WHITE)
            } else {
                chip.setBackgroundResource(R.drawable.chip_unselected)
                chip.setTextColor(Color.parseColor("#1F2833"))
            }
        }
    }

    /**
     * Sets the chart's appearance once; populateStats supplies the data later. Only horizontal
     * scaling is allowed, the right axis is hidden, and the no-data text shows until the first
     * data arrives.
     */
    private fun setupLineChart() {
        lineChart.description.isEnabled = false
        lineChart.setTouchEnabled(true)
        lineChart.isDragEnabled = true
        lineChart.setHighlightPerDragEnabled(true)
        lineChart.setScaleXEnabled(true)
        lineChart.setScaleYEnabled(false)
        lineChart.setPinchZoom(false)
        lineChart.setNoDataText("Sedang mengambil tren data omset dari cloud...")
        lineChart.setNoDataTextColor(Color.parseColor("#64748B"))

        val xAxis = lineChart.xAxis
        xAxis.position = XAxis.XAxisPosition.BOTTOM
        xAxis.setDrawGridLines(false)
        xAxis.textColor = Color.parseColor("#64748B")

        val leftAxis = lineChart.axisLeft
        leftAxis.textColor = Color.parseColor("#64748B")
        leftAxis.setDrawGridLines(true)
        leftAxis.gridColor = Color.parseColor("#15000000")

        lineChart.axisRight.isEnabled = false

        // Legend below the chart, centered and horizontal
        lineChart.legend.isEnabled = true
        lineChart.legend.verticalAlignment = Legend.LegendVerticalAlignment.BOTTOM
        lineChart.legend.horizontalAlignment = Legend.LegendHorizontalAlignment.CENTER
        lineChart.legend.orientation = Legend.LegendOrientation.HORIZONTAL
        lineChart.legend.setDrawInside(false)

        // SMART INTERCEPTION: Only disallow parent scrolling when the user drags horizontally on the chart,
        // allowing vertical scrolling behind the chart when scrolling up/down.
        var startX = 0f
        // Gesture state captured by the listener lambda. It persists across the events of one
        // touch sequence and is reset on each ACTION_DOWN.
        var startY = 0f
        var isDraggingX = false
        // System touch slop in pixels. Movement below it on both axes does not yet count as a
        // drag.
        val touchSlop = android.view.ViewConfiguration.get(this).scaledTouchSlop

        // The listener always returns false, so the chart's own touch handling still runs
        // afterwards. This code only decides whether the parent scroll view may take the gesture,
        // and forces the highlight.
        lineChart.setOnTouchListener { v, event ->
            when (event.actionMasked) {
                android.view.MotionEvent.ACTION_DOWN -> {
                    startX = event.x
                    startY = event.y
                    isDraggingX = false
                    // Keep the parent from intercepting until the drag direction is known
                    v.parent?.requestDisallowInterceptTouchEvent(true)
                    
                    // Highlight click value directly
                    val h = lineChart.getHighlightByTouchPoint(event.x, event.y)
                    // Highlights straight away on touch-down, so the marker appears without
                    // waiting for a move.
                    if (h != null) {
                        lineChart.highlightValue(h, true)
                    }
                    false
                }
                android.view.MotionEvent.ACTION_MOVE -> {
                    // Distances are measured from the touch-down point, not from the previous
                    // event.
                    val dx = Math.abs(event.x - startX)
                    val dy = Math.abs(event.y - startY)
                    
                    if (!isDraggingX) {
                        // Horizontal movement wins ties once it passes the slop. Example with slop
                        // 16: dx 20 and dy 10 lock horizontal. dx 5 and dy 30 pass 30 > 16 and 30
                        // > 7.5, so the parent gets the gesture back. dx 20 and dy 25 match
                        // neither branch, and the parent stays blocked from the down event.
                        if (dx > touchSlop && dx >= dy) {
                            isDraggingX = true
                            v.parent?.requestDisallowInterceptTouchEvent(true)
                        } else if (dy > touchSlop && dy > dx * 1.5f) {
                            // User is swiping vertically more strongly, give scrolling back to parent
                            v.parent?.requestDisallowInterceptTouchEvent(false)
                            // Returning early here skips the highlight step below for this event.
                            return@setOnTouchListener false
                        }
                    }
                    
                    // Also true before the lock while movement is still mostly horizontal, so the
                    // highlight follows the finger even within the slop.
                    if (isDraggingX || dx >= dy) {
                        v.parent?.requestDisallowInterceptTouchEvent(true)
                        val h = lineChart.getHighlightByTouchPoint(event.x, event.y)
                        if (h != null) {
                            lineChart.highlightValue(h, true)
                        }
                    }
                    false
                }
                android.view.MotionEvent.ACTION_UP, android.view.MotionEvent.ACTION_CANCEL -> {
                    // Interception is always handed back to the parent when the gesture ends or is
                    // cancelled.
                    v.parent?.requestDisallowInterceptTouchEvent(false)
                    if (!isDraggingX) {
                        // Simple tap, fire marker popup
                        val h = lineChart.getHighlightByTouchPoint(event.x, event.y)
                        if (h != null) {
                            lineChart.highlightValue(h, true)
                        }
                    }
                    isDraggingX = false
                    false
                }
                else -> false
            }
        }
    }

    /**
     * Picks the store id key by role: the owner's selection, or the user's own store, with 0 when
     * unset. It then requests the forecast for the current period, and RecommendationsCallback
     * receives a DatabaseHelper and the store id for handling the result. It has no config check
     * of its own; its only caller, loadDashboardStats, calls it after confirming the URL and
     * token.
     */
    private fun loadBusinessRecommendations() {
        val serverUrl = prefs.getString("server_url", "") ?: ""
        val syncToken = prefs.getString("sync_token", "") ?: ""
        val role = prefs.getString("role", "operator") ?: "operator"
        val isOwner = (role == "owner")
        val storeIdKey = if (isOwner) "selected_store_id" else "store_id"
        val storeId = prefs.getInt(storeIdKey, 0)

        val dbHelper = DatabaseHelper(this)
        
        // Null bounds are sent as empty strings.
        val startDate = currentStartDate ?: ""
        val endDate = currentEndDate ?: ""

        NetworkClient.fetchAiForecast(serverUrl, syncToken, storeId, startDate, endDate, RecommendationsCallback(this, dbHelper, storeId))
    }

    /**
     * Entry point for every reload: onCreate, the chips, a store change and swipe-to-refresh. It
     * resolves the store id by role and stops with a toast if the server config is missing.
     * Otherwise it shows the progress bar, starts the forecast request, and either uploads
     * unsynced local transactions or fetches the stats directly. A store id of 0 is what getInt
     * returns when no id was ever saved.
     */
    private fun loadDashboardStats() {
        val serverUrl = prefs.getString("server_url", "") ?: ""
        val syncToken = prefs.getString("sync_token", "") ?: ""
        val role = prefs.getString("role", "operator") ?: "operator"
        val storeId = if (role == "owner") {
            prefs.getInt("selected_store_id", 0)
        } else {
            prefs.getInt("store_id", 0)
        }

        if (serverUrl.isEmpty() || syncToken.isEmpty()) {
            Toast.makeText(this, "Konfigurasi server belum lengkap!", Toast.LENGTH_SHORT).show()
            findViewById<SwipeRefreshLayout?>(R.id.swipeRefreshDashboard)?.isRefreshing = false
            return
        }

        // fetchDashboardStatsOnly's result handler hides the progress bar again, on both success
        // and failure.
        pbLoading.visibility = View.VISIBLE
        // The forecast request runs alongside the stats request, and their responses are handled
        // separately.
        loadBusinessRecommendations()

        // Upload pending local transactions first so the server stats include them
        val dbHelper = DatabaseHelper(this)
        val unsyncedTransactions = dbHelper.getUnsyncedTransactions()
        // When pending local transactions exist, no stats fetch is made here.
        // DashboardStatsSyncCallback receives the transactions, the helper, this activity, the
        // URL, the token and the store id, and this method returns.
        if (unsyncedTransactions.isNotEmpty()) {
            NetworkClient.uploadTransactionsToServer(serverUrl, syncToken, unsyncedTransactions, DashboardStatsSyncCallback(unsyncedTransactions, dbHelper, this, serverUrl, syncToken, storeId))
            return
        }
        fetchDashboardStatsOnly(serverUrl, syncToken, storeId)
    }

    /**
     * Sends the current range and filter type along with the null and 0 arguments as given. Both
     * outcomes first hide the progress bar and stop the swipe spinner. On success it stamps the
     * refresh time and fills the screen through populateStats; on failure it shows the error
     * message, or a fallback text when none is given. It is public, unlike the other loading
     * methods.
     */
    fun fetchDashboardStatsOnly(serverUrl: String, syncToken: String, storeId: Int) {
        NetworkClient.fetchDashboardStatsFromServer(serverUrl, syncToken, storeId, currentStartDate, currentEndDate, null, object : NetworkClient.DashboardStatsCallback {
            override fun onResult(success: Boolean, stats: JSONObject?, errorMessage: String?) {
                pbLoading.visibility = View.GONE
                findViewById<SwipeRefreshLayout?>(R.id.swipeRefreshDashboard)?.isRefreshing = false
                if (success && stats != null) {
                    // "WIB" is fixed text in the pattern; the clock value comes from the device's
                    // default time zone.
                    val timeFormat = SimpleDateFormat("HH:mm 'WIB'", Locale("in", "ID"))
                    tvDashLastRefreshed.text = "🔄 " + timeFormat.format(Date())
                    populateStats(stats)
                    return
                }
                Toast.makeText(this@DashboardActivity, errorMessage ?: "Gagal mengambil statistik.", Toast.LENGTH_SHORT).show()
            }
        }, 0, currentFilterType)
    }

    /**
     * Reads each field with opt defaults, so a missing key becomes 0 or empty instead of throwing;
     * the getJSONObject calls on top_products entries are the exception. It caches the figures for
     * the dialogs and formats Rupiah with no decimals. It also sets the period title for "max",
     * redraws the chart when the arrays line up, and rebuilds both product lists from
     * top_products.
     */
    private fun populateStats(stats: JSONObject) {
        // Indonesian currency format with no fraction digits. Each replace below inserts a space
        // after "Rp" in the formatted text.
        val formatRp = NumberFormat.getCurrencyInstance(Locale("in", "ID"))
        formatRp.maximumFractionDigits = 0

        val revenue = stats.optDouble("revenue", 0.0)
        val netProfit = stats.optDouble("net_profit", 0.0)
        val transactions = stats.optInt("transactions", 0)
        val totalDiscount = stats.optDouble("total_discount", 0.0)
        val revenuePct = stats.optDouble("revenue_percent", 0.0)
        val txCountPct = stats.optDouble("transactions_percent", 0.0)
        val netPct = stats.optDouble("net_profit_percent", 0.0)

        currentOmzet = revenue
        currentNetProfit = netProfit
        currentDiscount = totalDiscount
        currentPrevRevenue = stats.optDouble("prev_revenue", 0.0)
        currentPrevTransactions = stats.optInt("prev_transactions", 0)
        currentPrevNetProfit = stats.optDouble("prev_net_profit", 0.0)
        currentRevenuePct = revenuePct
        currentTxCountPct = txCountPct
        currentNetPct = netPct

        // Prefer the server's cost total, otherwise derive it from revenue, discount and profit
        currentTotalModal = if (stats.has("total_modal")) {
            stats.optDouble("total_modal", 0.0)
        } else if (stats.has("total_cost")) {
            stats.optDouble("total_cost", 0.0)
        } else {
            // Fallback derivation: revenue 100000, discount 5000 and net profit 30000 give a cost
            // of 100000 - 5000 - 30000 = 65000. has() is checked rather than opt, so a server
            // value of 0 is still used.
            revenue - totalDiscount - netProfit
        }
        // A negative result, for example when profit exceeds revenue minus discount, is clamped to
        // 0.
        if (currentTotalModal < 0.0) {
            currentTotalModal = 0.0
        }

        tvDashRevenue.text = formatRp.format(revenue).replace("Rp", "Rp ", false)
        tvDashNet.text = formatRp.format(netProfit).replace("Rp", "Rp ", false)
        tvDashDiscount.text = formatRp.format(totalDiscount).replace("Rp", "Rp ", false)
        // Shown as a plain integer; showTransactionComparison later parses this text back into a
        // number.
        tvDashTxCount.text = transactions.toString()

        // For "all time", show the actual range of the available data
        if (currentFilterType == "max") {
            val minDate = stats.optString("min_date", "")
            val maxDate = stats.optString("max_date", "")
            // Both bounds must be non-empty and parse as "yyyy-MM-dd HH:mm:ss", and only their
            // month and year are shown. If either check fails, the title keeps the all-time text
            // the chip handler set, and a parse error is printed and ignored.
            if (minDate.isNotEmpty() && maxDate.isNotEmpty()) {
                try {
                    val parseFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
                    val monthFormat = SimpleDateFormat("MMM yyyy", Locale("in", "ID"))
                    val startDate = parseFormat.parse(minDate)
                    val endDate = parseFormat.parse(maxDate)
                    if (startDate != null && endDate != null) {
                        tvDashboardPeriodTitle.text = monthFormat.format(startDate) + " - " + monthFormat.format(endDate)
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }

        formatPct(tvDashRevenuePct, revenuePct)
        formatPct(tvDashTxCountPct, txCountPct)
        formatPct(tvDashNetPct, netPct)

        val chartDates = stats.optJSONArray("chart_dates")
        val chartAmounts = stats.optJSONArray("chart_amounts")
        // The chart is replaced only when dates and amounts have the same length; otherwise the
        // previous chart data stays on screen. Each x value is the array index, and the labels map
        // each index back to its date string.
        if (chartDates != null && chartAmounts != null && chartDates.length() == chartAmounts.length()) {
            val entries = ArrayList<Entry>()
            val labels = ArrayList<String>()
            for (i in 0 until chartDates.length()) {
                labels.add(chartDates.optString(i, ""))
                entries.add(Entry(i.toFloat(), chartAmounts.optDouble(i, 0.0).toFloat()))
            }
            val dataSets = ArrayList<ILineDataSet>()
            val revenueSet = LineDataSet(entries, "Omset")
            revenueSet.setColor(Color.parseColor("#0EA5E9"))
            revenueSet.setLineWidth(3f)
            revenueSet.setDrawCircles(false)
            revenueSet.setDrawValues(false)
            revenueSet.setDrawHorizontalHighlightIndicator(false)
            revenueSet.setHighLightColor(Color.parseColor("#CBD5E1"))
            revenueSet.setHighlightLineWidth(1.5f)
            revenueSet.setMode(LineDataSet.Mode.CUBIC_BEZIER)
            revenueSet.setDrawFilled(false)
            dataSets.add(revenueSet)

            // The profit line is added only when chart_profits has the same length as the amounts;
            // the revenue line is drawn either way.
            val chartProfits = stats.optJSONArray("chart_profits")
            if (chartProfits != null && chartProfits.length() == chartAmounts.length()) {
                val profitEntries = ArrayList<Entry>()
                for (i in 0 until chartDates.length()) {
                    profitEntries.add(Entry(i.toFloat(), chartProfits.optDouble(i, 0.0).toFloat()))
                }
                val profitSet = LineDataSet(profitEntries, "Laba Bersih")
                profitSet.setColor(Color.parseColor("#10B981"))
                profitSet.setLineWidth(3f)
                profitSet.setDrawCircles(false)
                profitSet.setDrawValues(false)
                profitSet.setDrawHorizontalHighlightIndicator(false)
                profitSet.setHighLightColor(Color.parseColor("#CBD5E1"))
                profitSet.setHighlightLineWidth(1.5f)
                profitSet.setMode(LineDataSet.Mode.CUBIC_BEZIER)
                profitSet.setDrawFilled(false)
                dataSets.add(profitSet)
            }

            lineChart.data = LineData(dataSets)
            lineChart.xAxis.setDrawLabels(true)
            lineChart.xAxis.valueFormatter = IndexAxisValueFormatter(labels)
            lineChart.xAxis.setLabelCount(5)
            lineChart.xAxis.setGranularityEnabled(true)
            // Granularity 1 limits the index-based labels to whole positions, so each label lines
            // up with one date string.
            lineChart.xAxis.setGranularity(1f)
            // A new marker is built on every load with the current labels, so its text matches the
            // new x-axis.
            val marker = CustomMarkerView(this, R.layout.chart_marker, labels)
            marker.setChartView(lineChart)
            lineChart.setMarker(marker)
            // Forces a redraw with the new data sets.
            lineChart.invalidate()
        }

        // Both lists are cleared first, so repeated loads do not append duplicate rows.
        llTopProducts.removeAllViews()
        val topProducts = stats.optJSONArray("top_products")
        if (topProducts != null && topProducts.length() > 0) {
            // At most five rows are shown inline. With 8 products, for example, rows 1 to 5
            // appear, followed by a link that opens all 8 in a bottom sheet.
            val limit = if (topProducts.length() > 5) 5 else topProducts.length()
            for (i in 0 until limit) {
                val item = topProducts.getJSONObject(i)
                val name = item.optString("name", "Unknown")
                val sold = item.optInt("sold", 0)
                addListItem(llTopProducts, name, "Terjual: $sold")
            }
            if (topProducts.length() > 5) {
                val tvMore = TextView(this)
                tvMore.text = "Lihat selengkapnya >>"
                tvMore.setTextColor(Color.parseColor("#0284C7"))
                tvMore.textSize = 14f
                tvMore.setPadding(0, 16, 0, 0)
                tvMore.textAlignment = View.TEXT_ALIGNMENT_CENTER
                tvMore.setOnClickListener {
                    showAllTopProducts(this, topProducts, it)
                }
                llTopProducts.addView(tvMore)
            }
        } else {
            addListItem(llTopProducts, "Belum ada data", "")
        }

        // Products ranked by the profit they generated
        llLowStock.removeAllViews()
        val profitRanking = ArrayList<JSONObject>()
        if (topProducts != null) {
            for (i in 0 until topProducts.length()) {
                profitRanking.add(topProducts.getJSONObject(i))
            }
        }
        // sortByDescending is stable, so products with equal profit keep the server's order.
        profitRanking.sortByDescending { it.optDouble("profit", 0.0) }
        if (profitRanking.isNotEmpty()) {
            val limit = if (profitRanking.size > 5) 5 else profitRanking.size
            for (i in 0 until limit) {
                val item = profitRanking[i]
                // The first three places get medal prefixes; from the fourth place on, only the
                // rank number is shown, so index 3 reads "#4 ".
                val medal = when (i) {
                    0 -> "🥇 #1 "
                    1 -> "🥈 #2 "
                    2 -> "🥉 #3 "
                    else -> "#${i + 1} "
                }
                val name = "$medal${item.optString("name", "Unknown")}"
                val sold = item.optInt("sold", 0)
                val profitStr = formatRp.format(item.optDouble("profit", 0.0)).replace("Rp", "Rp ", false)
                addListItem(llLowStock, name, "Keuntungan Laba: $profitStr • Terjual: $sold pcs")
            }
            if (profitRanking.size > 5) {
                val tvMore = TextView(this)
                tvMore.text = "Lihat selengkapnya >>"
                tvMore.setTextColor(Color.parseColor("#0284C7"))
                tvMore.textSize = 14f
                tvMore.setPadding(0, 16, 0, 0)
                tvMore.textAlignment = View.TEXT_ALIGNMENT_CENTER
                tvMore.setOnClickListener {
                    // The sheet receives the full sorted ranking, not just the five rows shown
                    // inline.
                    showProfitRankingDialog(this, profitRanking, formatRp, it)
                }
                llLowStock.addView(tvMore)
            }
        } else {
            addListItem(llLowStock, "Belum ada data penjualan pada filter ini", "")
        }

        // One-time scroll request from the launching Intent. The extra is removed after it is
        // handled, so later reloads in this activity do not scroll again. post delays the scroll
        // until after layout, so the target's position has been measured.
        if (intent.getBooleanExtra("scrollToTopProducts", false)) {
            val svDashboard = findViewById<ScrollView?>(R.id.svDashboard)
            if (svDashboard != null) {
                svDashboard.post {
                    scrollToTopProducts(this, svDashboard)
                }
            }
            intent.removeExtra("scrollToTopProducts")
        }
    }

    /**
     * Inflates one row into the container. An empty subtitle hides the second line entirely, and
     * highlighted switches the title to the alert colour. Every caller in this class passes false
     * or leaves the default, but the method is public.
     */
    fun addListItem(container: LinearLayout, title: String, subtitle: String, highlighted: Boolean = false) {
        // Inflated with attachToRoot false, so the container's layout params apply and the row is
        // added explicitly at the end.
        val itemView = layoutInflater.inflate(R.layout.item_dashboard_list, container, false)
        val tvTitle = itemView.findViewById<TextView>(R.id.tvItemDashTitle)
        val tvSub = itemView.findViewById<TextView>(R.id.tvItemDashSub)
        
        tvTitle.text = title
        if (subtitle.isEmpty()) {
            tvSub.visibility = View.GONE
        } else {
            tvSub.visibility = View.VISIBLE
            tvSub.text = subtitle
        }
        
        if (highlighted) {
            tvTitle.setTextColor(Color.parseColor("#DC2626"))
        } else {
            tvTitle.setTextColor(Color.parseColor("#334155"))
        }
        
        container.addView(itemView)
    }

// === Dynamic Local Business Recommendations ===
    fun generateLocalBusinessRecommendations(dbHelper: DatabaseHelper, storeId: Int): List<Triple<String, String, Boolean>> {
        // Each Triple holds a title, a detail text and a flag that is true for falling products.
        // Rising products come first, sorted by percent growth, followed by falling products
        // sorted by percent drop; products whose sales did not change are left out. Any exception
        // is printed, and whatever was added so far is returned.
        val list = mutableListOf<Triple<String, String, Boolean>>()
        try {
            val db = dbHelper.readableDatabase
            // Query last 7 days sales vs previous 7 days sales for each product
            val query = """
                SELECT p.name,
                       COALESCE(SUM(CASE WHEN t.created_at >= date('now', '-7 days', 'localtime') THEN ti.quantity ELSE 0 END), 0) AS current_week,
                       COALESCE(SUM(CASE WHEN t.created_at >= date('now', '-14 days', 'localtime') AND t.created_at < date('now', '-7 days', 'localtime') THEN ti.quantity ELSE 0 END), 0) AS prev_week
                FROM products p
                LEFT JOIN transaction_items ti ON ti.product_id = p.id
                LEFT JOIN transactions t ON ti.transaction_id = t.id AND (t.status IS NULL OR LOWER(t.status) NOT IN ('cancelled', 'batal'))
                GROUP BY p.id, p.name
                HAVING prev_week > 0 OR current_week > 0
                """
            // The query returns one row per product with units sold in the last 7 days and in the
            // 7 days before that, against date('now', ..., 'localtime') strings. Items of a
            // cancelled transaction still join, but with null transaction columns, so their CASE
            // tests are false and they add 0. HAVING drops products with no sales in either week.
            val cursor = db.rawQuery(query, null)
            data class ProductTrend(val name: String, val curr: Int, val prev: Int, val diff: Int, val pct: Int)
            val naik = mutableListOf<ProductTrend>()
            val turun = mutableListOf<ProductTrend>()
            while (cursor.moveToNext()) {
                val name = cursor.getString(0) ?: "Produk"
                val curr = cursor.getInt(1)
                val prev = cursor.getInt(2)
                // Example: curr 15 and prev 10 give a diff of 5 and a pct of 50. With curr 4 and
                // prev 0 there is no base to divide by, so pct is set to 100.
                if (curr > prev) {
                    val diff = curr - prev
                    val pct = if (prev > 0) Math.round((diff.toDouble() / prev) * 100).toInt() else 100
                    naik.add(ProductTrend(name, curr, prev, diff, pct))
                } else if (curr < prev && prev > 0) {
                    val diff = prev - curr
                    val pct = Math.round((diff.toDouble() / prev) * 100).toInt()
                    turun.add(ProductTrend(name, curr, prev, diff, pct))
                }
            }
            cursor.close()

            // Products whose sales grew this week
            naik.sortByDescending { it.pct }
            for (d in naik) {
                // With no previous-week sales, the message gives the unit count instead of the
                // fixed 100 percent.
                val tittle = if (d.prev > 0) {
                    "📈 Penjualan ${d.name} meningkat ${d.pct}% minggu ini"
                } else {
                    "📈 Penjualan ${d.name} meningkat (terjual ${d.curr} pcs)"
                }
                val desc = "Dari ${d.prev} pcs menjadi ${d.curr} pcs (7 hari terakhir)"
                list.add(Triple(tittle, desc, false))
            }

            // Products whose sales dropped this week
            turun.sortByDescending { it.pct }
            for (d in turun) {
                val tittle = "📉 Penjualan ${d.name} turun ${d.pct}% minggu ini"
                val desc = "Dari ${d.prev} pcs menjadi ${d.curr} pcs (7 hari terakhir)"
                list.add(Triple(tittle, desc, true))
            }

        } catch (e: Exception) {
            e.printStackTrace()
        }
        return list
    }

    /**
     * Maps the filter type to the labels for this period and the previous one. "annual" and "year"
     * map the same way as "ytd"; "max", "custom" and any other value fall through to the generic
     * labels.
     */
    private fun getPeriodComparisonName(): Pair<String, String> {
        return when (currentFilterType) {
            "today" -> Pair("Hari Ini", "Kemarin")
            "yesterday" -> Pair("Kemarin", "Hari Sebelumnya")
            "week" -> Pair("Minggu Ini", "Minggu Lalu")
            "month" -> Pair("Bulan Ini", "Bulan Lalu")
            "ytd" -> Pair("Tahun Ini", "Tahun Lalu")
            "annual" -> Pair("Tahun Ini", "Tahun Lalu")
            "year" -> Pair("Tahun Ini", "Tahun Lalu")
            else -> Pair("Periode Ini", "Periode Lalu")
        }
    }

    /**
     * Passes the cached revenue, previous revenue and server percent to the shared dialog;
     * discount, cost and net profit fill its breakdown section.
     */
    private fun showRevenueComparison() {
        val names = getPeriodComparisonName()
        val currName = names.first
        val prevName = names.second
        showStatComparisonDialog(
            title = "Perbandingan Omzet Penjualan",
            subtitle = "$currName vs $prevName",
            currentLabel = "Omzet ($currName)",
            currentValue = currentOmzet,
            previousLabel = "Omzet ($prevName)",
            previousValue = currentPrevRevenue,
            pctChange = currentRevenuePct,
            discount = currentDiscount,
            modal = currentTotalModal,
            netProfit = currentNetProfit,
            isRupiah = true
        )
    }

    private fun showTransactionComparison() {
        val names = getPeriodComparisonName()
        val currName = names.first
        val prevName = names.second
        
        // The count is read back from the card text instead of a cached field; text that does not
        // parse as a number gives 0. Passing zero for discount, cost and profit hides the
        // breakdown, and isRupiah false switches the dialog to transaction counts.
        val currTxCount = tvDashTxCount.text.toString().toDoubleOrNull() ?: 0.0
        
        showStatComparisonDialog(
            title = "Perbandingan Total Transaksi",
            subtitle = "$currName vs $prevName",
            currentLabel = "Transaksi ($currName)",
            currentValue = currTxCount,
            previousLabel = "Transaksi ($prevName)",
            previousValue = currentPrevTransactions.toDouble(),
            pctChange = currentTxCountPct,
            discount = 0.0,
            modal = 0.0,
            netProfit = 0.0,
            isRupiah = false
        )
    }

    private fun showProfitComparison() {
        val names = getPeriodComparisonName()
        val currName = names.first
        val prevName = names.second
        
        showStatComparisonDialog(
            title = "Perbandingan Laba Bersih",
            subtitle = "$currName vs $prevName",
            currentLabel = "Laba Bersih ($currName)",
            currentValue = currentNetProfit,
            previousLabel = "Laba Bersih ($prevName)",
            previousValue = currentPrevNetProfit,
            pctChange = currentNetPct,
            discount = currentDiscount,
            modal = currentTotalModal,
            netProfit = currentNetProfit,
            isRupiah = true
        )
    }

    /**
     * Reuses the comparison dialog with the discount as the current value and the total cost as
     * the previous one, so the difference line shows discount minus cost. A pctChange of 0 makes
     * the badge read as a 0.0% rise.
     */
    private fun showDiscountBreakdown() {
        val names = getPeriodComparisonName()
        val currName = names.first
        
        showStatComparisonDialog(
            title = "Rincian Diskon & Modal",
            subtitle = "Periode $currName",
            currentLabel = "Total Diskon Diberikan",
            currentValue = currentDiscount,
            previousLabel = "Total Modal (HPP)",
            previousValue = currentTotalModal,
            pctChange = 0.0,
            discount = currentDiscount,
            modal = currentTotalModal,
            netProfit = currentNetProfit,
            isRupiah = true
        )
    }

    /**
     * Inflates the comparison layout into an AlertDialog with a transparent window background.
     * Rupiah mode shows both values as currency and the difference as a sign plus the absolute
     * value; count mode shows truncated integers with " Tx". The badge depends only on the
     * pctChange passed in, not on the two values shown.
     */
    private fun showStatComparisonDialog(
        title: String,
        subtitle: String,
        currentLabel: String,
        currentValue: Double,
        previousLabel: String,
        previousValue: Double,
        pctChange: Double,
        discount: Double = 0.0,
        modal: Double = 0.0,
        netProfit: Double = 0.0,
        isRupiah: Boolean = true
    ) {
        val dialogView = layoutInflater.inflate(R.layout.dialog_stat_comparison, null)
        val alertBuilder = AlertDialog.Builder(this)
        alertBuilder.setView(dialogView)
        val dialog = alertBuilder.create()
        dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

        val formatRp = NumberFormat.getCurrencyInstance(Locale("in", "ID"))
        formatRp.maximumFractionDigits = 0

        val tvTitle = dialogView.findViewById<TextView>(R.id.tvCompTitle)
        val tvSubtitle = dialogView.findViewById<TextView>(R.id.tvCompSubtitle)
        val tvCompCurrTitle = dialogView.findViewById<TextView>(R.id.tvCompCurrentTitle)
        val tvCompCurrVal = dialogView.findViewById<TextView>(R.id.tvCompCurrentVal)
        val tvCompPrevTitle = dialogView.findViewById<TextView>(R.id.tvCompPreviousTitle)
        val tvCompPrevVal = dialogView.findViewById<TextView>(R.id.tvCompPreviousVal)
        val tvCompDiffVal = dialogView.findViewById<TextView>(R.id.tvCompDiffVal)
        val tvCompPctBadge = dialogView.findViewById<TextView>(R.id.tvCompPctBadge)
        val llCompBreakdown = dialogView.findViewById<View>(R.id.llCompBreakdown)
        val tvCompModal = dialogView.findViewById<TextView>(R.id.tvCompModal)
        val tvCompDiscount = dialogView.findViewById<TextView>(R.id.tvCompDiscount)
        val tvCompNetProfit = dialogView.findViewById<TextView>(R.id.tvCompNetProfit)
        val btnCompClose = dialogView.findViewById<Button>(R.id.btnCompClose)

        tvTitle.text = title
        tvSubtitle.text = subtitle
        tvCompCurrTitle.text = currentLabel
        tvCompPrevTitle.text = previousLabel

        if (isRupiah) {
            tvCompCurrVal.text = formatRp.format(currentValue).replace("Rp", "Rp ", false)
            tvCompPrevVal.text = formatRp.format(previousValue).replace("Rp", "Rp ", false)
            
            // Example: current 120000 and previous 150000 give -30000, shown in red as "-"
            // followed by the formatted 30000. A difference of zero counts as a rise and is shown
            // in green with "+".
            val diffNominal = currentValue - previousValue
            val diffPrefix = if (diffNominal >= 0) "+" else "-"
            val absDiffVal = Math.abs(diffNominal)
            tvCompDiffVal.text = diffPrefix + formatRp.format(absDiffVal).replace("Rp", "Rp ", false)
            if (diffNominal >= 0) {
                tvCompDiffVal.setTextColor(Color.parseColor("#10B981")) // Green
            } else {
                tvCompDiffVal.setTextColor(Color.parseColor("#EF4444")) // Red
            }
        } else {
            tvCompCurrVal.text = "${currentValue.toInt()} Tx"
            tvCompPrevVal.text = "${previousValue.toInt()} Tx"
            
            // Example: current 12 and previous 15 give -3. A negative number already carries its
            // minus, so only non-negative ones get a "+", giving "-3 Tx" or "+0 Tx".
            val diffCount = (currentValue - previousValue).toInt()
            val diffPrefix = if (diffCount >= 0) "+" else ""
            tvCompDiffVal.text = "$diffPrefix$diffCount Tx"
            if (diffCount >= 0) {
                tvCompDiffVal.setTextColor(Color.parseColor("#10B981"))
            } else {
                tvCompDiffVal.setTextColor(Color.parseColor("#EF4444"))
            }
        }

        // Example: 12.34 shows "↑ +12.3% Naik" and -5.0 shows "↓ -5.0% Turun". Locale.US keeps a
        // dot as the decimal separator here.
        if (pctChange >= 0) {
            tvCompPctBadge.text = "↑ +${String.format(Locale.US, "%.1f", pctChange)}% Naik"
            tvCompPctBadge.setTextColor(Color.parseColor("#10B981"))
            tvCompPctBadge.backgroundTintList = android.content.res.ColorStateList.valueOf(Color.parseColor("#E8F5E9"))
        } else {
            tvCompPctBadge.text = "↓ -${String.format(Locale.US, "%.1f", Math.abs(pctChange))}% Turun"
            tvCompPctBadge.setTextColor(Color.parseColor("#EF4444"))
            tvCompPctBadge.backgroundTintList = android.content.res.ColorStateList.valueOf(Color.parseColor("#FEE2E2"))
        }

        // Display breakdown insights if relevant
        if (netProfit > 0.0 || discount > 0.0 || modal > 0.0) {
            // The breakdown appears when any of the three amounts is positive, with the discount
            // shown after a leading minus.
            llCompBreakdown.visibility = View.VISIBLE
            tvCompModal.text = formatRp.format(modal).replace("Rp", "Rp ", false)
            tvCompDiscount.text = "-" + formatRp.format(discount).replace("Rp", "Rp ", false)
            tvCompNetProfit.text = formatRp.format(netProfit).replace("Rp", "Rp ", false)
        } else {
            llCompBreakdown.visibility = View.GONE
        }

        btnCompClose?.setOnClickListener {
            dialog.dismiss()
        }

        dialog.show()
    }

    /**
     * Shows the cached revenue, discount, cost and net profit, plus a formula text. The title
     * includes the current period title text.
     */
    private fun showProfitDetailsDialog() {
        val dialogView = layoutInflater.inflate(R.layout.dialog_profit_breakdown, null)
        val alertBuilder = AlertDialog.Builder(this)
        alertBuilder.setView(dialogView)
        val dialog = alertBuilder.create()
        dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

        val formatRp = NumberFormat.getCurrencyInstance(Locale("in", "ID"))
        formatRp.maximumFractionDigits = 0

        val tvBreakdownTitle = dialogView.findViewById<TextView>(R.id.tvBreakdownTitle)
        val tvBreakdownOmzet = dialogView.findViewById<TextView>(R.id.tvBreakdownOmzet)
        val tvBreakdownDiscount = dialogView.findViewById<TextView>(R.id.tvBreakdownDiscount)
        val tvBreakdownModal = dialogView.findViewById<TextView>(R.id.tvBreakdownModal)
        val tvBreakdownNetProfit = dialogView.findViewById<TextView>(R.id.tvBreakdownNetProfit)
        val tvBreakdownFormula = dialogView.findViewById<TextView>(R.id.tvBreakdownFormula)
        val btnCloseBreakdown = dialogView.findViewById<Button>(R.id.btnCloseBreakdown)

        val periodText = tvDashboardPeriodTitle.text.toString()
        tvBreakdownTitle.text = "Rincian Modal & Profit ($periodText)"

        tvBreakdownOmzet.text = formatRp.format(currentOmzet).replace("Rp", "Rp ", false)
        tvBreakdownDiscount.text = "-" + formatRp.format(currentDiscount).replace("Rp", "Rp ", false)
        tvBreakdownModal.text = formatRp.format(currentTotalModal).replace("Rp", "Rp ", false)
        tvBreakdownNetProfit.text = formatRp.format(currentNetProfit).replace("Rp", "Rp ", false)

        // The formula lines embed the formatted amounts, and trimIndent strips the common leading
        // indentation of the raw string.
        val formulaText = """
            Perhitungan:
            • Omzet Bersih = Omzet (${formatRp.format(currentOmzet)}) - Diskon (${formatRp.format(currentDiscount)})
            • Laba Bersih = Omzet Bersih - Total Modal (${formatRp.format(currentTotalModal)})
            = ${formatRp.format(currentNetProfit)}
        """.trimIndent()
        tvBreakdownFormula.text = formulaText

        btnCloseBreakdown?.setOnClickListener {
            dialog.dismiss()
        }

        dialog.show()
    }

    /**
     * Builds the store picker in code: a rounded white panel with a title and one tappable row for
     * each entry in storesList, in list order. Tapping a row goes through onStoreSelected, which
     * saves the choice, reloads and dismisses the dialog.
     */
    fun showStoreSelectionDialog() {
        val d = Dialog(this)
        d.requestWindowFeature(Window.FEATURE_NO_TITLE)

        val layout = LinearLayout(this)
        layout.orientation = LinearLayout.VERTICAL
        layout.setPadding(60, 60, 60, 60)
        val drawable = android.graphics.drawable.GradientDrawable()
        drawable.setColor(Color.WHITE)
        drawable.cornerRadius = 32f
        layout.background = drawable
        layout.gravity = Gravity.CENTER

        val titleTv = TextView(this)
        titleTv.text = "Pilih Cabang"
        titleTv.textSize = 22f
        titleTv.setTypeface(null, Typeface.BOLD)
        titleTv.setTextColor(Color.parseColor("#1F2833"))
        titleTv.setPadding(0, 0, 0, 32)
        layout.addView(titleTv)

        storesList.forEach { store ->
            val btn = TextView(this)
            btn.text = store.storeName
            btn.textSize = 16f
            btn.setTypeface(null, Typeface.BOLD)
            btn.setTextColor(Color.parseColor("#45A29E"))
            btn.setPadding(32, 32, 32, 32)
            btn.gravity = Gravity.CENTER
            val drawableBtn = android.graphics.drawable.GradientDrawable()
            drawableBtn.setColor(Color.parseColor("#EBF5F5"))
            drawableBtn.cornerRadius = 24f
            btn.background = drawableBtn

            val params = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
            params.setMargins(0, 0, 0, 24)
            btn.layoutParams = params

            btn.setOnClickListener {
                onStoreSelected(this, store, d, it)
            }
            layout.addView(btn)
        }
        d.setContentView(layout)
        d.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        // The dialog is 85% of the screen width; on a screen 1080 pixels wide it is 918 pixels
        // wide.
        val width = (resources.displayMetrics.widthPixels * 0.85).toInt()
        d.window?.setLayout(width, LinearLayout.LayoutParams.WRAP_CONTENT)
        d.show()
    }

    /**
     * The handlers receive the activity explicitly. As companion members of the same class, they
     * can read and write its private fields and call its private methods.
     */
    companion object {
        /**
         * Sets the period to the whole of today, updates the title and captions, then reloads.
         */
        fun handleTodayChipClick(chipDashToday: TextView, dbFormat: SimpleDateFormat, activity: DashboardActivity, displayFormat: SimpleDateFormat, allChips: List<TextView>, it: View) {
            activity.updateChipSelection(allChips, chipDashToday)
            val cal = Calendar.getInstance()
            val dateStr = displayFormat.format(cal.time)
            activity.tvDashboardPeriodTitle.text = "Hari Ini, $dateStr"
            activity.updateTitles("Hari Ini")
            
            // The date comes from a new Date() rather than from cal; both read the current time.
            val todayStr = dbFormat.format(Date())
            activity.currentStartDate = "$todayStr 00:00:00"
            activity.currentEndDate = "$todayStr 23:59:59"
            activity.currentFilterType = "today"
            activity.loadDashboardStats()
        }

        fun handleYesterdayChipClick(chipDashYesterday: TextView, dbFormat: SimpleDateFormat, activity: DashboardActivity, displayFormat: SimpleDateFormat, allChips: List<TextView>, it: View) {
            activity.updateChipSelection(allChips, chipDashYesterday)
            val cal = Calendar.getInstance()
            // Calendar.add also adjusts the month and year, so stepping back one day from the
            // first of a month gives the last day of the previous month.
            cal.add(Calendar.DAY_OF_YEAR, -1)
            val dateStr = displayFormat.format(cal.time)
            activity.tvDashboardPeriodTitle.text = "Kemarin, $dateStr"
            activity.updateTitles("Kemarin")
            val yesterdayStr = dbFormat.format(cal.time)
            activity.currentStartDate = "$yesterdayStr 00:00:00"
            activity.currentEndDate = "$yesterdayStr 23:59:59"
            activity.currentFilterType = "yesterday"
            activity.loadDashboardStats()
        }

        /**
         * Weeks start on Monday regardless of locale, because the loop steps back one day at a
         * time until it reaches Monday. On a Wednesday it steps back twice; on a Monday it does
         * not move, so the range is that single day.
         */
        fun handleWeekChipClick(chipDashWeek: TextView, dbFormat: SimpleDateFormat, displayFormat: SimpleDateFormat, activity: DashboardActivity, allChips: List<TextView>, it: View) {
            activity.updateChipSelection(allChips, chipDashWeek)
            val cal = Calendar.getInstance()
            val endDateStr = displayFormat.format(cal.time)
            val endDateDb = dbFormat.format(cal.time)
            val calWeek = Calendar.getInstance()
            while (calWeek.get(Calendar.DAY_OF_WEEK) != Calendar.MONDAY) {
                calWeek.add(Calendar.DAY_OF_YEAR, -1)
            }
            val startDateStr = displayFormat.format(calWeek.time)
            val startDateDb = dbFormat.format(calWeek.time)
            activity.tvDashboardPeriodTitle.text = "$startDateStr - $endDateStr"
            activity.updateTitles("Minggu Ini")
            activity.currentStartDate = "$startDateDb 00:00:00"
            activity.currentEndDate = "$endDateDb 23:59:59"
            activity.currentFilterType = "week"
            activity.loadDashboardStats()
        }

        /**
         * Same range as the default set in setupDateFilterChips: the first day of this month
         * through today.
         */
        fun handleMonthChipClick(chipDashMonth: TextView, dbFormat: SimpleDateFormat, displayFormat: SimpleDateFormat, activity: DashboardActivity, allChips: List<TextView>, it: View) {
            activity.updateChipSelection(allChips, chipDashMonth)
            val cal = Calendar.getInstance()
            val endDateStr = displayFormat.format(cal.time)
            val endDateDb = dbFormat.format(cal.time)
            val calMonth = Calendar.getInstance()
            calMonth.set(Calendar.DAY_OF_MONTH, 1)
            val startDateStr = displayFormat.format(calMonth.time)
            val startDateDb = dbFormat.format(calMonth.time)
            activity.tvDashboardPeriodTitle.text = "$startDateStr - $endDateStr"
            activity.updateTitles("Bulan Ini")
            activity.currentStartDate = "$startDateDb 00:00:00"
            activity.currentEndDate = "$endDateDb 23:59:59"
            activity.currentFilterType = "month"
            activity.loadDashboardStats()
        }

        /**
         * The start is the first day of January of the current year. The time fields are zeroed,
         * but only the formatted date reaches the request, with 00:00:00 appended.
         */
        fun handleYtdChipClick(chipDashYTD: TextView, dbFormat: SimpleDateFormat, displayFormat: SimpleDateFormat, activity: DashboardActivity, allChips: List<TextView>, it: View) {
            activity.updateChipSelection(allChips, chipDashYTD)
            val cal = Calendar.getInstance()
            val endDateStr = displayFormat.format(cal.time)
            val endDateDb = dbFormat.format(cal.time)
            val calYear = Calendar.getInstance()
            calYear.set(Calendar.MONTH, Calendar.JANUARY)
            calYear.set(Calendar.DAY_OF_MONTH, 1)
            calYear.set(Calendar.HOUR_OF_DAY, 0)
            calYear.set(Calendar.MINUTE, 0)
            calYear.set(Calendar.SECOND, 0)
            calYear.set(Calendar.MILLISECOND, 0)
            val startDateStr = displayFormat.format(calYear.time)
            val startDateDb = dbFormat.format(calYear.time)
            activity.tvDashboardPeriodTitle.text = "$startDateStr - $endDateStr"
            activity.updateTitles("Tahun Ini (YTD)")
            activity.currentStartDate = "$startDateDb 00:00:00"
            activity.currentEndDate = "$endDateDb 23:59:59"
            activity.currentFilterType = "ytd"
            activity.loadDashboardStats()
        }

        /**
         * Uses fixed, wide start and end bounds rather than querying the data range. When min_date
         * and max_date are both present, populateStats replaces this title with the actual data
         * range.
         */
        fun handleAllTimeChipClick(chipDashMax: TextView, activity: DashboardActivity, allChips: List<TextView>, it: View) {
            activity.updateChipSelection(allChips, chipDashMax)
            activity.tvDashboardPeriodTitle.text = "Ringkasan Penjualan Semua Waktu"
            activity.updateTitles("Semua Waktu")
            activity.currentStartDate = "2020-01-01 00:00:00"
            activity.currentEndDate = "2030-12-31 23:59:59"
            activity.currentFilterType = "max"
            activity.loadDashboardStats()
        }

        /**
         * Two dialogs run in sequence: choosing a start date opens the end-date picker, and only
         * confirming that one changes the chip, title and range and triggers a reload. Both
         * pickers open on today's date, and cancelling either leaves the previous filter in place.
         */
        fun showCustomDatePicker(chipDashSelect: TextView, dbFormat: SimpleDateFormat, activity: DashboardActivity, displayFormat: SimpleDateFormat, allChips: List<TextView>, it: View) {
            val cal = Calendar.getInstance()
            val startPicker = DatePickerDialog(activity, { _, year, month, dayOfMonth ->
                val startCal = Calendar.getInstance()
                startCal.set(year, month, dayOfMonth)
                // startDateStr holds the database form and startDateDisplay the display form; the
                // end date follows the same pattern.
                val startDateStr = dbFormat.format(startCal.time)
                val startDateDisplay = displayFormat.format(startCal.time)
                val endPicker = DatePickerDialog(activity, { _, endYear, endMonth, endDay ->
                    val endCal = Calendar.getInstance()
                    endCal.set(endYear, endMonth, endDay)
                    val endDateStr = dbFormat.format(endCal.time)
                    val endDateDisplay = displayFormat.format(endCal.time)
                    activity.updateChipSelection(allChips, chipDashSelect)
                    chipDashSelect.text = "📅 Kustom"
                    activity.tvDashboardPeriodTitle.text = "$startDateDisplay - $endDateDisplay"
                    activity.updateTitles("$startDateDisplay - $endDateDisplay")
                    activity.currentStartDate = "$startDateStr 00:00:00"
                    activity.currentEndDate = "$endDateStr 23:59:59"
                    activity.currentFilterType = "custom"
                    activity.loadDashboardStats()
                },
                cal.get(Calendar.YEAR),
                cal.get(Calendar.MONTH),
                cal.get(Calendar.DAY_OF_MONTH))
                endPicker.setTitle("Pilih Tanggal Selesai")
                endPicker.show()
            },
            cal.get(Calendar.YEAR),
            cal.get(Calendar.MONTH),
            cal.get(Calendar.DAY_OF_MONTH))
            startPicker.setTitle("Pilih Tanggal Mulai")
            startPicker.show()
        }

        /**
         * Non-negative values get a "+" and green styling; negative values keep their own minus
         * and get red styling. For example, 12.34 shows "+12.3%", 0 shows "+0.0%" and -5.0 shows
         * "-5.0%". String.format here uses the default locale, so the decimal separator follows
         * the device.
         */
        fun formatPct(tv: TextView, pct: Double) {
            if (pct >= 0) {
                tv.text = "+" + String.format("%.1f", pct) + "%"
                tv.setTextColor(Color.parseColor("#10B981"))
                tv.backgroundTintList = android.content.res.ColorStateList.valueOf(Color.parseColor("#E8F5E9"))
            } else {
                tv.text = String.format("%.1f", pct) + "%"
                tv.setTextColor(Color.parseColor("#EF4444"))
                tv.backgroundTintList = android.content.res.ColorStateList.valueOf(Color.parseColor("#FEE2E2"))
            }
        }

        fun scrollToTopProducts(activity: DashboardActivity, svDashboard: ScrollView) {
            // Scrolls to the top edge of the view two levels above llTopProducts. Each cast
            // requires that parent to be a View.
            svDashboard.smoothScrollTo(0, ((activity.llTopProducts.parent as View).parent as View).top)
        }

        fun onStoreSelected(activity: DashboardActivity, store: Store, dialog: Dialog, it: View) {
            // The selection is applied before the dialog is dismissed.
            activity.selectStore(store)
            dialog.dismiss()
        }

        fun openDrawer(activity: DashboardActivity, it: View) {
            // Opens the navigation drawer from the start edge.
            activity.drawerLayout.openDrawer(GravityCompat.START)
        }

        /**
         * Lists every product in the array, not just the first five, in a bottom sheet with
         * rounded top corners and a small grey handle bar. When the sheet is shown,
         * expandTopProductsSheet replaces its background and expands it.
         */
        fun showAllTopProducts(activity: DashboardActivity, top: JSONArray, it: View) {
            val sheet = BottomSheetDialog(activity)
            sheet.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            val scrollView = NestedScrollView(activity)
            scrollView.setBackgroundColor(Color.TRANSPARENT)
            val container = LinearLayout(activity)
            container.orientation = LinearLayout.VERTICAL
            val drawable = android.graphics.drawable.GradientDrawable()
            drawable.setColor(Color.WHITE)
            // cornerRadii takes x,y radius pairs for the top-left, top-right, bottom-right and
            // bottom-left corners, so only the top corners are rounded.
            drawable.cornerRadii = floatArrayOf(48f, 48f, 48f, 48f, 0f, 0f, 0f, 0f)
            container.background = drawable
            container.setPadding(48, 32, 48, 48)

            val header = View(activity)
            val lp = LinearLayout.LayoutParams(96, 12)
            lp.gravity = Gravity.CENTER_HORIZONTAL
            lp.bottomMargin = 32
            header.layoutParams = lp
            val shape = android.graphics.drawable.GradientDrawable()
            shape.setColor(Color.parseColor("#CBD5E1"))
            shape.cornerRadius = 6f
            header.background = shape
            container.addView(header)

            val titleText = TextView(activity)
            titleText.text = "Semua Produk Terlaris"
            titleText.textSize = 18f
            titleText.setTextColor(Color.parseColor("#1E293B"))
            titleText.setTypeface(null, Typeface.BOLD)
            titleText.setPadding(0, 0, 0, 24)
            container.addView(titleText)

            for (i in 0 until top.length()) {
                val obj = top.getJSONObject(i)
                val name = obj.optString("name", "Unknown")
                val sold = obj.optInt("sold", 0)
                activity.addListItem(container, name, "Terjual: $sold", false)
            }
            scrollView.addView(container)
            sheet.setContentView(scrollView)
            sheet.setOnShowListener {
                expandTopProductsSheet(it)
            }
            sheet.show()
        }

        /**
         * Opens the sheet fully expanded and skips the collapsed state, so dragging it down
         * dismisses it instead of stopping half-way. Clearing the inset listener removes any
         * window-inset handler the sheet view had.
         */
        fun expandTopProductsSheet(it: DialogInterface) {
            val dialog = it as BottomSheetDialog
            // Looks up the sheet container by the library's id; if it is not found, nothing is
            // changed.
            val bottomSheet = dialog.findViewById<View>(com.google.android.material.R.id.design_bottom_sheet)
            bottomSheet?.let { sheet ->
                val drawable = android.graphics.drawable.GradientDrawable()
                drawable.setColor(Color.WHITE)
                drawable.cornerRadii = floatArrayOf(48f, 48f, 48f, 48f, 0f, 0f, 0f, 0f)
                sheet.background = drawable
                sheet.clipToOutline = true
                ViewCompat.setOnApplyWindowInsetsListener(sheet, null)
                val behavior = BottomSheetBehavior.from(sheet)
                behavior.state = BottomSheetBehavior.STATE_EXPANDED
                behavior.skipCollapsed = true
            }
        }

        /**
         * Uses the same sheet layout as showAllTopProducts to list the full profit ranking already
         * sorted by populateStats, with the same medal prefixes and subtitle format as the inline
         * list.
         */
        fun showProfitRankingDialog(activity: DashboardActivity, top: ArrayList<JSONObject>, formatRp: NumberFormat, it: View) {
            val sheet = BottomSheetDialog(activity)
            sheet.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            val scrollView = NestedScrollView(activity)
            scrollView.setBackgroundColor(Color.TRANSPARENT)
            val container = LinearLayout(activity)
            container.orientation = LinearLayout.VERTICAL
            val drawable = android.graphics.drawable.GradientDrawable()
            drawable.setColor(Color.WHITE)
            drawable.cornerRadii = floatArrayOf(48f, 48f, 48f, 48f, 0f, 0f, 0f, 0f)
            container.background = drawable
            container.setPadding(48, 32, 48, 48)

            val header = View(activity)
            val lp = LinearLayout.LayoutParams(96, 12)
            lp.gravity = Gravity.CENTER_HORIZONTAL
            lp.bottomMargin = 32
            header.layoutParams = lp
            val shape = android.graphics.drawable.GradientDrawable()
            shape.setColor(Color.parseColor("#CBD5E1"))
            shape.cornerRadius = 6f
            header.background = shape
            container.addView(header)

            val titleText = TextView(activity)
            titleText.text = "Semua Barang Penghasil Laba Tertinggi"
            titleText.textSize = 18f
            titleText.setTextColor(Color.parseColor("#1E293B"))
            titleText.setTypeface(null, Typeface.BOLD)
            titleText.setPadding(0, 0, 0, 24)
            container.addView(titleText)

            for (i in top.indices) {
                val item = top[i]
                val medal = when (i) {
                    0 -> "🥇 #1 "
                    1 -> "🥈 #2 "
                    2 -> "🥉 #3 "
                    else -> "#${i + 1} "
                }
                val name = "$medal${item.optString("name", "Unknown")}"
                val sold = item.optInt("sold", 0)
                val profit = item.optDouble("profit", 0.0)
                val profitStr = formatRp.format(profit).replace("Rp", "Rp ", false)
                val subtitle = "Keuntungan Laba: $profitStr • Terjual: $sold pcs"
                activity.addListItem(container, name, subtitle, false)
            }
            scrollView.addView(container)
            sheet.setContentView(scrollView)
            sheet.setOnShowListener {
                expandRankingSheet(it)
            }
            sheet.show()
        }

        /**
         * Applies the same styling and expansion as expandTopProductsSheet to the profit ranking
         * sheet.
         */
        fun expandRankingSheet(it: DialogInterface) {
            val dialog = it as BottomSheetDialog
            val bottomSheet = dialog.findViewById<View>(com.google.android.material.R.id.design_bottom_sheet)
            bottomSheet?.let { sheet ->
                val drawable = android.graphics.drawable.GradientDrawable()
                drawable.setColor(Color.WHITE)
                drawable.cornerRadii = floatArrayOf(48f, 48f, 48f, 48f, 0f, 0f, 0f, 0f)
                sheet.background = drawable
                sheet.clipToOutline = true
                ViewCompat.setOnApplyWindowInsetsListener(sheet, null)
                val behavior = BottomSheetBehavior.from(sheet)
                behavior.state = BottomSheetBehavior.STATE_EXPANDED
                behavior.skipCollapsed = true
            }
        }
    }
}
