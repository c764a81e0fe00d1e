/*
 * Lets an owner move stock of one product from a source branch to a destination branch through the
 * server. onCreate checks the role, binds views and wires listeners, then fetchStores fills both
 * branch spinners. Picking a branch calls fetchSourceProducts or fetchDestProducts, which refill
 * productsList or destProductsList and rebuild the autocomplete adapters, resetting the selection
 * each time. Picking a source product sets selectedProductId and currentProductStock, which the
 * stepper, the input dialog and executeTransfer use to bound and check transferQty. Network
 * callbacks switch to the UI thread with runOnUiThread before they touch views or the shared
 * lists.
 */
package com.syvofen.pos

import android.content.Context
import android.os.Bundle
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.AutoCompleteTextView
import android.widget.ImageButton
import android.widget.ScrollView
import android.widget.Spinner
import android.widget.TextView

import androidx.drawerlayout.widget.DrawerLayout

import com.google.android.material.button.MaterialButton

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.GravityCompat

class StockTransferActivity : AppCompatActivity() {

    /**
     * Spinner positions map by index onto storesList, because both adapters are built from names
     * read from storesList in the same order.
     */
    lateinit var spinnerSource: Spinner
    lateinit var spinnerDest: Spinner
    private lateinit var actvSelectProduct: AutoCompleteTextView
    private lateinit var actvSelectDestProduct: AutoCompleteTextView
    private lateinit var tvSourceStock: TextView
    private lateinit var btnMinusQty: MaterialButton
    private lateinit var btnPlusQty: MaterialButton
    private lateinit var tvQtyDisplay: TextView
    private lateinit var btnSubmit: MaterialButton

    /**
     * Assigned in onCreate, but checkOwnerRoleGuard also assigns it if it is still unset, so the
     * guard can read it whenever it runs.
     */
    lateinit var prefs: android.content.SharedPreferences
    var storesList: MutableList<Store> = mutableListOf()
    var productsList: MutableList<Product> = mutableListOf()
    var destProductsList: MutableList<Product> = mutableListOf()

    /**
     * Store ids of the current spinner selections, where 0 means nothing is selected yet;
     * fetchStores drops stores whose id is not positive, and the fetch methods skip any id of 0 or
     * less.
     */
    var selectedSourceStoreId: Int = 0
    var selectedDestStoreId: Int = 0
    /**
     * Source product id, where 0 means none is picked; the stepper, the quantity dialog and
     * executeTransfer all refuse to act while it is 0 or less.
     */
    private var selectedProductId: Long = 0
    private var selectedDestProductId: Long = 0
    /**
     * Stock of the picked source product as last loaded, and the upper bound that the stepper and
     * dialog put on transferQty.
     */
    private var currentProductStock: Int = 0
    /**
     * Starts at 1 and is kept between 1 and currentProductStock by the controls, except that it
     * becomes 0 when the picked product has no stock.
     */
    private var transferQty = 1

