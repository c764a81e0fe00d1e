/*
 * Shows an owner-only screen listing audit log entries fetched page by page from the server,
 * optionally narrowed to one store. Network pages accumulate in allLogs, and every visible change
 * (chip filter, search text, new page) goes through filterLogs, which rebuilds the adapter from
 * that list. Paging state (offset, isLastPage, isLoading, loadGeneration) is shared between the
 * swipe-refresh, scroll and store-dialog triggers and the fetch callback. On start, stores are
 * fetched first and the first log page is requested only from the store callback, whether or not
 * that succeeds.
 */
package com.syvofen.pos

import android.content.Context
import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

import androidx.drawerlayout.widget.DrawerLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.GravityCompat

class AuditActivity : AppCompatActivity() {

    private lateinit var recyclerView: RecyclerView
    private lateinit var swipeRefreshLayout: SwipeRefreshLayout
    private lateinit var progressBarLoadMore: ProgressBar
    private lateinit var drawerLayout: DrawerLayout

    private lateinit var llHeaderAuditBranch: LinearLayout
    private lateinit var tvHeaderAuditBranch: TextView

    /**
     * Filled by loadStores; while it stays empty, the branch header is hidden and no store can be
     * picked.
     */
    private var storesList = listOf<Store>()
    /**
     * Store id sent with every log request; 0 is the id of the "Semua Cabang Toko" entry the
     * dialog puts first.
     */
    private var selectedStoreId = 0

    /**
     * Every page received so far, unfiltered; the filter and search run over this list locally and
     * never trigger a request.
     */
    private val allLogs = mutableListOf<AuditLog>()
    private var currentFilter = "Semua"
    private var currentSearchQuery = ""

    private var isLoading = false
    private var isLastPage = false
    private var offset = 0
    /**
     * Used both as the page size asked of the server and as the end-of-data test: a page shorter
     * than 250 marks the last page.
     */
    private val limit = 250
    /**
     * Increased on each request so the callback can tell whether it belongs to the newest request.
     */
    private var loadGeneration = 0

    /**
     * Returns false after sending any non-owner role, including the "operator" default when no
     * role is stored, to MainActivity in a cleared task and finishing this activity; callers must
     * stop work when it returns false.
     */
    private fun checkOwnerRoleGuard(): Boolean {
        val prefs = getSharedPreferences("qasir_prefs", Context.MODE_PRIVATE)
        val role = prefs.getString("role", "operator") ?: "operator"
        if (role != "owner") {
            android.widget.Toast.makeText(this, "Hanya Owner yang dapat mengakses halaman ini", android.widget.Toast.LENGTH_SHORT).show()
            val intent = android.content.Intent(this, MainActivity::class.java)
            intent.flags = android.content.Intent.FLAG_ACTIVITY_NEW_TASK or android.content.Intent.FLAG_ACTIVITY_CLEAR_TASK
            startActivity(intent)
            finish()
            return false
        }
        return true
    }

    /**
     * Matching is a case-insensitive substring test on action, so "create_transaction" is also
     * caught by "transaction", and an action holding both "stock" and "sale" appears under both
     * Produk and Penjualan.
     */
    private fun filterLogs() {
        var filtered = when (currentFilter) {
            "Produk" -> allLogs.filter { it.action.contains("product", ignoreCase = true) || it.action.contains("stock", ignoreCase = true) || it.action.contains("restock", ignoreCase = true) }
            "Penjualan" -> allLogs.filter { it.action.contains("sale", ignoreCase = true) || it.action.contains("checkout", ignoreCase = true) || it.action.contains("create_transaction", ignoreCase = true) || it.action.contains("transaction", ignoreCase = true) || it.action.contains("cancel", ignoreCase = true) }
            "Login" -> allLogs.filter { it.action.contains("login", ignoreCase = true) || it.action.contains("logout", ignoreCase = true) }
            else -> allLogs
        }

        // Search looks at user name, action, details and the created_at text; a null user_name or
        // details never matches because of the == true comparison.
        if (currentSearchQuery.isNotEmpty()) {
            filtered = filtered.filter {
                (it.user_name?.contains(currentSearchQuery, ignoreCase = true) == true) ||
                it.action.contains(currentSearchQuery, ignoreCase = true) ||
                (it.details?.contains(currentSearchQuery, ignoreCase = true) == true) ||
                it.created_at.contains(currentSearchQuery, ignoreCase = true)
            }
        }

        // A new adapter is set on every call, so the layout manager state is saved and restored
        // around it to keep the scroll position.
        val scrollState = recyclerView.layoutManager?.onSaveInstanceState()
        recyclerView.adapter = AuditAdapter(filtered)
        recyclerView.layoutManager?.onRestoreInstanceState(scrollState)
        
        val emptyStateText = findViewById<TextView>(R.id.tvEmptyState)
        // The empty message tells a search with no hits apart from a store with no logs at all.
        if (filtered.isEmpty()) {
            emptyStateText.text = if (currentSearchQuery.isNotEmpty()) {
                "Tidak ada log aktivitas yang cocok dengan \"$currentSearchQuery\"."
            } else {
                "Belum ada riwayat aktivitas."
            }
            emptyStateText.visibility = View.VISIBLE
            recyclerView.visibility = View.GONE
        } else {
            emptyStateText.visibility = View.GONE
            recyclerView.visibility = View.VISIBLE
        }
    }

