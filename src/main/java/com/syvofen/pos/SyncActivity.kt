/*
 * Stores a server URL and token in shared preferences, shows counts of local products and unsynced
 * transactions, and moves products, transactions and a receipt logo between the local database and
 * the server through NetworkClient. Each step reads the stored URL and token, hands a callback to
 * NetworkClient, writes the result into the local database, and appends timestamped lines to an
 * on-screen console. Most steps also disable the action buttons until their callback runs. A full
 * sync chains the steps through completion callbacks, so each begins only after the previous one
 * has finished. A shared failure flag decides at the end whether the last sync time is recorded.
 */
package com.syvofen.pos

import android.content.Context
import android.graphics.Bitmap
import android.os.Bundle
import android.view.View
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import com.google.android.material.button.MaterialButton
import java.io.File
import java.io.FileOutputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import androidx.appcompat.app.AppCompatActivity

class SyncActivity : AppCompatActivity() {
    private lateinit var dbHelper: DatabaseHelper
    /**
     * Holds server_url, sync_token, the store ids, owner_id, last_sync_time and the logo path, all
     * in the "qasir_prefs" file opened in onCreate.
     */
    private lateinit var prefs: android.content.SharedPreferences

    private lateinit var etServerUrl: EditText
    private lateinit var etSyncToken: EditText
    private lateinit var btnSaveConfig: MaterialButton
    private lateinit var tvStatProducts: TextView
    private lateinit var tvStatUnsyncedTx: TextView
    private lateinit var btnSyncAll: MaterialButton
    private lateinit var btnDownloadTx: MaterialButton
    private lateinit var btnUploadTxOnly: MaterialButton
    private lateinit var svConsole: ScrollView
    private lateinit var tvConsoleLog: TextView
    private lateinit var btnBack: ImageButton

    // Set by each step that logs an error, so the end of a full sync can tell whether all went
    // through
    private var syncFailed = false

    override fun onCreate(savedInstanceState: Bundle?) {
        // The theme is applied before super.onCreate and setContentView so the layout is inflated
        // with it.
        ThemeHelper.INSTANCE.applyTheme(this)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_sync)

        dbHelper = DatabaseHelper(this)
        // Preferences must be opened before loadSavedConfig, and every sync step reads them too.
        prefs = getSharedPreferences("qasir_prefs", Context.MODE_PRIVATE)

        // initViews must run first because loadSavedConfig and updateStats write to the lateinit
        // view fields, and touching them earlier throws UninitializedPropertyAccessException.
        initViews()
        loadSavedConfig()
        updateStats()

        btnBack.setOnClickListener {
            finish()
        }

        btnSaveConfig.setOnClickListener {
            saveConfig()
        }

        // Single-step buttons pass no onComplete, so they neither reset syncFailed nor write
        // last_sync_time.
        btnDownloadTx.setOnClickListener {
            downloadTransactions()
        }

        btnUploadTxOnly.setOnClickListener {
            uploadTransactions()
        }

        btnSyncAll.setOnClickListener {
            runFullSynchronization()
        }

