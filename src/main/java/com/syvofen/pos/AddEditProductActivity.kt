/*
 * Runs a single form for creating a new product or editing an existing one. It loads categories,
 * stores and the product's current values into the views, and keeps the price fields grouped with
 * dots while the user types. On save it validates the input and, if the image is local, uploads it
 * first. It then writes the product to the local database and logs stock and price changes to the
 * restock history and the server activity log. Finally it marks the product unsynced, starts a
 * background upload and closes. Delete removes the product on the server and always removes it
 * locally, whatever the server answers.
 */
package com.syvofen.pos

import android.app.AlertDialog
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.ScrollView
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast

import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity

import com.google.android.material.button.MaterialButton

import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.util.regex.Pattern

/**
 * Reads the intent extras EXTRA_PRODUCT (edit mode), EXTRA_STORE_ID (preferred store for the store
 * spinner) and EXTRA_START_TUTORIAL, and reads several keys from the "qasir_prefs" shared
 * preferences.
 */
class AddEditProductActivity : AppCompatActivity() {

    private lateinit var dbHelper: DatabaseHelper

    private lateinit var tvTitle: TextView
    private lateinit var btnBack: ImageButton
    private lateinit var etName: EditText
    private lateinit var tvProdInitials: TextView
    private lateinit var spCategory: Spinner
    private lateinit var spStore: Spinner
    private lateinit var etBuyPrice: EditText
    private lateinit var etSellPrice: EditText
    private lateinit var etStock: EditText
    private lateinit var btnSave: MaterialButton
    private lateinit var btnDelete: MaterialButton

    private lateinit var ivProdImagePreview: ImageView
    private lateinit var btnPickImage: MaterialButton
    /**
     * Holds either a picked content URI string or an http URL, the latter from the product being
     * edited or from a finished upload. saveProduct uploads any value that does not start with
     * "http" before saving.
     */
    private var selectedImageUri: String? = null

    /**
     * Null means add mode. checkIntentExtras sets it, and setupStoreSpinner, saveProduct,
     * proceedSaveProduct and showDeleteConfirmation all branch on it.
     */
    private var editingProduct: Product? = null
    /**
     * Kept index-for-index with the store spinner's adapter, so the selected spinner position maps
     * straight to a Store and its id.
     */
    private val storeList = mutableListOf<Store>()

    private lateinit var llProductTimestamps: View
    private lateinit var tvProdCreatedAt: TextView
    private lateinit var tvProdUpdatedAt: TextView
    private lateinit var btnProductHistoryHeader: ImageButton
    /**
     * Nullable and passed as is to every tutorial step as the view to scroll.
     */
    private var svAddEditProduct: ScrollView? = null

    // Dynamic Category List
    private val categories = mutableListOf<String>("Umum")

    override fun onCreate(savedInstanceState: Bundle?) {
        // Runs before super.onCreate and setContentView, so whatever it applies is in place before
        // the layout is inflated.
        ThemeHelper.INSTANCE.applyTheme(this)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_add_edit_product)

        dbHelper = DatabaseHelper(this)

        // Order matters here. initViews must come first because every lateinit view is read
        // afterwards. The category spinner must be filled before checkIntentExtras looks up the
        // product's category index. checkIntentExtras must run before setupStoreSpinner, which
        // reads editingProduct to choose the initial store.
        initViews()

        // Populate categories spinner
        setupCategorySpinner()

        // Check for extras (Edit Mode)
        checkIntentExtras()

        // Populate Stores spinner
        setupStoreSpinner()

        // Back click
        btnBack.setOnClickListener { finish() }

        // Save Product
        btnSave.setOnClickListener { saveProduct() }

        // Delete Product
        btnDelete.setOnClickListener { showDeleteConfirmation() }

        // Pick product photo
        btnPickImage.setOnClickListener {
            // Picking a photo is a premium feature. Other users only see the paywall, and
            // selectedImageUri stays unchanged.
            if (PremiumUtil.isPremium(this)) {
                pickImageLauncher.launch("image/*")
            } else {
                PremiumUtil.showPremiumPaywall(this, "Upload Foto Produk")
            }
        }

        // Auto-format thousand separators
        setupThousandSeparator(etSellPrice)
        // Buy and sell prices share the same dot-grouped formatting. saveProduct strips the dots
        // again through parsePriceField.
        setupThousandSeparator(etBuyPrice)

        // Launch guided tutorial if requested, only when adding a new product
        val prefs = getSharedPreferences("qasir_prefs", MODE_PRIVATE)
        // Defaults to 0 when no user id is stored. The value is only passed to the tutorial
        // helper.
        val currentUserId = prefs.getInt("user_id", 0)
        val role = prefs.getString("role", "operator") ?: "operator"

