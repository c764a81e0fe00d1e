/*
 * Shows one stored sale and applies actions to it. Each action writes the local database first,
 * then calls NetworkClient with a callback object that receives both this activity and the
 * transaction. updateUI redraws every label and toggles every button from the in-memory
 * transaction, so marking a Kasbon paid edits that object's fields before calling updateUI. The
 * server URL, token and user id are read from the "qasir_prefs" preferences on each use, so prefs
 * must be assigned in onCreate before any of them is read. The cashier lookup and Bluetooth
 * printing run on plain threads and return to the UI thread through runOnUiThread.
 */
package com.syvofen.pos

import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.text.InputType
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import java.net.HttpURLConnection
import java.net.URL
import java.text.NumberFormat
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.json.JSONObject

/**
 * One sale, opened with the extra "transaction" from the history and the product sale history.
 * Kasbon settlement, cancellation (whole or some items), upload, reprint, PDF share and handing
 * an unpaid Kasbon back to the cashier for editing. Every change sets RESULT_OK so the history
 * reloads.
 */
class TransactionDetailActivity : AppCompatActivity() {

    /**
     * Set in onCreate, and every action reads and writes the local database through it.
     */
    lateinit var dbHelper: DatabaseHelper
    /**
     * Null when no usable "transaction" extra was passed, and updateUI then finishes the activity.
     * The actions change fields on this same object.
     */
    var transaction: Transaction? = null
    private lateinit var prefs: SharedPreferences
    /**
     * Indonesian currency format with fractions dropped, so amounts show as whole rupiah.
     */
    private val rupiah = NumberFormat.getCurrencyInstance(Locale("in", "ID")).apply { maximumFractionDigits = 0 }

    /**
     * Adds a space after the symbol, so a formatted "Rp15.000" reads "Rp 15.000".
     */
    private fun rp(v: Double) = rupiah.format(v).replace("Rp", "Rp ")
    /**
     * Local time as a sortable string; Locale.US keeps the digits ASCII whatever the device
     * language is.
     */
    private fun now() = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(Date())
    /**
     * These getters read the preferences on every access, giving an empty string (or 0 for the
     * user id) when nothing is stored.
     */
    private val serverUrl get() = prefs.getString("server_url", "") ?: ""
    private val syncToken get() = prefs.getString("sync_token", "") ?: ""
    private val currentUserId get() = prefs.getInt("user_id", 0)

    override fun onCreate(savedInstanceState: Bundle?) {
        // The theme is applied before super.onCreate so that the window is created with it.
        ThemeHelper.INSTANCE.applyTheme(this)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_transaction_detail)
        dbHelper = DatabaseHelper(this)
        prefs = getSharedPreferences("qasir_prefs", MODE_PRIVATE)

        // The product sale history passes a transaction without its items; those come from the database.
        @Suppress("DEPRECATION")
        val passed = intent.getSerializableExtra("transaction") as? Transaction
        // If the passed sale has no items, it is reloaded by invoice number. If that lookup
        // returns null, the itemless copy is kept. With no extra at all, transaction stays null.
        transaction = passed?.let { if (it.items.isEmpty()) dbHelper.getTransactionByInvoice(it.invoiceNumber) ?: it else it }

        findViewById<View>(R.id.btnBackDetail).setOnClickListener { finish() }
        findViewById<View>(R.id.btnMarkLunas).setOnClickListener { confirmMarkAsLunas() }
        findViewById<View>(R.id.btnEditKasbon).setOnClickListener { editKasbon() }
        findViewById<View>(R.id.btnCancelTx).setOnClickListener { showCancelDialog() }
        findViewById<View>(R.id.btnPartialCancel).setOnClickListener { showPartialCancelDialog() }
        findViewById<View>(R.id.btnUploadTx).setOnClickListener { uploadTransaction() }
        findViewById<View>(R.id.btnPrintReceipt).setOnClickListener { printReceipt() }
        findViewById<View>(R.id.btnShareReceipt).setOnClickListener {
            ReceiptShareHelper.shareReceipt(this, findViewById<ScrollView>(R.id.svReceipt), transaction?.invoiceNumber)
        }
        // updateUI runs before the null check below, so a missing transaction finishes the
        // activity there.
        updateUI()