        // The logout button is looked up here rather than kept as a field, and setButtonsEnabled
        // never disables it.
        val btnSyncLogout = findViewById<MaterialButton>(R.id.btnSyncLogout)
        btnSyncLogout.setOnClickListener {
            AuthUtil.performLogout(this)
        }
    }

    private fun initViews() {
        etServerUrl = findViewById(R.id.etServerUrl)
        etSyncToken = findViewById(R.id.etSyncToken)
        btnSaveConfig = findViewById(R.id.btnSaveConfig)
        tvStatProducts = findViewById(R.id.tvStatTotalProducts)
        tvStatUnsyncedTx = findViewById(R.id.tvStatUnsyncedTx)
        btnSyncAll = findViewById(R.id.btnSyncAll)
        btnDownloadTx = findViewById(R.id.btnDownloadTx)
        btnUploadTxOnly = findViewById(R.id.btnUploadTxOnly)
        svConsole = findViewById(R.id.svConsole)
        tvConsoleLog = findViewById(R.id.tvConsoleLog)
        btnBack = findViewById(R.id.btnBackSync)
    }

    private fun loadSavedConfig() {
        // Falls back to empty strings when nothing is saved; a URL stored by saveConfig always
        // ends with a slash.
        val url = prefs.getString("server_url", "")
        val token = prefs.getString("sync_token", "")
        etServerUrl.setText(url)
        etSyncToken.setText(token)

        // Only the host is logged; the token is kept out of the console.
        logToConsole("Memuat konfigurasi tersimpan.\nHost: $url")
    }

    private fun saveConfig() {
        val url = etServerUrl.text.toString().trim()
        val token = etSyncToken.text.toString().trim()

        // The check runs after trimming, so whitespace-only input is rejected and nothing is
        // stored.
        if (url.isEmpty() || token.isEmpty()) {
            Toast.makeText(this, "URL dan Token tidak boleh kosong!", Toast.LENGTH_SHORT).show()
            return
        }

        val cleanedUrl = if (url.endsWith("/")) url else "$url/"

        prefs.edit().apply {
            putString("server_url", cleanedUrl)
            putString("sync_token", token)
            // apply writes to disk in the background, but later getString calls see the new values
            // at once.
            apply()
        }
        logToConsole("Konfigurasi server berhasil diperbarui dan disimpan!")
        Toast.makeText(this, "Konfigurasi disimpan.", Toast.LENGTH_SHORT).show()
        updateStats()
    }

    private fun logToConsole(message: String) {
        // The time comes from the device clock and is formatted in the default locale.
        val timestamp = SimpleDateFormat("HH:mm:ss", Locale.getDefault()).format(Date())
        val formatted = "[$timestamp] $message"
        val currentText = tvConsoleLog.text.toString()
        // The whole log is rebuilt on every call, so it grows for the life of the screen, and each
        // entry starts on a new line, the first one included.
        tvConsoleLog.text = "$currentText\n$formatted"
        
        // Scroll to bottom
        svConsole.post {
            svConsole.fullScroll(View.FOCUS_DOWN)
        }
    }

    private fun updateStats() {
        // Full lists are loaded only to count them.
        val products = dbHelper.getAllProducts()
        val unsyncedTx = dbHelper.getUnsyncedTransactions()

        tvStatProducts.text = "${products.size} barang"
        tvStatUnsyncedTx.text = "${unsyncedTx.size} transaksi"
        
        // Red when anything is waiting to upload, green at zero.
        if (unsyncedTx.isNotEmpty()) {
            tvStatUnsyncedTx.setTextColor(resources.getColor(android.R.color.holo_red_dark, null))
        } else {
            tvStatUnsyncedTx.setTextColor(resources.getColor(android.R.color.holo_green_dark, null))
        }
    }

    /**
     * The save and logout buttons are not toggled here and stay usable during a request.
     */
    private fun setButtonsEnabled(enabled: Boolean) {
        btnSyncAll.isEnabled = enabled
        btnDownloadTx.isEnabled = enabled
        btnUploadTxOnly.isEnabled = enabled
        btnBack.isEnabled = enabled
    }

    private fun runFullSynchronization() {
        logToConsole("========== DOCK SYNC MEMULAI SINKRONISASI PENUH ==========")
        // Cleared so that a failure from an earlier run or a single-step button does not carry
        // over.
        syncFailed = false
        // Each step starts once the previous one has completed
        uploadProducts {
            uploadTransactions {
                downloadTransactions {
                    downloadProducts {
                        downloadLogo {
                            // downloadLogo never sets syncFailed, so a missing or unsaved logo
                            // still ends as a success.
                            if (syncFailed) {
                                // The last sync time stays as it was when a step logged an error.
                                logToConsole("========== SINKRONISASI SELESAI DENGAN ERROR ==========")
                            } else {
                                logToConsole("========== SINKRONISASI SELESAI DENGAN SUKSES ==========")
                                // Day, short month and 24-hour time, formatted in the Indonesian
                                // locale.
                                val timestamp = java.text.SimpleDateFormat("dd MMM yyyy HH:mm", java.util.Locale("id", "ID")).format(java.util.Date())
                                prefs.edit().putString("last_sync_time", timestamp).apply()
                            }
                            updateStats()
                        }
                    }
                }
            }
        }
    }

    private fun uploadProducts(onComplete: (() -> Unit)? = null) {
        val serverUrl = prefs.getString("server_url", "") ?: ""
        val syncToken = prefs.getString("sync_token", "") ?: ""
        // Prefers selected_store_id, falls back to store_id, and uses 0 if neither is set.
        val storeId = prefs.getInt("selected_store_id", prefs.getInt("store_id", 0))

        val unsyncedProducts = dbHelper.getUnsyncedProducts()
        // With nothing to send, no request is made, but onComplete is still called so the chain
        // goes on.
        if (unsyncedProducts.isEmpty()) {
            logToConsole("Semua barang lokal telah tersinkronisasi.")
            onComplete?.invoke()
            return
        }

        logToConsole("Mendapatkan ${unsyncedProducts.size} produk offline yang belum tersinkronisasi.")
        logToConsole("Mengunggah produk ke database server cloud...")
        // Buttons are disabled only when a request is actually sent, and the callback enables them
        // again.
        setButtonsEnabled(false)

        // The callback updates views, so NetworkClient has to deliver it on the main thread.
        NetworkClient.uploadProductsToServer(serverUrl, syncToken, unsyncedProducts, storeId, object : NetworkClient.SyncActionCallback {
            override fun onResult(success: Boolean, message: String?) {
                setButtonsEnabled(true)
                if (success) {
                    logToConsole("Produk offline berhasil terunggah.")
                    // Tandai semua sebagai tersinkron
                    unsyncedProducts.forEach { prod ->
                        dbHelper.markProductAsSynced(prod.id)
                    }
                    updateStats()
                } else {
                    syncFailed = true
                    logToConsole("ERROR Kirim Produk Offline: $message")
                }
                // Called on both branches, so a failed step does not stop the later ones in a full
                // sync.
                onComplete?.invoke()
            }
        })
    }

    private fun uploadTransactions(onComplete: (() -> Unit)? = null) {
        val serverUrl = prefs.getString("server_url", "") ?: ""
        val syncToken = prefs.getString("sync_token", "") ?: ""

        // Same flow as uploadProducts: an empty list skips the network and continues the chain.
        val unsynced = dbHelper.getUnsyncedTransactions()
        if (unsynced.isEmpty()) {
            logToConsole("Semua transaksi lokal telah tersinkronisasi. Bersih!")
            onComplete?.invoke()
            return
        }

        logToConsole("Mendapatkan ${unsynced.size} transaksi offline yang belum tersinkronisasi.")
        logToConsole("Mengunggah transaksi ke database server cloud...")
        setButtonsEnabled(false)

        NetworkClient.uploadTransactionsToServer(serverUrl, syncToken, unsynced, object : NetworkClient.SyncActionCallback {
            override fun onResult(success: Boolean, message: String?) {
                setButtonsEnabled(true)
                if (success) {
                    logToConsole("Transaksi terunggah dengan sukses. Respon: $message")
                    // Tandai semua sebagai tersinkron
                    unsynced.forEach { tx ->
                        dbHelper.markAsSynced(tx.id)
                    }
                    logToConsole("Status transaksi lokal diperbarui menjadi 'Tersinkron'.")
                    updateStats()
                } else {
                    syncFailed = true
                    logToConsole("ERROR Kirim Transaksi: $message")
                }
                onComplete?.invoke()
            }
        })
    }

    private fun downloadTransactions(onComplete: (() -> Unit)? = null) {
        val serverUrl = prefs.getString("server_url", "") ?: ""
        val syncToken = prefs.getString("sync_token", "") ?: ""
        val storeId = prefs.getInt("selected_store_id", prefs.getInt("store_id", 0))
        
        // Looked up on each call; if the view is absent, the safe calls give an empty string and
        // the default applies.
        val limitEdit = findViewById<android.widget.EditText>(R.id.etSyncLimit)
        val limitStr = limitEdit?.text?.toString() ?: ""
        // "" and "abc" give 250 and "100" gives 100; "0" or "-5" pass through unchanged.
        val limit = if (limitStr.isNotEmpty()) {
            limitStr.toIntOrNull() ?: 250
        } else {
            250
        }

        logToConsole("Memulai penarikan riwayat transaksi (Limit: $limit) dari cloud...")
        setButtonsEnabled(false)

        // Offset 0 means each download asks for the first page of at most limit records.
        NetworkClient.fetchTransactionsFromServer(serverUrl, syncToken, storeId, limit, 0, callback = object : NetworkClient.SyncTransactionsCallback {
            override fun onResult(success: Boolean, transactions: List<Transaction>?, message: String?) {
                setButtonsEnabled(true)
                if (success && transactions != null) {
                    logToConsole("Berhasil mengunduh ${transactions.size} transaksi dari server hosting.")
                    // How downloaded transactions merge with local rows is left to DatabaseHelper.
                    dbHelper.syncTransactionsFromServer(transactions)
                    logToConsole("Berhasil menyinkronkan data transaksi ke database lokal SQLite.")
                    updateStats()
                } else {
                    syncFailed = true
                    logToConsole("ERROR Tarik Transaksi: $message")
                }
                onComplete?.invoke()
            }
        })
    }

    private fun downloadProducts(onComplete: (() -> Unit)? = null) {
        val serverUrl = prefs.getString("server_url", "") ?: ""
        val syncToken = prefs.getString("sync_token", "") ?: ""
        val storeId = prefs.getInt("selected_store_id", prefs.getInt("store_id", 0))

        logToConsole("Memulai penarikan data barang & stok dari cabang...")
        setButtonsEnabled(false)

        NetworkClient.fetchProductsFromServer(serverUrl, syncToken, storeId, object : NetworkClient.SyncProductsCallback {
            override fun onResult(success: Boolean, products: List<Product>?, message: String?) {
                setButtonsEnabled(true)
                if (success && products != null) {
                    logToConsole("Berhasil mengunduh ${products.size} barang cabang dari server.")
                    // The same storeId used for the request is passed to the local merge.
                    dbHelper.syncProductsFromServer(products, storeId)
                    logToConsole("Berhasil menyinkronkan data barang ke database lokal SQLite.")
                    updateStats()
                } else {
                    syncFailed = true
                    logToConsole("ERROR Tarik Barang Cabang: $message")
                }
                onComplete?.invoke()
            }
        })
    }

    private fun downloadLogo(onComplete: (() -> Unit)? = null) {
        val serverUrl = prefs.getString("server_url", "") ?: ""
        // Owner id defaults to 1 when none is stored, and unlike the other steps no sync token is
        // sent.
        val ownerId = prefs.getInt("owner_id", 1)

        // Buttons are not disabled for this step, so they remain enabled while the logo downloads.
        logToConsole("Memulai penarikan logo struk dari server...")
        NetworkClient.downloadLogo(serverUrl, ownerId, object : NetworkClient.DownloadLogoCallback {
            override fun onResult(success: Boolean, logoBitmap: Bitmap?, message: String?) {
                if (success && logoBitmap != null) {
                    try {
                        // A fixed name in internal storage, so each download overwrites the
                        // previous logo.
                        val file = File(filesDir, "custom_logo.png")
                        // use closes the stream even if compress or flush throws.
                        FileOutputStream(file).use { out ->
                            logoBitmap.compress(Bitmap.CompressFormat.PNG, 100, out)
                            out.flush()
                        }
                        
                        // The path is saved only after the file was written without an exception.
                        prefs.edit().putString("custom_receipt_logo_path", file.absolutePath).apply()
                        logToConsole("Berhasil mengunduh dan menyinkronkan logo struk.")
                    } catch (e: Exception) {
                        // A write failure is logged but does not set syncFailed.
                        logToConsole("ERROR Menyimpan Logo Struk: ${e.message}")
                    }
                } else {
                    // Any failure, network errors included, gets this message; the callback's
                    // message is not shown.
                    logToConsole("Logo struk tidak ditemukan atau gagal diunduh (mungkin belum diatur).")
                }
                onComplete?.invoke()
            }
        })
    }
}
