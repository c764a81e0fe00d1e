/*
 * Lets an owner choose which catalog products a branch carries and set each one's stock, then
 * sends that choice to the server; other roles only view the list. Products load first from the
 * local database, then from the server: the branch's own products fill selectedProductsMap
 * (product id to stock) and the full catalog fills masterProducts. filterProducts builds
 * filteredProducts from masterProducts using the search text and the archive checkbox. The adapter
 * and the select-all checkbox both read filteredProducts and selectedProductsMap, so any change to
 * either must be followed by filterProducts or an adapter notify.
 */
package com.syvofen.pos

import android.content.Context
import android.content.SharedPreferences
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.button.MaterialButton
import java.text.NumberFormat
import java.util.Locale
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.GravityCompat

class SelectStoreProductsActivity : AppCompatActivity() {

    private lateinit var dbHelper: DatabaseHelper
    private lateinit var prefs: SharedPreferences
    /**
     * Branch whose products are shown and saved; 0 makes loadData read every local product, and
     * saving refuses any value of 0 or below.
     */
    private var currentStoreId: Int = 0

    private lateinit var swipeRefreshLayout: androidx.swiperefreshlayout.widget.SwipeRefreshLayout
    private lateinit var btnBack: ImageButton
    private lateinit var etSearch: EditText
    private lateinit var recyclerView: RecyclerView
    private lateinit var btnSave: MaterialButton
    /**
     * Nullable because the layout may not contain it; updateSelectAllCheckboxState returns early
     * when it is absent.
     */
    private var cbSelectAll: CheckBox? = null
    /**
     * True only while code sets cbSelectAll itself, so its change listener does not treat that as
     * a user tap and rewrite selectedProductsMap.
     */
    private var isUpdatingCheckboxFromList = false

    private val masterProducts = mutableListOf<Product>()
    private val filteredProducts = mutableListOf<Product>()
    /**
     * A product is selected exactly when its id is a key here; the value is the stock that will be
     * sent for it on save.
     */
    private val selectedProductsMap = mutableMapOf<Long, Int>()

    private var currentSearchQuery = ""
    private val storesList = mutableListOf<Store>()
    private lateinit var adapter: SelectProductsAdapter

    /**
     * On a touch-down outside the focused EditText, clears its focus and hides the keyboard, then
     * passes the event on as usual.
     */
    override fun dispatchTouchEvent(ev: android.view.MotionEvent?): Boolean {
        if (ev?.action == android.view.MotionEvent.ACTION_DOWN) {
            val currentView = currentFocus
            if (currentView is EditText) {
                val outRect = android.graphics.Rect()
                // getGlobalVisibleRect gives screen coordinates, which is why it is compared
                // against rawX and rawY rather than the view-relative x and y.
                currentView.getGlobalVisibleRect(outRect)
                if (!outRect.contains(ev.rawX.toInt(), ev.rawY.toInt())) {
                    currentView.clearFocus()
                    val imm = getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager
                    imm.hideSoftInputFromWindow(currentView.windowToken, 0)
                }
            }
        }
        return super.dispatchTouchEvent(ev)
    }

    override fun onBackPressed() {
        // The last_active_screen key is written in onResume and cleared on every exit path here,
        // including back, the back button, save and a finishing pause.
        prefs.edit().remove("last_active_screen").apply()
        super.onBackPressed()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        ThemeHelper.INSTANCE.applyTheme(this)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_select_store_products)

        dbHelper = DatabaseHelper(this)
        prefs = getSharedPreferences("qasir_prefs", MODE_PRIVATE)
        // Prefers selected_store_id, falls back to store_id, then to 0, which loadData treats as
        // all stores.
        currentStoreId = prefs.getInt("selected_store_id", prefs.getInt("store_id", 0))

        btnBack = findViewById(R.id.btnBackSelectProd)
        val btnNavMenu = findViewById<ImageButton>(R.id.btnNavMenuSelect)
        etSearch = findViewById(R.id.etSelectSearch)
        recyclerView = findViewById(R.id.recyclerViewSelectProducts)
        btnSave = findViewById(R.id.btnSaveAssignments)
        swipeRefreshLayout = findViewById(R.id.swipeRefreshSelectProducts)