        // A sale without a cashier snapshot gets the cashier's name from the server's user list.
        val tx = transaction ?: return
        if (tx.cashierName.isNullOrEmpty() && serverUrl.isNotEmpty()) {
            val tvCashier = findViewById<TextView>(R.id.tvDetailCashier)
            val url = serverUrl
            val token = syncToken
            val ownerId = prefs.getInt("owner_id", 0)
            // The URL, token and owner id are read here on the main thread and passed into the
            // thread, so the worker never touches prefs.
            Thread { fetchCashierAndStoreInfo(url, token, ownerId, tx, this, tvCashier) }.start()
        }
    }

    /**
     * Safe to call repeatedly: the item list is cleared before it is rebuilt, and every label and
     * button is set on each call.
     */
    fun updateUI() {
        // A row that can no longer be read leaves nothing to show.
        val tx = transaction ?: run { finish(); return }
        val store = StoreHelper.INSTANCE.getStoreInfo(this, tx.storeId)
        // Both the English and the Indonesian status spelling count as a full cancellation.
        val cancelled = tx.status.equals("Cancelled", ignoreCase = true) || tx.status.equals("Batal", ignoreCase = true)
        val isKasbon = tx.paymentMethod.equals("Kasbon", ignoreCase = true)
        // Example: a Kasbon with isKasbonPaid 0 and status "Batal" is not an unpaid Kasbon, so the
        // Lunas and Edit buttons stay hidden.
        val unpaidKasbon = isKasbon && tx.isKasbonPaid == 0 && !cancelled

        findViewById<TextView>(R.id.tvDetailStore).text = tx.storeName?.takeIf { it.isNotEmpty() } ?: store.name
        findViewById<TextView>(R.id.tvDetailInvoice).text = "No: ${tx.invoiceNumber}"
        findViewById<TextView>(R.id.tvDetailDate).text = "Tgl: ${tx.createdAt}"
        // Without a name the label keeps what it shows (the layout's "-" or the name fetched earlier).
        tx.cashierName?.takeIf { it.isNotEmpty() }?.let { findViewById<TextView>(R.id.tvDetailCashier).text = "Kasir: $it" }
        // Checked in order: full cancel, then partial cancel, then Kasbon, then "Selesai". The
        // unsynced suffix is added to any of them, e.g. "Belum Lunas • Belum Sync".
        findViewById<TextView>(R.id.tvDetailStatus).text = when {
            cancelled -> "Dibatalkan" + (tx.cancelReason?.let { " ($it)" } ?: "")
            tx.status.equals("Batal Sebagian", ignoreCase = true) -> "Batal Sebagian" + (tx.cancelReason?.let { " ($it)" } ?: "")
            isKasbon -> if (tx.isKasbonPaid == 1) "Kasbon Lunas" + (tx.kasbonPaidAt?.let { " ($it)" } ?: "") else "Belum Lunas"
            else -> "Selesai"
        } + if (tx.isSynced == 1) "" else " • Belum Sync"

        val llItems = findViewById<LinearLayout>(R.id.llDetailItems)
        llItems.removeAllViews()
        for (item in tx.items) {
            val returned = if (item.returnedQuantity > 0) " (retur ${item.returnedQuantity})" else ""
            val note = if (item.note.isNotEmpty()) "\n  Catatan: ${item.note}" else ""
            llItems.addView(TextView(this).apply {
                text = "${item.productName}\n  ${item.quantity} x ${rp(item.price)} = ${rp(item.subtotal)}$returned$note"
                setPadding(0, 6, 0, 6)
            })
        }

        // The subtotal is summed from the item subtotals rather than read from a stored field, so
        // it can differ from TOTAL by the discount.
        findViewById<TextView>(R.id.tvDetailSubtotal).text = "Subtotal: ${rp(tx.items.sumOf { it.subtotal })}"
        findViewById<TextView>(R.id.tvDetailDiscount).text = "Diskon: ${rp(tx.discount)}"
        // A cancelled sale shows a total of 0 whatever amount is stored.
        findViewById<TextView>(R.id.tvDetailTotal).text = "TOTAL: ${rp(if (cancelled) 0.0 else tx.totalAmount)}"
        findViewById<TextView>(R.id.tvDetailCash).text = "Bayar: ${rp(tx.cashReceived)}"
        findViewById<TextView>(R.id.tvDetailChange).text = "Kembali: ${rp(tx.changeReturned)}"
        findViewById<TextView>(R.id.tvDetailMethod).text = "Metode: ${tx.paymentMethod}"
        val tvCustomer = findViewById<TextView>(R.id.tvDetailCustomer)
        // A literal "null" string counts as no customer, and the label is then hidden.
        val customer = tx.customerName?.takeIf { it.isNotEmpty() && it != "null" }
        tvCustomer.visibility = if (customer != null) View.VISIBLE else View.GONE
        tvCustomer.text = "Pelanggan: $customer"

        findViewById<View>(R.id.btnMarkLunas).visibility = if (unpaidKasbon) View.VISIBLE else View.GONE
        findViewById<View>(R.id.btnEditKasbon).visibility = if (unpaidKasbon) View.VISIBLE else View.GONE
        // A partially cancelled sale still shows both cancel buttons; only a full cancellation
        // hides them.
        findViewById<View>(R.id.btnCancelTx).visibility = if (cancelled) View.GONE else View.VISIBLE
        findViewById<View>(R.id.btnPartialCancel).visibility = if (cancelled) View.GONE else View.VISIBLE
        // The upload button shows only while the sale is unsynced.
        findViewById<View>(R.id.btnUploadTx).visibility = if (tx.isSynced == 1) View.GONE else View.VISIBLE
    }

    private fun confirmMarkAsLunas() {
        val tx = transaction ?: return
        AlertDialog.Builder(this)
            .setTitle("Tandai Lunas")
            .setMessage("Kasbon ${tx.customerName ?: ""} sebesar ${rp(tx.totalAmount)} sudah dibayar?")
            .setPositiveButton("Lunas") { _, _ ->
                val paidAt = now()
                dbHelper.markKasbonAsPaid(tx.id, paidAt)
                tx.isKasbonPaid = 1
                tx.kasbonPaidAt = paidAt
                // The sale is marked unsynced so that the upload button shows again after the
                // redraw.
                tx.isSynced = 0
                updateUI()
                // RESULT_OK is set before the server call, so the history reloads even if the
                // server request fails.
                setResult(Activity.RESULT_OK)
                NetworkClient.markAsLunasToServer(serverUrl, syncToken, tx.invoiceNumber, currentUserId, paidAt, MarkAsLunasCallback(this, tx))
            }
            .setNegativeButton("Batal", null)
            .show()
    }

    private fun showCancelDialog() {
        val tx = transaction ?: return
        val etReason = EditText(this).apply { hint = "Alasan pembatalan" }
        AlertDialog.Builder(this)
            .setTitle("Batalkan Transaksi")
            .setMessage("Semua barang dikembalikan ke stok.")
            .setView(etReason)
            .setPositiveButton("Batalkan") { _, _ ->
                val reason = etReason.text.toString().trim().ifEmpty { "Dibatalkan" }
                // The local cancellation comes first. This method neither redraws nor sets a
                // result itself, and leaves that to ProcessCancellationCallback, which gets both
                // the activity and the transaction.
                dbHelper.cancelTransaction(tx.id, reason)
                NetworkClient.cancelTransactionOnServer(serverUrl, syncToken, tx.invoiceNumber, reason, currentUserId, now(), ProcessCancellationCallback(this, tx))
            }
            .setNegativeButton("Tutup", null)
            .show()
    }

    private fun showPartialCancelDialog() {
        val tx = transaction ?: return
        // Lines with quantity 0 are left out. qtyFields is built in the same order, so
        // qtyFields[i] belongs to items[i].
        val items = tx.items.filter { it.quantity > 0 }
        val layout = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setPadding(40, 16, 40, 0) }
        val qtyFields = items.map { item ->
            layout.addView(TextView(this).apply { text = "${item.productName} (maks ${item.quantity})" })
            EditText(this).apply { inputType = InputType.TYPE_CLASS_NUMBER; hint = "0" }.also { layout.addView(it) }
        }
        val etReason = EditText(this).apply { hint = "Alasan pembatalan" }
        layout.addView(etReason)
        AlertDialog.Builder(this)
            .setTitle("Batal Sebagian")
            .setView(ScrollView(this).apply { addView(layout) })
            .setPositiveButton("Proses") { _, _ ->
                // Returned units per product, each capped at what was sold.
                val returned = mutableMapOf<Long, Int>()
                var refund = 0.0
                items.forEachIndexed { i, item ->
                    val qty = (qtyFields[i].text.toString().toIntOrNull() ?: 0).coerceIn(0, item.quantity)
                    if (qty > 0) {
                        returned[item.productId] = qty
                        // The refund uses the unit price taken from the subtotal: a subtotal of
                        // 30000 over 3 units with 2 returned gives 20000.
                        refund += item.subtotal / item.quantity * qty
                    }
                }
                if (returned.isEmpty()) {
                    Toast.makeText(this, "Isi jumlah barang yang dibatalkan", Toast.LENGTH_SHORT).show()
                    // The dialog still closes when its positive button is pressed, so the user has
                    // to reopen it.
                    return@setPositiveButton
                }
                val reason = etReason.text.toString().trim().ifEmpty { "Batal sebagian" }
                // The total is floored at 0. For example, a total of 25000 after discount with a
                // refund of 30000 becomes 0.
                val newTotal = (tx.totalAmount - refund).coerceAtLeast(0.0)
                dbHelper.partialCancelTransaction(tx.id, returned, reason, newTotal)
                NetworkClient.partialCancelTransactionOnServer(serverUrl, syncToken, tx.invoiceNumber, reason, currentUserId, newTotal, returned, now(), ProcessPartialCancellationCallback(this, tx))
            }
            .setNegativeButton("Tutup", null)
            .show()
    }

    private fun uploadTransaction() {
        val tx = transaction ?: return
        // A one-element list is sent through the batch upload call.
        NetworkClient.uploadTransactionsToServer(serverUrl, syncToken, listOf(tx), UploadSingleTransactionCallback(this, tx))
    }

    /**
     * The unpaid Kasbon goes back to the cashier: its stock is returned, its items fill the cart
     * and editing_invoice_number tells the cashier screen to check out under the same invoice.
     */
    private fun editKasbon() {
        val tx = transaction ?: return
        // The editing state is started before the cart is filled. Items whose product no longer
        // exists locally are dropped by mapNotNull.
        dbHelper.startEditingTransaction(tx.invoiceNumber)
        dbHelper.saveCartItems(tx.items.filter { it.quantity > 0 }.mapNotNull { item ->
            dbHelper.getProductById(item.productId)?.let { CartItem(it, item.quantity, item.discount, item.note, false, item.negoPrice) }
        })
        prefs.edit().putString("editing_invoice_number", tx.invoiceNumber).apply()
        setResult(Activity.RESULT_OK)
        // CLEAR_TOP brings back an existing MainActivity instead of stacking a new one above this
        // screen.
        startActivity(Intent(this, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP))
        finish()
    }

    private fun printReceipt() {
        val tx = transaction ?: return
        val mac = prefs.getString("bt_printer_mac", "") ?: ""
        // Without a saved printer address, no thread is started.
        if (mac.isEmpty()) {
            Toast.makeText(this, "Printer belum dipilih. Atur di Pengaturan.", Toast.LENGTH_SHORT).show()
            return
        }
        val store = StoreHelper.INSTANCE.getStoreInfo(this, tx.storeId)
        Toast.makeText(this, "Mencetak struk...", Toast.LENGTH_SHORT).show()
        Thread {
            // The Bluetooth connect blocks, and a missing permission throws; both end as a failure.
            val ok = try {
                @Suppress("DEPRECATION")
                val device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac)
                BluetoothPrinterHelper.INSTANCE.printTransaction(
                    this, device, tx,
                    tx.storeName?.takeIf { it.isNotEmpty() } ?: store.name,
                    tx.storeAddress?.takeIf { it.isNotEmpty() } ?: store.address,
                    tx.storePhone?.takeIf { it.isNotEmpty() } ?: store.phone,
                    tx.cashierName ?: "-", tx.cashierPhone ?: ""
                )
            } catch (e: Exception) {
                false
            }
            // The toast has to be shown from the UI thread.
            runOnUiThread { showPrintResult(ok, this) }
        }.start()
    }

    companion object {
        @JvmStatic
        fun showPrintResult(success: Boolean, activity: TransactionDetailActivity) {
            Toast.makeText(activity, if (success) "Struk berhasil dicetak" else "Gagal mencetak struk. Periksa printer Bluetooth.", Toast.LENGTH_SHORT).show()
        }

        /**
         * Runs on a background thread: looks the cashier up in the server's user list, keeps the
         * name on the transaction and shows it.
         */
        @JvmStatic
        fun fetchCashierAndStoreInfo(baseUrl: String, token: String, ownerId: Int, tx: Transaction, activity: TransactionDetailActivity, tvCashier: TextView) {
            try {
                // If no API URL can be resolved, the lookup stops silently.
                val apiUrl = NetworkClient.resolveUrl(baseUrl, "api.php") ?: return
                val conn = URL("$apiUrl?action=get_users&token=$token&owner_id=$ownerId").openConnection() as HttpURLConnection
                try {
                    conn.connectTimeout = 5000
                    conn.readTimeout = 5000
                    // On any non-200 reply the error stream is closed and the label keeps its
                    // text.
                    if (conn.responseCode != 200) {
                        conn.errorStream?.close()
                        return
                    }
                    val json = JSONObject(conn.inputStream.bufferedReader().use { it.readText() })
                    // A reply without a "data" array leaves the cashier unknown.
                    val users = json.optJSONArray("data") ?: return
                    for (i in 0 until users.length()) {
                        val u = users.getJSONObject(i)
                        if (u.optInt("id") == tx.cashierUserId) {
                            // The name is kept only on the in-memory transaction; nothing here
                            // writes it to the database. Later calls to updateUI and printReceipt
                            // read it from there.
                            tx.cashierName = u.optString("username")
                            // An empty or "null" phone is stored as null, and printing then falls
                            // back to an empty string.
                            tx.cashierPhone = u.optString("phone").takeIf { it.isNotEmpty() && it != "null" }
                            activity.runOnUiThread { tvCashier.text = "Kasir: ${tx.cashierName}" }
                            return
                        }
                    }
                } finally {
                    // Runs on every path, including the early returns above.
                    conn.disconnect()
                }
            } catch (e: Exception) {
                // Any failure is only logged, and the label keeps what it showed.
                e.printStackTrace()
            }
        }
    }
}
