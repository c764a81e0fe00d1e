/*
 * Runs the cashier screen: it loads the active branch's products from the local database into a
 * searchable list, keeps a cart that is saved to the database on every change, takes payment,
 * stores the sale through DatabaseHelper.checkout, uploads it when a server is set, and shows a
 * receipt that can be printed or shared. Owner roles can pick a branch; the choice is kept in
 * prefs and decides which products, daily sales and incoming transfers are shown. onCreate wires
 * the views and starts an upload-then-download sync, and onResume reloads the cart, products,
 * stats and transfer bell each time the screen returns. The prefs key editing_invoice_number marks
 * an edit of an existing sale, and checkout then reuses that invoice number.
 */
package com.syvofen.pos

import android.app.Dialog
import android.bluetooth.BluetoothAdapter
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.ArrayAdapter
import android.widget.AutoCompleteTextView
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RadioGroup
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.journeyapps.barcodescanner.ScanContract
import com.journeyapps.barcodescanner.ScanOptions
import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.text.NumberFormat
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.jvm.internal.Ref
import kotlin.math.abs

/**
 * Cashier (kasir) home screen: products of the active branch, cart, checkout, receipt and the
 * incoming stock transfers of the branch. Owners reach it from the drawer and may switch branch.
 */
class MainActivity : AppCompatActivity() {

    /**
     * Set in onCreate; the companion helpers reach it through the activity passed to them.
     */
    lateinit var dbHelper: DatabaseHelper
    lateinit var swipeRefreshMain: SwipeRefreshLayout
    /**
     * 0 means all branches for an owner (loadProducts then reads every product); for other roles
     * any value of 0 or below shows no products.
     */
    var currentStoreId = 0
    var currentStoreName = ""
    /**
     * Set to true just before the store list is requested, so a second header tap does not start
     * another fetch.
     */
    var isFetchingStores = false
    /**
     * Read by showStoreSelectionDialog; a list with more than one entry is reused instead of
     * fetched again.
     */
    val stores = mutableListOf<Store>()

    private lateinit var prefs: SharedPreferences
    private lateinit var productAdapter: ProductAdapter
    private lateinit var cartAdapter: CartAdapter
    private lateinit var etSearch: EditText
    private lateinit var tvHeader: TextView
    private var isOwner = false
    /**
     * The unfiltered list; filterProducts derives the shown list from it on every search change.
     */
    private var allProducts = listOf<Product>()
    /**
     * Mirrored to the database by onCartChanged and read back in onResume.
     */
    private val cartItems = mutableListOf<CartItem>()
    /**
     * Whole rupiah in the Indonesian format; formatRp adds a space after the symbol.
     */
    private val currencyFormat = NumberFormat.getCurrencyInstance(Locale("in", "ID")).apply { maximumFractionDigits = 0 }

    /**
     * Registered as a property initializer, that is before onCreate, as the Activity Result API
     * requires; a null result (scan cancelled) does nothing.
     */
    private val scanLauncher = registerForActivityResult(ScanContract()) { result ->
        val code = result.contents ?: return@registerForActivityResult
        // A match goes through openAddToCart, so a product that is already in the cart opens its
        // existing line.
        val product = dbHelper.getProductByBarcode(code)
        if (product == null) {
            Toast.makeText(this, "Produk dengan barcode $code tidak ditemukan", Toast.LENGTH_SHORT).show()
        } else {
            openAddToCart(product)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        ThemeHelper.INSTANCE.applyTheme(this)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        prefs = getSharedPreferences("qasir_prefs", MODE_PRIVATE)
        dbHelper = DatabaseHelper(this)
        // Initialised here because processCheckout plays the payment sound through it.
        SoundUtil.INSTANCE.init(this)

        val role = prefs.getString("role", "operator") ?: "operator"
        // Both of these roles get the owner features: the branch switch, the quick edit on row tap
        // and the negotiated price field.
        isOwner = role == "owner" || role == "superlayy"
        // An owner who has not picked a branch yet starts on their own store_id.
        currentStoreId = if (isOwner) prefs.getInt("selected_store_id", prefs.getInt("store_id", 0)) else prefs.getInt("store_id", 0)
        // Without a stored name, an owner's header shows the all-branches label and anyone else's
        // shows "Cabang".
        currentStoreName = (if (isOwner) prefs.getString("selected_store_name", "Semua Cabang Toko") else prefs.getString("store_name", "Cabang")) ?: ""

        val drawerLayout = findViewById<DrawerLayout>(R.id.drawerLayout)
        findViewById<View>(R.id.btnNavMenu).setOnClickListener { drawerLayout.openDrawer(GravityCompat.START) }
        DrawerUtil.setupDrawer(this, drawerLayout)

        tvHeader = findViewById(R.id.tvHeaderCashierBranch)
        updateHeader()
        // Only owners can tap the header to switch branch.
        if (isOwner) tvHeader.setOnClickListener { fetchStoresAndShowDialog() }

        findViewById<ImageButton>(R.id.btnNotifications).setOnClickListener { showIncomingTransfersDialog() }
        findViewById<View>(R.id.btnScan).setOnClickListener {
            // The scan result comes back through scanLauncher.
            scanLauncher.launch(ScanOptions().setCaptureActivity(CustomScannerActivity::class.java).setPrompt("Arahkan kamera ke barcode produk").setBeepEnabled(true))
        }

        etSearch = findViewById(R.id.etSearchProduct)
        etSearch.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            // Filtering runs after every keystroke against the list already in memory, with no
            // database access.
            override fun afterTextChanged(s: Editable?) = filterProducts()
        })