        // The tour runs only when all three hold: the role matches "owner" ignoring case, the
        // caller asked for it, and the screen is in add mode. Unlike the exact role check in
        // checkIntentExtras, this one ignores case.
        if (role.equals("owner", ignoreCase = true) && intent.getBooleanExtra("EXTRA_START_TUTORIAL", false) && editingProduct == null) {
            // The 400 ms delay lets the layout finish before the steps look up and highlight their
            // target views.
            window.decorView.postDelayed({
                // Each target is a lambda, so the view is resolved when its step is shown rather
                // than when the list is built.
                val steps = listOf(
                    InAppTutorialHelper.TutorialStep(
                        targetViewResolver = { etName as View },
                        position = 2,
                        stepNumber = 5,
                        title = "Nama Barang",
                        description = "Ketik nama barang atau menu jualan Anda di sini (contoh: Kopi Susu, Baju Kaos, dll).",
                        isLastStep = false,
                        scrollView = svAddEditProduct
                    ),
                    InAppTutorialHelper.TutorialStep(
                        targetViewResolver = { spCategory as View },
                        position = 3,
                        stepNumber = 5,
                        title = "Kategori Barang",
                        description = "Pilih kategori barang agar katalog produk dan laporan kasir Anda tersusun rapi.",
                        isLastStep = false,
                        scrollView = svAddEditProduct
                    ),
                    InAppTutorialHelper.TutorialStep(
                        targetViewResolver = { etSellPrice as View },
                        position = 4,
                        stepNumber = 5,
                        title = "Harga Jual & Modal",
                        description = "Tentukan harga jual ke pembeli dan harga modal beli. SyvoFen otomatis menghitung keuntungan Anda!",
                        isLastStep = false,
                        scrollView = svAddEditProduct
                    ),
                    InAppTutorialHelper.TutorialStep(
                        targetViewResolver = { etStock as View },
                        position = 5,
                        stepNumber = 5,
                        title = "Stok Awal Barang",
                        description = "Tentukan jumlah stok fisik awal barang yang tersedia di toko Anda saat ini.",
                        isLastStep = false,
                        scrollView = svAddEditProduct
                    ),
                    InAppTutorialHelper.TutorialStep(
                        targetViewResolver = { btnSave as View },
                        position = 5,
                        stepNumber = 5,
                        title = "Simpan Produk",
                        description = "Setelah mengisi data, tekan tombol 'Simpan Produk' ini. Barang langsung siap digunakan untuk transaksi kasir!",
                        buttonText = "Lanjut: Cara Checkout di Kasir >",
                        isLastStep = true,
                        scrollView = svAddEditProduct
                    )
                )

                // When the tour completes, the user is sent to MainActivity to continue with the
                // "CHECKOUT" stage, and this form closes without saving anything.
                InAppTutorialHelper.showGuidedTour(
                    activity = this,
                    userId = currentUserId,
                    steps = steps,
                    isTransactionTutorial = false,
                    onTutorialCompleted = {
                        val intent = Intent(this, MainActivity::class.java).apply {
                            putExtra("EXTRA_START_TUTORIAL_STAGE", "CHECKOUT")
                            // With CLEAR_TOP, if MainActivity is already in the task, the
                            // activities above it are removed instead of stacking a second copy.
                            flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
                        }
                        startActivity(intent)
                        finish()
                    }
                )
            }, 400)
        }
    }

    /**
     * Binds every view field. This must run before any code that touches these lateinit
     * properties, or reading them throws UninitializedPropertyAccessException.
     */
    private fun initViews() {
        tvTitle = findViewById(R.id.tvAddEditTitle)
        btnBack = findViewById(R.id.btnBackAddEdit)
        etName = findViewById(R.id.etProdName)
        tvProdInitials = findViewById(R.id.tvProdInitials)
        spCategory = findViewById(R.id.spProdCategory)
        spStore = findViewById(R.id.spProdStore)

        etBuyPrice = findViewById(R.id.etProdBuyPrice)
        etSellPrice = findViewById(R.id.etProdSellPrice)
        etStock = findViewById(R.id.etProdStock)

        btnSave = findViewById(R.id.btnSaveProduct)
        btnDelete = findViewById(R.id.btnDeleteProduct)

        ivProdImagePreview = findViewById(R.id.ivProdImagePreview)
        btnPickImage = findViewById(R.id.btnPickImage)

        // Binding timestamp views
        llProductTimestamps = findViewById(R.id.llProductTimestamps)
        tvProdCreatedAt = findViewById(R.id.tvProdCreatedAt)
        tvProdUpdatedAt = findViewById(R.id.tvProdUpdatedAt)
        btnProductHistoryHeader = findViewById(R.id.btnProductHistoryHeader)
        // Kept nullable, so a layout without this id leaves the tutorial steps with no scroll view
        // instead of failing here.
        svAddEditProduct = findViewById(R.id.svAddEditProduct)
    }

    private fun checkIntentExtras() {
        // The safe cast yields null both when the extra is missing and when it is not a Product,
        // and either case is treated as add mode.
        val product = intent.getSerializableExtra("EXTRA_PRODUCT") as? Product
        editingProduct = product

        if (product != null) {
            tvTitle.text = "Edit Detail Barang"

            // Pisahkan akhiran kode " - KODE" dari nama produk
            val nameMatcher = Pattern.compile(" - [A-Za-z0-9]{1,5}$").matcher(product.name)
            // Splits off a trailing code of one to five letters or digits. For example, "Kopi Susu
            // - KS1" shows "Kopi Susu" in the name field and " - KS1" in the initials label. "Kopi
            // - ABCDEF" does not match, because six characters exceed the limit.
            if (nameMatcher.find()) {
                etName.setText(product.name.substring(0, nameMatcher.start()))
                // The matched text keeps its leading " - ", so saveProduct can append the label
                // text directly to the edited name to rebuild the full name.
                tvProdInitials.text = nameMatcher.group()
                tvProdInitials.visibility = View.VISIBLE
            } else {
                etName.setText(product.name)
                tvProdInitials.visibility = View.GONE
            }

            // Set numbers with thousand separator
            val df = DecimalFormat("#,###")
            val dfs = DecimalFormatSymbols()
            dfs.groupingSeparator = '.'
            df.decimalFormatSymbols = dfs

            // Zero or negative prices leave the field empty. Positive prices are truncated to
            // whole units and grouped with dots, so 15000.0 shows as "15.000" and 1500.75 shows as
            // "1.500".
            etBuyPrice.setText(if (product.buyPrice > 0.0) df.format(product.buyPrice.toLong()) else "")
            etSellPrice.setText(if (product.sellPrice > 0.0) df.format(product.sellPrice.toLong()) else "")
            // Stock is shown as a plain integer, since no thousand-separator watcher is attached
            // to this field.
            etStock.setText(product.stock.toString())

            // Load existing product photo preview
            if (product.image != null) {
                // Carrying the existing image forward means that saving without picking a new
                // photo keeps the current image. An http URL here also skips the upload step.
                selectedImageUri = product.image
                // If parsing or loading fails, the preview simply stays empty and the stored image
                // value is still kept.
                try {
                    val uri = android.net.Uri.parse(product.image)
                    ivProdImagePreview.setImageURI(uri)
                } catch (ex: Exception) {
                }
            }

            // Select category in spinner
            val catIdx = categories.indexOf(product.category)
            // If the product's category is not in the list, the spinner keeps its current
            // selection.
            if (catIdx >= 0) {
                spCategory.setSelection(catIdx)
            }

            // Sembunyikan history/timestamp jika bukan owner
            val prefs = getSharedPreferences("qasir_prefs", MODE_PRIVATE)
            val role = prefs.getString("role", "operator") ?: "operator"
            // Only the exact roles "owner" and "superlayy" see timestamps and the history button.
            // Any other role, including the "operator" default, hides both.
            if (role == "owner" || role == "superlayy") {
                val createdAtFormatted = formatDateTime(product.createdAt)
                val updatedAtFormatted = formatDateTime(product.updatedAt)

                // The row shows if at least one timestamp parses or is non-empty, and a missing
                // one is shown as "-". When both are null the row is hidden.
                if (createdAtFormatted != null || updatedAtFormatted != null) {
                    llProductTimestamps.visibility = View.VISIBLE
                    tvProdCreatedAt.text = "📅 Dibuat: ${createdAtFormatted ?: "-"}"
                    tvProdUpdatedAt.text = "🕒 Terakhir Diperbarui: ${updatedAtFormatted ?: "-"}"
                } else {
                    llProductTimestamps.visibility = View.GONE
                }

                btnProductHistoryHeader.visibility = View.VISIBLE
                btnProductHistoryHeader.setOnClickListener {
                    // Captures the product as it was passed in, so the dialog shows history for
                    // the stored record and ignores unsaved edits.
                    ProductHistoryHelper.showProductHistoryDialog(this, product)
                }
            } else {
                llProductTimestamps.visibility = View.GONE
                btnProductHistoryHeader.visibility = View.GONE
            }

            // Delete is offered only in edit mode, because showDeleteConfirmation needs
            // editingProduct.
            btnDelete.visibility = View.VISIBLE
        } else {
            llProductTimestamps.visibility = View.GONE
            btnProductHistoryHeader.visibility = View.GONE
            tvTitle.text = "Tambah Barang Baru"
            btnDelete.visibility = View.GONE

            // Limit maksimal 50 produk untuk versi Gratis
            if (!PremiumUtil.isPremium(this)) {
                // Free users who already have 50 or more products cannot add another. For example,
                // a count of 49 passes and 50 triggers the paywall.
                val currentCount = dbHelper.getProductCount()
                if (currentCount >= 50) {
                    PremiumUtil.showPremiumPaywall(this, "Tambah Lebih Dari 50 Produk")
                    btnSave.isEnabled = false
                    Toast.makeText(this, "Batas 50 produk tercapai. Mohon upgrade Premium.", Toast.LENGTH_LONG).show()
                    // Properly close the activity after a short time so user can read warning
                    window.decorView.postDelayed({ finish() }, 3000)
                    // The return only leaves this method. onCreate still sets up the store spinner
                    // and listeners, while Save stays disabled until the delayed finish.
                    return
                }
            }
        }
    }

    /**
     * Returns null for null, blank or the literal text "null", so callers can show "-". Otherwise
     * it tries each input pattern in turn and formats the first successful parse in Indonesian
     * with the full month name. If nothing parses, it returns the raw text unchanged.
     */
    private fun formatDateTime(raw: String?): String? {
        // A stored value of the string "null" is treated the same as an actual null.
        if (raw == null || raw.isBlank() || raw == "null") return null
        return try {
            val patterns = listOf(
                "yyyy-MM-dd HH:mm:ss",
                "yyyy-MM-dd'T'HH:mm:ss",
                "yyyy-MM-dd"
            )
            var date: java.util.Date? = null
            // Order matters. A value with a 'T' separator fails the first pattern at the literal
            // space and matches the second. A date-only value fails the first two and matches the
            // third, which gives a time of 00:00.
            for (pattern in patterns) {
                try {
                    val sdf = java.text.SimpleDateFormat(pattern, java.util.Locale.getDefault())
                    date = sdf.parse(raw)
                    if (date != null) break
                } catch (e: Exception) {}
            }

            if (date != null) {
                // The output locale is fixed to Indonesian whatever the device locale is, while
                // input parsing uses the device default.
                val out = java.text.SimpleDateFormat("dd MMMM yyyy, HH:mm", java.util.Locale("id", "ID"))
                out.format(date)
            } else {
                // Unparseable input is shown as it came, rather than being dropped.
                raw
            }
        } catch (e: Exception) {
            raw
        }
    }

    /**
     * Rebuilds the list from scratch: defaults chosen by owner_id first, then categories from the
     * database not already present, then the "+ Tambah Kategori Baru" entry last.
     * showAddCategoryDialog relies on that entry always being the final item.
     */
    private fun setupCategorySpinner() {
        categories.clear()
        val prefs = getSharedPreferences("qasir_prefs", MODE_PRIVATE)
        // A missing owner_id counts as 1, which gives the full default category set.
        val ownerId = prefs.getInt("owner_id", 1)

        if (ownerId == 1) {
            // owner_id 1 mendapat kategori bawaan lengkap
            categories.addAll(listOf("Umum", "Liquid", "Device", "Coil/Cartridge", "Aksesoris"))
        } else {
            // Selain itu hanya kategori dasar
            categories.add("Umum")
        }

        // Merge dengan kategori custom yang pernah didaftarkan di SQLite lokal
        val dbHelper = DatabaseHelper(this)
        // Duplicate checks are exact string matches, so the same name with different letter case
        // is added again.
        val dbCategories = dbHelper.getUniqueCategories()
        for (c in dbCategories) {
            if (!categories.contains(c)) {
                categories.add(c)
            }
        }

        // This action entry must stay last. The dialog removes it by index size - 1 before
        // appending a new category.
        categories.add("+ Tambah Kategori Baru")

        val adapter = ArrayAdapter(this, android.R.layout.simple_spinner_item, categories)
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        spCategory.adapter = adapter

        spCategory.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                // Only the last entry opens the dialog. Spinners also report the initial
                // selection, which is position 0 and does nothing.
                if (categories[position] == "+ Tambah Kategori Baru") {
                    showAddCategoryDialog()
                }
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {}
        }
    }

    /**
     * Adds a category to the in-memory list only. It becomes permanent once a product is saved
     * with it, because setupCategorySpinner reloads categories from the database.
     */
    private fun showAddCategoryDialog() {
        val dialogView = layoutInflater.inflate(R.layout.dialog_add_category, null)
        val dialog = androidx.appcompat.app.AlertDialog.Builder(this)
            .setView(dialogView)
            .create()

        // A transparent window background lets the inflated layout's own background and shape show
        // instead of the default dialog frame.
        dialog.window?.setBackgroundDrawableResource(android.R.color.transparent)

        val etCatName = dialogView.findViewById<EditText>(R.id.etCategoryName)
        val btnCancel = dialogView.findViewById<TextView>(R.id.btnCancelCategory)
        val btnSave = dialogView.findViewById<TextView>(R.id.btnSaveCategory)

        btnSave.setOnClickListener {
            val newCatName = etCatName.text.toString().trim()
            if (newCatName.isNotEmpty() && !categories.contains(newCatName)) {
                // This removes the action entry, appends the new name and puts the action entry
                // back at the end. For example, [Umum, Kopi, +Tambah] plus "Teh" becomes [Umum,
                // Kopi, Teh, +Tambah].
                categories.removeAt(categories.size - 1) // hapus item "+ Tambah Kategori Baru"
                categories.add(newCatName)               // tambah kategori baru
                categories.add("+ Tambah Kategori Baru") // pasang lagi di urutan bawah

                (spCategory.adapter as ArrayAdapter<*>).notifyDataSetChanged()
                // Both an empty name and an existing name fall back to position 0, so the spinner
                // never stays on the action entry. Otherwise that entry's text would be saved as
                // the category.
                spCategory.setSelection(categories.indexOf(newCatName))
            } else {
                // Set ke kategori pertama sebagai default
                spCategory.setSelection(0)
            }
            dialog.dismiss()
        }

        // Dismissing through this button does not fire the cancel listener, so the selection reset
        // is repeated here.
        btnCancel.setOnClickListener {
            dialog.dismiss()
            spCategory.setSelection(0)
        }

        // This covers the back key and taps outside the dialog, which cancel it instead of
        // dismissing it.
        dialog.setOnCancelListener {
            spCategory.setSelection(0)
        }

        dialog.show()
    }


    /**
     * The store to preselect is chosen in priority order: the edited product's store, then
     * EXTRA_STORE_ID, then selected_store_id, then store_id. Only ids above 0 count at each step.
     */
    private fun setupStoreSpinner() {
        val prefs = getSharedPreferences("qasir_prefs", MODE_PRIVATE)
        val serverUrl = prefs.getString("server_url", "") ?: ""
        val syncToken = prefs.getString("sync_token", "") ?: ""
        val targetStoreId = intent.getIntExtra("EXTRA_STORE_ID", 0)

        val initialSelectedId = if (editingProduct != null && editingProduct!!.storeId > 0) {
            editingProduct!!.storeId
        } else if (targetStoreId > 0) {
            targetStoreId
        } else {
            val selectedStoreId = prefs.getInt("selected_store_id", 0)
            if (selectedStoreId > 0) selectedStoreId else prefs.getInt("store_id", 0)
        }

        storeList.clear()
        // The lambda drops stores with ids of 0 or less. If none remain, it falls back to the
        // session store, provided store_id is above 0. It then selects the preferred store, or
        // position 0 if that store is absent. With an empty list nothing is selected, and
        // saveProduct rejects the save.
        val applyStoresToSpinner: (List<Store>) -> Unit = { stores ->
            val validStores = stores.filter { it.id > 0 }
            storeList.clear()
            storeList.addAll(validStores)

            // Jika tidak ada toko valid, pakai toko dari sesi login
            if (storeList.isEmpty()) {
                // The fallback store is built from login prefs with an empty third field and the
                // name "Toko Utama" when none is stored.
                val fallbackId = prefs.getInt("store_id", 0)
                val fallbackName = prefs.getString("store_name", "Toko Utama") ?: "Toko Utama"
                if (fallbackId > 0) {
                    storeList.add(Store(fallbackId, fallbackName, ""))
                }
            }

            val storeNames = storeList.map { it.storeName }
            val storeAdapter = ArrayAdapter(this, android.R.layout.simple_spinner_item, storeNames)
            storeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
            spStore.adapter = storeAdapter

            val foundIndex = storeList.indexOfFirst { it.id == initialSelectedId }
            val selectionIndex = if (foundIndex >= 0 || storeList.isEmpty()) foundIndex else 0
            if (selectionIndex >= 0) {
                // For example, with stores [3, 7] and a preferred id of 7, position 1 is selected.
                // A preferred id of 9 selects position 0.
                spStore.setSelection(selectionIndex)
            }
        }

        // The fetch is asynchronous. Until its result is applied on the UI thread, storeList is
        // empty and saving is refused with the store warning.
        if (serverUrl.isNotEmpty() && syncToken.isNotEmpty()) {
            NetworkClient.fetchStoresFromServer(serverUrl, syncToken, object : NetworkClient.SyncStoresCallback {
                override fun onResult(success: Boolean, stores: List<Store>?, errorMsg: String?) {
                    runOnUiThread {
                        if (success && stores != null && stores.isNotEmpty()) {
                            applyStoresToSpinner(stores)
                        } else {
                            applyStoresToSpinner(emptyList())
                        }
                    }
                }
            }, this, true)
        } else {
            applyStoresToSpinner(emptyList())
        }
    }
    /**
     * Validates the input in this order: required fields, store, then sell price against buy
     * price. It then either uploads a local image first or goes straight to proceedSaveProduct.
     * Any failed check shows a toast and leaves the form open.
     */
    private fun saveProduct() {
        var name = etName.text.toString().trim()
        // The stripped code suffix is added back, so editing "Kopi Susu" with the label " - KS1"
        // saves as "Kopi Susu - KS1".
        if (tvProdInitials.visibility == View.VISIBLE && name.isNotEmpty()) {
            name = "$name${tvProdInitials.text}"
        }
        // In add mode editingProduct is null, so new products are saved with a null barcode. The
        // upload code then uses "NOBARCODE".
        val fullBarcode = editingProduct?.barcode

        val category = spCategory.selectedItem.toString()
        val buyStr = etBuyPrice.text.toString().trim()
        val sellStr = etSellPrice.text.toString().trim()
        val stockStr = etStock.text.toString().trim()

        // A price field holding only "0" passes this check, because it is not empty. The watcher
        // only empties the field when no digits remain.
        if (name.isEmpty() || buyStr.isEmpty() || sellStr.isEmpty() || stockStr.isEmpty()) {
            Toast.makeText(this, "Silakan isi semua bidang bertanda bintang (*)!", Toast.LENGTH_SHORT).show()
            return
        }

        // Parse harga dan stok
        val buyPrice = parsePriceField(buyStr)
        val sellPrice = parsePriceField(sellStr)
        val stock = stockStr.toInt()

        // Ambil toko tujuan dari spinner
        val prefs = getSharedPreferences("qasir_prefs", MODE_PRIVATE)
        val storeIndex = spStore.selectedItemPosition
        // The spinner position is mapped back through storeList. A position of -1, when nothing is
        // selected, gives store id 0.
        val storeId = if (storeIndex >= 0 && storeIndex < storeList.size) storeList[storeIndex].id else 0

        // A store id of 0 or less is refused. The message says products cannot be added to the
        // central level ("Pusat").
        if (storeId <= 0) {
            Toast.makeText(this, "Harap pilih cabang toko fisik terlebih dahulu! Produk tidak boleh ditambahkan ke Pusat.", Toast.LENGTH_LONG).show()
            return
        }
        // Validate Sell Price vs Buy Price
        if (sellPrice < buyPrice) {
            // Equal prices pass. For example, buying at 10.000 and selling at 10.000 is allowed,
            // while selling at 9.000 is not.
            Toast.makeText(this, "Harga jual tidak boleh lebih rendah dari harga modal!", Toast.LENGTH_LONG).show()
            return
        }

        // Any value not starting with "http" is treated as a device URI that must be uploaded
        // first. Null skips the upload.
        val currentImage = selectedImageUri

        // Jika gambar produk berupa file lokal HP (bukan URL), upload ke server terlebih dahulu
        if (currentImage != null && !currentImage.startsWith("http")) {
            val serverUrl = prefs.getString("server_url", "") ?: ""
            val syncToken = prefs.getString("sync_token", "") ?: ""

            // Without a configured server, the local URI is saved as the image as it is.
            if (serverUrl.isNotEmpty() && syncToken.isNotEmpty()) {
                val progressDialog = android.app.ProgressDialog(this)
                progressDialog.setMessage("Mengunggah foto produk...")
                progressDialog.setCancelable(false)
                progressDialog.show()

                try {
                    val uri = android.net.Uri.parse(currentImage)
                    val stream = contentResolver.openInputStream(uri)
                    // The stream is closed once decoding ends. If the stream cannot be opened or
                    // read, the exception goes to the catch below and nothing is saved.
                    val bitmap = stream.use { android.graphics.BitmapFactory.decodeStream(it) }
                    // The upload is keyed by the product's barcode, or by the fixed text
                    // "NOBARCODE" when there is none, which includes every new product.
                    val prodCode = fullBarcode ?: "NOBARCODE"

                    NetworkClient.uploadProductPhoto(
                        serverUrl, syncToken, prodCode, bitmap,
                        object : NetworkClient.UploadProductPhotoCallback {
                            override fun onResult(success: Boolean, message: String, imageUrl: String?) {
                                progressDialog.dismiss()
                                if (success && imageUrl != null) {
                                    // The server URL replaces the local URI before saving, so
                                    // proceedSaveProduct stores the URL and later saves skip the
                                    // upload.
                                    selectedImageUri = imageUrl // ganti dengan URL server
                                    proceedSaveProduct(name, fullBarcode, category, buyPrice, sellPrice, stock, storeId)
                                } else {
                                    // A failed upload cancels the whole save and keeps the form
                                    // open, so the user can retry.
                                    Toast.makeText(this@AddEditProductActivity, "Gagal upload foto: $message", Toast.LENGTH_SHORT).show()
                                }
                            }
                        }
                    )
                } catch (ex: Exception) {
                    progressDialog.dismiss()
                    Toast.makeText(this, "Error memproses gambar: ${ex.message}", Toast.LENGTH_SHORT).show()
                }
            } else {
                proceedSaveProduct(name, fullBarcode, category, buyPrice, sellPrice, stock, storeId)
            }
        } else {
            proceedSaveProduct(name, fullBarcode, category, buyPrice, sellPrice, stock, storeId)
        }
    }

    /**
     * Keeps only digits and parses them, so "15.000" becomes 15000.0 and an empty or digit-free
     * string becomes 0.0. Any decimal part is merged into the number, so "1,5" becomes 15.0.
     */
    private fun parsePriceField(value: String): Double {
        val digits = Pattern.compile("[^0-9]").matcher(value).replaceAll("")
        return digits.toDoubleOrNull() ?: 0.0
    }

    /**
     * In edit mode it updates the product, logs stock increases to the restock history, and logs
     * the edit to the server activity log. In add mode it inserts the product, logs any starting
     * stock as a restock from 0, and logs the creation. Both modes end in syncAndFinish, and a
     * failed database write only shows a toast.
     */
    private fun proceedSaveProduct(name: String, fullBarcode: String?, category: String, buyPrice: Double, sellPrice: Double, stock: Int, storeId: Int) {

        if (editingProduct != null) {
            // If no image was chosen, the stored image is kept, so saving never clears an existing
            // photo.
            val currentImageUri = selectedImageUri ?: editingProduct!!.image
            // isSynced is reset to 0 so the record counts as changed until the upload in
            // syncAndFinish confirms it.
            val updated = editingProduct!!.copy(
                id = editingProduct!!.id,
                barcode = fullBarcode,
                name = name,
                category = category,
                buyPrice = buyPrice,
                sellPrice = sellPrice,
                0.0,
                stock = stock,
                image = currentImageUri,
                isSynced = 0, // reset to unsynced so it flags for update
                storeId = storeId
            )

            // The result is treated as an affected-row count, so 0 means nothing was updated and
            // the form stays open.
            val success = dbHelper.updateProduct(updated)
            if (success > 0) {
                val buyDiff = buyPrice - editingProduct!!.buyPrice
                val sellDiff = sellPrice - editingProduct!!.sellPrice
                // Diffs are new minus old. For example, stock going from 10 to 15 gives stockDiff
                // 5, and a buy price going from 12000 to 11000 gives buyDiff -1000.
                val stockDiff = stock - editingProduct!!.stock

                // 1. Catat berjenjang ke Riwayat Restok jika jumlah stok bertambah
                if (stockDiff > 0) {
                    // Only increases are recorded as restocks. Decreases appear only in the edit
                    // log below.
                    dbHelper.logRestock(
                        productId = editingProduct!!.id,
                        productName = name,
                        oldStock = editingProduct!!.stock,
                        newStock = stock,
                        source = "edit_detail",
                        storeId = storeId
                    )
                    // Catat juga ke aktivitas log cloud
                    val buyStrMsg = if (buyDiff > 0) " (Modal naik Rp ${buyDiff.toLong()})" else if (buyDiff < 0) " (Modal turun Rp ${Math.abs(buyDiff).toLong()})" else " (Modal tetap Rp ${buyPrice.toLong()})"
                    val sellStrMsg = if (sellDiff > 0) ", Jual naik Rp ${sellDiff.toLong()}" else if (sellDiff < 0) ", Jual turun Rp ${Math.abs(sellDiff).toLong()}" else ", Jual tetap Rp ${sellPrice.toLong()}"
                    // This restock log passes no store id, so logAction picks the store from prefs
                    // rather than the product's store. For 10 to 15 with an unchanged buy price of
                    // 12000 and a sell price 1000 higher, the detail reads "Restock X (tambah 5
                    // pcs, dari 10 ke 15) (Modal tetap Rp 12000), Jual naik Rp 1000".
                    logAction("restock", "Restock $name (${if (stockDiff > 0) "tambah" else "kurang"} ${Math.abs(stockDiff)} pcs, dari ${editingProduct!!.stock} ke $stock)$buyStrMsg$sellStrMsg")
                }

                // 2. Catat edit produk normal (stok, modal, harga jual)
                val stockChangeStr = if (stockDiff > 0) "Stok naik $stockDiff pcs" else if (stockDiff < 0) "Stok turun ${Math.abs(stockDiff)} pcs" else "Stok tetap"
                val buyChangeStr = if (buyDiff > 0) ", Modal naik Rp ${buyDiff.toLong()}" else if (buyDiff < 0) ", Modal turun Rp ${Math.abs(buyDiff).toLong()}" else ""
                val sellChangeStr = if (sellDiff > 0) ", Jual naik Rp ${sellDiff.toLong()}" else if (sellDiff < 0) ", Jual turun Rp ${Math.abs(sellDiff).toLong()}" else ""
                // This log is written on every successful edit, even with no changes, which gives
                // "Stok tetap" and no price parts.
                logAction("update_product", "Mengedit produk $name ($stockChangeStr$buyChangeStr$sellChangeStr)", storeId)

                syncAndFinish(updated)
            } else {
                Toast.makeText(this, "Gagal memperbarui produk di database!", Toast.LENGTH_SHORT).show()
            }
        } else {
            // The id is 0 here, and the real id comes from the insert result below.
            val newProd = Product(
                id = 0L,
                barcode = fullBarcode,
                name = name,
                category = category,
                buyPrice = buyPrice,
                sellPrice = sellPrice,
                0.0,
                stock = stock,
                image = selectedImageUri,
                storeId = storeId
            )

            // -1 signals a failed insert. The toast suggests a duplicate barcode as the likely
            // cause.
            val insertId = dbHelper.addProduct(newProd)
            if (insertId != -1L) {
                // A new product with stock 0 gets no restock entry. With stock 12 it is logged as
                // going from 0 to 12.
                if (stock > 0) {
                    dbHelper.logRestock(
                        productId = insertId,
                        productName = name,
                        oldStock = 0,
                        newStock = stock,
                        source = "produk_baru",
                        storeId = storeId
                    )
                }
                // Catat ke activity log
                logAction("create_product", "Menambahkan produk: $name (Stok: $stock, Harga: $sellPrice)", storeId)
                // The inserted row id is copied in, so syncAndFinish updates and marks the correct
                // row.
                syncAndFinish(newProd.copy(id = insertId))
            } else {
                Toast.makeText(this, "Gagal menyimpan produk (Barcode duplikat?)!", Toast.LENGTH_LONG).show()
            }
        }
    }


    /**
     * Sets the product_just_saved flag and RESULT_OK so the caller can refresh. It then writes the
     * product as unsynced and, if a server is configured, uploads it in the background. The
     * activity finishes at once in both cases, without waiting for the upload.
     */
    private fun syncAndFinish(product: Product) {
        val prefs = getSharedPreferences("qasir_prefs", MODE_PRIVATE)

        // Tandai bahwa produk baru saja disimpan
        prefs.edit().putBoolean("product_just_saved", true).apply()

        setResult(RESULT_OK)

        val serverUrl = prefs.getString("server_url", "") ?: ""
        val syncToken = prefs.getString("sync_token", "") ?: ""
        val currentStoreId = product.storeId

        // Without server settings the product stays unsynced locally, and no upload is attempted.
        if (serverUrl.isEmpty() || syncToken.isEmpty()) {
            // Server belum dikonfigurasi, cukup beri tahu operator simpan lokal
            val dummyProd = product.copy(isSynced = 0) // save as local
            dbHelper.updateProduct(dummyProd) // update sync to 0
            Toast.makeText(this, "Tersimpan lokal (Belum tersinkron)", Toast.LENGTH_SHORT).show()
            finish()
            return
        }

        // Tandai belum tersinkron sebelum diunggah
        dbHelper.updateProduct(product.copy(isSynced = 0))
        Toast.makeText(this, "Menyimpan... Produk akan disinkronkan ke server secara otomatis.", Toast.LENGTH_LONG).show()

        // The product is sent alone, under its own store id. Only a successful callback flips it
        // to synced, so a failed upload leaves isSynced at 0.
        NetworkClient.uploadProductsToServer(
            serverUrl, syncToken,
            listOf(product),
            currentStoreId,
            object : NetworkClient.SyncActionCallback {
                override fun onResult(success: Boolean, errorMsg: String?) {
                    // This can run after the activity has finished. It only touches the database
                    // helper.
                    if (success) {
                        // Tandai sync 1 di background jika berhasil
                        dbHelper.markProductAsSynced(product.id)
                    }
                }
            }
        )

        // Tutup tanpa menunggu upload selesai
        finish()
    }

    /**
     * Does nothing in add mode. After confirmation it requests a server delete, and the callback
     * always deletes the product locally.
     */
    private fun showDeleteConfirmation() {
        val product = editingProduct ?: return

        AlertDialog.Builder(this)
            .setTitle("Hapus Produk")
            .setMessage("Apakah Anda yakin ingin menghapus produk '${product.name}'?")
            .setPositiveButton("Hapus") { _, _ ->
                val prefs = getSharedPreferences("qasir_prefs", MODE_PRIVATE)
                val serverUrl = prefs.getString("server_url", "") ?: ""
                val syncToken = prefs.getString("sync_token", "") ?: ""
                val userId = prefs.getInt("user_id", 1)
                val role = prefs.getString("role", "operator") ?: "operator"
                // Owners delete under selected_store_id and other roles under store_id, not under
                // the product's own store id.
                val storeId = if (role == "owner") {
                    prefs.getInt("selected_store_id", 0)
                } else {
                    prefs.getInt("store_id", 0)
                }

                val pd = android.app.ProgressDialog(this)
                pd.setMessage("Menghapus produk dari server cloud...")
                pd.setCancelable(false)
                pd.show()

                // The request is sent even when the server URL or token is empty. The outcome only
                // changes the toast shown, not whether the local delete happens.
                NetworkClient.deleteProduct(
                    serverUrl, syncToken,
                    product.id.toInt(),
                    storeId,
                    userId,
                    object : NetworkClient.SyncActionCallback {
                        override fun onResult(success: Boolean, errorMsg: String?) {
                            runOnUiThread {
                                // The local delete, the log entry, the refresh flag and RESULT_OK
                                // all happen whatever the server answers. Only the toast text
                                // depends on success.
                                pd.dismiss()
                                // Selalu hapus lokal di HP
                                dbHelper.deleteProduct(product.id)
                                logAction("delete_product", "Menghapus produk: ${product.name}")

                                getSharedPreferences("qasir_prefs", MODE_PRIVATE).edit()
                                    .putBoolean("product_just_saved", true)
                                    .apply()

                                // RESULT_OK and product_just_saved tell the caller to reload its
                                // product list, the same as after a save.
                                setResult(RESULT_OK)
                                if (success) {
                                    Toast.makeText(this@AddEditProductActivity, "Produk telah dihapus dari cloud & HP.", Toast.LENGTH_SHORT).show()
                                } else {
                                    Toast.makeText(this@AddEditProductActivity, "Hapus lokal berhasil. Warning cloud: $errorMsg", Toast.LENGTH_LONG).show()
                                }
                                finish()
                            }
                        }
                    }
                )
            }
            .setNegativeButton("Batal", null)
            .show()
    }

    /**
     * Registered as a property initializer, so it exists before the activity starts, which the
     * Activity Result API requires. A cancelled pick returns null and keeps the previous image and
     * preview.
     */
    private val pickImageLauncher = registerForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) {
            selectedImageUri = uri.toString()
            ivProdImagePreview.setImageURI(uri)
        }
    }

    /**
     * Reformats the field after each edit as digits grouped with dots. For example, typing "15000"
     * becomes "15.000", and clearing every digit leaves the field empty.
     */
    private fun setupThousandSeparator(editText: EditText) {
        val df = DecimalFormat("#,###")
        val dfs = DecimalFormatSymbols()
        dfs.groupingSeparator = '.'
        df.decimalFormatSymbols = dfs

        editText.addTextChangedListener(object : TextWatcher {
            private var current = ""
            override fun afterTextChanged(s: Editable?) {
                // current holds the last text this watcher wrote, so the change caused by its own
                // setText is recognised and skipped.
                if (s.toString() != current) {
                    // The listener is detached while setting the text, so that setText does not
                    // call afterTextChanged again and loop.
                    editText.removeTextChangedListener(this)
                    val cleanString = Pattern.compile("[^0-9]").matcher(s.toString()).replaceAll("")
                    val parsed = cleanString.toLongOrNull() ?: 0L
                    // Only an empty digit string gives an empty field. "0" stays "0". A digit
                    // string too long for a Long fails to parse and is shown as "0".
                    val formatted = if (parsed == 0L && cleanString.isEmpty()) "" else df.format(parsed)
                    current = formatted
                    editText.setText(formatted)
                    // The cursor always moves to the end, because inserting dots would otherwise
                    // leave it in the wrong place.
                    editText.setSelection(formatted.length)
                    editText.addTextChangedListener(this)
                }
            }
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        })
    }

    /**
     * Sends one activity entry to the server. When no server URL or token is set, nothing is
     * logged and nothing is queued.
     */
    private fun logAction(action: String, detail: String, storeId: Int = 0) {
        val prefs = getSharedPreferences("qasir_prefs", MODE_PRIVATE)
        val serverUrl = prefs.getString("server_url", "") ?: ""
        val syncToken = prefs.getString("sync_token", "") ?: ""
        val userId = prefs.getInt("user_id", 1)

        // A store id of 0 or less falls back to selected_store_id, then to store_id, then to 0.
        val effStoreId = if (storeId > 0) {
            storeId
        } else {
            prefs.getInt("selected_store_id", prefs.getInt("store_id", 0))
        }

        // The call's result is not checked, so logging cannot block or undo a save or delete.
        if (serverUrl.isNotEmpty() && syncToken.isNotEmpty()) {
            NetworkClient.logActivity(serverUrl, syncToken, userId, action, detail, effStoreId)
        }
    }
}