        btnBack.setOnClickListener { 
            prefs.edit().remove("last_active_screen").apply()
            finish() 
        }

        val drawerLayout = findViewById<androidx.drawerlayout.widget.DrawerLayout>(R.id.drawerLayout)
        btnNavMenu.setOnClickListener { drawerLayout.openDrawer(GravityCompat.START) }
        DrawerUtil.setupDrawer(this, drawerLayout)

        btnSave.setOnClickListener {
            saveProductAssignments()
        }

        // Pull-to-refresh reloads with isPullRefresh set, which enables the success and failure
        // toasts in loadData.
        swipeRefreshLayout.setOnRefreshListener {
            loadData(isPullRefresh = true)
        }

        recyclerView.layoutManager = LinearLayoutManager(this)
        adapter = SelectProductsAdapter()
        recyclerView.adapter = adapter

        recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                super.onScrollStateChanged(recyclerView, newState)
                // Hides the keyboard as soon as the user starts dragging the list, so typing focus
                // does not stay on the search box while scrolling.
                if (newState == RecyclerView.SCROLL_STATE_DRAGGING) {
                    val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                    imm.hideSoftInputFromWindow(recyclerView.windowToken, 0)
                    etSearch.clearFocus()
                }
            }
        })

        val btnClearSearch = findViewById<ImageButton?>(R.id.btnClearSearchSelect)
        etSearch.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            // Every keystroke trims the query, stores it in preferences so it survives leaving the
            // screen, and refilters the list immediately.
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                currentSearchQuery = s?.toString()?.trim() ?: ""
                btnClearSearch?.visibility = if (currentSearchQuery.isNotEmpty()) View.VISIBLE else View.GONE
                if (currentSearchQuery.isNotEmpty()) {
                    prefs.edit().putString("last_search_select_products", currentSearchQuery).apply()
                } else {
                    prefs.edit().remove("last_search_select_products").apply()
                }
                filterProducts()
            }
            override fun afterTextChanged(s: Editable?) {}
        })

        // Clearing resets the query and the stored search, then refocuses the field and shows the
        // keyboard so the user can type a new search at once.
        btnClearSearch?.setOnClickListener {
            etSearch.setText("")
            currentSearchQuery = ""
            prefs.edit().remove("last_search_select_products").apply()
            btnClearSearch.visibility = View.GONE
            etSearch.requestFocus()
            val inputMethodManager = getSystemService(Context.INPUT_METHOD_SERVICE) as? android.view.inputmethod.InputMethodManager
            inputMethodManager?.showSoftInput(etSearch, android.view.inputmethod.InputMethodManager.SHOW_IMPLICIT)
            filterProducts()
        }

        // Restores the last search before any data loads; setText fires the watcher above, which
        // runs filterProducts on the still-empty list.
        val savedSearch = prefs.getString("last_search_select_products", "") ?: ""
        if (savedSearch.isNotEmpty()) {
            currentSearchQuery = savedSearch
            etSearch.setText(savedSearch)
            etSearch.setSelection(savedSearch.length)
            btnClearSearch?.visibility = View.VISIBLE
        }

        cbSelectAll = findViewById(R.id.cbSelectAll)
        // The guard inside toggleSelectAll ignores changes made by updateSelectAllCheckboxState,
        // so only real taps select or clear all visible products.
        cbSelectAll?.setOnCheckedChangeListener { _, isChecked ->
            toggleSelectAll(isChecked)
        }

        cbHideSelectArchive = findViewById(R.id.cbHideSelectArchive)
        cbHideSelectArchive?.setOnCheckedChangeListener { _, _ ->
            filterProducts()
        }

        val role = prefs.getString("role", "operator")
        val llSelectBranchContainer = findViewById<LinearLayout>(R.id.llSelectBranchContainer)
        val llSelectAllContainer = findViewById<LinearLayout>(R.id.llSelectAllContainer)
        // Only the owner sees the branch picker and select-all; for the owner, loading happens
        // after the stores arrive rather than here.
        if (role == "owner") {
            llSelectBranchContainer.visibility = View.VISIBLE
            llSelectAllContainer.visibility = View.VISIBLE
            fetchStoresForOwner()
        } else {
            // Non-owners cannot save, so the save button and select-all are hidden and the current
            // branch loads straight away.
            btnSave.visibility = View.GONE
            llSelectAllContainer.visibility = View.GONE
            loadData()
        }
    }

    /**
     * Without a server URL or token it warns and loads the locally stored branch instead of
     * showing a branch list.
     */
    private fun fetchStoresForOwner() {
        val serverUrl = prefs.getString("server_url", "")
        val token = prefs.getString("sync_token", "")
        if (serverUrl.isNullOrEmpty() || token.isNullOrEmpty()) {
            Toast.makeText(this, "Konfigurasi server tidak lengkap", Toast.LENGTH_SHORT).show()
            loadData()
            return
        }

        NetworkClient.fetchStoresFromServer(serverUrl, token, object : NetworkClient.SyncStoresCallback {
            override fun onResult(success: Boolean, stores: List<Store>?, message: String?) {
                if (success && stores != null) {
                    runOnUiThread {
                        storesList.clear()
                        // Stores with an id of 0 or below are dropped, so every branch offered can
                        // be saved, since saving rejects ids of 0 or below.
                        storesList.addAll(stores.filter { it.id > 0 })
                        val spinnerSelectBranch = findViewById<android.widget.Spinner>(R.id.spinnerSelectBranch)
                        val adapter = android.widget.ArrayAdapter(this@SelectStoreProductsActivity, R.layout.spinner_item, storesList.map { it.storeName })
                        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
                        spinnerSelectBranch.adapter = adapter
                        // A Spinner normally reports its first selection once the adapter is set,
                        // so the first branch is loaded here without an explicit call.
                        spinnerSelectBranch.onItemSelectedListener = object : android.widget.AdapterView.OnItemSelectedListener {
                            override fun onItemSelected(parent: android.widget.AdapterView<*>?, view: View?, pos: Int, id: Long) {
                                val selected = storesList[pos]
                                currentStoreId = selected.id
                                loadData()
                            }
                            override fun onNothingSelected(parent: android.widget.AdapterView<*>?) {}
                        }
                    }
                } else {
                    runOnUiThread {
                        Toast.makeText(this@SelectStoreProductsActivity, "Gagal mengambil toko: $message", Toast.LENGTH_SHORT).show()
                        // On failure the data comes from the stored store id.
                        loadData()
                    }
                }
            }
        })
    }

    private var cbHideSelectArchive: CheckBox? = null
    /**
     * Rebuilds filteredProducts from masterProducts, skipping the archive category when the
     * checkbox is ticked or missing, and keeping a product only if its lowercased name or its
     * barcode contains the lowercased query. Example: query "Sab" becomes "sab" and matches "Sabun
     * Mandi". The barcode is searched as stored, without changing its case.
     */
    private fun filterProducts() {
        filteredProducts.clear()
        val hideArchiveChecked = cbHideSelectArchive?.isChecked ?: true
        val query = currentSearchQuery.lowercase(Locale.getDefault())
        for (product in masterProducts) {
            if (hideArchiveChecked && product.category == "Arsip Qasir Lama") continue
            if (query.isNotBlank()) {
                val nameMatch = product.name.lowercase(Locale.getDefault()).contains(query)
                val barcodeMatch = (product.barcode ?: "").contains(query)
                if (!nameMatch && !barcodeMatch) continue
            }
            filteredProducts.add(product)
        }
        adapter.notifyDataSetChanged()
        // Called after every refilter so the select-all tick always reflects the products now
        // visible.
        updateSelectAllCheckboxState()
    }

    /**
     * Shows local data first, then, when a server is configured, asks for the branch's products
     * (which become the selection with their stocks) and, after that, the whole catalog (which
     * becomes the list).
     */
    private fun loadData(isPullRefresh: Boolean = false) {
        val localProducts = if (currentStoreId == 0) dbHelper.getAllProducts() else dbHelper.getProductsByStore(currentStoreId)
        // An empty local result leaves the previous lists untouched rather than blanking the
        // screen.
        if (localProducts.isNotEmpty()) {
            masterProducts.clear()
            masterProducts.addAll(localProducts)
            selectedProductsMap.clear()
            // Locally every loaded product counts as selected, carrying its stored stock as the
            // starting value.
            for (prod in masterProducts) {
                selectedProductsMap[prod.id] = prod.stock
            }
            filterProducts()
        }

        val serverUrl = prefs.getString("server_url", "")
        val token = prefs.getString("sync_token", "")
        if (serverUrl.isNullOrEmpty() || token.isNullOrEmpty()) {
            // Stops any spinner a pull may have started, since no network request will follow.
            swipeRefreshLayout.isRefreshing = false
            return
        }

        if (isPullRefresh) swipeRefreshLayout.isRefreshing = true

        // Captures the branch at request time so a reply for a branch the user has since left can
        // be recognised.
        val requestedStoreId = currentStoreId
        NetworkClient.fetchProductsFromServer(serverUrl, token, requestedStoreId, object : NetworkClient.SyncProductsCallback {
            override fun onResult(success: Boolean, products: List<Product>?, message: String?) {
                if (success && products != null) {
                    // The local database is updated for the requested branch even when the reply
                    // arrives after the user switched branches.
                    dbHelper.syncProductsFromServer(products, requestedStoreId)
                    runOnUiThread {
                        // Drops a stale reply, so selectedProductsMap always matches the branch
                        // now shown.
                        if (requestedStoreId != currentStoreId) return@runOnUiThread
                        selectedProductsMap.clear()
                        for (prod in products) {
                            selectedProductsMap[prod.id] = prod.stock
                        }

                        // The catalog fetch runs only after the branch selection is set, so the
                        // list is filtered against that selection.
                        NetworkClient.fetchMasterProductsFromServer(serverUrl, token, object : NetworkClient.SyncProductsCallback {
                            override fun onResult(mSuccess: Boolean, mProducts: List<Product>?, mMessage: String?) {
                                runOnUiThread {
                                    // The refresh indicator stops whether or not the catalog
                                    // arrived; on failure the earlier local list and the new
                                    // selection stay in place.
                                    swipeRefreshLayout.isRefreshing = false
                                    if (mSuccess && mProducts != null) {
                                        masterProducts.clear()
                                        masterProducts.addAll(mProducts)
                                        filterProducts()
                                        if (isPullRefresh) {
                                            Toast.makeText(this@SelectStoreProductsActivity, "Sinkronisasi produk berhasil!", Toast.LENGTH_SHORT).show()
                                        }
                                    }
                                }
                            }
                        })
                    }
                } else {
                    runOnUiThread {
                        swipeRefreshLayout.isRefreshing = false
                        if (isPullRefresh) {
                            Toast.makeText(this@SelectStoreProductsActivity, "Gagal mengambil data cabang: $message", Toast.LENGTH_LONG).show()
                        }
                    }
                }
            }
        })
    }

    /**
     * Sends every entry of selectedProductsMap as an (id, stock) pair for the current branch, then
     * refetches that branch's products into the local database and closes the screen. The screen
     * closes after any successful save, even if the local refresh fails.
     */
    private fun saveProductAssignments() {
        val progress = android.app.ProgressDialog(this)
        progress.setMessage("Menyimpan pilihan barang dan stok untuk cabang...")
        progress.setCancelable(false)
        progress.show()

        val serverUrl = prefs.getString("server_url", "")
        val token = prefs.getString("sync_token", "")

        // A branch id of 0 or below means no specific branch is chosen, so nothing is sent.
        if (serverUrl.isNullOrEmpty() || token.isNullOrEmpty() || currentStoreId <= 0) {
            progress.dismiss()
            Toast.makeText(this, "Akses ditolak atau konfigurasi tidak valid!", Toast.LENGTH_SHORT).show()
            return
        }

        val assignments = selectedProductsMap.map { (productId, customStock) ->
            Pair(productId, customStock)
        }

        NetworkClient.saveStoreProductAssignments(serverUrl, token, currentStoreId, assignments, object : NetworkClient.SyncActionCallback {
            override fun onResult(success: Boolean, message: String?) {
                runOnUiThread {
                    if (success) {
                        // Catat Activity Log
                        val userId = prefs.getInt("user_id", 1)
                        // The log entry records how many products were sent, for example 25
                        // selected products give a total of 25 items.
                        NetworkClient.logActivity(serverUrl, token, userId, "restock_store", "Mengatur ulang stok awal produk di cabang (ID: $currentStoreId). Total item: ${assignments.size}")

                        // 1. Ambil daftar produk terbaru untuk toko ini
                        NetworkClient.fetchProductsFromServer(serverUrl, token, currentStoreId, object : NetworkClient.SyncProductsCallback {
                            override fun onResult(s: Boolean, prods: List<Product>?, msg: String?) {
                                runOnUiThread {
                                    // The progress dialog stays open through both the save and the
                                    // refetch and is closed only here or on save failure.
                                    progress.dismiss()
                                    if (s && prods != null) {
                                        // 2. Sinkronkan database lokal dengan stok toko yang baru ini
                                        dbHelper.syncProductsFromServer(prods, currentStoreId)
                                        
                                        Toast.makeText(this@SelectStoreProductsActivity, "Barang cabang beserta stok berhasil diperbarui & disinkronkan!", Toast.LENGTH_LONG).show()
                                        prefs.edit().remove("last_active_screen").apply()
                                        finish()
                                    } else {
                                        Toast.makeText(this@SelectStoreProductsActivity, "Pilihan disimpan tetapi gagal memperbarui cache lokal: $msg", Toast.LENGTH_LONG).show()
                                        prefs.edit().remove("last_active_screen").apply()
                                        finish()
                                    }
                                }
                            }
                        })
                    } else {
                        progress.dismiss()
                        Toast.makeText(this@SelectStoreProductsActivity, message ?: "Gagal memperbarui pilihan barang cabang di server.", Toast.LENGTH_LONG).show()
                    }
                }
            }
        })
    }

    /**
     * Adds or removes only the products currently visible after filtering, so a search narrows the
     * products select-all affects. Already selected products keep their edited stock instead of
     * being reset to product.stock.
     */
    private fun toggleSelectAll(select: Boolean) {
        // Skips changes that updateSelectAllCheckboxState made to the checkbox.
        if (isUpdatingCheckboxFromList) return
        for (product in filteredProducts) {
            if (select) {
                if (!selectedProductsMap.containsKey(product.id)) {
                    selectedProductsMap[product.id] = product.stock
                }
            } else {
                selectedProductsMap.remove(product.id)
            }
        }
        adapter.notifyDataSetChanged()
    }

    /**
     * Ticks select-all only when every visible product is selected; with nothing visible it is
     * unticked. Example: 3 of 4 visible products selected leaves it unticked.
     */
    private fun updateSelectAllCheckboxState() {
        if (cbSelectAll == null) return
        if (filteredProducts.isEmpty()) {
            // The flag wraps the assignment because setting isChecked fires the checkbox listener
            // synchronously.
            isUpdatingCheckboxFromList = true
            cbSelectAll?.isChecked = false
            isUpdatingCheckboxFromList = false
            return
        }
        var allChecked = true
        for (product in filteredProducts) {
            if (!selectedProductsMap.containsKey(product.id)) {
                allChecked = false
                break
            }
        }
        isUpdatingCheckboxFromList = true
        cbSelectAll?.isChecked = allChecked
        isUpdatingCheckboxFromList = false
    }

    override fun onResume() {
        super.onResume()
        prefs.edit().putString("last_active_screen", "SelectStoreProductsActivity").apply()
    }

    override fun onPause() {
        super.onPause()
        // Only a finishing pause clears the key; a pause for another app or a rotation keeps it
        // set.
        if (isFinishing) {
            prefs.edit().remove("last_active_screen").apply()
        }
    }

    /**
     * Reads filteredProducts and selectedProductsMap from the activity directly, so the activity
     * must notify after changing them.
     */
    inner class SelectProductsAdapter : RecyclerView.Adapter<SelectProductsAdapter.ViewHolder>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val v = LayoutInflater.from(parent.context).inflate(R.layout.item_select_store_product, parent, false)
            return ViewHolder(v)
        }
        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            holder.bind(filteredProducts[position])
        }
        override fun getItemCount(): Int = filteredProducts.size

        inner class ViewHolder(v: View) : RecyclerView.ViewHolder(v) {
            private val tvName: TextView = v.findViewById(R.id.selectProductName)
            private val tvCategory: TextView = v.findViewById(R.id.selectProductCategory)
            private val tvPrice: TextView = v.findViewById(R.id.selectProductSellPrice)
            private val cbSelect: CheckBox = v.findViewById(R.id.selectProductCheckbox)
            private val llStockContainer: LinearLayout = v.findViewById(R.id.selectProductStockContainer)
            private val etStock: EditText = v.findViewById(R.id.etSelectProductStock)
            private val tvLetter: TextView = v.findViewById(R.id.selectCategoryLetter)

            /**
             * Kept so the next bind can detach it; a recycled holder would otherwise keep writing
             * typed stock into the product it showed before.
             */
            private var currentTextWatcher: TextWatcher? = null

            fun bind(product: Product) {
                // Detached before any setText below, so loading the new product's value does not
                // go to the old product's map entry.
                etStock.removeTextChangedListener(currentTextWatcher)

                tvName.text = product.name
                tvCategory.text = "Kategori: ${product.category}"

                val format = NumberFormat.getCurrencyInstance(java.util.Locale("in", "ID")).apply { maximumFractionDigits = 0 }
                // Prices show no decimals, and a space is inserted after the currency symbol, so
                // "Rp15.000" would display as "Rp 15.000".
                tvPrice.text = format.format(product.sellPrice).replace("Rp", "Rp ")

                val isChecked = selectedProductsMap.containsKey(product.id)
                cbSelect.isChecked = isChecked

                if (isChecked) {
                    llStockContainer.visibility = View.VISIBLE
                    // Shows the stock held in the map, which can differ from product.stock after
                    // the owner edits it.
                    val customStock = selectedProductsMap[product.id] ?: 0
                    etStock.setText(customStock.toString())
                } else {
                    llStockContainer.visibility = View.GONE
                    // Unselected rows hide the stock field and reset it to 0, so no value from a
                    // recycled row is left in it.
                    etStock.setText("0")
                }

                // Disable input controls if the user is not the owner
                val role = prefs.getString("role", "operator")
                val isOwner = role == "owner"
                // Non-owners see the stock but can neither edit it nor change the selection.
                etStock.isEnabled = isOwner
                etStock.isFocusable = isOwner
                etStock.isFocusableInTouchMode = isOwner
                cbSelect.isEnabled = isOwner
                // Hide checkbox if needed
                cbSelect.visibility = if (isOwner) View.VISIBLE else View.GONE

                if (isOwner) {
                    currentTextWatcher = object : TextWatcher {
                        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
                        // An empty field leaves the previous value in place, text that is not a
                        // number stores 0, and rows that are not selected are never added by
                        // typing. Example: typing "12" stores 12.
                        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                            val value = s.toString().trim()
                            if (value.isNotEmpty()) {
                                if (selectedProductsMap.containsKey(product.id)) {
                                    selectedProductsMap[product.id] = value.toIntOrNull() ?: 0
                                }
                            }
                        }
                        override fun afterTextChanged(s: Editable?) {}
                    }
                    etStock.addTextChangedListener(currentTextWatcher)

                    // Tapping the row toggles selection; selecting again starts from
                    // product.stock, discarding any earlier edit, and select-all is rechecked
                    // after each tap.
                    itemView.setOnClickListener {
                        if (selectedProductsMap.containsKey(product.id)) {
                            selectedProductsMap.remove(product.id)
                            cbSelect.isChecked = false
                            llStockContainer.visibility = View.GONE
                        } else {
                            selectedProductsMap[product.id] = product.stock
                            cbSelect.isChecked = true
                            llStockContainer.visibility = View.VISIBLE
                            // The watcher is already attached, so this setText also writes
                            // product.stock into the map, the same value set two lines above.
                            etStock.setText(product.stock.toString())
                        }
                        updateSelectAllCheckboxState()
                    }
                } else {
                    // Clears any click listener left from an earlier owner-mode bind of this
                    // recycled view.
                    itemView.setOnClickListener(null)
                }

                // Uses the uppercased first character of the category as the badge, or "B" when
                // the category is empty.
                val firstLetter = if (product.category.isNotEmpty()) product.category.substring(0, 1).uppercase() else "B"
                tvLetter.text = firstLetter
            }
        }
    }
}