    /**
     * Callers that start over must reset offset and isLastPage first; this method only adds to
     * offset. Preferences are read again on each call.
     */
    private fun loadAuditLogs(isLoadMore: Boolean) {
        // A load-more waits for the running request; a reset supersedes it. The flag is cleared in
        // the callback of the latest request whether it succeeds or fails.
        if (isLoading && isLoadMore) return
        isLoading = true
        // Example: a load-more runs as generation 2, then a swipe refresh starts generation 3; the
        // generation 2 reply returns early and leaves isLoading set until the generation 3 reply
        // arrives.
        val generation = ++loadGeneration

        if (isLoadMore) {
            progressBarLoadMore.visibility = View.VISIBLE
        } else {
            swipeRefreshLayout.isRefreshing = true
        }

        val emptyStateText = findViewById<TextView>(R.id.tvEmptyState)
        val prefs = getSharedPreferences("qasir_prefs", Context.MODE_PRIVATE)
        val token = prefs.getString("sync_token", "") ?: ""
        val url = prefs.getString("server_url", "") ?: ""
        val userId = prefs.getInt("user_id", 0)
        val role = prefs.getString("role", "operator") ?: "operator"

        NetworkClient.fetchAuditLogs(url, token, userId, role, object : NetworkClient.AuditLogsCallback {
            override fun onResult(success: Boolean, logs: List<AuditLog>?, error: String?) {
                if (generation != loadGeneration) return
                isLoading = false
                swipeRefreshLayout.isRefreshing = false
                progressBarLoadMore.visibility = View.GONE

                if (success && logs != null) {
                    // Example: a reply of 180 rows is under the 250 limit, so isLastPage stops the
                    // scroll listener from asking again.
                    if (logs.size < limit) {
                        isLastPage = true
                    }

                    if (isLoadMore) {
                        allLogs.addAll(logs)
                    } else {
                        allLogs.clear()
                        allLogs.addAll(logs)
                    }

                    // After a reset the list was cleared and the caller set offset to 0, so offset
                    // now equals the number of rows held, e.g. 250 after one full page.
                    offset += logs.size
                    filterLogs()
                } else {
                    // A failed page leaves allLogs, offset and isLastPage as they were, so the
                    // same page is asked for again on the next scroll or refresh.
                    android.widget.Toast.makeText(this@AuditActivity, error ?: "Failed to load logs", android.widget.Toast.LENGTH_SHORT).show()
                }
            }
        }, selectedStoreId, limit, offset)
    }

    /**
     * Uses only the token and server URL; the log request that follows is sent with
     * selectedStoreId still 0 on first load.
     */
    private fun loadStores() {
        val prefs = getSharedPreferences("qasir_prefs", Context.MODE_PRIVATE)
        val token = prefs.getString("sync_token", "") ?: ""
        val url = prefs.getString("server_url", "") ?: ""

        NetworkClient.fetchStoresFromServer(url, token, object : NetworkClient.SyncStoresCallback {
            override fun onResult(success: Boolean, stores: List<Store>?, error: String?) {
                if (success && stores != null) {
                    storesList = stores
                    setupStoreSpinner()
                } else {
                    android.widget.Toast.makeText(this@AuditActivity, "Gagal mengambil toko: $error", android.widget.Toast.LENGTH_SHORT).show()
                }
                // Load logs after the store request has finished
                loadAuditLogs(false)
            }
        })
    }

