/*
 * Shows the point-of-sale transaction history on swipeable pages: a main list filtered by payment
 * method, status, cashier, branch, date and search text, plus an optional page of unpaid Kasbon
 * transactions. loadHistory pulls pages of PAGE_SIZE rows from DatabaseHelper into
 * allFilteredTransactions. updateLists then narrows that list by status and pushes it, together
 * with a separate Kasbon query, into the two adapters. When local rows run out, scrolling asks
 * NetworkClient for more, stores them with upsertTransactions and reads the database again.
 * Pull-to-refresh uploads unsynced transactions first and then downloads before reloading. Owners
 * also get a branch picker, a cashier spinner and HTML report exports saved to Downloads.
 */
package com.syvofen.pos

import android.annotation.SuppressLint
import android.app.DatePickerDialog
import android.app.Dialog
import android.app.ProgressDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.SharedPreferences
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.Rect
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.os.Environment
import android.os.Parcelable
import android.text.InputType
import android.text.TextUtils
import android.util.Base64
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.inputmethod.InputMethodManager
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast
import androidx.core.content.FileProvider
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import androidx.viewpager2.widget.ViewPager2
import com.google.android.material.button.MaterialButton
import com.google.android.material.tabs.TabLayout
import com.google.android.material.tabs.TabLayoutMediator
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.text.NumberFormat
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import org.json.JSONObject
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity

/**
 * All filter and paging state lives in plain fields of this activity. The pager's inner adapter
 * reads and writes these fields directly, so every list change passes through loadHistory and
 * updateLists here.
 */
class HistoryActivity : AppCompatActivity() {

    /**
     * Assigned in onCreate before initHistoryView runs. initHistoryView ends with loadHistory,
     * which queries through this helper, so that order must be kept.
     */
    lateinit var dbHelper: DatabaseHelper
    /**
     * Holds role, server_url, sync_token, store ids, enable_kasbon and the saved owner email. It
     * must be assigned before initHistoryView, because nearly every method below reads it.
     */
    private lateinit var prefs: SharedPreferences

    private lateinit var tabLayoutHistory: TabLayout
    private lateinit var viewPagerHistory: ViewPager2

    /**
     * Only the value "owner" unlocks the branch header, the cashier spinner, the PDF chip and the
     * extra "Diskon/Nego" method. Any other role is pinned to its own prefs store_id in every
     * query. The default is "operator".
     */
    private lateinit var role: String

    /**
     * Both adapters are created lazily the first time their page is bound and stay null until
     * then. updateLists reaches them with ?. so it quietly skips a page that has not been bound
     * yet.
     */
    private var transactionAdapter: TransactionAdapter? = null
    private var kasbonAdapter: TransactionAdapter? = null

    /**
     * Mirrors the search box text and survives rotation through the saved state. loadHistory and
     * updateLists read the EditText itself, so this field matters mainly for putting the text back
     * after a restore.
     */
    var lastSearchQuery: String = ""
    private lateinit var etSearchHistory: EditText

    private lateinit var btnToggleFilters: View
    private lateinit var llFilterGroupContainer: View
    private lateinit var tvFilterTitle: TextView
    private lateinit var tvToggleArrow: TextView

    /**
     * Holds one of the spinner values "Semua", "CASH", "QRIS", "TF", "KASBON", "Dibatalkan" or,
     * for owners, "Diskon/Nego". It is passed as filterType to getFilteredTransactions and also
     * drives the cancel view in updateLists.
     */
    var selectedFilter: String = "Semua"
    /**
     * Set together with selectedFilter by the method spinner: "Semua" for all, "Berhasil" for a
     * specific method, "Batal" for cancelled.
     */
    private var selectedStatus: String = "Semua"
    /**
     * The chips set this to "Semua" or "Pilih". getDateFilterBounds also understands "Tahun",
     * "Bulan" and "Minggu". customDateString carries the chosen value: yyyy-MM-dd for "Pilih", a
     * year for "Tahun", yyyy-MM for "Bulan".
     */
    private var selectedDateFilter: String = "Semua"
    private var customDateString: String = ""

    /**
     * A value of 0 means no filter. It matches the "Semua Pegawai" entry, and the branch value 0
     * means all branches. The store filter is only used when role is "owner".
     */
    private var selectedCashierFilterId: Int = 0
    private var selectedStoreFilterId: Int = 0
    /**
     * Set while a branch list request is in flight, so repeated taps on the header do not start a
     * second request.
     */
    var isFetchingStores = false

    /**
     * Kept so that selectStore can rebuild the cashier spinner after the branch changes. Code
     * outside initHistoryView holds no other reference to the spinner.
     */
    private var spinnerCashierFilterRef: Spinner? = null
    private var spinnerMethodFilterRef: Spinner? = null

    /**
     * Caches the branch list from the server. fetchStoresAndShowDialog skips the network once this
     * list holds more than one store.
     */
    var storesList: MutableList<Store> = mutableListOf()
    /**
     * The id 0 entry stands for "Semua Pegawai". A storeId of 0 means the user is not tied to a
     * branch, and such users stay listed under every branch filter.
     */
    data class UserFilter(val id: Int, val username: String, val storeId: Int = 0)

    /**
     * Local database offset of the newest page read by an append. A refresh reloads
     * currentPageOffset + PAGE_SIZE rows from offset 0.
     */
    var currentPageOffset = 0
    /**
     * Blocks overlapping page loads triggered by the scroll listener. It is cleared at the end of
     * loadHistory and in every server callback.
     */
    var isLoadingMore = false
    /**
     * Becomes true when a local query returns fewer than PAGE_SIZE rows. From then on, reaching
     * the bottom of the list asks the server instead of the database.
     */
    var isLastPage = false
    /**
     * Becomes true once the server returns an empty page. This stops further server requests until
     * a fresh load (neither append nor refresh) resets it.
     */
    var hasReachedServerEnd = false

    /**
     * Serves as both the local page size and the server page size.
     */
    val PAGE_SIZE = 250

    /**
     * allUsersList holds every known cashier: first from local transactions, then replaced by the
     * server list. usersList is the subset currently in the spinner, so its indices match the
     * spinner positions.
     */
    private var allUsersList: MutableList<UserFilter> = mutableListOf()
    private var usersList: MutableList<UserFilter> = mutableListOf()

    /**
     * Accumulates every page read from the database before status narrowing. Each load assigns a
     * new list instead of mutating the current one.
     */
    private var allFilteredTransactions: List<Transaction> = emptyList()