    // Wraps a product so the dropdown shows "Product Name [Barcode] (Stok: n)"
    class ProductDisplayItem(val product: Product) {
        /**
         * ArrayAdapter shows each item through toString, and the click handlers cast back to
         * ProductDisplayItem; for example, name "Teh", a null barcode and stock 5 give "Teh (Stok:
         * 5)".
         */
        override fun toString(): String {
            val barcodeStr = if (product.barcode.isNullOrEmpty()) "" else " [${product.barcode}]"
            return "${product.name}${barcodeStr} (Stok: ${product.stock})"
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // The theme is applied before super.onCreate and setContentView so that the inflated views
        // use it.
        ThemeHelper.INSTANCE.applyTheme(this)
        super.onCreate(savedInstanceState)
        prefs = getSharedPreferences("qasir_prefs", Context.MODE_PRIVATE)

        // The guard runs before setContentView, and if it fails it has already redirected and
        // finished, so returning here skips every view lookup that follows.
        if (!checkOwnerRoleGuard()) return

        setContentView(R.layout.activity_stock_transfer)

        val drawerLayout = findViewById<DrawerLayout>(R.id.drawerLayoutTransfer)
        val btnNav = findViewById<ImageButton>(R.id.btnNavTransfer)

        spinnerSource = findViewById(R.id.spinnerSourceBranch)
        spinnerDest = findViewById(R.id.spinnerDestBranch)
        actvSelectProduct = findViewById(R.id.actvSelectProduct)
        actvSelectDestProduct = findViewById(R.id.actvSelectDestProduct)
        tvSourceStock = findViewById(R.id.tvSourceStockCount)
        btnMinusQty = findViewById(R.id.btnMinusTransferQty)
        btnPlusQty = findViewById(R.id.btnPlusTransferQty)
        tvQtyDisplay = findViewById(R.id.tvTransferQtyDisplay)
        btnSubmit = findViewById(R.id.btnSubmitTransfer)

        btnNav.setOnClickListener {
            drawerLayout.openDrawer(GravityCompat.START)
        }

        DrawerUtil.setupDrawer(this, drawerLayout)
        
        val svMain = findViewById<ScrollView>(R.id.svTransfer)
        // Hides the keyboard while the user drags; returning false leaves the event unconsumed, so
        // the ScrollView still scrolls.
        svMain.setOnTouchListener { v, event ->
            if (event.action == android.view.MotionEvent.ACTION_MOVE) {
                val imm = getSystemService(android.content.Context.INPUT_METHOD_SERVICE) as android.view.inputmethod.InputMethodManager
                imm.hideSoftInputFromWindow(v.windowToken, 0)
            }
            false
        }

        setupProductAutoComplete()
        setupDestProductAutoComplete()
        // setupStepperControls also calls updateQtyUI, so the display shows the starting quantity
        // of 1 before any product is loaded.
        setupStepperControls()

        btnSubmit.setOnClickListener {
            executeTransfer()
        }

        // The load is asynchronous, so the product lists stay empty until a branch selection fires
        // a spinner listener.
        fetchStores()
    }

    override fun onResume() {
        super.onResume()
        // Runs the role check again each time the screen returns to the foreground, so a role
        // change saved while paused sends the user back to MainActivity.
        if (!checkOwnerRoleGuard()) return
    }