    private fun setupFilterChips() {
        val chipAll = findViewById<TextView>(R.id.chipAuditAll)
        val chipLogin = findViewById<TextView>(R.id.chipAuditLogin)
        val chipProduct = findViewById<TextView>(R.id.chipAuditProduct)
        val chipSales = findViewById<TextView>(R.id.chipAuditSales)
        val allChips = listOf(chipAll, chipLogin, chipProduct, chipSales)

        chipAll.setOnClickListener { updateChips(allChips, chipAll, "Semua") }
        chipLogin.setOnClickListener { updateChips(allChips, chipLogin, "Login") }
        chipProduct.setOnClickListener { updateChips(allChips, chipProduct, "Produk") }
        chipSales.setOnClickListener { updateChips(allChips, chipSales, "Penjualan") }
    }

    /**
     * Only restyles the chips and filters the local list; no server call, so the result covers
     * only the pages already loaded.
     */
    private fun updateChips(allChips: List<TextView>, selectedChip: TextView, filter: String) {
        currentFilter = filter
        allChips.forEach { chip ->
            if (chip == selectedChip) {
                chip.setBackgroundResource(R.drawable.chip_selected)
                chip.setTextColor(android.graphics.Color.WHITE)
            } else {
                chip.setBackgroundResource(R.drawable.chip_unselected)
                chip.setTextColor(android.graphics.Color.parseColor("#1F2833"))
            }
        }
        filterLogs()
    }

    /**
     * Despite the name no spinner is built; the header row itself is made clickable and opens the
     * selection dialog.
     */
    private fun setupStoreSpinner() {
        if (storesList.isEmpty()) {
            llHeaderAuditBranch.visibility = View.GONE
            return
        }

        llHeaderAuditBranch.visibility = View.VISIBLE
        llHeaderAuditBranch.setOnClickListener {
            showStoreSelectionDialog()
        }
    }

    /**
     * Builds the dialog in code: one rounded option per store with an extra "all stores" option
     * (id 0) in front.
     */
    private fun showStoreSelectionDialog() {
        val dialog = android.app.Dialog(this)
        dialog.requestWindowFeature(android.view.Window.FEATURE_NO_TITLE)

        val layout = android.widget.LinearLayout(this).apply {
            orientation = android.widget.LinearLayout.VERTICAL
            setPadding(60, 60, 60, 60)
            background = android.graphics.drawable.GradientDrawable().apply {
                setColor(android.graphics.Color.WHITE)
                cornerRadius = 32f
            }
            gravity = android.view.Gravity.CENTER
        }

        // Title
        val tvTitle = TextView(this).apply {
            text = "Pilih Cabang"
            textSize = 22f
            setTypeface(null, android.graphics.Typeface.BOLD)
            setTextColor(android.graphics.Color.parseColor("#1F2833"))
            setPadding(0, 0, 0, 32)
        }
        layout.addView(tvTitle)

        val allOptions = mutableListOf(Store(0, "Semua Cabang Toko"))
        allOptions.addAll(storesList)

        allOptions.forEach { store ->
            val tvOption = TextView(this).apply {
                text = store.storeName
                textSize = 16f
                setTypeface(null, android.graphics.Typeface.BOLD)
                setTextColor(android.graphics.Color.parseColor("#45A29E"))
                setPadding(32, 32, 32, 32)
                gravity = android.view.Gravity.CENTER
                background = android.graphics.drawable.GradientDrawable().apply {
                    setColor(android.graphics.Color.parseColor("#EBF5F5"))
                    cornerRadius = 24f
                }
                val params = android.widget.LinearLayout.LayoutParams(
                    android.widget.LinearLayout.LayoutParams.MATCH_PARENT,
                    android.widget.LinearLayout.LayoutParams.WRAP_CONTENT
                )
                params.setMargins(0, 0, 0, 24)
                layoutParams = params

                setOnClickListener {
                    // Picking the store already selected only closes the dialog; a different store
                    // clears paging and reloads from the first page, and the header gets the store
                    // name with a down arrow.
                    if (selectedStoreId != store.id) {
                        selectedStoreId = store.id
                        tvHeaderAuditBranch.text = store.storeName + " ▼"
                        offset = 0
                        isLastPage = false
                        loadAuditLogs(false)
                    }
                    dialog.dismiss()
                }
            }
            layout.addView(tvOption)
        }

        dialog.setContentView(layout)
        // The transparent window background lets the rounded corners of the layout's own drawable
        // show.
        dialog.window?.setBackgroundDrawable(android.graphics.drawable.ColorDrawable(android.graphics.Color.TRANSPARENT))
        // Example: on a screen 1080 px wide the dialog is 918 px wide.
        val width = (resources.displayMetrics.widthPixels * 0.85).toInt()
        dialog.window?.setLayout(width, android.view.ViewGroup.LayoutParams.WRAP_CONTENT)
        dialog.show()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // The theme is applied before super.onCreate so it is in place when the activity's views
        // are made.
        ThemeHelper.INSTANCE.applyTheme(this)
        super.onCreate(savedInstanceState)
        
        // Returning here skips setContentView, so no lateinit view field is set; nothing after
        // this point may run for a non-owner.
        if (!checkOwnerRoleGuard()) return
        
        setContentView(R.layout.activity_audit)

        drawerLayout = findViewById(R.id.drawerLayoutAudit)

        recyclerView = findViewById(R.id.recyclerView)
        swipeRefreshLayout = findViewById(R.id.swipeRefreshLayout)
        progressBarLoadMore = findViewById(R.id.progressBarLoadMore)
        llHeaderAuditBranch = findViewById(R.id.llHeaderAuditBranch)
        tvHeaderAuditBranch = findViewById(R.id.tvHeaderAuditBranch)

        findViewById<View>(R.id.btnNavAudit).setOnClickListener { drawerLayout.openDrawer(GravityCompat.START) }
        DrawerUtil.setupDrawer(this, drawerLayout)

        val layoutManager = LinearLayoutManager(this)
        recyclerView.layoutManager = layoutManager

        // ── Search ─────────────────────────────────────────
        val etSearch = findViewById<android.widget.EditText>(R.id.etSearchAudit)
        val btnClear = findViewById<android.widget.ImageButton>(R.id.btnClearSearchAudit)
        
        // Each keystroke trims the text, shows the clear button only for a non-empty query and
        // filters the loaded logs again.
        etSearch?.addTextChangedListener(object : android.text.TextWatcher {
            override fun afterTextChanged(s: android.text.Editable?) {}
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                currentSearchQuery = s?.toString()?.trim() ?: ""
                btnClear?.visibility = if (currentSearchQuery.isNotEmpty()) View.VISIBLE else View.GONE
                filterLogs()
            }
        })
        