    /**
     * Supplies one page (Transaksi) or two pages (plus Kasbon), depending on enableKasbon.
     * Position 1 is always the Kasbon page.
     */
    inner class HistoryPagerAdapter(private val enableKasbon: Boolean) : RecyclerView.Adapter<HistoryPagerAdapter.PageViewHolder>() {

        // Wraps the three views of item_history_page: a pull-to-refresh wrapper, an empty-state
        // label and the list itself.
        inner class PageViewHolder(val view: View) : RecyclerView.ViewHolder(view) {
            val swipeRefresh: SwipeRefreshLayout = view.findViewById(R.id.swipeRefreshPage)
            val tvEmpty: TextView = view.findViewById(R.id.tvEmptyPage)
            val recyclerView: RecyclerView = view.findViewById(R.id.recyclerViewPage)
        }

        override fun getItemCount(): Int = if (enableKasbon) 2 else 1

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PageViewHolder {
            val view = layoutInflater.inflate(R.layout.item_history_page, parent, false)
            return PageViewHolder(view)
        }

        // Wires a page on first bind, attaches the shared adapter, and publishes the page's views
        // to the activity fields so that updateLists can fill them.
        override fun onBindViewHolder(holder: PageViewHolder, position: Int) {
            val isKasbonTab = (position == 1)

            // 1. Setup RecyclerView hanya sekali per halaman
            if (holder.recyclerView.layoutManager == null) {
                // A rebind that finds a layoutManager already set skips this whole block. That way
                // the refresh and scroll listeners are attached once per view, and a second scroll
                // listener cannot start duplicate page loads.
                holder.recyclerView.layoutManager = LinearLayoutManager(this@HistoryActivity)

                holder.swipeRefresh.setColorSchemeColors(
                    Color.parseColor("#0EA5E9"),
                    Color.parseColor("#38BDF8"),
                    Color.parseColor("#7DD3FC")
                )
                // isKasbonTab is captured per page. A refresh on the Kasbon page downloads up to
                // 1000 KASBON rows without date bounds, while the main page downloads one dated
                // page.
                holder.swipeRefresh.setOnRefreshListener {
                    performSyncThenReload(isKasbonTab)
                }

                // 2. OnScrollListener (Pagination) hanya dipasang di sini
                holder.recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
                    // Per-listener scroll memory. lastFirstVisibleItem detects downward progress,
                    // and scrollDy sums the pixels moved since the last triggered load.
                    private var lastFirstVisibleItem = 0
                    private var scrollDy = 0

                    override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                        super.onScrolled(recyclerView, dx, dy)
                        // dy is summed across callbacks and reset only when a load fires, so small
                        // flings add up. For example, three scrolls of 8 px give 24, which passes
                        // the 20 px threshold.
                        scrollDy += dy

                        val layoutManager = recyclerView.layoutManager as? LinearLayoutManager ?: return
                        val firstVisibleItem = layoutManager.findFirstVisibleItemPosition()
                        val visibleItemCount = layoutManager.childCount
                        val totalItemCount = layoutManager.itemCount

                        // Returns early while the first visible row has not moved down, for
                        // example when the first row goes from 40 to 38 while scrolling up. Loads
                        // therefore start only on downward movement. Row 0 is exempt, so a short
                        // list can still trigger.
                        if (firstVisibleItem <= lastFirstVisibleItem && firstVisibleItem != 0) {
                            lastFirstVisibleItem = firstVisibleItem
                            return
                        }
                        lastFirstVisibleItem = firstVisibleItem

                        // A load fires when the last visible index is within two rows of the end.
                        // With 250 items, first row 240 and 8 visible rows, 248 >= 248 fires.
                        // Local pages are tried while isLastPage is false; after that the server
                        // is asked until hasReachedServerEnd.
                        if (!isLoadingMore && !isLastPage && scrollDy > 20 && (visibleItemCount + firstVisibleItem) >= totalItemCount - 2) {
                            scrollDy = 0
                            loadMoreTransactions()
                        } else if (!isLoadingMore && isLastPage && !hasReachedServerEnd && scrollDy > 20 && (visibleItemCount + firstVisibleItem) >= totalItemCount - 2) {
                            scrollDy = 0
                            fetchMoreFromServer()
                        }
                    }
                })
            }

            // 3. Setup/Inisialisasi Adapter (jika belum ada)
            val adapter = if (isKasbonTab) {
                // Tapping a Kasbon row opens the detail screen with request code 100, the code
                // onActivityResult checks before reloading.
                if (kasbonAdapter == null) {
                    kasbonAdapter = TransactionAdapter(emptyList()) { tx ->
                        val intent = Intent(this@HistoryActivity, TransactionDetailActivity::class.java)
                        intent.putExtra("transaction", tx)
                        startActivityForResult(intent, 100)
                    }
                }
                kasbonAdapter!!
            } else {
                if (transactionAdapter == null) {
                    transactionAdapter = TransactionAdapter(emptyList()) { tx ->
                        lastTransaksiScrollState = holder.recyclerView.layoutManager?.onSaveInstanceState()
                        val intent = Intent(this@HistoryActivity, TransactionDetailActivity::class.java)
                        intent.putExtra("transaction", tx)
                        startActivityForResult(intent, 100)
                    }
                }
                transactionAdapter!!
            }

            // 4. Set Adapter hanya jika Adapter belum terpasang
            if (holder.recyclerView.adapter != adapter) {
                holder.recyclerView.adapter = adapter
            }

            // 5. Mapping UI elements
            if (isKasbonTab) {
                // Publishes this page's views to the activity fields. Until a page is bound, these
                // stay null and every use of them through ?. does nothing.
                tvEmptyKasbon = holder.tvEmpty
                rvKasbon = holder.recyclerView
                swipeRefreshKasbon = holder.swipeRefresh
            } else {
                tvEmptyTransaksi = holder.tvEmpty
                rvTransaksi = holder.recyclerView
                swipeRefreshTransaksi = holder.swipeRefresh
            }

            // Langsung panggil updateLists() untuk sinkronisasi data dan state scroll
            updateLists()
        }
    }

    /**
     * Views of the bound pages, set only in onBindViewHolder.
     */
    private var rvTransaksi: RecyclerView? = null
    private var rvKasbon: RecyclerView? = null
    private var swipeRefreshTransaksi: SwipeRefreshLayout? = null
    private var swipeRefreshKasbon: SwipeRefreshLayout? = null
    private var tvEmptyTransaksi: TextView? = null
    private var tvEmptyKasbon: TextView? = null

    /**
     * One-shot saved position of the main list. It is consumed and set back to null by
     * onActivityResult or updateLists, whichever restores it first.
     */
    private var lastTransaksiScrollState: Parcelable? = null

    private lateinit var chipDateAll: TextView
    private lateinit var chipDateSelect: TextView

    /**
     * Restores filters after recreation, inflates the layout, creates the database and prefs
     * handles, builds the drawer, and then hands the rest of the setup to initHistoryView.
     */
    @Suppress("DEPRECATION")
    @SuppressLint("MissingInflatedId")
    override fun onCreate(savedInstanceState: Bundle?) {
        ThemeHelper.INSTANCE.applyTheme(this)
        super.onCreate(savedInstanceState)

        // Each getter falls back to its default when a key is absent. The restored
        // selectedStoreFilterId is later replaced by the selected_store_id preference in
        // initHistoryView.
        if (savedInstanceState != null) {
            selectedFilter = savedInstanceState.getString("selectedFilter", "Semua")
            selectedDateFilter = savedInstanceState.getString("selectedDateFilter", "Hari Ini")
            customDateString = savedInstanceState.getString("customDateString", "")
            selectedStatus = savedInstanceState.getString("selectedStatus", "Semua")
            selectedCashierFilterId = savedInstanceState.getInt("selectedCashierFilterId", -1)
            selectedStoreFilterId = savedInstanceState.getInt("selectedStoreFilterId", -1)
            lastSearchQuery = savedInstanceState.getString("lastSearchQuery", "")
        }

        setContentView(R.layout.activity_history)
        // These two must exist before initHistoryView below, which reads prefs and runs the first
        // database query.
        dbHelper = DatabaseHelper(this)
        prefs = getSharedPreferences("qasir_prefs", Context.MODE_PRIVATE)
        role = prefs.getString("role", "operator") ?: "operator"

        val btnBackHistory = findViewById<ImageButton>(R.id.btnBackHistory)
        val btnNavMenuHistory = findViewById<ImageButton>(R.id.btnNavMenuHistory)

        btnBackHistory.setOnClickListener { finish() }
        val drawerLayout = findViewById<DrawerLayout>(R.id.drawerLayout)
        btnNavMenuHistory.setOnClickListener {
            drawerLayout.openDrawer(GravityCompat.START)
        }
        DrawerUtil.setupDrawer(this, drawerLayout)

        val rootView = findViewById<View>(android.R.id.content)
        initHistoryView(rootView)

        // A target_tab extra of 1 opens the Kasbon page directly, without the swipe animation.
        val targetTab = intent.getIntExtra("target_tab", 0)
        if (targetTab == 1) {
            viewPagerHistory.setCurrentItem(1, false)
        }
    }

    /**
     * Writes the same keys that onCreate reads back. The branch choice is also kept across
     * launches in prefs by selectStore.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putString("selectedFilter", selectedFilter)
        outState.putString("selectedDateFilter", selectedDateFilter)
        outState.putString("customDateString", customDateString)
        outState.putString("selectedStatus", selectedStatus)
        outState.putInt("selectedCashierFilterId", selectedCashierFilterId)
        outState.putInt("selectedStoreFilterId", selectedStoreFilterId)
        outState.putString("lastSearchQuery", lastSearchQuery)
    }

    /**
     * Only request code 100, from a row tap, is handled. RESULT_OK reloads the data. Any other
     * result just restores the scroll position saved at the tap.
     */
    @Suppress("DEPRECATION")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == 100) {
            if (resultCode == RESULT_OK) {
                // Refresh mode re-reads from offset 0 with a limit covering every loaded page, so
                // a change made in the detail screen shows up without losing depth. Returning
                // early leaves lastTransaksiScrollState for updateLists to restore after the new
                // data lands.
                loadHistory(isAppend = false, isRefresh = true)
                return
            }
            if (lastTransaksiScrollState != null) {
                rvTransaksi?.layoutManager?.onRestoreInstanceState(lastTransaksiScrollState)
                lastTransaksiScrollState = null
            }
        }
    }

    /**
     * When a touch goes down outside the focused EditText, that field loses focus and the keyboard
     * hides. The event is still passed to super, so the tapped view receives it normally.
     */
    override fun dispatchTouchEvent(event: MotionEvent?): Boolean {
        if (event?.action == MotionEvent.ACTION_DOWN) {
            val v = currentFocus
            if (v is EditText) {
                val outRect = Rect()
                v.getGlobalVisibleRect(outRect)
                if (!outRect.contains(event.rawX.toInt(), event.rawY.toInt())) {
                    v.clearFocus()
                    val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                    imm.hideSoftInputFromWindow(v.windowToken, 0)
                }
            }
        }
        return super.dispatchTouchEvent(event)
    }

    /**
     * Builds the pager and tabs, the search box, the filter panel, the chips and the owner-only
     * branch and cashier controls. Once all filter state is settled, it runs the first fresh load.
     */
    private fun initHistoryView(rootView: View) {
        tabLayoutHistory = rootView.findViewById(R.id.tabLayoutHistory)
        viewPagerHistory = rootView.findViewById(R.id.viewPagerHistory)
        etSearchHistory = rootView.findViewById(R.id.etSearchHistory)

        // Kasbon is enabled unless the enable_kasbon preference is explicitly false. When it is
        // disabled, the pager has a single page and the tab strip is hidden.
        val enableKasbon = prefs.getBoolean("enable_kasbon", true)
        val pagerAdapter = HistoryPagerAdapter(enableKasbon)
        viewPagerHistory.adapter = pagerAdapter
        // A limit of 2 keeps the neighbouring page alive, so both pages get bound and reach the
        // activity fields even before the user swipes.
        viewPagerHistory.offscreenPageLimit = 2

        if (!enableKasbon) {
            tabLayoutHistory.visibility = View.GONE
        } else {
            TabLayoutMediator(tabLayoutHistory, viewPagerHistory) { tab, position ->
                tab.text = if (position == 0) "Transaksi" else "Kasbon"
            }.attach()

            tabLayoutHistory.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
                override fun onTabSelected(tab: TabLayout.Tab?) {}
                override fun onTabUnselected(tab: TabLayout.Tab?) {}
                // Tapping the tab that is already selected scrolls that page's list back to the
                // top.
                override fun onTabReselected(tab: TabLayout.Tab?) {
                    if (tab?.position == 0) {
                        rvTransaksi?.smoothScrollToPosition(0)
                    } else if (tab?.position == 1) {
                        rvKasbon?.smoothScrollToPosition(0)
                    }
                }
            })
        }

        val btnClearSearch = rootView.findViewById<ImageButton?>(R.id.btnClearSearchHistory)

        // RESTORE STATE SEARCH BAR
        if (lastSearchQuery.isNotEmpty() && etSearchHistory.text.toString().isEmpty()) {
            // This runs before the TextWatcher below is added, so putting the saved query back
            // does not trigger an extra loadHistory.
            etSearchHistory.setText(lastSearchQuery)
            btnClearSearch?.visibility = View.VISIBLE
        } else {
            lastSearchQuery = etSearchHistory.text.toString()
            btnClearSearch?.visibility = if (lastSearchQuery.isNotEmpty()) View.VISIBLE else View.GONE
        }

        etSearchHistory.addTextChangedListener(object : android.text.TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            // Every edit starts a fresh load: the offset goes back to 0, both end flags are
            // cleared, and the keyword is read again from the box.
            override fun afterTextChanged(s: android.text.Editable?) {
                val query = s?.toString() ?: ""
                lastSearchQuery = query
                btnClearSearch?.visibility = if (query.isNotEmpty()) View.VISIBLE else View.GONE
                loadHistory(isAppend = false, isRefresh = false)
            }
        })

        // Clearing keeps the focus in the search box and reopens the keyboard, so the user can
        // type a new query at once.
        btnClearSearch?.setOnClickListener {
            etSearchHistory.setText("")
            lastSearchQuery = ""
            btnClearSearch.visibility = View.GONE
            etSearchHistory.requestFocus()
            val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager
            imm?.showSoftInput(etSearchHistory, InputMethodManager.SHOW_IMPLICIT)
            loadHistory(isAppend = false, isRefresh = false)
        }

        // Filters toggle
        btnToggleFilters = rootView.findViewById(R.id.btnToggleFilters)
        llFilterGroupContainer = rootView.findViewById(R.id.llFilterGroupContainer)
        tvFilterTitle = rootView.findViewById(R.id.tvFilterTitle)
        tvToggleArrow = rootView.findViewById(R.id.tvToggleArrow)

        // Only toggles visibility and the arrow glyph. The panel's filter state is untouched.
        btnToggleFilters.setOnClickListener {
            if (llFilterGroupContainer.visibility == View.VISIBLE) {
                llFilterGroupContainer.visibility = View.GONE
                tvToggleArrow.text = "▼"
            } else {
                llFilterGroupContainer.visibility = View.VISIBLE
                tvToggleArrow.text = "▲"
            }
        }

        // Enable Chip UI
        setupFilterChips(rootView)
        setupDateFilterChips(rootView)

        // Cashier filter spinner handle
        val llCashierFilterContainer = rootView.findViewById<View>(R.id.llCashierFilterContainer)
        val spinnerCashierFilter = rootView.findViewById<Spinner>(R.id.spinnerCashierFilter)
        spinnerCashierFilterRef = spinnerCashierFilter

        val tvHeaderHistoryBranch = findViewById<TextView>(R.id.tvHeaderHistoryBranch)
        val llHeaderHistoryBranch = findViewById<LinearLayout>(R.id.llHeaderHistoryBranch)

        // The owner's branch choice comes from prefs, so it persists across launches. A stored 0
        // means all branches.
        selectedStoreFilterId = prefs.getInt("selected_store_id", 0)
        val savedStoreName = prefs.getString("selected_store_name", "Semua Cabang Toko")

        // For owners, the cashier spinner is first filled from local transactions and then
        // replaced by the server list if fetchCashiersForFilter succeeds. Tapping the branch
        // header opens the branch picker.
        if (role == "owner") {
            llCashierFilterContainer.visibility = View.VISIBLE
            llCashierFilterContainer.setOnClickListener {
                spinnerCashierFilter.performClick()
            }
            initFilterSpinners(spinnerCashierFilter)
            fetchCashiersForFilter(spinnerCashierFilter)
            tvHeaderHistoryBranch.text = "$savedStoreName ▼"

            llHeaderHistoryBranch.setOnClickListener {
                fetchStoresAndShowDialog()
            }
        } else {
            // Non-owners see their own store name and get no header click action.
            tvHeaderHistoryBranch.text = prefs.getString("store_name", "Pusat")
        }

        loadHistory(isAppend = false, isRefresh = false)
    }

    /**
     * Runs in three modes. A fresh load (both false) resets paging and reads PAGE_SIZE rows from
     * offset 0. An append reads PAGE_SIZE rows at currentPageOffset and adds them. A refresh
     * re-reads everything loaded so far from offset 0.
     */
    fun loadHistory(isAppend: Boolean = false, isRefresh: Boolean = false) {
        // Owners query the chosen branch, where 0 means all branches. Everyone else is held to
        // their own store_id.
        val storeId = if (role == "owner") selectedStoreFilterId else prefs.getInt("store_id", 0)
        val keyword = etSearchHistory.text.toString().trim()

        // Only a fresh load clears the paging state and the accumulated rows. Appends and
        // refreshes build on what is already loaded.
        if (!isAppend && !isRefresh) {
            currentPageOffset = 0
            isLastPage = false
            hasReachedServerEnd = false
            allFilteredTransactions = emptyList()
        }
        updateFilterTitleText()

        // Refresh memuat ulang semua halaman yang sudah tampil dari awal
        val requestLimit = if (isRefresh) currentPageOffset + PAGE_SIZE else PAGE_SIZE
        // For example, after two appends currentPageOffset is 500, so a refresh asks for 750 rows
        // from offset 0 and gets back every page already shown.
        val effectiveOffset = if (isRefresh) 0 else currentPageOffset

        val newTxs = dbHelper.getFilteredTransactions(
            limit = requestLimit,
            offset = effectiveOffset,
            storeId = storeId,
            cashierUserId = selectedCashierFilterId,
            searchQuery = keyword,
            filterStatus = selectedStatus,
            filterType = selectedFilter,
            filterDateType = selectedDateFilter,
            filterDateValue = customDateString,
            kasbonStatus = null
        )

        // A short page marks the local end. If an append returns 120 of 250 rows, the next
        // bottom-of-list scroll goes to the server. Refreshes never set this flag.
        if (newTxs.size < PAGE_SIZE && !isRefresh) {
            isLastPage = true
        }

        if (!isRefresh) {
            // The copy-then-add creates a new list, so the old reference is never changed in place
            // while an adapter may still be showing it.
            allFilteredTransactions = ArrayList(allFilteredTransactions).apply { addAll(newTxs) }
        } else {
            allFilteredTransactions = newTxs
        }

        updateLists()

        // This is where the isLoadingMore flag set by loadMoreTransactions is released. Any
        // pull-to-refresh spinner is stopped here as well.
        isLoadingMore = false
        swipeRefreshTransaksi?.isRefreshing = false
        swipeRefreshKasbon?.isRefreshing = false
    }

    /**
     * Advances the local offset by one page before reading, so a first append moves from 0 to 250.
     * Once the local data is exhausted, it hands over to the server fetch instead.
     */
    internal fun loadMoreTransactions() {
        if (!isLastPage && !isLoadingMore) {
            isLoadingMore = true
            currentPageOffset += PAGE_SIZE
            loadHistory(isAppend = true, isRefresh = false)
        } else if (isLastPage && !isLoadingMore && !hasReachedServerEnd) {
            fetchMoreFromServer()
        }
    }

    /**
     * Asks the server for the next page of rows the device does not yet hold, limited to the
     * current date bounds. Method, cashier and search filters are not sent; they are applied
     * afterwards, when loadHistory re-reads the database.
     */
    private fun fetchMoreFromServer() {
        val url = prefs.getString("server_url", "") ?: ""
        val token = prefs.getString("sync_token", "") ?: ""
        val storeIdForServer = if (role == "owner") selectedStoreFilterId else prefs.getInt("store_id", 0)

        // Without a server URL or token this returns before setting isLoadingMore, so a later
        // scroll can try again once the app is configured.
        if (url.isEmpty()) return
        if (token.isEmpty()) return

        isLoadingMore = true
        // The server offset is the number of transactions already stored locally for this store.
        // With 600 local rows, the request starts at 600.
        val currentOffset = dbHelper.getTotalTransactionsCount(storeIdForServer)
        val bounds = getDateFilterBounds()

        NetworkClient.fetchTransactionsFromServer(
            serverUrl = url,
            token = token,
            storeId = storeIdForServer,
            limit = PAGE_SIZE,
            offset = currentOffset,
            startDate = bounds.first,
            endDate = bounds.second,
            callback = object : ApiCallback<List<Transaction>> {
                override fun onSuccess(data: List<Transaction>) {
                    // An empty page means the server has nothing more. Further server requests
                    // stop until a fresh load clears hasReachedServerEnd.
                    if (data.isEmpty()) {
                        hasReachedServerEnd = true
                        isLoadingMore = false
                        updateLists()
                        return
                    }
                    // After storing the rows, the local append resumes from the number of rows
                    // already shown: with 480 loaded, the next query starts at offset 480.
                    // isLastPage stays true, so the next bottom-of-list scroll asks the server
                    // again.
                    dbHelper.upsertTransactions(data)
                    isLoadingMore = false
                    currentPageOffset = allFilteredTransactions.size
                    loadHistory(isAppend = true, isRefresh = false)
                    updateLists()
                }

                // Only the flag is released, so the next qualifying scroll retries the same
                // request.
                override fun onError(message: String) {
                    isLoadingMore = false
                    updateLists()
                }
            }
        )
    }

    /**
     * Pull-to-refresh and filter changes go through here. Unsynced local transactions are uploaded
     * first, then a download and a refresh reload follow. Without a server URL or token, it only
     * runs a fresh local load and shows a toast.
     */
    private fun performSyncThenReload(isKasbon: Boolean = false) {
        val url = prefs.getString("server_url", "") ?: ""
        val token = prefs.getString("sync_token", "") ?: ""
        val storeIdForServer = if (role == "owner") selectedStoreFilterId else prefs.getInt("store_id", 0)

        if (url.isEmpty() || token.isEmpty()) {
            Toast.makeText(this, "Server belum dikonfigurasi. Menampilkan data lokal.", Toast.LENGTH_SHORT).show()
            loadHistory(isAppend = false, isRefresh = false)
            return
        }

        // The download runs whether the upload succeeds or fails, so a refresh always ends in a
        // reload that stops the spinner.
        val pending = dbHelper.getUnsyncedTransactions()
        if (pending.isNotEmpty()) {
            NetworkClient.uploadTransactionsToServer(
                serverUrl = url,
                token = token,
                transactions = pending,
                callback = object : ApiCallback<List<String>> {
                    override fun onSuccess(data: List<String>) {
                        // The server took the whole batch, so every sent invoice is marked as synced.
                        dbHelper.markTransactionsAlreadySynced(data)
                        downloadTransactionsForRefresh(url, token, storeIdForServer, isKasbon)
                    }
                    override fun onError(message: String) {
                        downloadTransactionsForRefresh(url, token, storeIdForServer, isKasbon)
                    }
                }
            )
        } else {
            downloadTransactionsForRefresh(url, token, storeIdForServer, isKasbon)
        }
    }

    /**
     * For the Kasbon page, it downloads up to 1000 KASBON-method rows with no date bounds. For the
     * main page, it downloads one PAGE_SIZE page within the current date bounds. Both start at
     * server offset 0, and every outcome ends in a refresh reload on the UI thread.
     */
    fun downloadTransactionsForRefresh(serverUrl: String, token: String, storeId: Int, isKasbon: Boolean = false) {
        val bounds = getDateFilterBounds()
        val loadLimit = if (isKasbon) 1000 else PAGE_SIZE
        val loadOffset = 0

        val sFilter = if (isKasbon) null else bounds.first
        val eFilter = if (isKasbon) null else bounds.second
        val methodFilter = if (isKasbon) "KASBON" else null

        NetworkClient.fetchTransactionsFromServer(
            serverUrl = serverUrl,
            token = token,
            storeId = storeId,
            limit = loadLimit,
            offset = loadOffset,
            startDate = sFilter,
            endDate = eFilter,
            paymentMethod = methodFilter,
            callback = object : ApiCallback<List<Transaction>> {
                override fun onSuccess(data: List<Transaction>) {
                    // Rows are stored only when the page is non-empty, but both branches reload,
                    // so the list and its spinner settle either way.
                    if (data.isNotEmpty()) {
                        dbHelper.upsertTransactions(data)
                        runOnUiThread {
                            loadHistory(isAppend = false, isRefresh = true)
                        }
                    } else {
                        runOnUiThread {
                            loadHistory(isAppend = false, isRefresh = true)
                        }
                    }
                }

                override fun onError(message: String) {
                    runOnUiThread {
                        loadHistory(isAppend = false, isRefresh = true)
                    }
                }
            }
        )
    }

    /**
     * Opens the branch picker straight from the cache when it holds more than one store; otherwise
     * it fetches the list. While loading, the header shows a placeholder, and both callbacks put
     * the old text back.
     */
    private fun fetchStoresAndShowDialog() {
        if (storesList.size > 1) {
            showStoreSelectionDialog()
            return
        }

        // The in-flight check comes after the cache check, so a cached list still opens even while
        // a request is running.
        if (isFetchingStores) return
        val url = prefs.getString("server_url", "") ?: ""
        val token = prefs.getString("sync_token", "") ?: ""

        if (url.isEmpty() || token.isEmpty()) {
            Toast.makeText(this, "Konfigurasi server tidak lengkap!", Toast.LENGTH_SHORT).show()
            return
        }

        isFetchingStores = true
        val tvStore = findViewById<TextView>(R.id.tvHeaderHistoryBranch)
        val oldText = tvStore.text
        tvStore.text = "Memuat..."

        NetworkClient.fetchStoresFromServer(
            url,
            token,
            object : ApiCallback<List<Store>> {
                override fun onSuccess(data: List<Store>) {
                    isFetchingStores = false
                    tvStore.text = oldText

                    storesList.clear()
                    storesList.addAll(data)

                    // A single-branch result only shows a toast. Because the cache check needs
                    // more than one store, later taps fetch the list again.
                    if (storesList.size > 1) {
                        showStoreSelectionDialog()
                    } else {
                        Toast.makeText(this@HistoryActivity, "Hanya 1 cabang ditemukan.", Toast.LENGTH_SHORT).show()
                    }
                }

                override fun onError(message: String) {
                    isFetchingStores = false
                    tvStore.text = oldText
                    Toast.makeText(this@HistoryActivity, "Gagal mengunduh cabang: $message", Toast.LENGTH_SHORT).show()
                }
            },
            this,
            true
        )
    }

    /**
     * Builds a title-less dialog in code with one tappable row per entry of storesList, in list
     * order. The dialog is 85% of the screen width; on a 1080 px wide screen that is 918 px.
     */
    fun showStoreSelectionDialog() {
        val dialog = Dialog(this)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)

        val layout = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(60, 60, 60, 60)
            val bg = GradientDrawable().apply {
                setColor(Color.WHITE)
                cornerRadius = 32f
            }
            background = bg
            gravity = Gravity.CENTER
        }

        val title = TextView(this).apply {
            text = "Pilih Cabang"
            textSize = 22f
            setTypeface(null, Typeface.BOLD)
            setTextColor(Color.parseColor("#1F2833"))
            setPadding(0, 0, 0, 32)
        }
        layout.addView(title)

        storesList.forEach { store ->
            val btn = TextView(this).apply {
                text = store.storeName
                textSize = 16f
                setTypeface(null, Typeface.BOLD)
                setTextColor(Color.parseColor("#45A29E"))
                setPadding(32, 32, 32, 32)
                gravity = Gravity.CENTER
                val bgBtn = GradientDrawable().apply {
                    setColor(Color.parseColor("#EBF5F5"))
                    cornerRadius = 24f
                }
                background = bgBtn
                val params = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
                )
                params.setMargins(0, 0, 0, 24)
                layoutParams = params
                setOnClickListener {
                    // The choice is applied before the dialog closes, so the header and lists
                    // update behind it.
                    selectStore(store)
                    dialog.dismiss()
                }
            }
            layout.addView(btn)
        }

        dialog.setContentView(layout)
        dialog.window?.apply {
            setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        }
        val widthPixels = (resources.displayMetrics.widthPixels * 0.85).toInt()
        dialog.window?.setLayout(widthPixels, ViewGroup.LayoutParams.WRAP_CONTENT)
        dialog.show()
    }

    /**
     * Saves the branch to prefs so it survives relaunch, then updates the header. It rebuilds the
     * cashier spinner for the new branch, which resets the cashier to "Semua Pegawai" if the
     * current one is not listed there, and starts a fresh load.
     */
    private fun selectStore(store: Store) {
        val storeId = store.id
        val storeName = store.storeName
        selectedStoreFilterId = storeId

        val editor = prefs.edit()
        editor.putInt("selected_store_id", storeId)
        editor.putString("selected_store_name", storeName)
        editor.apply()

        findViewById<TextView>(R.id.tvHeaderHistoryBranch).text = "$storeName ▼"
        Toast.makeText(this, "Filter cabang: $storeName", Toast.LENGTH_SHORT).show()

        updateCashierFilterSpinner(spinnerCashierFilterRef)
        loadHistory(isAppend = false, isRefresh = false)
    }

    /**
     * Resets every chip to the unselected look first, so exactly one chip ends up highlighted.
     */
    private fun updateDateChipsSelection(chips: List<TextView>, activeChip: TextView) {
        chips.forEach {
            it.setBackgroundResource(R.drawable.chip_unselected)
            it.setTextColor(Color.parseColor("#1F2833"))
        }
        activeChip.setBackgroundResource(R.drawable.chip_selected)
        activeChip.setTextColor(Color.WHITE)
    }

    /**
     * The panel title shows the method and the time range. For example, method QRIS with no date
     * filter gives "Filter: QRIS | Semua Waktu". For "Pilih", the raw yyyy-MM-dd string is shown.
     */
    private fun updateFilterTitleText() {
        val methodLabel = if (selectedFilter == "Semua") "Semua" else selectedFilter
        val timeLabel = when (selectedDateFilter) {
            "Semua" -> "Semua Waktu"
            "Pilih" -> customDateString
            else -> selectedDateFilter
        }
        val finalText = "Filter: $methodLabel | $timeLabel"
        tvFilterTitle.text = finalText
    }

    /**
     * Narrows the loaded rows by status for the main page and runs a separate pending-Kasbon query
     * for the Kasbon page. It keeps the main list's scroll position across the data swap and
     * toggles both empty-state labels.
     */
    private fun updateLists() {
        // The cancel view is on when the status is "Batal" or the method filter is "Dibatalkan" or
        // "Batal". All comparisons ignore case.
        val isCancelTabActive = selectedStatus.equals("Batal", ignoreCase = true) ||
            selectedFilter.equals("Dibatalkan", ignoreCase = true) ||
            selectedFilter.equals("Batal", ignoreCase = true)

        val filteredTrans = mutableListOf<Transaction>()
        for (tx in allFilteredTransactions) {
            val status = tx.status

            // In the cancel view, only cancelled or batal rows that are not Kasbon are shown.
            // Under "Berhasil", unpaid Kasbon rows (isKasbonPaid != 1) and cancelled rows are
            // dropped. Otherwise only unpaid Kasbon rows are dropped, so an unpaid Kasbon row
            // moves to the main list once isKasbonPaid becomes 1.
            val matchesStatus = if (isCancelTabActive) {
                if ((status.equals("cancelled", ignoreCase = true) || status.equals("batal", ignoreCase = true)) &&
                    !tx.paymentMethod.equals("Kasbon", ignoreCase = true)) {
                    true
                } else false
            } else {
                if (selectedStatus.equals("Berhasil", ignoreCase = true)) {
                    val isExcluded = (tx.paymentMethod.equals("Kasbon", ignoreCase = true) && tx.isKasbonPaid != 1) ||
                        (status.equals("cancelled", ignoreCase = true) || status.equals("batal", ignoreCase = true))
                    !isExcluded
                } else {
                    !(tx.paymentMethod.equals("Kasbon", ignoreCase = true) && tx.isKasbonPaid != 1)
                }
            }

            if (matchesStatus) {
                filteredTrans.add(tx)
            }
        }

        val storeIdForServer = if (role == "owner") selectedStoreFilterId else prefs.getInt("store_id", 0)
        val cashierId = selectedCashierFilterId
        // Pending Kasbon rows for the same branch, cashier and search text, across all dates, up
        // to 10000. Cancelled rows are removed after the query.
        val allKasbon = dbHelper.getFilteredTransactions(
            limit = 10000, offset = 0,
            storeId = storeIdForServer, cashierUserId = cashierId, searchQuery = etSearchHistory.text.toString().trim(),
            filterStatus = selectedStatus, filterType = "KASBON", filterDateType = "Semua", filterDateValue = "", kasbonStatus = "Pending"
        ).filter { !it.status.equals("cancelled", ignoreCase = true) && !it.status.equals("batal", ignoreCase = true) }

        // A position saved at a row tap takes priority over the current one. It is applied after
        // updateData so the new rows do not throw the list back to the top, and then it is
        // cleared.
        var scrollState = lastTransaksiScrollState
        if (scrollState == null) {
            scrollState = rvTransaksi?.layoutManager?.onSaveInstanceState()
        }

        transactionAdapter?.updateData(filteredTrans)

        if (scrollState != null) {
            rvTransaksi?.layoutManager?.onRestoreInstanceState(scrollState)
            lastTransaksiScrollState = null
        }

        if (filteredTrans.isEmpty()) {
            tvEmptyTransaksi?.visibility = View.VISIBLE
            rvTransaksi?.visibility = View.GONE
            // The wording depends on the method and date filter. For example, CASH with "Pilih"
            // gives "Tidak ada transaksi dengan metode pembayaran CASH pada tanggal tersebut."
            tvEmptyTransaksi?.text = if (selectedFilter == "Semua") "Belum ada transaksi tersimpan${when(selectedDateFilter) { "Minggu" -> " dalam minggu lalu."; "Bulan" -> " dalam bulan lalu."; "Pilih" -> " pada tanggal tersebut."; else -> "." }}" else "Tidak ada transaksi dengan metode pembayaran $selectedFilter${when(selectedDateFilter) { "Minggu" -> " dalam minggu lalu."; "Bulan" -> " dalam bulan lalu."; "Pilih" -> " pada tanggal tersebut."; else -> "." }}"
        } else {
            tvEmptyTransaksi?.visibility = View.GONE
            rvTransaksi?.visibility = View.VISIBLE
        }

        kasbonAdapter?.updateData(allKasbon)
        if (allKasbon.isEmpty()) {
            tvEmptyKasbon?.visibility = View.VISIBLE
            rvKasbon?.visibility = View.GONE
            tvEmptyKasbon?.text = "Belum ada transaksi Kasbon tersimpan."
        } else {
            tvEmptyKasbon?.visibility = View.GONE
            rvKasbon?.visibility = View.VISIBLE
        }
    }

    /**
     * Opens on today's date and returns two strings for the picked day. The stored form is
     * yyyy-MM-dd, formatted with Locale.US so the digits are ASCII. The display form is an
     * Indonesian "d MMM yyyy".
     */
    private fun showDatePicker(onDateSelected: (String, String) -> Unit) {
        val c = Calendar.getInstance()
        val year = c.get(Calendar.YEAR)
        val month = c.get(Calendar.MONTH)
        val day = c.get(Calendar.DAY_OF_MONTH)

        val datePickerDialog = DatePickerDialog(this, { _, year, monthOfYear, dayOfMonth ->
            val selectedCal = Calendar.getInstance()
            selectedCal.set(year, monthOfYear, dayOfMonth)

            val formatStr = SimpleDateFormat("yyyy-MM-dd", Locale.US)
            val dbStr = formatStr.format(selectedCal.time)

            val displayFormat = SimpleDateFormat("d MMM yyyy", Locale("id", "ID"))
            val displayStr = displayFormat.format(selectedCal.time)

            onDateSelected(dbStr, displayStr)
        }, year, month, day)

        datePickerDialog.show()
    }

    /**
     * Links the "Semua" and "Pilih" chips to selectedDateFilter. For owners it also shows the PDF
     * range chip; other roles have it hidden.
     */
    private fun setupDateFilterChips(rootView: View) {
        chipDateAll = rootView.findViewById(R.id.chipDateAll)
        chipDateSelect = rootView.findViewById(R.id.chipDateSelect)

        val chipDateRangePdf = rootView.findViewById<TextView?>(R.id.chipDateRangePdf)
        if (role != "owner") {
            chipDateRangePdf?.visibility = View.GONE
        } else {
            chipDateRangePdf?.visibility = View.VISIBLE
            chipDateRangePdf?.setOnClickListener {
                showDateRangePdfDialog()
            }
        }

        val dateChips = listOf(chipDateAll, chipDateSelect)
        val dateFilterValues = listOf("Semua", "Pilih")

        for (i in dateChips.indices) {
            dateChips[i].setOnClickListener {
                val selectedValue = dateFilterValues[i]
                if (selectedValue == "Pilih") {
                    // State changes only after a date is actually picked. Dismissing the picker
                    // leaves the previous filter and chip highlight untouched.
                    showDatePicker { dbDate, displayDate ->
                        selectedDateFilter = "Pilih"
                        customDateString = dbDate

                        updateDateChipsSelection(dateChips, chipDateSelect)
                        chipDateSelect.text = displayDate
                        performSyncThenReload(isKasbon = false)
                    }
                } else {
                    // Going back to "Semua" clears the custom date and resets the Pilih chip's
                    // label before syncing again.
                    selectedDateFilter = selectedValue
                    customDateString = ""
                    chipDateSelect.text = "Pilih Tanggal 📅"

                    updateDateChipsSelection(dateChips, dateChips[i])
                    performSyncThenReload(isKasbon = false)
                }
            }
        }
    }

    /**
     * The range defaults to the first of the current month through today. Each button reopens a
     * picker at its current value, and the optional email is checked and remembered before the
     * export starts. Non-owners only get a toast.
     */
    private fun showDateRangePdfDialog() {
        if (role != "owner") {
            Toast.makeText(this, "Fitur Export Laporan PDF khusus untuk Owner", Toast.LENGTH_SHORT).show()
            return
        }
        val cal = Calendar.getInstance()
        val dbDateFormat = SimpleDateFormat("yyyy-MM-dd", Locale.US)
        val displayDateFormat = SimpleDateFormat("d MMMM yyyy", Locale("id", "ID"))

        // The digits 01 in this pattern are not pattern letters, so the formatter copies them
        // literally, which yields the first day of the current month.
        var startDb = SimpleDateFormat("yyyy-MM-01", Locale.US).format(cal.time)
        var endDb = dbDateFormat.format(cal.time)

        val pad = 32

        val layout = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(pad * 2, pad + 16, pad * 2, pad)
        }

        layout.addView(TextView(this).apply {
            text = "📄"; textSize = 40f; gravity = Gravity.CENTER
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT).apply { bottomMargin = 8 }
        })

        layout.addView(TextView(this).apply {
            text = "Unduh Laporan PDF"
            textSize = 18f; setTypeface(null, Typeface.BOLD); gravity = Gravity.CENTER
            setTextColor(Color.parseColor("#0EA5E9"))
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT).apply { bottomMargin = 4 }
        })

        layout.addView(TextView(this).apply {
            text = "Pilih rentang tanggal transaksi yang ingin diunduh"
            textSize = 12f; gravity = Gravity.CENTER; setTextColor(Color.parseColor("#666666"))
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT).apply { bottomMargin = 20 }
        })

        // --- Start Date Row ---
        layout.addView(TextView(this).apply {
            text = "Dari Tanggal:"; textSize = 12f; setTypeface(null, Typeface.BOLD); setTextColor(Color.parseColor("#444444"))
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT).apply { bottomMargin = 4 }
        })

        val btnStartDate = MaterialButton(
            this,
            null
        ).apply {
            // If a stored date fails to parse, the button shows the raw string instead.
            text = "📅 ${try { displayDateFormat.format(dbDateFormat.parse(startDb)!!) } catch (e: Exception) { startDb }}"
            textSize = 14f; setTypeface(null, Typeface.BOLD); setTextColor(Color.parseColor("#0EA5E9"))
            backgroundTintList = ColorStateList.valueOf(Color.parseColor("#F0F9FF"))
            strokeColor = ColorStateList.valueOf(Color.parseColor("#0EA5E9"))
            strokeWidth = 3; cornerRadius = 16
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT).apply { bottomMargin = 14 }
        }
        btnStartDate.setOnClickListener {
            val c = Calendar.getInstance()
            // If parsing fails, the picker simply opens on today.
            try { c.time = dbDateFormat.parse(startDb)!! } catch (e: Exception) {}
            DatePickerDialog(this, { _, y, m, d ->
                val selc = Calendar.getInstance(); selc.set(y, m, d)
                startDb = dbDateFormat.format(selc.time)
                btnStartDate.text = "📅 ${displayDateFormat.format(selc.time)}"
            }, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH)).show()
        }
        layout.addView(btnStartDate)

        // --- End Date Row ---
        layout.addView(TextView(this).apply {
            text = "Sampai Tanggal:"; textSize = 12f; setTypeface(null, Typeface.BOLD); setTextColor(Color.parseColor("#444444"))
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT).apply { bottomMargin = 4 }
        })

        val btnEndDate = MaterialButton(
            this,
            null
        ).apply {
            text = "📅 ${try { displayDateFormat.format(dbDateFormat.parse(endDb)!!) } catch (e: Exception) { endDb }}"
            textSize = 14f; setTypeface(null, Typeface.BOLD); setTextColor(Color.parseColor("#0EA5E9"))
            backgroundTintList = ColorStateList.valueOf(Color.parseColor("#F0F9FF"))
            strokeColor = ColorStateList.valueOf(Color.parseColor("#0EA5E9"))
            strokeWidth = 3; cornerRadius = 16
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT).apply { bottomMargin = 14 }
        }
        btnEndDate.setOnClickListener {
            val c = Calendar.getInstance()
            try { c.time = dbDateFormat.parse(endDb)!! } catch (e: Exception) {}
            DatePickerDialog(this, { _, y, m, d ->
                val selc = Calendar.getInstance(); selc.set(y, m, d)
                endDb = dbDateFormat.format(selc.time)
                btnEndDate.text = "📅 ${displayDateFormat.format(selc.time)}"
            }, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH)).show()
        }
        layout.addView(btnEndDate)

        // --- Email Input ---
        layout.addView(TextView(this).apply {
            text = "Gmail Salinan (opsional):"; textSize = 12f; setTypeface(null, Typeface.BOLD); setTextColor(Color.parseColor("#444444"))
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT).apply { bottomMargin = 4 }
        })

        val etEmail = EditText(this).apply {
            hint = "contoh: nama@gmail.com"
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS
            textSize = 14f; setPadding(40, 28, 40, 28)
            background = try { resources.getDrawable(R.drawable.bg_edit_text_oval, null) } catch (e: Exception) { background }
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT).apply { bottomMargin = 8 }
        }

        val savedEmail = prefs.getString("owner_email", "") ?: ""
        if (savedEmail.isNotEmpty()) etEmail.setText(savedEmail)
        layout.addView(etEmail)

        val builder = AlertDialog.Builder(this)
        builder.setView(layout)
        builder.setPositiveButton("📥 Unduh Laporan") { _, _ ->
            val email = etEmail.text.toString().trim()
            // An empty email is accepted and only skips the email copy. A non-empty one must pass
            // ValidationUtils before the export runs, and it is then saved as the default for next
            // time.
            if (email.isNotEmpty() && !ValidationUtils.INSTANCE.isValidEmail(email)) {
                Toast.makeText(this, "Format email tidak valid (contoh: nama@email.com)", Toast.LENGTH_LONG).show()
                return@setPositiveButton
            }
            if (email.isNotEmpty()) {
                prefs.edit().putString("owner_email", email).apply()
            }
            exportPdfDateRange(startDb, endDb, email)
        }
        builder.setNegativeButton("Batal", null)
        builder.show()
    }

    /**
     * Builds the offline cashier list from distinct (cashier_user_id, store_id) pairs in local
     * transactions, so a cashier who sold in two branches appears once per branch. The owner's own
     * id gets the stored username; every other id is labelled "Pegawai #id".
     */
    private fun initFilterSpinners(spinnerCashierFilter: Spinner) {
        val allCashiers = mutableListOf<UserFilter>()
        allCashiers.add(UserFilter(0, "Semua Pegawai", 0))

        val ownerId = prefs.getInt("user_id", 0)
        val ownerName = prefs.getString("username", "") ?: ""

        try {
            val db = dbHelper.readableDatabase
            val cursor = db.rawQuery("SELECT DISTINCT cashier_user_id, store_id FROM transactions WHERE cashier_user_id > 0", null)
            while (cursor.moveToNext()) {
                val id = cursor.getInt(0)
                val storeId = cursor.getInt(1)
                val username = if (id == ownerId && ownerName.isNotEmpty()) ownerName else "Pegawai #$id"
                allCashiers.add(UserFilter(id, username, storeId))
            }
            // If the query throws, the exception is only printed, and the list keeps whatever rows
            // were read before it.
            cursor.close()
        } catch (e: Exception) {
            e.printStackTrace()
        }

        allUsersList = allCashiers
        updateCashierFilterSpinner(spinnerCashierFilter)
    }

    /**
     * Limits the spinner to the current branch, rebuilds its adapter, and restores the chosen
     * cashier or falls back to entry 0. With branch 3 selected, entries with id 0, storeId 3 or
     * storeId 0 remain.
     */
    private fun updateCashierFilterSpinner(spinnerCashierFilter: Spinner?) {
        spinnerCashierFilter ?: return

        val filteredByStore = if (selectedStoreFilterId == 0) {
            allUsersList.toList()
        } else {
            allUsersList.filter { it.id == 0 || it.storeId == selectedStoreFilterId || it.storeId == 0 }
        }

        usersList = filteredByStore.toMutableList()

        val adapter = ArrayAdapter(this, R.layout.spinner_item, usersList.map { it.username })
        adapter.setDropDownViewResource(R.layout.spinner_dropdown_item)
        spinnerCashierFilter.adapter = adapter

        // Because selectedCashierFilterId already matches the restored row, the listener's
        // equality check below blocks a redundant reload when the spinner reports that selection.
        val intIndex = usersList.indexOfFirst { it.id == selectedCashierFilterId }
        if (intIndex >= 0) {
            spinnerCashierFilter.setSelection(intIndex)
        } else {
            selectedCashierFilterId = 0
            spinnerCashierFilter.setSelection(0)
        }

        spinnerCashierFilter.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                if (position in usersList.indices) {
                    // Only a real change of cashier id starts a fresh load, so duplicate selection
                    // callbacks are ignored.
                    val newId = usersList[position].id
                    if (selectedCashierFilterId != newId) {
                        selectedCashierFilterId = newId
                        loadHistory(isAppend = false, isRefresh = false)
                    }
                }
            }
            override fun onNothingSelected(parent: AdapterView<*>?) {}
        }
    }

    /**
     * Fetches the server's user list on a background thread and swaps it into the spinner on the
     * UI thread. Any failure or non-success status leaves the locally built list in place.
     */
    private fun fetchCashiersForFilter(spinner: Spinner) {
        val serverUrl = prefs.getString("server_url", "") ?: ""
        val token = prefs.getString("sync_token", "") ?: ""
        val merchantId = prefs.getInt("owner_id", 1)

        if (serverUrl.isEmpty()) return

        Thread {
            try {
                val baseUrl = NetworkClient.resolveUrl(serverUrl, "api.php")
                val url = URL("$baseUrl?action=get_users&token=$token&owner_id=$merchantId")
                val conn = url.openConnection() as HttpURLConnection
                conn.requestMethod = "GET"
                conn.connectTimeout = 5000
                conn.readTimeout = 5000
                conn.setRequestProperty("Accept", "application/json")
                conn.setRequestProperty("X-Sync-Token", token)

                if (conn.responseCode == 200) {
                    // The whole body is read and its lines are joined without separators before
                    // being parsed as JSON.
                    val response = conn.inputStream.bufferedReader().use { it.readLines().joinToString("") }
                    val json = JSONObject(response)
                    if (json.optString("status") == "success") {
                        val data = json.getJSONArray("data")
                        val list = mutableListOf<UserFilter>()
                        list.add(UserFilter(0, "Semua Pegawai", 0))

                        for (i in 0 until data.length()) {
                            val obj = data.getJSONObject(i)
                            // The display name falls back from username to name to "Pegawai #id".
                            var name = obj.optString("username", "")
                            if (name.isEmpty()) name = obj.optString("name", "")
                            if (name.isEmpty()) name = "Pegawai #${obj.optInt("id")}"
                            val userStoreId = obj.optInt("store_id", 0)
                            list.add(UserFilter(obj.optInt("id"), name, userStoreId))
                        }

                        runOnUiThread {
                            allUsersList = list
                            updateCashierFilterSpinner(spinner)
                        }
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }.start()
    }

    /**
     * Fills the payment-method spinner and maps each choice to a (selectedFilter, selectedStatus)
     * pair. Owners get one extra "Diskon/Nego" entry at the end.
     */
    @SuppressLint("RestrictedApi")
    private fun setupFilterChips(rootView: View) {
        val llMethodFilterContainer = rootView.findViewById<View?>(R.id.cardMethodFilter)
        val spinnerMethodFilter = rootView.findViewById<Spinner>(R.id.spinnerMethodFilter)
        spinnerMethodFilterRef = spinnerMethodFilter

        llMethodFilterContainer?.setOnClickListener {
            spinnerMethodFilter.performClick()
        }

        val methodNames = arrayListOf("Semua", "CASH", "QRIS", "TF", "KASBON", "Dibatalkan")
        val methodValues = arrayListOf("Semua", "CASH", "QRIS", "TF", "KASBON", "Dibatalkan")

        if (role == "owner") {
            methodNames.add("Diskon/Nego"); methodValues.add("Diskon/Nego")
        }

        val adapter = ArrayAdapter(this, R.layout.spinner_item, methodNames)
        adapter.setDropDownViewResource(R.layout.spinner_dropdown_item)
        spinnerMethodFilter.adapter = adapter

        // Restores the saved method. An unknown value falls back to "Semua" at index 0.
        val selectedIndex = methodValues.indexOf(selectedFilter)
        spinnerMethodFilter.setSelection(if (selectedIndex < 0) 0 else selectedIndex, false)

        spinnerMethodFilter.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                val clickedValue = methodValues[position]
                var newFilter: String
                var newStatus: String

                // "Dibatalkan" switches to the cancel view. Choosing the current method again,
                // other than "Semua" or "KASBON", returns to "Semua". "Semua" pairs with status
                // "Semua", and any other method pairs with "Berhasil"; for example, QRIS gives
                // (QRIS, Berhasil).
                if (clickedValue == "Dibatalkan") {
                    newFilter = "Dibatalkan"
                    newStatus = "Batal"
                } else {
                    if (selectedFilter == clickedValue && clickedValue != "Semua" && clickedValue != "KASBON") {
                        newFilter = "Semua"
                    } else {
                        newFilter = clickedValue
                    }
                    newStatus = if (newFilter == "Semua") "Semua" else "Berhasil"
                }

                // Nothing happens when the pair is unchanged. Otherwise the already-loaded rows
                // are narrowed at once, and then a sync and reload brings in matching data.
                if (selectedFilter != newFilter || selectedStatus != newStatus) {
                    selectedFilter = newFilter
                    selectedStatus = newStatus
                    updateLists()
                    performSyncThenReload(isKasbon = false)
                }
            }
            override fun onNothingSelected(parent: AdapterView<*>?) {}
        }
    }

    /**
     * Asks the server for a report covering the date range. If the server call fails or returns no
     * content, it builds a local HTML report instead. The HTML is written to the public Downloads
     * folder as Laporan_Penjualan_yyyyMMdd_sd_yyyyMMdd.html, and a dialog then offers to open it.
     */
    private fun exportPdfDateRange(startDate: String, endDate: String, email: String) {
        if (role != "owner") {
            Toast.makeText(this, "Fitur Export Laporan PDF khusus untuk Owner", Toast.LENGTH_SHORT).show()
            return
        }
        val serverUrl = prefs.getString("server_url", "") ?: ""
        val accessToken = prefs.getString("sync_token", "") ?: ""
        val activeStoreId = if (role == "owner") selectedStoreFilterId else prefs.getInt("store_id", 0)

        val progress = ProgressDialog(this).apply {
            setMessage("Membuat laporan transaksi $startDate s/d $endDate...")
            setCancelable(false)
            show()
        }

        Thread {
            var html = ""
            var emailSent = false
            var totalLaba = 0L
            var apiSuccess = false

            if (serverUrl.isNotEmpty() && accessToken.isNotEmpty()) {
                try {
                    val baseUrl = NetworkClient.resolveUrl(serverUrl, "api.php")
                    val emailParam = if (email.isNotEmpty()) "&email=${URLEncoder.encode(email, "UTF-8")}" else ""
                    val storeParam = if (activeStoreId > 0) "&store_id=$activeStoreId" else ""
                    val ownerId = prefs.getInt("owner_id", prefs.getInt("user_id", 0))
                    val ownerIdParam = if (ownerId > 0) "&owner_id=$ownerId" else ""

                    // The server action also takes a year, which is taken from the first four
                    // characters of startDate.
                    val yearForServer = startDate.take(4)
                    val datesParam = "&start_date=$startDate&end_date=$endDate"
                    val urlStr = baseUrl + "?action=export_annual_pdf&year=$yearForServer$datesParam$emailParam$storeParam$ownerIdParam"

                    val url = URL(urlStr)
                    val conn = url.openConnection() as HttpURLConnection
                    conn.requestMethod = "GET"
                    conn.setRequestProperty("Accept", "application/json")
                    conn.setRequestProperty("X-Sync-Token", accessToken)
                    conn.connectTimeout = 15000
                    conn.readTimeout = 15000

                    val code = conn.responseCode
                    // For a non-2xx response the error stream is read, so a JSON error body is
                    // still parsed. Any status other than "success" leaves apiSuccess false.
                    val stream = if (code in 200..299) conn.inputStream else conn.errorStream
                    if (stream != null) {
                        val body = try { stream.bufferedReader().use { it.readLines().joinToString("") } } finally { conn.disconnect() }
                        val json = JSONObject(body)
                        if (json.optString("status") == "success") {
                            html = String(Base64.decode(json.optString("html_base64", ""), Base64.DEFAULT), Charsets.UTF_8)
                            emailSent = json.optBoolean("email_sent", false)
                            val summary = json.optJSONObject("summary")
                            totalLaba = summary?.optLong("total_laba") ?: 0L
                            apiSuccess = true
                        }
                    }
                } catch (e: Exception) { e.printStackTrace() }
            }

            // Fallback ke laporan lokal bila server gagal atau tidak mengembalikan isi
            if (!apiSuccess || html.isEmpty()) {
                // The local fallback has no profit figure, so totalLaba stays 0 and the profit
                // line is left out of the result dialog.
                html = generateLocalHtmlReport(startDate, endDate, activeStoreId)
            }

            val dateLabel = "${startDate.replace("-", "")}_sd_${endDate.replace("-", "")}"
            val filename = "Laporan_Penjualan_$dateLabel.html"
            val downloadsDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
            val file = File(downloadsDir, filename)
            try {
                FileOutputStream(file).use { it.write(html.toByteArray(Charsets.UTF_8)) }
            } catch (e: Exception) {
                e.printStackTrace()
                runOnUiThread { progress.dismiss(); Toast.makeText(this, "Gagal menyimpan laporan: ${e.message}", Toast.LENGTH_LONG).show() }
                // If the file cannot be written, the progress dialog is closed and the thread ends
                // without showing the result dialog.
                return@Thread
            }

            runOnUiThread {
                progress.dismiss()
                val sb = StringBuilder()
                sb.appendLine("✅ Laporan berhasil dibuat!")
                sb.appendLine("📅 Periode: $startDate s/d $endDate")
                sb.appendLine("📂 Tersimpan di: Downloads/$filename")
                if (emailSent) sb.appendLine("📧 Salinan email terkirim ke $email")
                if (totalLaba > 0) sb.append("\n💰 Laba Bersih: Rp ${NumberFormat.getNumberInstance(Locale("id", "ID")).format(totalLaba)}")

                val builder = AlertDialog.Builder(this)
                builder.setTitle("📄 Laporan Siap")
                builder.setMessage(sb.toString())
                builder.setPositiveButton("Buka Laporan") { _, _ ->
                    try {
                        // The authority must match the FileProvider declared for the app, or
                        // getUriForFile throws and the catch shows the no-app toast.
                        val uri = FileProvider.getUriForFile(this, "${packageName}.fileprovider", file)
                        val i = Intent(Intent.ACTION_VIEW).apply {
                            setDataAndType(uri, "text/html")
                            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                        }
                        startActivity(Intent.createChooser(i, "Buka Laporan"))
                    } catch (e: Exception) {
                        Toast.makeText(this, "Tidak ada aplikasi untuk membuka file", Toast.LENGTH_SHORT).show()
                    }
                }
                builder.setNegativeButton("Tutup", null)
                builder.show()
            }
        }.start()
    }

    /**
     * Reads transactions whose created_at date falls within the inclusive range, newest first, and
     * limits them to one store when storeId > 0. Totals count only rows that are not cancelled or
     * batal. Amounts use '.' grouping, so 1500000 prints as "1.500.000".
     */
    private fun generateLocalHtmlReport(startDate: String, endDate: String, storeId: Int): String {
        val db = dbHelper.readableDatabase
        val query = """SELECT t.id, t.created_at, t.total_amount, t.payment_method, t.discount, t.cashier_user_id, t.customer_name, t.status
               FROM transactions t
               WHERE DATE(t.created_at) >= ? AND DATE(t.created_at) <= ?
               ${if (storeId > 0) " AND t.store_id = $storeId" else ""}
               ORDER BY t.created_at DESC"""
        // The two dates are bound as query arguments. The store id is an Int placed directly into
        // the SQL text.
        val cursor = db.rawQuery(query, arrayOf(startDate, endDate))

        val sb = StringBuilder()
        val decimalFormat = DecimalFormat("#,###").apply {
            decimalFormatSymbols = DecimalFormatSymbols().apply { groupingSeparator = '.' }
        }
        val displayDateFormat = SimpleDateFormat("dd/MM/yyyy HH:mm", Locale("id", "ID"))
        val rawDateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)

        var totalSales = 0.0
        var totalCount = 0
        var totalDiscount = 0.0

        while (cursor.moveToNext()) {
            val id = cursor.getLong(0)
            val rawDate = cursor.getString(1) ?: "-"
            val amount = cursor.getDouble(2)
            val method = cursor.getString(3) ?: "CASH"
            val discount = cursor.getDouble(4)
            val customer = cursor.getString(6) ?: "-"
            val status = cursor.getString(7) ?: "Berhasil"

            var displayDate = rawDate
            // A created_at value that does not parse as yyyy-MM-dd HH:mm:ss is shown as stored.
            try { displayDate = displayDateFormat.format(rawDateFormat.parse(rawDate)!!) } catch (e: Exception) {}

            // Cancelled rows still get a table row, marked with the red status colour, but they
            // add nothing to sales, count or discount. A null status counts as "Berhasil".
            if (!status.equals("cancelled", true) && !status.equals("batal", true)) {
                totalSales += amount
                totalCount++
                totalDiscount += discount
            }

            val rowColor = if (status.lowercase() in listOf("cancelled", "batal")) "#EF4444" else "#10B981"
            // Each text field goes through htmlEncode, so customer names or statuses cannot break
            // the table markup.
            sb.append("""
                <tr>
                    <td style="font-weight: 700; color: #0284C7;">#$id</td>
                    <td><span style="color: #1E293B; font-weight: 600; font-size: 12px;">📅 ${TextUtils.htmlEncode(displayDate)}</span></td>
                    <td style="color: #334155; font-weight: 500;">${TextUtils.htmlEncode(customer)}</td>
                    <td><span style="background: #E2E8F0; color: #475569; padding: 2px 8px; border-radius: 12px; font-size: 11px; font-weight: bold;">${TextUtils.htmlEncode(method)}</span></td>
                    <td style="font-weight: 700; color: #0284C7;">Rp ${decimalFormat.format(amount)}</td>
                    <td><span style="background-color: $rowColor; color: white; padding: 3px 8px; border-radius: 12px; font-size: 11px; font-weight: bold;">${TextUtils.htmlEncode(status)}</span></td>
                </tr>
            """.trimIndent())
        }
        cursor.close()

        val friendlyDateFormat = SimpleDateFormat("d MMMM yyyy", Locale("id", "ID"))
        val isoDateFormat = SimpleDateFormat("yyyy-MM-dd", Locale.US)
        var friendlyStartDate = startDate
        // If a bound does not parse as yyyy-MM-dd, the header shows it unchanged.
        try {
            friendlyStartDate = friendlyDateFormat.format(isoDateFormat.parse(startDate)!!)
        } catch (e: Exception) {}
        var friendlyEndDate = endDate
        try {
            friendlyEndDate = friendlyDateFormat.format(isoDateFormat.parse(endDate)!!)
        } catch (e: Exception) {}

        return """
            <!DOCTYPE html>
            <html>
            <head>
                <meta charset="utf-8">
                <title>Laporan Penjualan Toko</title>
                <style>
                    body { font-family: 'Segoe UI', Roboto, Helvetica, Arial, sans-serif; margin: 20px; color: #1E293B; background: #F8FAFC; }
                    .header { background: linear-gradient(135deg, #0F172A, #0284C7); color: white; padding: 22px; border-radius: 12px; text-align: center; box-shadow: 0 4px 14px rgba(2,132,199,0.25); }
                    .header h2 { margin: 0; font-size: 20px; font-weight: 700; }
                    .period-badge { margin-top: 8px; display: inline-block; background: rgba(255,255,255,0.25); padding: 6px 16px; border-radius: 20px; color: #FFFFFF; font-weight: bold; font-size: 13px; }
                    .summary { display: flex; justify-content: space-around; margin: 20px 0; background: white; padding: 16px; border-radius: 12px; box-shadow: 0 2px 8px rgba(0,0,0,0.06); }
                    .card { text-align: center; }
                    .card h3 { margin: 0; color: #475569; font-size: 11px; font-weight: 700; text-transform: uppercase; }
                    .card p { margin: 6px 0 0; font-size: 16px; font-weight: 800; color: #0284C7; }
                    table { width: 100%; border-collapse: collapse; background: white; border-radius: 12px; overflow: hidden; box-shadow: 0 2px 8px rgba(0,0,0,0.06); }
                    th { background-color: #0284C7; color: white; font-weight: bold; padding: 10px 12px; font-size: 12px; text-align: left; }
                    td { padding: 10px 12px; text-align: left; border-bottom: 1px solid #E2E8F0; font-size: 12px; color: #334155; }
                </style>
            </head>
            <body>
                <div class="header">
                    <h2>📊 Laporan Penjualan Toko</h2>
                    <div class="period-badge">📅 Periode: ${TextUtils.htmlEncode(friendlyStartDate)} s/d ${TextUtils.htmlEncode(friendlyEndDate)}</div>
                </div>
                <div class="summary">
                    <div class="card">
                        <h3>TOTAL OMZET</h3>
                        <p>Rp ${decimalFormat.format(totalSales)}</p>
                    </div>
                    <div class="card">
                        <h3>TOTAL TRANSAKSI</h3>
                        <p>$totalCount Struk</p>
                    </div>
                    <div class="card">
                        <h3>TOTAL DISKON</h3>
                        <p>Rp ${decimalFormat.format(totalDiscount)}</p>
                    </div>
                </div>
                <table>
                    <thead>
                        <tr>
                            <th>No. Struk</th>
                            <th>Tanggal &amp; Waktu</th>
                            <th>Pelanggan</th>
                            <th>Pembayaran</th>
                            <th>Total</th>
                            <th>Status</th>
                        </tr>
                    </thead>
                    <tbody>
                        $sb
                    </tbody>
                </table>
            </body>
            </html>
        """.trimIndent()
    }

    /**
     * Turns the date filter into inclusive yyyy-MM-dd start and end strings for server requests.
     * Both stay null for "Semua", for an empty "Pilih" and for any other value, which means no
     * date bounds are sent.
     */
    private fun getDateFilterBounds(): Pair<String?, String?> {
        var start: String? = null
        var end: String? = null
        val nowCal = Calendar.getInstance()

        when (selectedDateFilter) {
            "Tahun" -> {
                // customDateString is taken as the year when present; otherwise the current year
                // is used. The range runs from 01-01 to 12-31.
                val effectiveYear = if (customDateString.isNotEmpty()) customDateString else nowCal.get(Calendar.YEAR).toString()
                start = "$effectiveYear-01-01"
                end = "$effectiveYear-12-31"
            }
            "Bulan" -> {
                // customDateString is read as yyyy-MM. The end day comes from the calendar's
                // actual maximum, so February in a leap year ends on 29. A value that does not
                // split into two parts sets only the start.
                if (customDateString.isNotEmpty()) {
                    start = "$customDateString-01"
                    val parts = customDateString.split("-")
                    if (parts.size == 2) {
                        val year = parts[0].toInt()
                        val month = parts[1].toInt()
                        val cal = Calendar.getInstance().apply { set(Calendar.YEAR, year); set(Calendar.MONTH, month - 1) }
                        val maxDay = cal.getActualMaximum(Calendar.DAY_OF_MONTH)
                        end = "$customDateString-${String.format("%02d", maxDay)}"
                    }
                } else {
                    val cal = Calendar.getInstance()
                    val currentYearMonth = SimpleDateFormat("yyyy-MM", Locale.US).format(cal.time)
                    start = "${currentYearMonth}-01"
                    val maxDay = cal.getActualMaximum(Calendar.DAY_OF_MONTH)
                    end = "${currentYearMonth}-${String.format("%02d", maxDay)}"
                }
            }
            "Minggu" -> {
                // Senin s/d Minggu pada pekan sebelumnya
                val cal = Calendar.getInstance()
                // Sunday is remapped to 8 so it counts as the last day of its week. On a Wednesday
                // (4), the difference is 2 - 4 = -2, which reaches this Monday. Going back 7 days
                // gives last Monday, and adding 6 gives last Sunday. On a Sunday, the difference
                // is -6.
                var dayOfWeek = cal.get(Calendar.DAY_OF_WEEK)
                if (dayOfWeek == Calendar.SUNDAY) dayOfWeek = 8
                val diffToMonday = Calendar.MONDAY - dayOfWeek
                cal.add(Calendar.DAY_OF_YEAR, diffToMonday)
                cal.add(Calendar.DAY_OF_YEAR, -7)
                val sdf = SimpleDateFormat("yyyy-MM-dd", Locale.US)
                start = sdf.format(cal.time)
                cal.add(Calendar.DAY_OF_YEAR, 6)
                end = sdf.format(cal.time)
            }
            "Pilih" -> {
                // A single chosen day is both the start and the end.
                if (customDateString.isNotEmpty()) {
                    start = customDateString
                    end = customDateString
                }
            }
        }
        return Pair(start, end)
    }

    /**
     * Lists the years. An "operator" applies a year straight away; every other role chooses an
     * action for it first.
     */
    private fun buildYearPickerDialog(years: List<String>, onYearPicked: (String, String) -> Unit) {
        val builder = AlertDialog.Builder(this)
        builder.setTitle("Pilih Tahun")
        builder.setItems(years.toTypedArray()) { _, which ->
            val year = years[which]
            if (role == "operator") {
                onYearPicked(year, year)
            } else {
                showYearActionDialog(year, onYearPicked)
            }
        }
        builder.show()
    }

    /**
     * Uses the server's list of transaction years when the server is configured. An empty result
     * or any exception falls back to the years found in the local database.
     */
    private fun showYearPicker(onYearPicked: (String, String) -> Unit) {
        val serverUrl = prefs.getString("server_url", "") ?: ""
        val token = prefs.getString("sync_token", "") ?: ""

        if (serverUrl.isNotEmpty() && token.isNotEmpty()) {
            Thread {
                try {
                    val baseUrl = NetworkClient.resolveUrl(serverUrl, "api.php")
                    val url = URL("$baseUrl?action=get_transaction_years")
                    val conn = url.openConnection() as HttpURLConnection
                    conn.requestMethod = "GET"
                    conn.setRequestProperty("Accept", "application/json")
                    conn.setRequestProperty("X-Sync-Token", token)
                    conn.connectTimeout = 5000
                    conn.readTimeout = 5000

                    val years = mutableListOf<String>()
                    try {
                        if (conn.responseCode == 200) {
                            val body = conn.inputStream.bufferedReader().use { it.readLines().joinToString("") }
                            val json = JSONObject(body)
                            if (json.optString("status") == "success") {
                                val arr = json.getJSONArray("data")
                                for (i in 0 until arr.length()) {
                                    val y = arr.getString(i)
                                    if (y.isNotBlank()) years.add(y)
                                }
                            }
                        }
                    } finally {
                        // The connection is closed whether or not the body was read successfully.
                        conn.disconnect()
                    }
                    runOnUiThread {
                        if (years.isEmpty()) showYearPickerFromLocal(onYearPicked)
                        else buildYearPickerDialog(years, onYearPicked)
                    }
                } catch (e: Exception) {
                    runOnUiThread { showYearPickerFromLocal(onYearPicked) }
                }
            }.start()
        } else {
            showYearPickerFromLocal(onYearPicked)
        }
    }

    /**
     * Collects the distinct years of local transactions, newest first. With no data it offers only
     * the current year, so the dialog is never empty.
     */
    private fun showYearPickerFromLocal(onYearPicked: (String, String) -> Unit) {
        val db = dbHelper.readableDatabase
        val cursor = db.rawQuery("SELECT DISTINCT strftime('%Y', created_at) as yr FROM transactions WHERE created_at IS NOT NULL ORDER BY yr DESC", null)
        val years = mutableListOf<String>()
        while (cursor.moveToNext()) {
            val yr = cursor.getString(0)
            if (!yr.isNullOrBlank()) years.add(yr)
        }
        cursor.close()
        if (years.isEmpty()) years.add(Calendar.getInstance().get(Calendar.YEAR).toString())
        buildYearPickerDialog(years, onYearPicked)
    }

    private fun showYearActionDialog(year: String, onYearPicked: (String, String) -> Unit) {
        val options = arrayOf(
            "📋 Filter Riwayat Tahun $year",
            "📄 Unduh Laporan PDF (Tahun $year)",
            "📅 Unduh Laporan PDF (Pilih Rentang Tanggal)"
        )
        val builder = AlertDialog.Builder(this)
        builder.setTitle("Apa yang ingin dilakukan?")
        builder.setItems(options) { _, which ->
            when (which) {
                // The option indices match the order of the options array: 0 filters the history,
                // 1 exports the full year, 2 opens the date-range export.
                0 -> onYearPicked(year, year)
                1 -> showExportPdfEmailDialog(year)
                2 -> showDateRangePdfDialog()
            }
        }
        builder.show()
    }

    /**
     * Same email flow as the range dialog: an empty address is allowed, a non-empty one must
     * validate and is then saved to owner_email. It then starts the yearly export. Non-owners only
     * get a toast.
     */
    private fun showExportPdfEmailDialog(year: String) {
        if (role != "owner") {
            Toast.makeText(this, "Fitur Export Laporan PDF khusus untuk Owner", Toast.LENGTH_SHORT).show()
            return
        }
        val layout = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(64, 48, 64, 32)
        }

        val title = TextView(this).apply {
            text = "📧"; textSize = 40f; gravity = Gravity.CENTER
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT).apply { bottomMargin = 12 }
        }
        val subtitle = TextView(this).apply {
            text = "Laporan Tahunan $year"
            textSize = 18f; setTypeface(null, Typeface.BOLD); gravity = Gravity.CENTER
            setTextColor(Color.parseColor("#0EA5E9"))
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT).apply { bottomMargin = 8 }
        }
        val desc = TextView(this).apply {
            text = "Laporan akan diunduh otomatis ke folder Downloads.\nMasukkan Gmail untuk mengirim salinan via email."
            textSize = 13f; gravity = Gravity.CENTER; setTextColor(Color.parseColor("#666666"))
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT).apply { bottomMargin = 24 }
        }
        val emailLabel = TextView(this).apply {
            text = "Gmail (opsional)"
            textSize = 12f; setTypeface(null, Typeface.BOLD); setTextColor(Color.parseColor("#444444"))
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT).apply { bottomMargin = 6 }
        }
        val etEmail = EditText(this).apply {
            hint = "contoh: nama@gmail.com"
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS
            textSize = 15f; setPadding(48, 36, 48, 36)
            background = try {
                resources.getDrawable(R.drawable.bg_edit_text_oval, null)
            } catch (e: Exception) { background }
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT).apply { bottomMargin = 8 }
        }
        val noteLabel = TextView(this).apply {
            text = "💡 Email akan disimpan untuk penggunaan berikutnya"
            textSize = 11f; setTextColor(Color.parseColor("#999999"))
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT)
        }

        val savedEmail = prefs.getString("owner_email", "") ?: ""
        if (savedEmail.isNotEmpty()) etEmail.setText(savedEmail)

        layout.addView(title); layout.addView(subtitle); layout.addView(desc)
        layout.addView(emailLabel); layout.addView(etEmail); layout.addView(noteLabel)

        val builder = AlertDialog.Builder(this)
        builder.setView(layout)
        builder.setPositiveButton("📥 Unduh & Kirim") { _, _ ->
            val email = etEmail.text.toString().trim()
            if (email.isNotEmpty() && !ValidationUtils.INSTANCE.isValidEmail(email)) {
                Toast.makeText(this, "Format email tidak valid (contoh: nama@email.com)", Toast.LENGTH_LONG).show()
                return@setPositiveButton
            }
            if (email.isNotEmpty()) {
                prefs.edit().putString("owner_email", email).apply()
            }
            exportAnnualPdf(year, email)
        }
        builder.setNegativeButton("Batal", null)
        builder.show()
    }

    /**
     * Asks the server for a whole year's report and saves the decoded bytes as
     * Laporan_Tahunan_<year>.html in Downloads. Unlike the range export, it has no local fallback,
     * and it stops with a toast when the server is not configured.
     */
    private fun exportAnnualPdf(year: String, email: String) {
        if (role != "owner") {
            Toast.makeText(this, "Fitur Export Laporan PDF khusus untuk Owner", Toast.LENGTH_SHORT).show()
            return
        }
        val serverUrl = prefs.getString("server_url", "") ?: ""
        val accessToken = prefs.getString("sync_token", "") ?: ""
        val activeStoreId = if (role == "owner") selectedStoreFilterId else prefs.getInt("store_id", 0)

        if (serverUrl.isEmpty() || accessToken.isEmpty()) {
            Toast.makeText(this, "Server belum dikonfigurasi.", Toast.LENGTH_SHORT).show()
            return
        }

        val progress = ProgressDialog(this).apply {
            setMessage("Membuat laporan tahunan $year...")
            setCancelable(false)
            show()
        }

        Thread {
            try {
                val baseUrl = NetworkClient.resolveUrl(serverUrl, "api.php")
                val emailParam = if (email.isNotEmpty()) "&email=${URLEncoder.encode(email, "UTF-8")}" else ""
                val storeParam = if (activeStoreId > 0) "&store_id=$activeStoreId" else ""
                val ownerId = prefs.getInt("owner_id", prefs.getInt("user_id", 0))
                val ownerIdParam = if (ownerId > 0) "&owner_id=$ownerId" else ""
                val urlStr = "$baseUrl?action=export_annual_pdf&year=$year$emailParam$storeParam$ownerIdParam"

                val url = URL(urlStr)
                val conn = url.openConnection() as HttpURLConnection
                conn.requestMethod = "GET"
                conn.setRequestProperty("Accept", "application/json")
                conn.setRequestProperty("X-Sync-Token", accessToken)
                conn.connectTimeout = 30000
                conn.readTimeout = 30000

                val code = conn.responseCode
                val stream = if (code in 200..299) conn.inputStream else conn.errorStream
                if (stream == null) {
                    // Throwing sends control to the catch below, which closes the progress dialog
                    // and shows the error.
                    throw IOException("HTTP Error Code: ${conn.responseCode}")
                }
                val body = try { stream.bufferedReader().use { it.readLines().joinToString("") } } finally { conn.disconnect() }
                val json = JSONObject(body)

                if (json.optString("status") == "success") {
                    val htmlBytes = Base64.decode(json.optString("html_base64", ""), Base64.DEFAULT)
                    val html = String(htmlBytes, Charsets.UTF_8)
                    val emailSent = json.optBoolean("email_sent", false)
                    val summary = json.optJSONObject("summary")
                    val totalLaba = summary?.optLong("total_laba") ?: 0L
                    val filename = "Laporan_Tahunan_$year.html"

                    val downloadsDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
                    val savedFile = File(downloadsDir, filename)
                    FileOutputStream(savedFile).use { it.write(htmlBytes) }

                    runOnUiThread {
                        progress.dismiss()
                        val message = buildString {
                            appendLine("✅ Laporan $year berhasil diunduh!")
                            appendLine("📂 Tersimpan di: Downloads/$filename")
                            // When an email was given but the server reports it was not sent, a
                            // warning line replaces the confirmation. The profit line is always
                            // appended, even when it is 0.
                            if (emailSent) appendLine("📧 Email terkirim ke $email")
                            else if (email.isNotEmpty()) appendLine("\u26a0\ufe0f Email gagal terkirim")
                            append("\n💰 Laba Bersih: Rp ${NumberFormat.getNumberInstance(Locale("id", "ID")).format(totalLaba)}")
                        }

                        val builder = AlertDialog.Builder(this)
                        builder.setTitle("📄 Laporan Siap")
                        builder.setMessage(message)
                        builder.setPositiveButton("Buka") { _, _ ->
                            try {
                                val uri = FileProvider.getUriForFile(this, "${packageName}.fileprovider", savedFile)
                                val i = Intent(Intent.ACTION_VIEW).apply {
                                    setDataAndType(uri, "text/html")
                                    addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                                }
                                startActivity(Intent.createChooser(i, "Buka dengan"))
                            } catch (e: Exception) {
                                Toast.makeText(this, "Tidak ada aplikasi untuk membuka HTML", Toast.LENGTH_SHORT).show()
                            }
                        }
                        builder.setNegativeButton("Tutup", null)
                        builder.show()
                    }
                } else {
                    // A non-success reply shows the server's message, or a generic one if none is
                    // given.
                    val errMsg = json.optString("message", "Terjadi kesalahan")
                    runOnUiThread { progress.dismiss(); Toast.makeText(this, "Gagal: $errMsg", Toast.LENGTH_LONG).show() }
                }
            } catch (e: Exception) {
                runOnUiThread { progress.dismiss(); Toast.makeText(this, "Error: ${e.message}", Toast.LENGTH_LONG).show() }
            }
        }.start()
    }

    /**
     * Offers the current month and the 11 before it, newest first. The callback receives the
     * yyyy-MM value and the Indonesian "MMMM yyyy" label at the same index.
     */
    private fun showMonthPicker(onMonthPicked: (String, String) -> Unit) {
        val calendar = Calendar.getInstance()
        val monthOptionsList = mutableListOf<String>()
        val isoValues = mutableListOf<String>()
        val displayFormat = SimpleDateFormat("MMMM yyyy", Locale("id", "ID"))
        val isoFormat = SimpleDateFormat("yyyy-MM", Locale.US)
        for (i in 0 until 12) {
            monthOptionsList.add(displayFormat.format(calendar.time))
            isoValues.add(isoFormat.format(calendar.time))
            calendar.add(Calendar.MONTH, -1)
        }
        val builder = AlertDialog.Builder(this)
        builder.setTitle("Pilih Bulan")
        builder.setItems(monthOptionsList.toTypedArray()) { _, which ->
            onMonthPicked(isoValues[which], monthOptionsList[which])
        }
        builder.show()
    }
}
