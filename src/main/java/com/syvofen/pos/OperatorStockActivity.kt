/*
 * Shows the current store's products from the local database in a searchable, sorted list, and
 * fetches fresh products from a server when the local list is empty or the user swipes to refresh.
 * onCreate sets up the views, the list and the search box before loadProducts, because
 * loadProducts reads the search field and filterProducts needs the adapter. allProducts holds the
 * full local list, and filterProducts builds the visible subset from it on every keystroke. A
 * server sync writes into the database through dbHelper and then reloads silently, so an empty
 * server result cannot start another sync.
 */
package com.syvofen.pos

import android.content.Context
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.ImageButton
import android.widget.TextView

import androidx.drawerlayout.widget.DrawerLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import java.util.Locale

import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.GravityCompat

class OperatorStockActivity : AppCompatActivity() {
    
    lateinit var dbHelper: DatabaseHelper
    lateinit var swipeRefreshLayout: SwipeRefreshLayout
    private lateinit var recyclerView: RecyclerView
    private lateinit var etManageSearch: EditText
    private lateinit var drawerLayout: DrawerLayout
    
    private lateinit var adapter: ProductManageAdapter
    /**
     * Unfiltered products for the current store. It starts empty and is replaced by each
     * loadProducts; filterProducts only reads it.
     */
    private var allProducts: List<Product> = emptyList()

    override fun onCreate(savedInstanceState: Bundle?) {
        // The theme is applied before super.onCreate so it is in effect when the layout is
        // inflated.
        ThemeHelper.INSTANCE.applyTheme(this)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_operator_stock)

        dbHelper = DatabaseHelper(this)

        initViews()
        setupRecyclerView()
        setupSearch()