    /**
     * On each touch-down, if an EditText has focus and the raw touch point is outside its visible
     * rectangle, focus is cleared and the keyboard hidden; the event is still passed to super, so
     * the tap itself works as usual.
     */
    override fun dispatchTouchEvent(ev: android.view.MotionEvent?): Boolean {
        if (ev?.action == android.view.MotionEvent.ACTION_DOWN) {
            val v = currentFocus
            if (v is android.widget.EditText) {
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
     * Only a role of exactly "owner" passes, and a missing role reads as "" and fails. On failure
     * it starts MainActivity in a cleared task, finishes this activity and returns false so the
     * caller stops.
     */
    private fun checkOwnerRoleGuard(): Boolean {
        if (!::prefs.isInitialized) {
            prefs = getSharedPreferences("qasir_prefs", Context.MODE_PRIVATE)
        }
        val currentRole = prefs.getString("role", "")
        if (currentRole != "owner") {
            android.widget.Toast.makeText(this, "Transfer stok cabang khusus untuk Owner", android.widget.Toast.LENGTH_SHORT).show()
            val mainIntent = android.content.Intent(this, MainActivity::class.java)
            mainIntent.flags = android.content.Intent.FLAG_ACTIVITY_NEW_TASK or android.content.Intent.FLAG_ACTIVITY_CLEAR_TASK
            startActivity(mainIntent)
            finish()
            return false
        }
        return true
    }

    /**
     * Needs both server_url and sync_token; if either is empty it shows a toast and loads nothing.
     * On success storesList is replaced and both spinners get fresh adapters and listeners.
     */
    private fun fetchStores() {
        val cloudUrl = prefs.getString("server_url", "") ?: ""
        val cloudToken = prefs.getString("sync_token", "") ?: ""
        if (cloudUrl.isEmpty() || cloudToken.isEmpty()) {
            android.widget.Toast.makeText(this, "Konfigurasi server tidak lengkap", android.widget.Toast.LENGTH_SHORT).show()
            return
        }

        NetworkClient.fetchStoresFromServer(cloudUrl, cloudToken, object : NetworkClient.SyncStoresCallback {
            override fun onResult(success: Boolean, fetchedStores: List<Store>?, errorMessage: String?) {
                if (success && fetchedStores != null) {
                    runOnUiThread {
                        storesList.clear()
                        // Skip stores without a valid id
                        val validStores = fetchedStores.filter { it.id > 0 }
                        storesList.addAll(validStores)

                        val storeNames = mutableListOf<String>()
                        for (store in storesList) {
                            storeNames.add(store.storeName)
                        }

                        // Each spinner gets its own adapter instance over the same name list, so
                        // their selections stay independent.
                        val sourceAdapter = ArrayAdapter(this@StockTransferActivity, R.layout.spinner_item, storeNames)
                        sourceAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item)
                        spinnerSource.setAdapter(sourceAdapter)

                        val destAdapter = ArrayAdapter(this@StockTransferActivity, R.layout.spinner_item, storeNames)
                        destAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item)
                        spinnerDest.setAdapter(destAdapter)

                        spinnerSource.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
                            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                                // The spinner position indexes storesList directly, which holds
                                // because the adapter list was built from storesList in the same
                                // order.
                                selectedSourceStoreId = storesList[position].id
                                fetchSourceProducts()
                            }
                            override fun onNothingSelected(parent: AdapterView<*>?) {}
                        }

                        spinnerDest.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
                            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                                selectedDestStoreId = storesList[position].id
                                fetchDestProducts()
                            }
                            override fun onNothingSelected(parent: AdapterView<*>?) {}
                        }
                    }
                } else {
                    // On failure storesList and the spinners keep whatever they had before; only a
                    // long toast with the server message is shown.
                    runOnUiThread {
                        android.widget.Toast.makeText(this@StockTransferActivity, "Gagal memuat cabang: $errorMessage", android.widget.Toast.LENGTH_LONG).show()
                    }
                }
            }
        })
    }

    /**
     * Shows a non-cancelable progress dialog until the callback dismisses it. Success and failure
     * both end in updateProductsAdapter, which clears the picked product, so changing the source
     * branch always drops an earlier selection.
     */
    fun fetchSourceProducts() {
        val cloudUrl = prefs.getString("server_url", "") ?: ""
        val cloudToken = prefs.getString("sync_token", "") ?: ""
        if (cloudUrl.isEmpty() || cloudToken.isEmpty()) return
        val storeId = selectedSourceStoreId
        if (storeId <= 0) return

        val progressDialog = android.app.ProgressDialog(this).apply {
            setMessage("Memuat daftar produk cabang asal...")
            setCancelable(false)
            show()
        }

        NetworkClient.fetchProductsFromServer(cloudUrl, cloudToken, storeId, object : NetworkClient.SyncProductsCallback {
            override fun onResult(success: Boolean, fetchedProducts: List<Product>?, errorMessage: String?) {
                runOnUiThread {
                    progressDialog.dismiss()
                    if (success && fetchedProducts != null) {
                        productsList.clear()
                        productsList.addAll(fetchedProducts)
                        updateProductsAdapter()
                    } else {
                        productsList.clear()
                        updateProductsAdapter()
                        android.widget.Toast.makeText(this@StockTransferActivity, "Gagal memuat produk cabang asal: $errorMessage", android.widget.Toast.LENGTH_SHORT).show()
                    }
                }
            }
        })
    }

    /**
     * Works like fetchSourceProducts for the destination branch, but shows no progress dialog and
     * refills destProductsList.
     */
    fun fetchDestProducts() {
        val cloudUrl = prefs.getString("server_url", "") ?: ""
        val cloudToken = prefs.getString("sync_token", "") ?: ""
        if (cloudUrl.isEmpty() || cloudToken.isEmpty()) return
        val storeId = selectedDestStoreId
        if (storeId <= 0) return

        NetworkClient.fetchProductsFromServer(cloudUrl, cloudToken, storeId, object : NetworkClient.SyncProductsCallback {
            override fun onResult(success: Boolean, fetchedProducts: List<Product>?, errorMessage: String?) {
                runOnUiThread {
                    // On failure, the destination list and selection are cleared, and no message
                    // is shown.
                    if (success && fetchedProducts != null) {
                        destProductsList.clear()
                        destProductsList.addAll(fetchedProducts)
                        updateDestProductsAdapter()
                    } else {
                        destProductsList.clear()
                        updateDestProductsAdapter()
                    }
                }
            }
        })
    }

    private fun setupProductAutoComplete() {
        // Click and focus both open the dropdown, so the whole list shows without typing a filter.
        actvSelectProduct.setOnClickListener {
            actvSelectProduct.showDropDown()
        }
        actvSelectProduct.setOnFocusChangeListener { _, hasFocus ->
            if (hasFocus) {
                actvSelectProduct.showDropDown()
            }
        }
        // The safe cast leaves all state unchanged if the clicked item is not a
        // ProductDisplayItem.
        actvSelectProduct.setOnItemClickListener { parent, _, position, _ ->
            val selectedItem = parent.getItemAtPosition(position) as? ProductDisplayItem
            if (selectedItem != null) {
                val prod = selectedItem.product
                selectedProductId = prod.id.toLong()
                currentProductStock = prod.stock
                tvSourceStock.text = "${currentProductStock} pcs"
                
                // Set transfer quantity to 0 or 1
                transferQty = if (currentProductStock > 0) 1 else 0
                // Example: with stock 0 the quantity becomes 0; plus cannot raise it, since 0 < 0
                // is false, and executeTransfer rejects a quantity of 0.
                updateQtyUI()
            }
        }
    }

    private fun setupDestProductAutoComplete() {
        actvSelectDestProduct.setOnClickListener {
            actvSelectDestProduct.showDropDown()
        }
        actvSelectDestProduct.setOnFocusChangeListener { _, hasFocus ->
            if (hasFocus) {
                actvSelectDestProduct.showDropDown()
            }
        }
        // A destination pick only records an id; if nothing is picked, 0 stays and executeTransfer
        // passes it on unchecked.
        actvSelectDestProduct.setOnItemClickListener { parent, _, position, _ ->
            val selectedItem = parent.getItemAtPosition(position) as? ProductDisplayItem
            if (selectedItem != null) {
                selectedDestProductId = selectedItem.product.id.toLong()
            } else {
                selectedDestProductId = 0
            }
        }
    }

    private fun setupStepperControls() {
        btnMinusQty.setOnClickListener {
            // Both stepper buttons do nothing but show a toast until a source product has been
            // picked.
            if (selectedProductId <= 0) {
                android.widget.Toast.makeText(this, "Pilih produk terlebih dahulu!", android.widget.Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            // The lower limit is 1: from 2 a press gives 1, and at 1 a press only shows a toast.
            if (transferQty > 1) {
                transferQty--
                updateQtyUI()
            } else {
                android.widget.Toast.makeText(this, "Jumlah transfer minimal 1!", android.widget.Toast.LENGTH_SHORT).show()
            }
        }

        btnPlusQty.setOnClickListener {
            if (selectedProductId <= 0) {
                android.widget.Toast.makeText(this, "Pilih produk terlebih dahulu!", android.widget.Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            // The upper limit is the loaded stock: with stock 3 and quantity 3, a press only shows
            // a toast.
            if (transferQty < currentProductStock) {
                transferQty++
                updateQtyUI()
            } else {
                android.widget.Toast.makeText(this, "Jumlah transfer tidak boleh melebihi stok tersedia ($currentProductStock pcs)!", android.widget.Toast.LENGTH_SHORT).show()
            }
        }

        tvQtyDisplay.setOnClickListener {
            showDirectQtyInputDialog()
        }

        updateQtyUI()
    }

    private fun showDirectQtyInputDialog() {
        if (selectedProductId <= 0) {
            android.widget.Toast.makeText(this, "Pilih produk terlebih dahulu!", android.widget.Toast.LENGTH_SHORT).show()
            return
        }

        // Number-only input, prefilled with the current quantity and with the cursor placed at its
        // end.
        val et = android.widget.EditText(this).apply {
            inputType = android.text.InputType.TYPE_CLASS_NUMBER
            setText(transferQty.toString())
            setSelection(text.length)
            setPadding(48, 32, 48, 32)
        }

        val builder = AlertDialog.Builder(this)
        builder.setTitle("Masukkan Jumlah Transfer")
        builder.setMessage("Stok tersedia: $currentProductStock pcs")
        builder.setView(et)
        // Empty input changes nothing. Text that does not parse as an Int, including numbers too
        // big for Int, falls back to 1. With stock 10, typing 25 sets 10 with a toast; typing 0
        // shows a toast and keeps the old quantity.
        builder.setPositiveButton("Simpan") { d, _ ->
            val qtyStr = et.text.toString().trim()
            if (qtyStr.isNotEmpty()) {
                val qtyInt = qtyStr.toIntOrNull() ?: 1
                if (qtyInt <= 0) {
                    android.widget.Toast.makeText(this, "Jumlah transfer harus minimal 1!", android.widget.Toast.LENGTH_SHORT).show()
                } else if (qtyInt > currentProductStock) {
                    android.widget.Toast.makeText(this, "Jumlah melebihi stok tersedia ($currentProductStock pcs)! Diset ke $currentProductStock pcs", android.widget.Toast.LENGTH_LONG).show()
                    transferQty = currentProductStock
                    updateQtyUI()
                } else {
                    transferQty = qtyInt
                    updateQtyUI()
                }
            }
            d.dismiss()
        }
        builder.setNegativeButton("Batal", null)
        builder.show()
    }

    /**
     * The one place the quantity text is refreshed, so every change to transferQty must be
     * followed by a call here.
     */
    private fun updateQtyUI() {
        tvQtyDisplay.text = transferQty.toString()
    }

    /**
     * Clears the text and selectedDestProductId before swapping adapters, so a product picked for
     * the previous destination branch is never sent.
     */
    fun updateDestProductsAdapter() {
        actvSelectDestProduct.text.clear()
        selectedDestProductId = 0

        val displayList = mutableListOf<ProductDisplayItem>()
        for (prod in destProductsList) {
            displayList.add(ProductDisplayItem(prod))
        }

        val adapter = ArrayAdapter(this, R.layout.spinner_dropdown_item, displayList)
        actvSelectDestProduct.setAdapter(adapter)
    }

    /**
     * Resets all source state (text, product id, stock, stock label, quantity) before swapping
     * adapters, so no old product's stock limits the new list.
     */
    fun updateProductsAdapter() {
        actvSelectProduct.text.clear()
        selectedProductId = 0
        currentProductStock = 0
        tvSourceStock.text = "0 pcs"
        transferQty = 1
        updateQtyUI()

        val displayList = mutableListOf<ProductDisplayItem>()
        for (prod in productsList) {
            displayList.add(ProductDisplayItem(prod))
        }

        val adapter = ArrayAdapter(this, R.layout.spinner_dropdown_item, displayList)
        actvSelectProduct.setAdapter(adapter)
    }

    /**
     * Checks run in order and the first failure shows a toast and returns. The same-branch check
     * compares store ids, and the stock check uses currentProductStock as last loaded from the
     * server.
     */
    private fun executeTransfer() {
        if (selectedProductId <= 0) {
            android.widget.Toast.makeText(this, "Pilih produk asal yang akan ditransfer!", android.widget.Toast.LENGTH_SHORT).show()
            return
        }
        if (transferQty <= 0) {
            android.widget.Toast.makeText(this, "Masukkan jumlah transfer terlebih dahulu!", android.widget.Toast.LENGTH_SHORT).show()
            return
        }
        if (selectedSourceStoreId == selectedDestStoreId) {
            android.widget.Toast.makeText(this, "Cabang asal dan tujuan tidak boleh sama!", android.widget.Toast.LENGTH_SHORT).show()
            return
        }

        if (transferQty > currentProductStock) {
            android.widget.Toast.makeText(this, "Stok tidak mencukupi! Tersedia: $currentProductStock pcs", android.widget.Toast.LENGTH_SHORT).show()
            return
        }

        val cloudUrl = prefs.getString("server_url", "") ?: ""
        val cloudToken = prefs.getString("sync_token", "") ?: ""
        // When no user_id is stored, the operator id defaults to 1.
        val operatorId = prefs.getInt("user_id", 1)

        val progressDialog = android.app.ProgressDialog(this).apply {
            setMessage("Mengirim transfer stok ke cloud...")
            setCancelable(false)
            show()
        }

        // The Long product ids are narrowed to Int for the call; the destination id may be 0 when
        // no destination product was picked.
        NetworkClient.transferStock(
            cloudUrl,
            cloudToken,
            selectedSourceStoreId,
            selectedDestStoreId,
            selectedProductId.toInt(),
            selectedDestProductId.toInt(),
            transferQty,
            operatorId,
            object : NetworkClient.SyncActionCallback {
                override fun onResult(success: Boolean, errorMessage: String?) {
                    runOnUiThread {
                        // The progress dialog is dismissed on both outcomes before any toast is
                        // shown.
                        progressDialog.dismiss()
                        if (success) {
                            android.widget.Toast.makeText(this@StockTransferActivity, "Transfer stok berhasil dikirim!", android.widget.Toast.LENGTH_SHORT).show()
                            
                            // Refresh products list to show reduced stock
                            fetchSourceProducts()
                            // Reloading the destination list also clears the destination pick
                            // through updateDestProductsAdapter.
                            fetchDestProducts()

                            // Re-sync the local product database for the active store
                            val role = prefs.getString("role", "operator")
                            // Owners take their active store from selected_store_id and other
                            // roles from store_id; a missing key gives store id 0.
                            val activeStoreKey = if (role == "owner") "selected_store_id" else "store_id"
                            val currentlySelectedId = prefs.getInt(activeStoreKey, 0)
                            // This callback's body does not go through runOnUiThread, so the
                            // database sync runs on whatever thread NetworkClient calls back on,
                            // and a failed fetch leaves the local database unchanged without any
                            // message.
                            NetworkClient.fetchProductsFromServer(cloudUrl, cloudToken, currentlySelectedId, object : NetworkClient.SyncProductsCallback {
                                override fun onResult(success: Boolean, products: List<Product>?, message: String?) {
                                    if (success && products != null) {
                                        val dbHelper = DatabaseHelper(this@StockTransferActivity)
                                        dbHelper.syncProductsFromServer(products, currentlySelectedId)
                                    }
                                }
                            })
                        } else {
                            android.widget.Toast.makeText(this@StockTransferActivity, "Transfer stok gagal: $errorMessage", android.widget.Toast.LENGTH_LONG).show()
                        }
                    }
                }
            }
        )
    }
}