        // Setting the text to "" also fires onTextChanged; the button then focuses the field and
        // asks for the soft keyboard so typing can resume.
        btnClear?.setOnClickListener {
            etSearch.setText("")
            currentSearchQuery = ""
            btnClear.visibility = View.GONE
            etSearch.requestFocus()
            val imm = getSystemService(android.content.Context.INPUT_METHOD_SERVICE) as? android.view.inputmethod.InputMethodManager
            imm?.showSoftInput(etSearch, android.view.inputmethod.InputMethodManager.SHOW_IMPLICIT)
            filterLogs()
        }

        // A pull to refresh starts from the first page; loadAuditLogs(false) replaces allLogs when
        // the reply arrives.
        swipeRefreshLayout.setOnRefreshListener {
            offset = 0
            isLastPage = false
            loadAuditLogs(false)
        }

        // Load the next page when the list is scrolled to its end
        recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                // Counts come from the adapter, which holds the filtered list, so with a filter or
                // search active the end is reached after fewer loaded rows.
                val visibleItemCount = layoutManager.childCount
                val totalItemCount = layoutManager.itemCount
                val firstVisibleItemPosition = layoutManager.findFirstVisibleItemPosition()

                if (!isLoading && !isLastPage) {
                    // Example: 10 rows visible from position 240 of 250 gives 250 >= 250 and asks
                    // for the next page; firstVisibleItemPosition is -1 when nothing is shown,
                    // which the second test excludes.
                    if ((visibleItemCount + firstVisibleItemPosition) >= totalItemCount && firstVisibleItemPosition >= 0) {
                        loadAuditLogs(true)
                    }
                }
            }
        })

        setupFilterChips()

        val prefs = getSharedPreferences("qasir_prefs", Context.MODE_PRIVATE)
        val role = prefs.getString("role", "operator") ?: "operator"
        // Owners get the store list first, and loadStores then requests the logs; otherwise the
        // branch header is hidden and logs are requested at once.
        if (role == "owner") {
            loadStores()
        } else {
            llHeaderAuditBranch.visibility = View.GONE
            loadAuditLogs(false)
        }
    }

    /**
     * Checks the role again each time the screen comes back to the foreground, since the stored
     * role may have changed while it was hidden.
     */
    override fun onResume() {
        super.onResume()
        checkOwnerRoleGuard()
    }
}