        swipeRefreshMain = findViewById(R.id.swipeRefreshMain)
        // A pull re-downloads products and transactions for the current branch.
        swipeRefreshMain.setOnRefreshListener { refreshFromServer() }

        // A row tap opens the quick edit for owners and the add-to-cart sheet for everyone else.
        productAdapter = ProductAdapter(
            emptyList(), isOwner,
            { product -> openAddToCart(product) },
            { product -> if (isOwner) showQuickEditDialog(product) else openAddToCart(product) },
            { product -> showQuickEditDialog(product) },
            { id -> cartItems.filter { it.product.id == id }.sumOf { it.quantity } }
        )
        findViewById<RecyclerView>(R.id.rvProducts).apply {
            layoutManager = LinearLayoutManager(this@MainActivity)
            adapter = productAdapter
        }
        // Changing a quantity writes it straight into the item and removing deletes the line; both
        // then go through onCartChanged, so the database copy stays in step. Tapping a line
        // reopens the add-to-cart sheet for that same item.
        cartAdapter = CartAdapter(
            cartItems,
            { item, qty -> item.quantity = qty; onCartChanged() },
            { item -> cartItems.remove(item); onCartChanged() },
            { item -> showAddToCartBottomSheet(item.product, item) }
        )
        findViewById<RecyclerView>(R.id.rvCart).apply {
            layoutManager = LinearLayoutManager(this@MainActivity)
            adapter = cartAdapter
        }
        // Payment is only offered for a cart with at least one line.
        findViewById<View>(R.id.btnCheckout).setOnClickListener {
            if (cartItems.isEmpty()) {
                Toast.makeText(this, "Keranjang masih kosong!", Toast.LENGTH_SHORT).show()
            } else {
                showPaymentDialog()
            }
        }
        // Leaves a Kasbon edit; it does nothing when no edit is open.
        findViewById<View>(R.id.btnCancelEdit).setOnClickListener { cancelEditing() }

