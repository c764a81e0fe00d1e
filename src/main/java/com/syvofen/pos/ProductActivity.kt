/*
 * Shows and manages the product list for a point-of-sale screen, scoped by the user's role and by
 * the branch saved in the "qasir_prefs" shared preferences. loadProducts reads the local
 * DatabaseHelper into allProducts. filterProducts narrows that list by search text, sorts it and
 * hands it to ProductManageAdapter, while the stats panel totals the whole loaded list.
 * syncProductsFromServer pulls the active branch's products through NetworkClient into the local
 * database and reloads. Quick edits are written locally first and then uploaded. onCreate must
 * assign prefs and run initViews before loadProducts and setupSearch, because those read lateinit
 * views that are set up there.
 */
package com.syvofen.pos

import android.app.Dialog
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.EditText
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.activity.result.contract.ActivityResultContracts
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.google.android.material.floatingactionbutton.FloatingActionButton

import kotlin.math.abs

import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.GravityCompat

class ProductActivity : AppCompatActivity() {

    /**
     * Every completion path of syncProductsFromServer clears this spinner, including early returns
     * and failed callbacks.
     */
    lateinit var swipeRefreshLayout: SwipeRefreshLayout
    private lateinit var tvTotalItems: TextView
    private lateinit var tvTotalStock: TextView
    private lateinit var tvTotalPrice: TextView

    /**
     * Guards fetchStoresAndShowDialog so repeated header taps do not start overlapping store
     * requests. It is reset when the callback arrives, on both success and failure.
     */
    private var isFetchingStores = false
    /**
     * Assigned first thing in onCreate, after setContentView. Any method that touches it before
     * then throws UninitializedPropertyAccessException.
     */
    private lateinit var prefs: SharedPreferences
    private lateinit var dbHelper: DatabaseHelper

    private lateinit var recyclerView: RecyclerView
    private lateinit var etManageSearch: EditText
    private lateinit var adapter: ProductManageAdapter

    /**
     * Holds the unfiltered products for the current role and branch scope. filterProducts derives
     * the visible list from it, and updateInventoryStats totals it.
     */
    private var allProducts = listOf<Product>()
    /**
     * Search text taken from the saved instance state in onCreate. setupSearch applies it after
     * the text listener is attached.
     */
    private var restoredSearchQuery = ""

    /**
     * Branch cache. When a fetch fills it, index 0 is always a Store with id 0 labelled as all
     * branches, followed by the server's stores. Choosing id 0 makes loadProducts load every
     * product.
     */
    val stores = mutableListOf<Store>()