        // Load initial data
        loadProducts()
    }

    private fun initViews() {
        swipeRefreshLayout = findViewById(R.id.swipeRefreshManageProducts)
        recyclerView = findViewById(R.id.recyclerViewManageProducts)
        etManageSearch = findViewById(R.id.etManageSearch)
        drawerLayout = findViewById(R.id.drawerLayout)

        findViewById<ImageButton>(R.id.btnBackProduct).setOnClickListener { finish() }
        findViewById<ImageButton>(R.id.btnNavMenuProduct).setOnClickListener { drawerLayout.openDrawer(GravityCompat.START) }

        DrawerUtil.setupDrawer(this, drawerLayout)

        // A swipe starts a manual sync, the only kind that shows toasts for missing settings,
        // success or failure.
        swipeRefreshLayout.setOnRefreshListener { syncProductsFromServer(true) }

        // The header falls back to "Cabang" when no store name is saved.
        val sharedPrefs = getSharedPreferences("qasir_prefs", Context.MODE_PRIVATE)
        val storeName = sharedPrefs.getString("store_name", "Cabang")
        findViewById<TextView>(R.id.tvHeaderProductBranch).text = storeName
    }

    private fun setupRecyclerView() {
        recyclerView.layoutManager = LinearLayoutManager(this)
        // Starts with an empty list; rows arrive later through updateData, called from
        // filterProducts.
        adapter = ProductManageAdapter(
            emptyList(),
            true,
            { },
            { }
        )
        recyclerView.adapter = adapter

        recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                super.onScrollStateChanged(recyclerView, newState)
                // Only when a drag begins, the keyboard is hidden and the search box loses focus,
                // so scrolling does not leave the keyboard open.
                if (newState == RecyclerView.SCROLL_STATE_DRAGGING) {
                    val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                    imm.hideSoftInputFromWindow(recyclerView.windowToken, 0)
                    etManageSearch.clearFocus()
                }
            }
        })
    }

    private fun setupSearch() {
        val btnClearSearch = findViewById<ImageButton>(R.id.btnClearSearchOperator)

        etManageSearch.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                val query = s?.toString()?.trim() ?: ""
                // The button follows the trimmed text, but the filter gets the raw text: a query
                // of two spaces hides the button yet keeps only products whose name or barcode
                // contains two spaces.
                btnClearSearch?.visibility = if (query.isNotEmpty()) View.VISIBLE else View.GONE
                filterProducts(s?.toString() ?: "")
            }

            override fun afterTextChanged(s: Editable?) {}
        })

        // setText("") already fires onTextChanged, which hides the button and refilters; the later
        // calls repeat that step.
        btnClearSearch?.setOnClickListener {
            etManageSearch.setText("")
            it.visibility = View.GONE
            etManageSearch.requestFocus()
            val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager
            imm?.showSoftInput(etManageSearch, android.view.inputmethod.InputMethodManager.SHOW_IMPLICIT)
            filterProducts("")
        }
    }

    fun filterProducts(query: String) {
        // An empty query shows every product; otherwise name or barcode must contain it, ignoring
        // case, and a null barcode can match only by name.
        val filtered = if (query.isEmpty()) {
            allProducts
        } else {
            allProducts.filter {
                it.name.contains(query, ignoreCase = true) || it.barcode?.contains(query, ignoreCase = true) == true
            }
        }
        
        // Custom sort: In-stock first, then alphabetical
        val sorted = filtered.sortedWith(compareByDescending<Product> { it.stock > 0 }.thenBy { it.name.lowercase(Locale.ROOT) })
        // Because true sorts after false, descending order puts products in stock first, then
        // names in Locale.ROOT lowercase order. For example, Apel (0), jeruk (5) and Anggur (2)
        // become Anggur, jeruk, Apel.
        adapter.updateData(sorted)
    }

    fun loadProducts(isSilent: Boolean = false) {
        val sharedPrefs = getSharedPreferences("qasir_prefs", Context.MODE_PRIVATE)
        // The store id is 0 when none is saved.
        val storeId = sharedPrefs.getInt("store_id", 0)
        allProducts = dbHelper.getProductsByStore(storeId)
        
        // Only a non-silent load of an empty store starts an automatic sync, which shows no
        // toasts. The local list is still shown at once, and server data arrives later through the
        // callback.
        if (allProducts.isEmpty() && !isSilent) {
            syncProductsFromServer(false)
        }
        
        filterProducts(etManageSearch.text.toString())
    }

    private fun syncProductsFromServer(isManualRefresh: Boolean = false) {
        val sharedPrefs = getSharedPreferences("qasir_prefs", Context.MODE_PRIVATE)
        val serverUrl = sharedPrefs.getString("server_url", "") ?: ""
        val token = sharedPrefs.getString("sync_token", "") ?: ""
        val storeId = sharedPrefs.getInt("store_id", 0)

        // The spinner is stopped here because a swipe may already have started it.
        if (serverUrl.isEmpty() || token.isEmpty()) {
            swipeRefreshLayout.isRefreshing = false
            if (isManualRefresh) android.widget.Toast.makeText(this, "Konfigurasi server tidak lengkap", android.widget.Toast.LENGTH_SHORT).show()
            return
        }

        // Automatic syncs run without showing the spinner.
        if (isManualRefresh) swipeRefreshLayout.isRefreshing = true

        NetworkClient.fetchProductsFromServer(serverUrl, token, storeId, object : NetworkClient.SyncProductsCallback {
            override fun onResult(success: Boolean, products: List<Product>?, errorMessage: String?) {
                // The database write, the reload and the toasts all run on the main thread through
                // runOnUiThread.
                runOnUiThread {
                    swipeRefreshLayout.isRefreshing = false
                    // A success with null products changes nothing. A failed automatic sync stays
                    // silent.
                    if (success && products != null) {
                        dbHelper.syncProductsFromServer(products, storeId)
                        loadProducts(isSilent = true)
                        if (isManualRefresh) android.widget.Toast.makeText(this@OperatorStockActivity, "Stok berhasil diperbarui!", android.widget.Toast.LENGTH_SHORT).show()
                    } else if (isManualRefresh && !success) {
                        android.widget.Toast.makeText(this@OperatorStockActivity, "Gagal sinkron: $errorMessage", android.widget.Toast.LENGTH_SHORT).show()
                    }
                }
            }
        })
    }
}