        // Runs once per onCreate, after the views it refreshes exist.
        performAutoSync()
        // Only the CHECKOUT stage starts the tour here; any other value is ignored.
        if (intent.getStringExtra("EXTRA_START_TUTORIAL_STAGE") == "CHECKOUT") startCheckoutTour()
    }

    override fun onResume() {
        super.onResume()
        // The cart is re-read so product prices and stock reflect edits made on other screens.
        cartItems.clear()
        // Lines come back from the saved cart.
        cartItems.addAll(dbHelper.getCartItems())
        loadProducts()
        onCartChanged()
        updateTodaySalesStats()
        // Rechecked on each return so the bell follows transfers received elsewhere.
        checkIncomingTransfers(findViewById(R.id.btnNotifications))
    }

    /**
     * Empty when not set; every server call in this class first checks that both this and
     * syncToken are non-empty.
     */
    private fun serverUrl() = prefs.getString("server_url", "") ?: ""

    private fun syncToken() = prefs.getString("sync_token", "") ?: ""

    private fun formatRp(value: Double) = currencyFormat.format(value).replace("Rp", "Rp ")

    private fun updateHeader() {
        // An owner with no stored username who is viewing all branches sees "Kasir: Kasir | Semua
        // Cabang Toko ▼"; the arrow marks the header as tappable.
        tvHeader.text = "Kasir: ${prefs.getString("username", "Kasir")} | $currentStoreName" + if (isOwner) " ▼" else ""
    }

    fun loadProducts() {
        // Owner on store 0 gets every product, a non-owner without a valid store gets none, and
        // any other case gets the products of currentStoreId.
        allProducts = if (isOwner && currentStoreId == 0) {
            dbHelper.getAllProducts()
        } else if (!isOwner && currentStoreId <= 0) {
            emptyList()
        } else {
            dbHelper.getProductsByStore(currentStoreId)
        }
        filterProducts()
    }

    private fun filterProducts() {
        val query = etSearch.text.toString().trim()
        productAdapter.updateData(allProducts.filter {
            // Products in the "Arsip Qasir Lama" category are always hidden. Otherwise a product
            // matches when its name or barcode contains the query, ignoring case; a null barcode
            // never matches, and an empty query matches everything.
            it.category != "Arsip Qasir Lama" && (query.isEmpty() || it.name.contains(query, true) || it.barcode?.contains(query, true) == true)
        })
    }

    /**
     * Today's completed sales of the active branch (all branches for store 0) from the local
     * database.
     */
    fun updateTodaySalesStats() {
        val today = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date())
        // Matching on the date prefix relies on createdAt starting with a yyyy-MM-dd date.
        // Cancelled, "batal" and "editing" sales are left out whatever their case, so a sale being
        // edited is not counted twice.
        val todayTx = dbHelper.getAllTransactions().filter {
            it.createdAt.startsWith(today) && (currentStoreId == 0 || it.storeId == currentStoreId) &&
                it.status.lowercase(Locale.US) !in listOf("cancelled", "batal", "editing")
        }
        // Sum of the matching sales' totals; with no sales this shows Rp 0.
        findViewById<TextView>(R.id.tvTodaySales).text = formatRp(todayTx.sumOf { it.totalAmount })
        findViewById<TextView>(R.id.tvTodayCount).text = "${todayTx.size} transaksi"
    }

    /**
     * Uploads offline products and sales; the sales callback then calls autoDownloadProducts.
     */
    private fun performAutoSync() {
        // Without a server URL and token no upload or download happens.
        if (serverUrl().isEmpty() || syncToken().isEmpty()) return
        val unsyncedProducts = dbHelper.getUnsyncedProducts()
        if (unsyncedProducts.isNotEmpty()) {
            // When only products are waiting, this upload and the download below start together
            // and do not wait for each other.
            NetworkClient.uploadProductsToServer(serverUrl(), syncToken(), unsyncedProducts, currentStoreId, AutoSyncUnsyncedProductsCallback(unsyncedProducts, this))
        }
        val unsyncedTx = dbHelper.getUnsyncedTransactions()
        if (unsyncedTx.isNotEmpty()) {
            // The download runs from this upload's callback rather than here, so it starts after
            // the sales are sent.
            NetworkClient.uploadTransactionsToServer(serverUrl(), syncToken(), unsyncedTx, AutoSyncUnsyncedTransactionsCallback(unsyncedTx, this))
        } else {
            autoDownloadProducts()
        }
    }

    fun autoDownloadProducts() {
        if (serverUrl().isEmpty() || syncToken().isEmpty()) return
        // Products and transactions are fetched by two separate calls, each with its own callback.
        NetworkClient.fetchProductsFromServer(serverUrl(), syncToken(), currentStoreId, AutoDownloadProductsCallback(this))
        // Asks for up to 500 transactions from offset 0 with no further filters.
        NetworkClient.fetchTransactionsFromServer(serverUrl(), syncToken(), currentStoreId, 500, 0, null, null, null, AutoDownloadTransactionsCallback(this))
    }

    private fun refreshFromServer() {
        // The spinner is stopped here because no callback will run to stop it.
        if (serverUrl().isEmpty() || syncToken().isEmpty()) {
            swipeRefreshMain.isRefreshing = false
            Toast.makeText(this, "Konfigurasi server tidak lengkap", Toast.LENGTH_SHORT).show()
            return
        }
        // Same downloads as the auto-sync, but with callbacks for the pull-to-refresh.
        NetworkClient.fetchProductsFromServer(serverUrl(), syncToken(), currentStoreId, RefreshDataFromPullCallback(this))
        NetworkClient.fetchTransactionsFromServer(serverUrl(), syncToken(), currentStoreId, 500, 0, null, null, null, AutoDownloadTransactionsFollowUpCallback(this))
    }

    private fun fetchStoresAndShowDialog() {
        // A cached list with more than one entry is shown again without a fetch; a list of zero or
        // one entry is fetched again.
        if (stores.size > 1) {
            showStoreSelectionDialog()
            return
        }
        // Ignores taps while a fetch is running.
        if (isFetchingStores) return
        if (serverUrl().isEmpty() || syncToken().isEmpty()) {
            Toast.makeText(this, "Konfigurasi server tidak lengkap!", Toast.LENGTH_SHORT).show()
            return
        }
        isFetchingStores = true
        // Kept so the callback can put the header text back after showing "Memuat...".
        val originalText = tvHeader.text
        tvHeader.text = "Memuat..."
        NetworkClient.fetchStoresFromServer(serverUrl(), syncToken(), FetchStoresCallback(this, tvHeader, originalText), this, true)
    }

    fun showStoreSelectionDialog() {
        // Rows are listed in the order of stores, so the tapped index maps straight to
        // stores[which].
        AlertDialog.Builder(this)
            .setTitle("Pilih Cabang")
            .setItems(stores.map { it.storeName }.toTypedArray()) { _, which -> selectStore(stores[which]) }
            .show()
    }

    private fun selectStore(store: Store) {
        // Kept in prefs so the next launch, storeAddress, storePhone and the receipt all use the
        // branch picked here.
        currentStoreId = store.id
        currentStoreName = store.storeName
        prefs.edit()
            .putInt("selected_store_id", store.id)
            .putString("selected_store_name", store.storeName)
            .putString("selected_store_address", store.address)
            .putString("selected_store_phone", store.phone)
            .apply()
        updateHeader()
        Toast.makeText(this, "Berpindah ke: ${store.storeName}", Toast.LENGTH_SHORT).show()
        // Local data is shown at once from the database, then this branch's products are fetched
        // from the server.
        loadProducts()
        updateTodaySalesStats()
        NetworkClient.fetchProductsFromServer(serverUrl(), syncToken(), store.id, DownloadProductsForStoreCallback(this))
        checkIncomingTransfers(findViewById(R.id.btnNotifications))
    }

    /**
     * Shows the bell only while the active branch has transfers waiting to be received.
     */
    fun checkIncomingTransfers(btn: ImageButton) {
        if (serverUrl().isEmpty() || syncToken().isEmpty()) return
        // Without a stored owner_id, 1 is sent.
        NetworkClient.fetchIncomingTransfers(serverUrl(), syncToken(), currentStoreId, prefs.getInt("owner_id", 1), CheckIncomingTransfersCallback(this, btn))
    }

    private fun showIncomingTransfersDialog() {
        val dialog = Dialog(this)
        // Untitled dialog over a transparent window, so only the layout's own background shows,
        // stretched to full width.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(R.layout.dialog_incoming_transfers)
        dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialog.window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        val rv = dialog.findViewById<RecyclerView>(R.id.rvDialogTransfers)
        rv.layoutManager = LinearLayoutManager(this)
        dialog.findViewById<View>(R.id.btnDialogClose).setOnClickListener { dialog.dismiss() }
        // Loading starts before show, so the dialog opens with its spinner already visible.
        loadIncomingTransfers(dialog.findViewById(R.id.pbDialogLoading), dialog.findViewById(R.id.tvDialogEmpty), rv, this)
        dialog.show()
    }

    private fun openAddToCart(product: Product) {
        // Finds the first cart line with the same product id; null opens a new line.
        showAddToCartBottomSheet(product, cartItems.find { it.product.id == product.id })
    }

    /**
     * A product already in the cart opens its line for editing; the stock cap applies unless an
     * invoice is being edited. etNego holds the per-unit discount; etOwnerNego (owners only) a negotiated price.
     */
    private fun showAddToCartBottomSheet(product: Product, existing: CartItem?) {
        val sheet = BottomSheetDialog(this)
        val view = layoutInflater.inflate(R.layout.bottom_sheet_add_to_cart, null)
        sheet.setContentView(view)
        val tvStokValue = view.findViewById<TextView>(R.id.tvStokValue)
        val tvQtyValue = view.findViewById<EditText>(R.id.tvQtyValue)
        val tvHargaValue = view.findViewById<TextView>(R.id.tvHargaValue)
        val etNego = view.findViewById<EditText>(R.id.etNego)
        val etOwnerNego = view.findViewById<EditText>(R.id.etOwnerNego)
        val etNote = view.findViewById<EditText>(R.id.etCartNote)
        val tvTotalValue = view.findViewById<TextView>(R.id.tvTotalValue)
        // Ref boxes are shared by the watchers, updateAddToCartSheet and the confirm button, so
        // each sees the others' latest value. An edited line starts from its stored quantity,
        // discount and negotiated price; a new line starts at 1, 0 and 0.
        val currentQty = Ref.IntRef().apply { element = existing?.quantity ?: 1 }
        val currentDisc = Ref.DoubleRef().apply { element = existing?.manualDiscount ?: 0.0 }
        val currentNegoPrice = Ref.DoubleRef().apply { element = existing?.negoPrice ?: 0.0 }
        // Used only to prefill the discount and price fields with grouped digits.
        val numberFormat = NumberFormat.getNumberInstance(Locale("in", "ID"))

        view.findViewById<TextView>(R.id.tvSheetProductName).text = product.name
        view.findViewById<View>(R.id.llOwnerNego).visibility = if (isOwner) View.VISIBLE else View.GONE
        etNote.setText(existing?.note ?: "")

        // The flag is true while an invoice is being edited.
        tvQtyValue.addTextChangedListener(AddToCartQtyWatcher(prefs.getString("editing_invoice_number", null) != null, product, tvQtyValue, currentQty, currentNegoPrice, currentDisc, tvTotalValue, tvStokValue))
        etNego.addTextChangedListener(AddToCartNegoTextWatcher(etNego, tvStokValue, product, currentQty, tvQtyValue, tvHargaValue, currentDisc, currentNegoPrice, tvTotalValue, currencyFormat))
        etOwnerNego.addTextChangedListener(AddToCartNegoWatcher(etOwnerNego, currentNegoPrice, tvStokValue, product, currentQty, tvQtyValue, tvHargaValue, etNego, currentDisc, tvTotalValue, currencyFormat))
        // Prefilled after the watchers, so clearing a line's discount or price later is seen.
        if (currentDisc.element > 0) etNego.setText(numberFormat.format(currentDisc.element))
        if (currentNegoPrice.element > 0) etOwnerNego.setText(numberFormat.format(currentNegoPrice.element))
        // Set after the watchers are attached, so the quantity watcher runs for the starting value
        // too.
        tvQtyValue.setText(currentQty.element.toString())
        view.findViewById<View>(R.id.btnQtyMinus).setOnClickListener {
            // The minus button stops at 1.
            if (currentQty.element > 1) tvQtyValue.setText((currentQty.element - 1).toString())
        }
        view.findViewById<View>(R.id.btnQtyPlus).setOnClickListener { tvQtyValue.setText((currentQty.element + 1).toString()) }
        // Draws price, total and remaining stock once before any input.
        updateAddToCartSheet(tvStokValue, product, currentQty, tvQtyValue, tvHargaValue, etNego, currentDisc, currentNegoPrice, tvTotalValue, currencyFormat)

        val btnConfirm = view.findViewById<Button>(R.id.btnConfirmAddToCart)
        btnConfirm.text = if (existing != null) "Simpan Perubahan" else "Tambah ke Keranjang"
        btnConfirm.setOnClickListener {
            // A quantity of 0 or below is refused and the sheet stays open.
            if (currentQty.element <= 0) {
                Toast.makeText(this, "Jumlah minimal 1", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            // A new line is only added to the cart on confirm; closing the sheet leaves the cart
            // unchanged.
            val item = existing ?: CartItem(product).also { cartItems.add(it) }
            item.quantity = currentQty.element
            item.manualDiscount = currentDisc.element
            item.negoPrice = currentNegoPrice.element
            item.note = etNote.text.toString().trim()
            onCartChanged()
            sheet.dismiss()
        }
        sheet.show()
    }

    private fun onCartChanged() {
        // Saved on every change so the cart survives leaving the screen; onResume reads it back.
        dbHelper.saveCartItems(cartItems)
        cartAdapter.updateData(cartItems)
        // Rebinds the product rows so their live stock follows the cart.
        productAdapter.notifyDataSetChanged()
        // Total is the sum of each line's subtotal, so discounts and negotiated prices are already
        // in it.
        findViewById<TextView>(R.id.tvCartTotal).text = formatRp(cartItems.sumOf { it.subtotal })
        val editingInvoice = prefs.getString("editing_invoice_number", null)
        // The banner shows only while editing_invoice_number is set.
        findViewById<View>(R.id.llEditingBanner).visibility = if (editingInvoice != null) View.VISIBLE else View.GONE
        findViewById<TextView>(R.id.tvEditingInvoice).text = "Mengedit transaksi $editingInvoice"
    }

    /**
     * Puts the stock of the Kasbon sale under edit back out and leaves the edit.
     */
    private fun cancelEditing() {
        // Does nothing when no invoice is being edited.
        val invoice = prefs.getString("editing_invoice_number", null) ?: return
        dbHelper.cancelEditingTransaction(invoice)
        // The key is removed after the database call, so the banner hides on the onCartChanged
        // below.
        prefs.edit().remove("editing_invoice_number").apply()
        cartItems.clear()
        loadProducts()
        onCartChanged()
        Toast.makeText(this, "Edit transaksi $invoice dibatalkan", Toast.LENGTH_SHORT).show()
    }

    private fun showPaymentDialog() {
        // Worked out once when the dialog opens; the cart cannot change while it is showing.
        val total = cartItems.sumOf { it.subtotal }
        val dialog = Dialog(this)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(R.layout.dialog_payment)
        val rgMethod = dialog.findViewById<RadioGroup>(R.id.rgPaymentMethod)
        val etCash = dialog.findViewById<EditText>(R.id.etCashAmount)
        val etCustomer = dialog.findViewById<AutoCompleteTextView>(R.id.etCustomerName)
        dialog.findViewById<TextView>(R.id.tvPaymentTotal).text = formatRp(total)
        etCash.addTextChangedListener(PaymentAmountWatcher(etCash, currencyFormat, total, dialog.findViewById(R.id.tvChange)))
        // Suggests names of customers already in the database.
        etCustomer.setAdapter(ArrayAdapter(this, android.R.layout.simple_dropdown_item_1line, dbHelper.getAllCustomers().map { it.name }))
        // The cash section shows only for cash and the Kasbon section only for Kasbon; QRIS and
        // transfer hide both.
        rgMethod.setOnCheckedChangeListener { _, checkedId ->
            dialog.findViewById<View>(R.id.llCashSection).visibility = if (checkedId == R.id.rbCash) View.VISIBLE else View.GONE
            dialog.findViewById<View>(R.id.llKasbonSection).visibility = if (checkedId == R.id.rbKasbon) View.VISIBLE else View.GONE
        }
        dialog.findViewById<View>(R.id.btnCancelPayment).setOnClickListener { dialog.dismiss() }
        dialog.findViewById<View>(R.id.btnConfirmPayment).setOnClickListener {
            // With cash or no method checked, CASH is used.
            val method = when (rgMethod.checkedRadioButtonId) {
                R.id.rbQris -> "QRIS"
                R.id.rbTransfer -> "TF"
                R.id.rbKasbon -> "Kasbon"
                else -> "CASH"
            }
            // Cash keeps digits only, so "Rp 50.000" becomes 50000.0 and an empty field becomes
            // 0.0. Kasbon records nothing received, and QRIS or transfer count as paid in full.
            val cash = when (method) {
                "CASH" -> etCash.text.toString().replace("[^0-9]".toRegex(), "").toDoubleOrNull() ?: 0.0
                "Kasbon" -> 0.0
                else -> total
            }
            val customerName = etCustomer.text.toString().trim()
            // A total of 48000 with 45000 received is refused and the dialog stays open.
            if (method == "CASH" && cash < total) {
                Toast.makeText(this, "Uang yang diterima kurang dari total belanja!", Toast.LENGTH_SHORT).show()
            } else if (method == "Kasbon" && customerName.isEmpty()) {
                Toast.makeText(this, "Nama pelanggan wajib diisi untuk Kasbon!", Toast.LENGTH_SHORT).show()
            } else {
                dialog.dismiss()
                // The customer name is only passed for Kasbon; other methods store none.
                processCheckout(method, cash, if (method == "Kasbon") customerName else null)
            }
        }
        // 92 % of the screen width, so the dialog keeps a margin on both sides.
        dialog.window?.setLayout((resources.displayMetrics.widthPixels * 0.92).toInt(), ViewGroup.LayoutParams.WRAP_CONTENT)
        dialog.show()
    }

    /**
     * While a Kasbon sale is being edited, the sale is stored under its invoice number and
     * replaces the old one.
     */
    private fun processCheckout(method: String, cash: Double, customerName: String?) {
        val editingInvoice = prefs.getString("editing_invoice_number", null)
        // The customer record is created before the sale so the Kasbon has a customer to belong
        // to.
        if (customerName != null) dbHelper.getOrCreateCustomer(customerName)
        // Given a copy of the cart, so clearing cartItems afterwards does not touch the list the
        // sale was built from.
        val tx = dbHelper.checkout(cartItems.toList(), method, cash, currentStoreId, prefs.getInt("user_id", 0), invNumber = editingInvoice, customerName = customerName)
        // On failure the cart and the edit key are kept, so the cashier can try again.
        if (tx == null) {
            Toast.makeText(this, "Transaksi gagal disimpan!", Toast.LENGTH_SHORT).show()
            return
        }
        // The edit key is removed only after a successful save.
        prefs.edit().remove("editing_invoice_number").apply()
        cartItems.clear()
        // Saves the now-empty cart and hides the editing banner.
        onCartChanged()
        SoundUtil.INSTANCE.playPaymentSuccess(this)
        loadProducts()
        updateTodaySalesStats()
        // Offline the sale stays local, where getUnsyncedTransactions can pick it up on a later
        // auto-sync.
        if (serverUrl().isNotEmpty() && syncToken().isNotEmpty()) {
            NetworkClient.uploadTransactionsToServer(serverUrl(), syncToken(), listOf(tx), MarkSyncedCallback(this, tx))
        }
        // The receipt is shown whether or not an upload was started.
        showReceiptDialog(tx)
    }

    /**
     * Owners use the branch details selectStore kept; other roles use their own store's keys.
     */
    private fun storeAddress() = (if (isOwner) prefs.getString("selected_store_address", "") else prefs.getString("store_address", "")) ?: ""

    private fun storePhone() = (if (isOwner) prefs.getString("selected_store_phone", "") else prefs.getString("store_phone", "")) ?: ""

    private fun showReceiptDialog(tx: Transaction) {
        val dialog = Dialog(this)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(R.layout.dialog_receipt)
        // trim drops the trailing line breaks when address or phone is empty, so "Name\n\n"
        // becomes "Name".
        dialog.findViewById<TextView>(R.id.tvReceiptStore).text = "$currentStoreName\n${storeAddress()}\n${storePhone()}".trim()
        dialog.findViewById<TextView>(R.id.tvReceiptInvoice).text = tx.invoiceNumber
        dialog.findViewById<TextView>(R.id.tvReceiptDate).text = "${tx.createdAt}  Kasir: ${prefs.getString("username", "")}"
        val llItems = dialog.findViewById<LinearLayout>(R.id.llReceiptItems)
        for (item in tx.items) {
            llItems.addView(TextView(this).apply {
                text = "${item.productName}\n  ${item.quantity} x ${formatRp(item.price)} = ${formatRp(item.subtotal)}"
                setTextColor(Color.BLACK)
            })
        }
        dialog.findViewById<TextView>(R.id.tvReceiptTotal).text = "Total: ${formatRp(tx.totalAmount)}"
        // The customer name is added in brackets only when the sale has one, that is for Kasbon.
        dialog.findViewById<TextView>(R.id.tvReceiptPayment).text = "Bayar: ${tx.paymentMethod}" + (tx.customerName?.let { " ($it)" } ?: "")
        dialog.findViewById<TextView>(R.id.tvReceiptChange).text = "Diterima: ${formatRp(tx.cashReceived)}  Kembali: ${formatRp(tx.changeReturned)}"
        dialog.findViewById<View>(R.id.btnPrintReceipt).setOnClickListener { printReceipt(tx) }
        dialog.findViewById<View>(R.id.btnShareReceipt).setOnClickListener {
            ReceiptShareHelper.shareReceipt(this, dialog.findViewById(R.id.svReceipt), tx.invoiceNumber)
        }
        dialog.findViewById<View>(R.id.btnCloseReceipt).setOnClickListener { dialog.dismiss() }
        // 92 % of the width and 85 % of the height of the screen.
        dialog.window?.setLayout((resources.displayMetrics.widthPixels * 0.92).toInt(), (resources.displayMetrics.heightPixels * 0.85).toInt())
        dialog.show()
    }

    /**
     * Prints to the printer chosen in Settings on a background thread.
     */
    private fun printReceipt(tx: Transaction) {
        // The device address is the one stored under bt_printer_mac.
        val mac = prefs.getString("bt_printer_mac", "") ?: ""
        val adapter = BluetoothAdapter.getDefaultAdapter()
        // Without a stored printer or a Bluetooth adapter, nothing is sent.
        if (mac.isEmpty() || adapter == null) {
            Toast.makeText(this, "Printer belum diatur. Pilih printer di Pengaturan.", Toast.LENGTH_SHORT).show()
            return
        }
        Toast.makeText(this, "Mencetak struk...", Toast.LENGTH_SHORT).show()
        // Printing runs off the main thread; any exception counts as a failed print.
        Thread {
            val ok = try {
                BluetoothPrinterHelper.INSTANCE.printTransaction(
                    this, adapter.getRemoteDevice(mac), tx, currentStoreName, storeAddress(), storePhone(),
                    prefs.getString("username", "") ?: "", prefs.getString("phone", "-") ?: "-"
                )
            } catch (e: Exception) {
                false
            }
            // The result toast needs the UI thread.
            runOnUiThread { onReceiptPrintDone(ok, this) }
        }.start()
    }

    private fun showQuickEditDialog(product: Product) {
        val dialog = Dialog(this)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        val view = layoutInflater.inflate(R.layout.dialog_quick_edit_product, null)
        val etStock = view.findViewById<EditText>(R.id.etQuickEditStock)
        val etPrice = view.findViewById<EditText>(R.id.etQuickEditPrice)
        view.findViewById<TextView>(R.id.tvQuickEditTitle).text = "Edit Cepat: ${product.name}"
        etStock.setText(product.stock.toString())
        // The price is cut to whole rupiah and grouped with dots, so 15000.0 is shown as "15.000".
        etPrice.setText(formatQuickEditPrice(product.sellPrice.toLong()))
        etPrice.addTextChangedListener(QuickEditPriceWatcher(etPrice))
        view.findViewById<View>(R.id.btnMinusStock).setOnClickListener {
            val stock = etStock.text.toString().toIntOrNull() ?: 0
            // The minus button stops at 0.
            if (stock > 0) etStock.setText((stock - 1).toString())
        }
        view.findViewById<View>(R.id.btnPlusStock).setOnClickListener {
            etStock.setText(((etStock.text.toString().toIntOrNull() ?: 0) + 1).toString())
        }
        // The button view itself is passed to the save handler as well.
        view.findViewById<View>(R.id.btnQuickEditSave).setOnClickListener { onQuickEditProductConfirmClick(etStock, etPrice, this, product, dialog, it) }
        dialog.setContentView(view)
        dialog.window?.setLayout((resources.displayMetrics.widthPixels * 0.92).toInt(), ViewGroup.LayoutParams.WRAP_CONTENT)
        dialog.show()
    }

    /**
     * Second part of the owner's first-run tour (after adding a product); it continues on the
     * owner home at the AI_REPORT stage.
     */
    private fun startCheckoutTour() {
        val userId = prefs.getInt("user_id", 0)
        // Runs 400 ms later on the decor view; each step finds its target view only when it is
        // shown.
        window.decorView.postDelayed({
            val steps = listOf(
                InAppTutorialHelper.TutorialStep(
                    { findViewById<View>(R.id.rvProducts) }, 1, 3, "Pilih Barang",
                    "Tekan tombol + pada barang untuk memasukkannya ke keranjang, atau cari lewat kolom pencarian."
                ),
                InAppTutorialHelper.TutorialStep(
                    { findViewById<View>(R.id.btnScan) }, 2, 3, "Scan Barcode",
                    "Scan barcode barang dengan kamera untuk langsung menambahkannya ke keranjang."
                ),
                InAppTutorialHelper.TutorialStep(
                    { findViewById<View>(R.id.btnCheckout) }, 3, 3, "Bayar",
                    "Tekan Bayar, pilih Tunai, QRIS, Transfer atau Kasbon, lalu cetak atau bagikan struknya.",
                    buttonText = "Lanjut: Laporan & AI >", isLastStep = true
                )
            )
            // Passing false means finishing this stage does not mark the tutorial seen, while
            // closing it does. Finishing opens the owner home at the AI_REPORT stage and closes
            // this screen.
            InAppTutorialHelper.showGuidedTour(this, userId, steps, false, {
                startActivity(Intent(this, OwnerMainActivity::class.java).putExtra("EXTRA_START_TUTORIAL_STAGE", "AI_REPORT"))
                finish()
            })
        }, 400L)
    }

    companion object {
        /**
         * Refreshes the add-to-cart sheet. The per-unit discount is read from etNego; a negotiated
         * price above 0 replaces both the sell price and the discount, as in CartItem.activePrice.
         */
        fun updateAddToCartSheet(
            tvStokValue: TextView, product: Product, currentQty: Ref.IntRef, tvQtyValue: EditText, tvHargaValue: TextView,
            etNego: EditText, currentDisc: Ref.DoubleRef, currentNegoPrice: Ref.DoubleRef, tvTotalValue: TextView, currencyFormat: NumberFormat
        ) {
            // Keeps only digits, so "2.000" in etNego becomes a discount of 2000.0 per unit, and
            // an empty field becomes 0.0.
            currentDisc.element = etNego.text.toString().replace("[^0-9]".toRegex(), "").toDoubleOrNull() ?: 0.0
            // With a sell price of 10000 and a discount of 2000 the unit price is 8000; a
            // negotiated price of 9000 would replace both and give 9000.
            val unitPrice = if (currentNegoPrice.element > 0) currentNegoPrice.element else product.sellPrice - currentDisc.element
            tvHargaValue.text = currencyFormat.format(unitPrice).replace("Rp", "Rp ")
            // Quantity 3 at 8000 shows a total of 24000.
            tvTotalValue.text = currencyFormat.format(unitPrice * currentQty.element).replace("Rp", "Rp ")
            // The stock left after this line: stock 5 with quantity 3 shows "2 Pcs", and a
            // quantity above stock shows a negative number.
            tvStokValue.text = "${product.stock - currentQty.element} Pcs"
        }

        fun loadIncomingTransfers(progressBar: ProgressBar, emptyText: TextView, recyclerView: RecyclerView, activity: MainActivity) {
            // Only the spinner shows until the callback decides between the list and the empty
            // text.
            progressBar.visibility = View.VISIBLE
            emptyText.visibility = View.GONE
            recyclerView.visibility = View.GONE
            val url = activity.serverUrl()
            val token = activity.syncToken()
            NetworkClient.fetchIncomingTransfers(
                url, token, activity.currentStoreId, activity.prefs.getInt("owner_id", 1),
                IncomingTransfersLoadCallback(activity, progressBar, recyclerView, emptyText, url, token, activity.prefs.getInt("user_id", 0), activity.currentStoreId)
            )
        }

        /**
         * Groups thousands with dots and no decimals, so 1500000 becomes "1.500.000".
         */
        fun formatQuickEditPrice(price: Long): String = DecimalFormat("#,###", DecimalFormatSymbols().apply { groupingSeparator = '.' }).format(price)

        /**
         * Saves the quick edit; a stock change is logged as a restock with source
         * "kasir_quick_edit".
         */
        @JvmStatic
        fun onQuickEditProductConfirmClick(etStock: EditText, etPrice: EditText, activity: MainActivity, product: Product, dialog: Dialog, view: View) {
            val stockStr = etStock.text.toString().trim()
            val priceStr = etPrice.text.toString().trim()
            // Both fields must be filled; the dialog stays open otherwise.
            if (stockStr.isEmpty() || priceStr.isEmpty()) {
                Toast.makeText(activity, "Harap isi stok dan harga", Toast.LENGTH_SHORT).show()
                return
            }
            // Stock text that is not a whole number is saved as 0.
            val newStock = stockStr.toIntOrNull() ?: 0
            // The price keeps digits only, so "12.500" becomes 12500.0.
            val updatedProduct = product.copy(stock = newStock, sellPrice = (priceStr.replace("[^0-9]".toRegex(), "").toLongOrNull() ?: 0L).toDouble())
            // No updated row counts as failure, and nothing is logged or uploaded.
            if (activity.dbHelper.updateProduct(updatedProduct) <= 0) {
                Toast.makeText(activity, "Gagal mengupdate database!", Toast.LENGTH_SHORT).show()
                return
            }
            val url = activity.serverUrl()
            val token = activity.syncToken()
            // A product without its own branch is logged and uploaded under the screen's current
            // branch.
            val storeId = if (product.storeId > 0) product.storeId else activity.currentStoreId
            // Only a real stock change is logged; a price-only edit writes no restock entry.
            if (newStock != product.stock) {
                activity.dbHelper.logRestock(product.id, product.name, product.stock, newStock, "kasir_quick_edit", storeId)
                // Going from 10 to 7 gives diff -3 and the text "kurang 3 pcs, dari 10 ke 7".
                val diff = newStock - product.stock
                if (url.isNotEmpty() && token.isNotEmpty()) {
                    // Without a stored user_id, 1 is sent.
                    NetworkClient.logActivity(url, token, activity.prefs.getInt("user_id", 1), "restock",
                        "Restock ${product.name} (${if (diff > 0) "tambah" else "kurang"} ${abs(diff)} pcs, dari ${product.stock} ke $newStock)", storeId)
                }
            }
            if (url.isNotEmpty() && token.isNotEmpty()) {
                // With a server set, the list refresh and dialog close are left to
                // QuickEditSyncCallback.
                NetworkClient.uploadProductsToServer(url, token, listOf(updatedProduct), storeId, QuickEditSyncCallback(activity, dialog))
            } else {
                Toast.makeText(activity, "Berhasil diupdate (lokal)!", Toast.LENGTH_SHORT).show()
                activity.loadProducts()
                dialog.dismiss()
            }
        }

        @JvmStatic
        fun onReceiptPrintDone(success: Boolean, activity: MainActivity) {
            // Only the toast text depends on whether printing succeeded.
            Toast.makeText(activity, if (success) "Struk berhasil dicetak" else "Gagal mencetak struk. Periksa printer Bluetooth.", Toast.LENGTH_SHORT).show()
        }
    }
}