    /**
     * Registered as a field initializer so it exists before the activity starts. After a
     * successful save it clears the search so the new or edited product is not hidden by an old
     * filter.
     */
    private val addEditProductLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        if (result.resultCode == RESULT_OK) {
            etManageSearch.setText("")
            findViewById<ImageButton?>(R.id.btnClearSearchProduct)?.visibility = View.GONE
            filterProducts("")
        }
    }

    /**
     * Runs a silent sync: no spinner is forced on, and failures show no toast.
     */
    private fun autoDownloadProductsIfNeeded() {
        syncProductsFromServer(isManual = false)
    }

    /**
     * A size above 1 means the all-branches entry plus at least one real branch is already cached,
     * so the dialog opens without a network call. An empty cache, or one holding only that entry,
     * triggers a fetch.
     */
    private fun fetchStoresAndShowDialog() {
        if (stores.size > 1) {
            showStoreSelectionDialog()
            return
        }
        // Ignores taps while a store request is still in flight.
        if (isFetchingStores) return
        
        // Both the server URL and the sync token must be non-empty, otherwise only a toast is
        // shown.
        val serverUrl = prefs.getString("server_url", "") ?: ""
        val syncToken = prefs.getString("sync_token", "") ?: ""

        if (serverUrl.isNotEmpty() && syncToken.isNotEmpty()) {
            isFetchingStores = true
            
            // Tampilkan indikator loading di header selektor cabang
            val tvHeaderProductBranch = findViewById<TextView>(R.id.tvHeaderProductBranch)
            val originalText = tvHeaderProductBranch.text
            // Temporary loading label. The callback restores the saved text on the UI thread
            // whatever the outcome.
            tvHeaderProductBranch.text = "Memuat..."

            NetworkClient.fetchStoresFromServer(serverUrl, syncToken, object : NetworkClient.SyncStoresCallback {
                override fun onResult(success: Boolean, fetchedStores: List<Store>?, message: String?) {
                    // The flag is cleared before posting to the UI thread, so a new tap can start
                    // another fetch as soon as a result arrives.
                    isFetchingStores = false
                    runOnUiThread {
                        tvHeaderProductBranch.text = originalText
                        if (success && fetchedStores != null) {
                            // Replaces the cache wholesale and puts the all-branches entry (id 0)
                            // first, so it always sits at the top of the selection dialog.
                            stores.clear()
                            stores.add(Store(id = 0, storeName = "Semua Cabang Toko"))
                            stores.addAll(fetchedStores)
                            showStoreSelectionDialog()
                        } else {
                            Toast.makeText(this@ProductActivity, message ?: "Gagal mengambil daftar toko", Toast.LENGTH_SHORT).show()
                        }
                    }
                }
            }, this, true)
        } else {
            Toast.makeText(this, "Konfigurasi server tidak lengkap!", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * An empty query returns every product. Otherwise a product matches if the query is a
     * case-insensitive substring of its name or barcode, and a null barcode never matches. For
     * example, "sus" matches a product named "Susu".
     */
    fun filterProducts(query: String) {
        val filtered = if (query.isEmpty()) {
            allProducts
        } else {
            allProducts.filter { product ->
                product.name.contains(query, ignoreCase = true) || 
                (product.barcode?.contains(query, ignoreCase = true) == true)
            }
        }
        // In-stock products come first (true sorts ahead of false when descending), then products
        // sort by lowercase name. Example: Teh (stock 0), apel (3), Beras (5) gives apel, Beras,
        // Teh.
        val sortedFiltered = filtered.sortedWith(
            compareByDescending<Product> { it.stock > 0 }.thenBy { it.name.lowercase() }
        )
        // Only the adapter receives the sorted order. The stats panel is refreshed on every filter
        // pass.
        adapter.updateData(sortedFiltered)
        updateInventoryStats(filtered)
    }

    /**
     * Role, branch and click handlers are resolved once here and captured in the lambdas below. A
     * role change in prefs therefore only takes effect when the activity is recreated.
     */
    private fun initViews() {
        recyclerView = findViewById(R.id.recyclerViewManageProducts)
        etManageSearch = findViewById(R.id.etManageSearch)

        swipeRefreshLayout = findViewById(R.id.swipeRefreshManageProducts)
        // Pull-to-refresh runs a manual sync, which reports success or failure with toasts.
        swipeRefreshLayout.setOnRefreshListener {
            syncProductsFromServer(isManual = true)
        }

        // Inisialisasi panel statistik stok admin
        tvTotalItems = findViewById(R.id.tvTotalItems)
        tvTotalStock = findViewById(R.id.tvTotalStock)
        tvTotalPrice = findViewById(R.id.tvTotalPrice)

        val fabAdd: FloatingActionButton = findViewById(R.id.fabAddProduct)
        val btnBack: ImageButton = findViewById(R.id.btnBackProduct)
        val btnNavMenu: ImageButton = findViewById(R.id.btnNavMenuProduct)

        btnBack.setOnClickListener {
            // Clears the resume marker that onResume writes, before leaving the screen.
            prefs.edit().remove("last_active_screen").apply()
            finish()
        }

        val drawerLayout = findViewById<androidx.drawerlayout.widget.DrawerLayout>(R.id.drawerLayout)
        btnNavMenu.setOnClickListener {
            drawerLayout.openDrawer(GravityCompat.START)
        }
        // Drawer contents and behaviour are handled by DrawerUtil; this button only opens the
        // drawer from the start edge.
        DrawerUtil.setupDrawer(this, drawerLayout)

        // Reads the same "qasir_prefs" file as the field prefs. The role is mapped here the same
        // way as in loadProducts and syncProductsFromServer, and all three must agree.
        val prefs = this.getSharedPreferences("qasir_prefs", android.content.Context.MODE_PRIVATE)
        var activeRole = prefs.getString("role", "operator") ?: "operator"
        if (activeRole == "superlayy") {
            activeRole = "owner"
        }
        
        // --- Sembunyikan statistik omzet untuk akun ID 126 ---
        val ownerId = prefs.getInt("owner_id", prefs.getInt("user_id", 0))
        val userId = prefs.getInt("user_id", 0)
        if (ownerId == 126 || userId == 126) {
            findViewById<View?>(R.id.dividerOmzet)?.visibility = View.GONE
            findViewById<View?>(R.id.llStatOmzet)?.visibility = View.GONE
        }

        val tvHeaderProductBranch = findViewById<TextView>(R.id.tvHeaderProductBranch)
        val llHeaderProductBranch = findViewById<LinearLayout>(R.id.llHeaderProductBranch)

        // Owners use selected_store_id, falling back to store_id and then 0; operators use
        // store_id only. Example: an owner with no selection and store_id 4 resolves to 4.
        val storeId = if (activeRole == "owner") {
            prefs.getInt("selected_store_id", prefs.getInt("store_id", 0))
        } else {
            prefs.getInt("store_id", 0)
        }

        val storeName = if (activeRole == "owner") {
            prefs.getString("selected_store_name", "Semua Cabang Toko") ?: "Semua Cabang Toko"
        } else {
            prefs.getString("store_name", "Cabang") ?: "Cabang"
        }

        // Only owners get a tappable header with a "▼" marker for switching branches, plus the
        // visible button that opens SelectStoreProductsActivity.
        if (activeRole == "owner") {
            tvHeaderProductBranch.text = "$storeName ▼"
            llHeaderProductBranch.setOnClickListener {
                fetchStoresAndShowDialog()
            }
            findViewById<View>(R.id.btnAssignStoreProducts).apply {
                visibility = View.VISIBLE
                setOnClickListener { startActivity(Intent(this@ProductActivity, SelectStoreProductsActivity::class.java)) }
            }
        } else {
            tvHeaderProductBranch.text = storeName
        }

        // Re-reads selected_store_id at click time, so the latest branch choice applies. An owner
        // in all-branches scope (id 0 or less) must pick a concrete branch first. Non-owners go
        // through the token dialog with a null product, which launches the add screen without a
        // store id.
        fabAdd.setOnClickListener {
            if (activeRole == "owner") {
                val activeStoreId = prefs.getInt("selected_store_id", prefs.getInt("store_id", 0))
                if (activeStoreId <= 0) {
                    promptSelectStoreForNewProduct()
                    return@setOnClickListener
                }
                launchAddProductForStore(activeStoreId)
            } else {
                showOwnerAuthorizationDialog(null, isQuickEdit = false)
            }
        }

        recyclerView.layoutManager = LinearLayoutManager(this)
        // The list starts empty and loadProducts fills it. Owners reach the full editor or the
        // quick-edit dialog directly through the two callbacks, while other roles must pass
        // showOwnerAuthorizationDialog first.
        adapter = ProductManageAdapter(
            emptyList(),
            false,
            { product ->
                if (activeRole == "owner") {
                    openAddEditProductActivity(product)
                } else {
                    showOwnerAuthorizationDialog(product, isQuickEdit = false)
                }
            },
            { product ->
                if (activeRole == "owner") {
                    showQuickEditDialog(product)
                } else {
                    showOwnerAuthorizationDialog(product, isQuickEdit = true)
                }
            }
        )
        recyclerView.adapter = adapter
    }

    /**
     * Passes the target branch as EXTRA_STORE_ID. The tutorial flag from this activity's own
     * intent is forwarded so the guided flow continues on the add screen.
     */
    private fun launchAddProductForStore(storeId: Int) {
        val intent = Intent(this, AddEditProductActivity::class.java)
        intent.putExtra("EXTRA_STORE_ID", storeId)
        if (this.intent.getBooleanExtra("EXTRA_START_TUTORIAL", false)) {
            intent.putExtra("EXTRA_START_TUTORIAL", true)
        }
        addEditProductLauncher.launch(intent)
    }

    /**
     * Resolves the scope from prefs on every call, so a branch saved by selectStore takes effect
     * immediately.
     */
    fun loadProducts(ignoreSearchFilter: Boolean = false) {
        val prefs = getSharedPreferences("qasir_prefs", android.content.Context.MODE_PRIVATE)
        var activeRole = prefs.getString("role", "operator") ?: "operator"
        if (activeRole == "superlayy") {
            activeRole = "owner"
        }
        val storeId = if (activeRole == "owner") {
            prefs.getInt("selected_store_id", prefs.getInt("store_id", 0))
        } else {
            prefs.getInt("store_id", 0)
        }

        // Three cases. An owner with id 0 loads all products. An operator with id 0 or less gets
        // an empty list. Every other case loads a single store, including an owner whose stored id
        // is negative.
        allProducts = if (activeRole == "owner" && storeId == 0) {
            // Seluruh cabang perusahaan
            dbHelper.getAllProducts()
        } else if (activeRole == "operator" && storeId <= 0) {
            // Akun operator belum di-assign ke cabang
            emptyList()
        } else {
            // Spesifik cabang yang terpilih
            dbHelper.getProductsByStore(storeId)
        }
        
        // An empty local list triggers a background download. The sync callback reloads with
        // ignoreSearchFilter = true, which stops an empty server response from starting the
        // download again in a loop.
        if (allProducts.isEmpty() && !ignoreSearchFilter) {
            // Skips the download for an operator with no branch, since the sync would refuse
            // anyway.
            if (activeRole != "operator" || storeId > 0) {
                autoDownloadProductsIfNeeded()
            }
        }
        
        // Re-applies whatever is typed in the search box, so a reload keeps the user's current
        // filter.
        val query = etManageSearch.text?.toString() ?: ""
        filterProducts(query)
    }

    /**
     * A positive storeId argument wins. Otherwise it falls back to selected_store_id, then
     * store_id, then 0. user_id defaults to 1, and nothing is sent without a server URL and token.
     */
    private fun logAction(actionType: String, description: String, storeId: Int = 0) {
        val prefs = getSharedPreferences("qasir_prefs", android.content.Context.MODE_PRIVATE)
        val serverUrl = prefs.getString("server_url", "") ?: ""
        val syncToken = prefs.getString("sync_token", "") ?: ""
        val userId = prefs.getInt("user_id", 1)
        val finalStoreId = if (storeId > 0) storeId else prefs.getInt("selected_store_id", prefs.getInt("store_id", 0))

        if (serverUrl.isNotEmpty() && syncToken.isNotEmpty()) {
            NetworkClient.logActivity(serverUrl, syncToken, userId, actionType, description, finalStoreId)
        }
    }

    /**
     * Edits an existing product passed as an extra. No store id is added, unlike
     * launchAddProductForStore.
     */
    private fun openAddEditProductActivity(product: Product) {
        val intent = Intent(this, AddEditProductActivity::class.java)
        intent.putExtra("EXTRA_PRODUCT", product)
        addEditProductLauncher.launch(intent)
    }

    /**
     * Excludes the all-branches entry (id 0 or less). One real branch launches the add screen
     * directly, several show a picker, and an empty cache falls through to a server fetch.
     */
    private fun promptSelectStoreForNewProduct() {
        val activeStores = stores.filter { it.id > 0 }
        if (activeStores.size == 1) {
            launchAddProductForStore(activeStores.first().id)
        } else if (activeStores.size > 1) {
            showSelectStoreForNewProductDialog(activeStores)
        } else {
            // Download directly from server
            val serverUrl = prefs.getString("server_url", "") ?: ""
            val syncToken = prefs.getString("sync_token", "") ?: ""
            if (serverUrl.isNotEmpty() && syncToken.isNotEmpty()) {
                Toast.makeText(this, "Memuat daftar cabang...", Toast.LENGTH_SHORT).show()
                NetworkClient.fetchStoresFromServer(serverUrl, syncToken, object : NetworkClient.SyncStoresCallback {
                    override fun onResult(success: Boolean, storesList: List<Store>?, message: String?) {
                        runOnUiThread {
                            // A null list counts as empty and the success flag is not checked, so
                            // a failed fetch reaches the store_id fallback below.
                            val fetched = storesList ?: emptyList()
                            val activeFetched = fetched.filter { it.id > 0 }
                            if (activeFetched.isNotEmpty()) {
                                // Refills the shared cache with the all-branches entry plus only
                                // the positive-id branches. A later header tap can then reuse it.
                                stores.clear()
                                stores.add(Store(id = 0, storeName = "Semua Cabang Toko"))
                                stores.addAll(activeFetched)
                                if (activeFetched.size == 1) {
                                    launchAddProductForStore(activeFetched.first().id)
                                } else {
                                    showSelectStoreForNewProductDialog(activeFetched)
                                }
                            } else {
                                // When no branch exists on the server, the owner's own positive
                                // store_id is used as the target instead.
                                val fallbackStoreId = prefs.getInt("store_id", 0)
                                if (fallbackStoreId > 0) {
                                    launchAddProductForStore(fallbackStoreId)
                                } else {
                                    Toast.makeText(this@ProductActivity, "Silakan buat cabang toko fisik terlebih dahulu.", Toast.LENGTH_LONG).show()
                                }
                            }
                        }
                    }
                }, this, true)
            } else {
                // Same fallback as above, used when the server URL or token is missing.
                val fallbackStoreId = prefs.getInt("store_id", 0)
                if (fallbackStoreId > 0) {
                    launchAddProductForStore(fallbackStoreId)
                } else {
                    Toast.makeText(this, "Silakan buat cabang toko terlebih dahulu sebelum menambah barang.", Toast.LENGTH_SHORT).show()
                }
            }
        }
    }

    /**
     * Choosing the all-branches entry stores id 0, which loadProducts treats as every product.
     * Address and phone are written only when non-null, so older values stay under those keys when
     * the new branch lacks them.
     */
    private fun selectStore(store: Store) {
        val storeId = store.id
        val storeName = store.storeName
        prefs.edit().apply {
            putInt("selected_store_id", storeId)
            putString("selected_store_name", storeName)
            if (store.address != null) putString("selected_store_address", store.address)
            if (store.phone != null) putString("selected_store_phone", store.phone)
            apply()
        }
        findViewById<TextView>(R.id.tvHeaderProductBranch).text = "$storeName ▼"
        Toast.makeText(this, "Berpindah ke: $storeName", Toast.LENGTH_SHORT).show()
        // Shows local data for the new branch at once, then refreshes it from the server with the
        // spinner visible.
        loadProducts()
        syncProductsFromServer(isManual = true)
    }

    /**
     * Hides the keyboard and clears the search focus as soon as the user starts dragging the list.
     */
    private fun setupRecyclerView() {
        recyclerView.layoutManager = LinearLayoutManager(this)
        recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                super.onScrollStateChanged(recyclerView, newState)
                if (newState == RecyclerView.SCROLL_STATE_DRAGGING) {
                    val imm = getSystemService(android.content.Context.INPUT_METHOD_SERVICE) as android.view.inputmethod.InputMethodManager
                    imm.hideSoftInputFromWindow(recyclerView.windowToken, 0)
                    etManageSearch.clearFocus()
                }
            }
        })
    }

    /**
     * The clear button's visibility depends on the trimmed text, while filtering uses the raw text
     * as typed.
     */
    private fun setupSearch() {
        val btnClearSearch = findViewById<android.widget.ImageButton?>(R.id.btnClearSearchProduct)
        etManageSearch.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                val queryText = s?.toString()?.trim() ?: ""
                btnClearSearch?.visibility = if (queryText.isNotEmpty()) View.VISIBLE else View.GONE
                filterProducts(s?.toString() ?: "")
            }
            override fun afterTextChanged(s: Editable?) {}
        })

        // setText("") already fires the watcher and filters. The focus request reopens the
        // keyboard so the user can type a new query.
        btnClearSearch?.setOnClickListener {
            etManageSearch.setText("")
            btnClearSearch.visibility = View.GONE
            etManageSearch.requestFocus()
            val imm = getSystemService(android.content.Context.INPUT_METHOD_SERVICE) as? android.view.inputmethod.InputMethodManager
            imm?.showSoftInput(etManageSearch, android.view.inputmethod.InputMethodManager.SHOW_IMPLICIT)
            filterProducts("")
        }

        // Runs after the watcher is attached, so both branches re-filter through setText.
        // onCreate's earlier loadProducts ran with an empty box, and restoring the query here
        // narrows that list.
        if (restoredSearchQuery.isNotEmpty()) {
            etManageSearch.setText(restoredSearchQuery)
            etManageSearch.setSelection(restoredSearchQuery.length)
            btnClearSearch?.visibility = View.VISIBLE
        } else {
            etManageSearch.setText("")
            btnClearSearch?.visibility = View.GONE
        }
    }


    /**
     * The dialog is built in code. It passes only when the trimmed input equals the stored
     * sync_token, so an empty stored token always fails. On success a non-null product goes to
     * quick or full edit, and a null product opens the add screen with no store id.
     */
    private fun showOwnerAuthorizationDialog(product: Product?, isQuickEdit: Boolean) {
        val dialog = android.app.Dialog(this)
        dialog.requestWindowFeature(android.view.Window.FEATURE_NO_TITLE)
        
        val layout = android.widget.LinearLayout(this)
        layout.orientation = android.widget.LinearLayout.VERTICAL
        layout.setPadding(48, 48, 48, 48)
        layout.setBackgroundColor(android.graphics.Color.WHITE)
        layout.gravity = android.view.Gravity.CENTER

        val title = android.widget.TextView(this)
        title.text = "Otorisasi Owner"
        title.textSize = 20f
        title.setTypeface(null, android.graphics.Typeface.BOLD)
        title.setTextColor(android.graphics.Color.parseColor("#0EA5E9"))
        title.setPadding(0, 0, 0, 16)
        title.gravity = android.view.Gravity.CENTER
        layout.addView(title)

        val desc = android.widget.TextView(this)
        desc.text = "Operator memerlukan izin Owner untuk menambah/merubah barang."
        desc.textSize = 14f
        desc.setTextColor(android.graphics.Color.parseColor("#555555"))
        desc.setPadding(0, 0, 0, 24)
        desc.gravity = android.view.Gravity.CENTER
        layout.addView(desc)

        val etPin = android.widget.EditText(this)
        etPin.hint = "Masukkan Token/Password Owner"
        etPin.inputType = android.text.InputType.TYPE_CLASS_TEXT or android.text.InputType.TYPE_TEXT_VARIATION_PASSWORD
        etPin.textSize = 16f
        etPin.setPadding(24, 24, 24, 24)
        etPin.setBackgroundResource(android.R.drawable.editbox_background_normal)
        layout.addView(etPin)

        val btnVerify = com.google.android.material.button.MaterialButton(this)
        btnVerify.text = "Verifikasi"
        btnVerify.textSize = 16f
        btnVerify.setTextColor(android.graphics.Color.WHITE)
        btnVerify.setBackgroundColor(android.graphics.Color.parseColor("#0EA5E9"))
        val btnParams = android.widget.LinearLayout.LayoutParams(
            android.widget.LinearLayout.LayoutParams.MATCH_PARENT,
            android.widget.LinearLayout.LayoutParams.WRAP_CONTENT
        )
        btnParams.setMargins(0, 32, 0, 0)
        btnVerify.layoutParams = btnParams

        btnVerify.setOnClickListener {
            val enteredPin = etPin.text.toString().trim()
            val prefs = getSharedPreferences("qasir_prefs", android.content.Context.MODE_PRIVATE)
            val validToken = prefs.getString("sync_token", "") ?: ""

            // The non-empty check stops an empty input from matching an empty stored token.
            if (validToken.isNotEmpty() && enteredPin == validToken) {
                Toast.makeText(this, "Otorisasi berhasil!", Toast.LENGTH_SHORT).show()
                dialog.dismiss()
                
                if (product != null) {
                    if (isQuickEdit) {
                        showQuickEditDialog(product)
                    } else {
                        openAddEditProductActivity(product)
                    }
                } else {
                    val intent = Intent(this, AddEditProductActivity::class.java)
                    addEditProductLauncher.launch(intent)
                }
            } else {
                Toast.makeText(this, "Password/Token Owner salah!", Toast.LENGTH_SHORT).show()
            }
        }
        layout.addView(btnVerify)

        dialog.setContentView(layout)
        dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        // The dialog is sized to 90% of the screen width, with height wrapping its content.
        val width = (resources.displayMetrics.widthPixels * 0.90).toInt()
        dialog.window?.setLayout(width, android.view.ViewGroup.LayoutParams.WRAP_CONTENT)
        dialog.show()
    }

    /**
     * Lets the user step stock up or down and retype a formatted price. Saving updates the local
     * database, logs any restock, then uploads if the server is configured.
     */
    private fun showQuickEditDialog(product: Product) {
        val dialog = android.app.Dialog(this)
        dialog.requestWindowFeature(android.view.Window.FEATURE_NO_TITLE)
        
        val view = layoutInflater.inflate(R.layout.dialog_quick_edit_product, null)
        
        val tvTitle = view.findViewById<android.widget.TextView>(R.id.tvQuickEditTitle)
        val btnMinus = view.findViewById<android.widget.TextView>(R.id.btnMinusStock)
        val etStock = view.findViewById<android.widget.EditText>(R.id.etQuickEditStock)
        val btnPlus = view.findViewById<android.widget.TextView>(R.id.btnPlusStock)
        val etPrice = view.findViewById<android.widget.EditText>(R.id.etQuickEditPrice)
        val btnSave = view.findViewById<com.google.android.material.button.MaterialButton>(R.id.btnQuickEditSave)

        tvTitle.text = "Edit Cepat: ${product.name}"
        etStock.setText(product.stock.toString())
        // The price is truncated to a whole number for display. For example, 12500.75 becomes
        // 12500, grouped with the device locale's separator.
        etPrice.setText(formatPrice(product.sellPrice.toLong()))
        
        // Reformats the price on each edit. current holds the last text written, so the listener's
        // own setText is skipped. Removing the listener around setText prevents recursion. Typing
        // "125000" shows "125,000" (or the locale's separator), and deleting every digit shows
        // "0".
        etPrice.addTextChangedListener(object : TextWatcher {
            private var current = ""
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                if (!s.toString().equals(current)) {
                    etPrice.removeTextChangedListener(this)
                    val cleanString = s.toString().replace("[^0-9]".toRegex(), "")
                    val parsed = cleanString.toLongOrNull() ?: 0L
                    current = formatPrice(parsed)
                    etPrice.setText(current)
                    etPrice.setSelection(current.length)
                    etPrice.addTextChangedListener(this)
                }
            }
        })

        // Non-numeric text counts as 0, and the value never drops below 0.
        btnMinus.setOnClickListener {
            var stock = etStock.text.toString().toIntOrNull() ?: 0
            if (stock > 0) {
                stock--
                etStock.setText(stock.toString())
            }
        }

        btnPlus.setOnClickListener {
            var stock = etStock.text.toString().toIntOrNull() ?: 0
            stock++
            etStock.setText(stock.toString())
        }

        // A blank field blocks saving. Otherwise non-numeric stock saves as 0, and price keeps
        // only its digits, so "12,500" becomes 12500.0.
        btnSave.setOnClickListener {
            val stockStr = etStock.text.toString().trim()
            val priceStr = etPrice.text.toString().trim()
            
            if (stockStr.isEmpty() || priceStr.isEmpty()) {
                Toast.makeText(this, "Harap isi stok dan harga", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }

            val newStock = stockStr.toIntOrNull() ?: 0
            val newPrice = parsePrice(priceStr).toDouble()

            // Only stock and sell price change; every other field is copied from the original
            // product.
            val updatedProduct = product.copy(
                stock = newStock,
                sellPrice = newPrice
            )

            // A count of 0 rows is treated as a failed update and leaves the dialog open.
            val rows = dbHelper.updateProduct(updatedProduct)
            if (rows > 0) {
                // Catat log restock jika stok berubah
                val prefs = getSharedPreferences("qasir_prefs", android.content.Context.MODE_PRIVATE)
                val serverUrl = prefs.getString("server_url", "") ?: ""
                val syncToken = prefs.getString("sync_token", "") ?: ""
                // Branch used for logging and upload: the product's own positive storeId wins,
                // then the selection or store_id, and finally 1. Example: product storeId 0 with
                // nothing selected and store_id 0 resolves to 1.
                var activeStoreId = prefs.getInt("selected_store_id", prefs.getInt("store_id", 0))
                if (product.storeId > 0) {
                    activeStoreId = product.storeId
                } else if (activeStoreId <= 0) {
                    activeStoreId = 1
                }
                // Restock is logged only when stock actually changed. Example: 10 to 7 gives diff
                // -3 and the text "kurang 3 pcs, dari 10 ke 7".
                val diff = newStock - product.stock
                if (newStock != product.stock) {
                    dbHelper.logRestock(product.id, product.name, product.stock, newStock, "quick_edit", activeStoreId)
                    val actionWord = if (diff > 0) "tambah" else "kurang"
                    val absDiff = abs(diff)
                    logAction("restock", "Restock ${product.name} ($actionWord $absDiff pcs, dari ${product.stock} ke $newStock)", activeStoreId)
                }

                // Upload happens only after the local write has succeeded. Both callback outcomes
                // reload the list and close the dialog; a failure only changes the message.
                if (serverUrl.isNotEmpty() && syncToken.isNotEmpty()) {
                    Toast.makeText(this, "Menyinkronkan ke server...", Toast.LENGTH_SHORT).show()
                    NetworkClient.uploadProductsToServer(serverUrl, syncToken, listOf(updatedProduct), activeStoreId, object : NetworkClient.SyncActionCallback {
                        override fun onResult(success: Boolean, message: String?) {
                            runOnUiThread {
                                if (success) {
                                    Toast.makeText(this@ProductActivity, "Berhasil update & sinkron!", Toast.LENGTH_SHORT).show()
                                } else {
                                    Toast.makeText(this@ProductActivity, "Tersimpan lokal, sinkron gagal: $message", Toast.LENGTH_SHORT).show()
                                }
                                loadProducts()
                                dialog.dismiss()
                            }
                        }
                    })
                } else {
                    Toast.makeText(this, "Berhasil diupdate (lokal)!", Toast.LENGTH_SHORT).show()
                    loadProducts()
                    dialog.dismiss()
                }
            } else {
                Toast.makeText(this, "Gagal mengupdate database!", Toast.LENGTH_SHORT).show()
            }
        }

        dialog.setContentView(view)
        dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        val width = (resources.displayMetrics.widthPixels * 0.92).toInt()
        dialog.window?.setLayout(width, android.view.ViewGroup.LayoutParams.WRAP_CONTENT)
        dialog.show()
    }


    /**
     * Adds digit grouping with no decimals, using the default locale's grouping symbol. Example:
     * 1250000 becomes "1,250,000" or "1.250.000".
     */
    private fun formatPrice(price: Long): String {
        val formatter = java.text.DecimalFormat("#,###")
        return formatter.format(price)
    }

    /**
     * Strips every non-digit before parsing, so "Rp 1.250" gives 1250. No digits, or a number too
     * large for Long, gives 0.
     */
    private fun parsePrice(priceStr: String): Long {
        return priceStr.replace("[^0-9]".toRegex(), "").toLongOrNull() ?: 0L
    }

    /**
     * Callers pass only branches with positive ids. Tapping a row closes the dialog and opens the
     * add screen for that branch.
     */
    fun showSelectStoreForNewProductDialog(availableStores: List<Store>) {
        val dialog = Dialog(this)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)

        val layout = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(56, 56, 56, 56)
            val drawable = GradientDrawable().apply {
                setColor(Color.WHITE)
                cornerRadius = 32f
            }
            background = drawable
            gravity = android.view.Gravity.CENTER
        }

        val title = TextView(this).apply {
            text = "Pilih Cabang Tujuan"
            textSize = 20f
            setTypeface(null, Typeface.BOLD)
            setTextColor(Color.parseColor("#1E293B"))
            setPadding(0, 0, 0, 8)
            gravity = android.view.Gravity.CENTER
        }
        layout.addView(title)

        val desc = TextView(this).apply {
            text = "Barang baru harus dimasukkan ke cabang toko fisik (tidak bisa ke Pusat)."
            textSize = 12f
            setTextColor(Color.parseColor("#64748B"))
            setPadding(0, 0, 0, 24)
            gravity = android.view.Gravity.CENTER
        }
        layout.addView(desc)

        availableStores.forEach { store ->
            val row = TextView(this).apply {
                text = store.storeName
                textSize = 15f
                setTypeface(null, Typeface.BOLD)
                setTextColor(Color.parseColor("#0EA5E9"))
                setPadding(28, 28, 28, 28)
                gravity = android.view.Gravity.CENTER
                val bg = GradientDrawable().apply {
                    setColor(Color.parseColor("#F0F9FF"))
                    cornerRadius = 20f
                }
                background = bg
                val params = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
                params.setMargins(0, 0, 0, 16)
                layoutParams = params
                
                setOnClickListener {
                    dialog.dismiss()
                    launchAddProductForStore(store.id)
                }
            }
            layout.addView(row)
        }

        dialog.setContentView(layout)
        dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        val width = (resources.displayMetrics.widthPixels * 0.85).toInt()
        dialog.window?.setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT)
        dialog.show()
    }

    /**
     * Lists the cache in order, so the all-branches entry appears first when present. A tap saves
     * the branch and reloads before the dialog closes.
     */
    fun showStoreSelectionDialog() {
        val dialog = Dialog(this)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)

        val layout = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(60, 60, 60, 60)
            val drawable = GradientDrawable().apply {
                setColor(Color.WHITE)
                cornerRadius = 32f
            }
            background = drawable
            gravity = android.view.Gravity.CENTER
        }

        val title = TextView(this).apply {
            text = "Pilih Cabang"
            textSize = 22f
            setTypeface(null, Typeface.BOLD)
            setTextColor(Color.parseColor("#1E293B"))
            setPadding(0, 0, 0, 32)
        }
        layout.addView(title)

        stores.forEach { store ->
            val row = TextView(this).apply {
                text = store.storeName
                textSize = 16f
                setTypeface(null, Typeface.BOLD)
                setTextColor(Color.parseColor("#45A29E"))
                setPadding(32, 32, 32, 32)
                gravity = android.view.Gravity.CENTER
                val bg = GradientDrawable().apply {
                    setColor(Color.parseColor("#EBF5F5"))
                    cornerRadius = 24f
                }
                background = bg
                val params = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
                params.setMargins(0, 0, 0, 24)
                layoutParams = params
                
                setOnClickListener {
                    selectStore(store)
                    dialog.dismiss()
                }
            }
            layout.addView(row)
        }

        dialog.setContentView(layout)
        dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        val width = (resources.displayMetrics.widthPixels * 0.85).toInt()
        dialog.window?.setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT)
        dialog.show()
    }

    /**
     * Resolves the scope the same way as loadProducts. An owner in all-branches scope passes
     * storeId 0 to the fetch.
     */
    private fun syncProductsFromServer(isManual: Boolean = false) {
        val prefs = getSharedPreferences("qasir_prefs", android.content.Context.MODE_PRIVATE)
        val serverUrl = prefs.getString("server_url", "") ?: ""
        val syncToken = prefs.getString("sync_token", "") ?: ""
        var activeRole = prefs.getString("role", "operator") ?: "operator"
        if (activeRole == "superlayy") {
            activeRole = "owner"
        }
        val storeId = if (activeRole == "owner") {
            prefs.getInt("selected_store_id", prefs.getInt("store_id", 0))
        } else {
            prefs.getInt("store_id", 0)
        }

        // An operator with no assigned branch stops here. The spinner still has to be cleared,
        // because pull-to-refresh turns it on by itself.
        if (activeRole == "operator" && storeId <= 0) {
            swipeRefreshLayout.isRefreshing = false
            if (isManual) {
                Toast.makeText(this, "Akun operator belum ditugaskan ke cabang toko.", Toast.LENGTH_SHORT).show()
            }
            return
        }

        if (serverUrl.isNotEmpty() && syncToken.isNotEmpty()) {
            // Only manual syncs force the spinner on, so background auto-downloads stay quiet.
            if (isManual) {
                swipeRefreshLayout.isRefreshing = true
            }
            NetworkClient.fetchProductsFromServer(serverUrl, syncToken, storeId, object : NetworkClient.SyncProductsCallback {
                override fun onResult(success: Boolean, products: List<Product>?, message: String?) {
                    runOnUiThread {
                        swipeRefreshLayout.isRefreshing = false
                        if (success && products != null) {
                            // Writes server data into the local database before reloading.
                            // ignoreSearchFilter = true stops an empty result from triggering
                            // another auto-download.
                            dbHelper.syncProductsFromServer(products, storeId)
                            loadProducts(ignoreSearchFilter = true)
                            if (isManual) {
                                Toast.makeText(this@ProductActivity, "Sinkronisasi produk berhasil!", Toast.LENGTH_SHORT).show()
                            }
                        } else if (isManual && !success) {
                            Toast.makeText(this@ProductActivity, "Gagal sinkron: $message", Toast.LENGTH_SHORT).show()
                        }
                    }
                }
            })
        } else {
            swipeRefreshLayout.isRefreshing = false
            if (isManual) {
                Toast.makeText(this, "Konfigurasi server tidak lengkap", Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * Totals come from allProducts, the whole loaded scope, so narrowing the search does not
     * change them. Example: buy price 1000 with stock 3 plus buy price 2500 with stock 2 gives 2
     * items, stock 5 and value 8000.
     */
    private fun updateInventoryStats(products: List<Product>) {
        val totalItemsCount = allProducts.size // Banyaknya varian/item barang
        val totalStockCount = allProducts.sumOf { it.stock } // Akumulasi stok fisik barang
        val totalStockValue = allProducts.sumOf { it.buyPrice * it.stock.toDouble() } // Total modal barang di gudang

        tvTotalItems.text = totalItemsCount.toString()
        tvTotalStock.text = totalStockCount.toString()
        
        // Uses Indonesian rupiah formatting with no fraction digits. The replace then inserts a
        // space after "Rp".
        val formatter = java.text.NumberFormat.getCurrencyInstance(java.util.Locale("in", "ID"))
        formatter.maximumFractionDigits = 0
        val formattedValue = formatter.format(totalStockValue)
        tvTotalPrice.text = formattedValue.replace("Rp", "Rp ")
    }

    /**
     * On a touch down outside the focused text field's on-screen bounds, clears focus and hides
     * the keyboard. Raw coordinates are used because getGlobalVisibleRect reports screen-space
     * bounds. The event is always passed on afterwards.
     */
    override fun dispatchTouchEvent(ev: android.view.MotionEvent?): Boolean {
        if (ev?.action == android.view.MotionEvent.ACTION_DOWN) {
            val v = currentFocus
            if (v is EditText) {
                val outRect = android.graphics.Rect()
                v.getGlobalVisibleRect(outRect)
                if (!outRect.contains(ev.rawX.toInt(), ev.rawY.toInt())) {
                    v.clearFocus()
                    val imm = getSystemService(android.content.Context.INPUT_METHOD_SERVICE) as android.view.inputmethod.InputMethodManager
                    imm.hideSoftInputFromWindow(v.windowToken, 0)
                }
            }
        }
        return super.dispatchTouchEvent(ev)
    }

    /**
     * Clears the resume marker before the default back handling closes the screen.
     */
    override fun onBackPressed() {
        prefs.edit().remove("last_active_screen").apply()
        super.onBackPressed()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_product)

        prefs = getSharedPreferences("qasir_prefs", MODE_PRIVATE)
        // Drops this saved key on every creation, so only the instance-state query below can
        // restore search text.
        prefs.edit().remove("last_search_product_activity").apply()

        restoredSearchQuery = savedInstanceState?.getString("SAVED_SEARCH_QUERY") ?: ""
        dbHelper = DatabaseHelper(this)

        // Order matters: initViews creates the views and adapter that loadProducts and setupSearch
        // use.
        initViews()
        setupRecyclerView()
        loadProducts()
        setupSearch()

        // --- Mulai Tutorial Interaktif ---
        val currentUserId = prefs.getInt("user_id", 0)
        val currentRole = prefs.getString("role", "operator") ?: "operator"
        val isTutorialStart = intent.getBooleanExtra("EXTRA_START_TUTORIAL", false)

        // Compares the raw role string, ignoring case, so unlike elsewhere "superlayy" does not
        // count as owner here. Both the step action and the completion open the add screen with
        // the tutorial flag and no store id.
        if (currentRole.equals("owner", ignoreCase = true) && isTutorialStart) {
            val fabAdd: com.google.android.material.floatingactionbutton.FloatingActionButton = findViewById(R.id.fabAddProduct)
            // Delays the spotlight by 400 ms after posting on the button, so it appears once the
            // screen is showing.
            fabAdd.postDelayed({
                val step = InAppTutorialHelper.TutorialStep(
                    targetViewResolver = { fabAdd },
                    position = 1,
                    stepNumber = 5,
                    title = "Tambah Barang Baru",
                    description = "Tekan tombol (+) ini untuk membuka form dan mulai memasukkan barang jualan Anda.",
                    requiresAction = false,
                    onStepActionTriggered = {
                        val intent = Intent(this, AddEditProductActivity::class.java).apply {
                            putExtra("EXTRA_START_TUTORIAL", true)
                        }
                        addEditProductLauncher.launch(intent)
                    }
                )
                
                InAppTutorialHelper.showSingleSpotlight(
                    activity = this,
                    userId = currentUserId,
                    step = step,
                    onStepCompleted = {
                        val intent = Intent(this, AddEditProductActivity::class.java).apply {
                            putExtra("EXTRA_START_TUTORIAL", true)
                        }
                        addEditProductLauncher.launch(intent)
                    }
                )
            }, 400)
        }
    }

    /**
     * Clears the marker only when the activity is really finishing, so it stays set while the
     * screen sits in the back stack.
     */
    override fun onPause() {
        super.onPause()
        if (isFinishing) {
            prefs.edit().remove("last_active_screen").apply()
        }
    }

    /**
     * The marker records this screen as the active one. On first start loadProducts runs again
     * here, right after the call in onCreate.
     */
    override fun onResume() {
        super.onResume()
        prefs.edit().putString("last_active_screen", "ProductActivity").apply()
        // The flag is removed before acting, so the search is cleared only once per save.
        if (prefs.getBoolean("product_just_saved", false)) {
            prefs.edit().remove("product_just_saved").apply()
            etManageSearch.setText("")
            findViewById<android.widget.ImageButton?>(R.id.btnClearSearchProduct)?.visibility = View.GONE
            filterProducts("")
        }
        loadProducts()
    }

    /**
     * The typed query survives recreation and is read back in onCreate as restoredSearchQuery.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        val currentQuery = etManageSearch.text?.toString() ?: ""
        outState.putString("SAVED_SEARCH_QUERY", currentQuery)
    }
}
