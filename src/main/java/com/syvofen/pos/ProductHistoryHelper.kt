/*
 * Shows an owner-only dialog with a product's sales history and stock-adjustment history, switched
 * by two tab chips. Local sales and stock logs are loaded on a worker thread. When the oldest
 * local log is not an opening-stock row, or when there are no logs at all, an opening-stock row is
 * added. The dialog is then rendered on the UI thread. If a server URL and sync token are stored,
 * server audit logs are fetched, their free-text details are parsed into stock entries and written
 * to the local database, and the adjustment tab is reloaded. The two adapters render the rows, and
 * formatDateTime gives both lists the same timestamp text.
 */
package com.syvofen.pos

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import java.text.NumberFormat
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.regex.Pattern
import kotlin.math.abs

object ProductHistoryHelper {
    /**
     * Turns a stored timestamp into Indonesian display text with a literal WIB suffix. A blank
     * input gives "-", and input that no format can parse is returned unchanged. Formats are tried
     * in list order and the first successful parse wins. Only the second format is read as UTC;
     * the others use the device's default time zone.
     */
    private fun formatDateTime(dateStr: String): String {
        if (dateStr.isBlank()) return "-"
        val fmts = listOf(
            SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US),
            SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") },
            SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US),
            SimpleDateFormat("yyyy-MM-dd", Locale.US)
        )
        val templ = SimpleDateFormat("d MMM yyyy, HH:mm 'WIB'", Locale("id", "ID"))
        // Fractions longer than milliseconds before a UTC suffix are cut to three digits.
        val input = dateStr.replace(Regex("(\\.\\d{3})\\d+Z$"), "$1Z")
        // The order matters because SimpleDateFormat.parse accepts a matching prefix and ignores
        // the rest. The UTC pattern must come before the plain 'T' pattern, or a value ending in
        // milliseconds and Z would be read as local time. The date-only pattern must come last
        // because it would accept the start of any full timestamp.
        for (fmt in fmts) {
            try {
                val d = fmt.parse(input)
                if (d != null) return templ.format(d)
            } catch (e: Exception) {}
        }
        return dateStr
    }

    /**
     * Parses an audit log's details text into a stock change, or returns null when details are
     * null or nothing matches. Patterns are tried in a fixed order with find(), so the text may
     * appear anywhere and case is ignored. The first match with a non-blank product name wins.
     * Example: "Restock Kopi (kurang 3 pcs, dari 10 ke 7)" gives name Kopi, qty -3, before 10,
     * after 7, source restock.
     */
    internal fun parseAuditLog(log: AuditLog): ParsedAuditStock? {
        val detail = log.details ?: return null
        // Lowercasing with Locale.US keeps the "restock" comparison below independent of the
        // device language.
        val action = log.action.lowercase(Locale.US)
        
        // Pola 1: Restock Name (tambah/kurang N pcs, dari X ke Y)
        val pattern1 = Pattern.compile("(?i)Restock\\s+(.+?)\\s*\\((tambah|kurang)\\s+(\\d+)\\s*pcs(?:,\\s*dari\\s*(\\d+)\\s*ke\\s*(\\d+))?.*\\)")
        val m1 = pattern1.matcher(detail)
        if (m1.find()) {
            val productName = m1.group(1)?.trim() ?: ""
            val direction = m1.group(2)?.lowercase() ?: "tambah"
            val qty = m1.group(3)?.toIntOrNull() ?: 0
            // "kurang" makes the quantity negative. When the "dari X ke Y" part is absent,
            // stockBefore defaults to 0 and stockAfter becomes the signed quantity, for example
            // -3.
            val signedQty = if (direction == "kurang") -qty else qty
            val stockBefore = m1.group(4)?.toIntOrNull() ?: 0
            val stockAfter = m1.group(5)?.toIntOrNull() ?: (stockBefore + signedQty)
            
            if (productName.isNotEmpty()) {
                return ParsedAuditStock(productName, signedQty, stockBefore, stockAfter, "restock")
            }
        }

        // Pola 2: Quick edit Name (Stok: X...)
        val pattern2 = Pattern.compile("(?i)Quick\\s+edit\\s+(.+?)\\s*\\(Stok:\\s*(\\d+).*\\)")
        val m2 = pattern2.matcher(detail)
        if (m2.find()) {
            val productName = m2.group(1)?.trim() ?: ""
            val newStock = m2.group(2)?.toIntOrNull() ?: 0
            if (productName.isNotEmpty()) {
                // Quick edits store the new stock level itself as qtyAdded, with stockBefore 0 and
                // stockAfter equal to it.
                return ParsedAuditStock(productName, newStock, 0, newStock, "quick_edit")
            }
        }

        // Pola 3: Mengedit produk: Name (Harga: X, Stok naik Y pcs)
        val pattern3 = Pattern.compile("(?i)Mengedit\\s+produk:?\\s*(.+?)\\s*\\(.*Stok\\s+naik\\s+(\\d+)\\s*pcs.*\\)")
        val m3 = pattern3.matcher(detail)
        // This runs before 3b, so "Stok naik N" is taken as an added quantity. 3b requires "Stok:"
        // with a colon and does not match that wording.
        if (m3.find()) {
            val productName = m3.group(1)?.trim() ?: ""
            val addedQty = m3.group(2)?.toIntOrNull() ?: 0
            if (productName.isNotEmpty()) {
                return ParsedAuditStock(productName, addedQty, 0, addedQty, "edit_detail")
            }
        }

        // Pola 3b: Mengedit produk: Name (Harga: X, Stok: Y...) tanpa kata naik
        val pattern3b = Pattern.compile("(?i)Mengedit\\s+produk:?\\s*(.+?)\\s*\\(.*Stok:\\s*(\\d+).*\\)")
        val m3b = pattern3b.matcher(detail)
        if (m3b.find()) {
            val productName = m3b.group(1)?.trim() ?: ""
            val newStock = m3b.group(2)?.toIntOrNull() ?: 0
            if (productName.isNotEmpty()) {
                return ParsedAuditStock(productName, newStock, 0, newStock, "edit_detail")
            }
        }

        // Pola 4: Menambahkan produk: Name (Harga: X, Stok: Y)
        val pattern4 = Pattern.compile("(?i)Menambahkan\\s+produk:?\\s*(.+?)\\s*\\(.*Stok:\\s*(\\d+).*\\)")
        // A newly added product's starting stock is recorded with source produk_baru.
        val m4 = pattern4.matcher(detail)
        if (m4.find()) {
            val productName = m4.group(1)?.trim() ?: ""
            val initStock = m4.group(2)?.toIntOrNull() ?: 0
            if (productName.isNotEmpty()) {
                return ParsedAuditStock(productName, initStock, 0, initStock, "produk_baru")
            }
        }

        // Pola 5: Fallback restock tanpa jumlah
        if (action == "restock") {
            val pattern5 = Pattern.compile("(?i)Restock\\s+(.+?)(?:\\s*\\(.*|$)")
            val m5 = pattern5.matcher(detail)
            if (m5.find()) {
                val productName = m5.group(1)?.trim() ?: ""
                if (productName.isNotEmpty()) {
                    return ParsedAuditStock(productName, 1, 0, 1, "restock")
                }
            }
        }

        return null
    }

    /**
     * Result of parseAuditLog. The source values restock, quick_edit, edit_detail and produk_baru
     * are the keys RestockHistoryAdapter maps to display labels.
     */
    data class ParsedAuditStock(
        val productName: String,
        val qtyAdded: Int,
        val stockBefore: Int,
        val stockAfter: Int,
        val source: String
    )

    /**
     * Renders one row per sale of the product and hands the tapped record to onItemClick.
     */
    class SalesHistoryAdapter(
        private val items: List<ProductSalesRecord>,
        private val onItemClick: (ProductSalesRecord) -> Unit
    ) : RecyclerView.Adapter<SalesHistoryAdapter.ViewHolder>() {

        /**
         * Rupiah formatter with no decimal places. The bind step inserts a space after the Rp
         * symbol.
         */
        private val cf = NumberFormat.getCurrencyInstance(Locale("in", "ID")).apply {
            maximumFractionDigits = 0
        }

        class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
            val tvQtySold: TextView = view.findViewById(R.id.tvRowQtySold)
            val tvDate: TextView = view.findViewById(R.id.tvRowDate)
            val tvInvoice: TextView = view.findViewById(R.id.tvRowInvoice)
            val tvPaymentMethod: TextView = view.findViewById(R.id.tvRowPaymentMethod)
            val tvStatus: TextView = view.findViewById(R.id.tvRowStatus)
            val tvSubtotal: TextView = view.findViewById(R.id.tvRowSubtotal)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.item_product_sale_history_row, parent, false)
            return ViewHolder(view)
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            val item = items[position]
            // Sold quantity is shown with a leading minus because a sale takes stock away.
            holder.tvQtySold.text = "-${item.qtySold}"
            holder.tvDate.text = formatDateTime(item.date)
            // An empty invoice number shows "-" instead of a bare "#".
            holder.tvInvoice.text = if (item.transaction.invoiceNumber.isNotEmpty()) "#${item.transaction.invoiceNumber}" else "-"
            holder.tvPaymentMethod.text = item.transaction.paymentMethod
            holder.tvStatus.text = item.transaction.status
            holder.tvSubtotal.text = cf.format(item.itemSubtotal).replace("Rp", "Rp ")

            holder.itemView.setOnClickListener {
                onItemClick(item)
            }
        }

        override fun getItemCount(): Int = items.size
    }

    /**
     * Renders stock log entries with a signed, coloured quantity, a description of the change, and
     * a source label.
     */
    class RestockHistoryAdapter(
        private val items: List<StockLogEntry>
    ) : RecyclerView.Adapter<RestockHistoryAdapter.ViewHolder>() {

        class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
            val tvQtyAdded: TextView = view.findViewById(R.id.tvRestockQtyAdded)
            val tvDate: TextView = view.findViewById(R.id.tvRestockDate)
            val tvChange: TextView = view.findViewById(R.id.tvRestockChange)
            val tvSource: TextView = view.findViewById(R.id.tvRestockSource)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.item_product_restock_history_row, parent, false)
            return ViewHolder(view)
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            val item = items[position]
            holder.tvDate.text = formatDateTime(item.createdAt)
            // The sign of qtyAdded alone chooses the red minus row or the green plus row.
            val isDeduction = item.qtyAdded < 0
            val absQty = abs(item.qtyAdded)
            
            // Opening-stock rows show stockAfter as the quantity and use fixed wording. This makes
            // the synthetic entries built in showProductHistoryDialog read as the registered
            // stock.
            if (item.source == "stok_awal" || item.source == "produk_baru") {
                holder.tvQtyAdded.text = "${item.stockAfter}"
                holder.tvQtyAdded.setTextColor(Color.parseColor("#16A34A"))
                holder.tvChange.text = "Stok awal saat produk terdaftar"
                holder.tvSource.text = "Stok Awal"
            } else {
                if (isDeduction) {
                    holder.tvQtyAdded.text = "-$absQty"
                    holder.tvQtyAdded.setTextColor(Color.parseColor("#DC2626"))
                    holder.tvChange.text = "Dari ${item.stockBefore} pcs ke ${item.stockAfter} pcs"
                } else {
                    holder.tvQtyAdded.text = "+$absQty"
                    holder.tvQtyAdded.setTextColor(Color.parseColor("#16A34A"))
                    // This matches entries where stock was set rather than added, which is the
                    // shape parseAuditLog gives quick edits and product edits. Example: "Stok: 12"
                    // gives qty 12, before 0, after 12, so the row reads "Stok diatur ke 12 pcs".
                    // A stock of 0 fails stockAfter > 0 and reads "Dari 0 pcs ke 0 pcs".
                    if (item.stockBefore == 0 && item.stockAfter > 0 && item.qtyAdded == item.stockAfter) {
                        holder.tvChange.text = "Stok diatur ke ${item.stockAfter} pcs"
                    } else {
                        holder.tvChange.text = "Dari ${item.stockBefore} pcs ke ${item.stockAfter} pcs"
                    }
                }
                
                // An unknown source is shown as its raw string.
                val sourceLabel = when (item.source) {
                    "kasir_quick_edit" -> "Edit Cepat"
                    "quick_edit" -> "Edit Cepat"
                    "edit_detail" -> "Edit Produk"
                    "restock" -> "Penyesuaian"
                    "produk_baru" -> "Produk Baru"
                    "server_sync" -> "Sinkronisasi"
                    else -> item.source
                }
                holder.tvSource.text = sourceLabel
            }
        }

        override fun getItemCount(): Int = items.size
    }

    /**
     * The clicked view is not used.
     */
    private fun dismissDialog(dialog: Dialog, view: View) {
        dialog.dismiss()
    }

    /**
     * Opens the transaction detail screen, passing the sale's transaction under the "transaction"
     * extra.
     */
    private fun openTransactionDetail(activity: Activity, record: ProductSalesRecord) {
        val intent = Intent(activity, TransactionDetailActivity::class.java)
        intent.putExtra("transaction", record.transaction)
        activity.startActivity(intent)
    }

    /**
     * Only roles equal to owner or superlayy, ignoring case, get the dialog. A missing role falls
     * back to operator, so the user just sees a toast.
     */
    fun showProductHistoryDialog(activity: Activity, product: Product) {
        val prefs = activity.getSharedPreferences("qasir_prefs", Context.MODE_PRIVATE)
        val role = prefs.getString("role", "operator") ?: "operator"
        if (!role.equals("owner", ignoreCase = true) && !role.equals("superlayy", ignoreCase = true)) {
            Toast.makeText(activity, "Fitur riwayat transaksi & penyesuaian stok ini khusus untuk Owner!", Toast.LENGTH_SHORT).show()
            return
        }

        val dialog = Dialog(activity)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        val view = LayoutInflater.from(activity).inflate(R.layout.dialog_product_sale_history, null)
        dialog.setContentView(view)
        // A transparent window background lets the inflated layout's own background define the
        // dialog's shape.
        dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

        // The width is 92% of the screen, truncated. For example, 1080 px gives 993.
        val dialogWidth = (activity.resources.displayMetrics.widthPixels * 0.92).toInt()
        dialog.window?.setLayout(dialogWidth, ViewGroup.LayoutParams.WRAP_CONTENT)

        val tvProductName = view.findViewById<TextView>(R.id.tvHistoryProductName)
        val tvCurrentStock = view.findViewById<TextView>(R.id.tvHistoryCurrentStock)
        val btnClose = view.findViewById<ImageButton>(R.id.btnCloseHistoryDialog)
        val chipTabSales = view.findViewById<TextView>(R.id.chipTabSales)
        val chipTabRestock = view.findViewById<TextView>(R.id.chipTabRestock)
        val rvHistory = view.findViewById<RecyclerView>(R.id.rvProductHistory)
        val llEmptyState = view.findViewById<LinearLayout>(R.id.llHistoryEmptyState)
        val tvEmptyText = view.findViewById<TextView>(R.id.tvEmptyStateText)
        val pb = view.findViewById<ProgressBar>(R.id.pbHistoryLoading)
        val tvHint = view.findViewById<TextView>(R.id.tvHistoryHint)

        tvProductName.text = product.name
        tvCurrentStock.text = "Stok Saat Ini: ${product.stock} pcs"

        btnClose.setOnClickListener {
            dismissDialog(dialog, it)
        }

        rvHistory.layoutManager = LinearLayoutManager(activity)

        // One DatabaseHelper is shared by the initial load thread and the later sync thread.
        val db = DatabaseHelper(activity)
        
        // These locals are captured by the nested functions and by both worker threads. The
        // workers assign the lists and then post updateTabUi to the UI thread to show them.
        var currentTab = "sales"
        var salesList: List<ProductSalesRecord> = emptyList()
        var restockList: List<StockLogEntry> = emptyList()

        // Re-styles the chips for currentTab and shows the hint only on the sales tab. It then
        // shows either the empty-state text or a freshly created adapter over the current list, so
        // it must run again after any list is replaced.
        fun updateTabUi() {
            if (currentTab == "sales") {
                chipTabSales.setBackgroundResource(R.drawable.btn_gradient_purple)
                chipTabSales.setTextColor(Color.WHITE)
                chipTabRestock.setBackgroundResource(R.drawable.btn_pill_gray)
                chipTabRestock.setTextColor(Color.parseColor("#64748B"))
                tvHint.visibility = View.VISIBLE

                if (salesList.isEmpty()) {
                    rvHistory.visibility = View.GONE
                    llEmptyState.visibility = View.VISIBLE
                    tvEmptyText.text = "Belum pernah ada transaksi penjualan untuk produk ini."
                } else {
                    llEmptyState.visibility = View.GONE
                    rvHistory.visibility = View.VISIBLE
                    rvHistory.adapter = SalesHistoryAdapter(salesList, { item ->
                        openTransactionDetail(activity, item)
                    })
                }
            } else {
                chipTabRestock.setBackgroundResource(R.drawable.btn_gradient_purple)
                chipTabRestock.setTextColor(Color.WHITE)
                chipTabSales.setBackgroundResource(R.drawable.btn_pill_gray)
                chipTabSales.setTextColor(Color.parseColor("#64748B"))
                tvHint.visibility = View.GONE

                if (restockList.isEmpty()) {
                    rvHistory.visibility = View.GONE
                    llEmptyState.visibility = View.VISIBLE
                    tvEmptyText.text = "Belum ada riwayat penyesuaian stok untuk produk ini."
                } else {
                    llEmptyState.visibility = View.GONE
                    rvHistory.visibility = View.VISIBLE
                    rvHistory.adapter = RestockHistoryAdapter(restockList)
                }
            }
        }

        // Tapping the tab that is already active does nothing.
        fun onSalesTabClicked(clickedView: View) {
            if (currentTab != "sales") {
                currentTab = "sales"
                updateTabUi()
            }
        }

        fun onRestockTabClicked(clickedView: View) {
            if (currentTab != "restock") {
                currentTab = "restock"
                updateTabUi()
            }
        }

        chipTabSales.setOnClickListener {
            onSalesTabClicked(it)
        }

        chipTabRestock.setOnClickListener {
            onRestockTabClicked(it)
        }

        // The dialog starts with only the spinner visible until the first load finishes.
        pb.visibility = View.VISIBLE
        rvHistory.visibility = View.GONE
        llEmptyState.visibility = View.GONE

        Thread {
            try {
                salesList = db.getProductSalesHistory(product.id, product.name, product.barcode, product.storeId)
                val logs = db.getProductStockLogs(product.id, product.name, product.storeId)
                // The last log is treated as the oldest. If it is not already an opening-stock
                // row, one is appended so it is listed last. Its stock is the last log's
                // stockBefore plus the quantity of sales dated before that log. Example:
                // stockBefore 8 and earlier sales of 2 and 3 give 13.
                if (logs.isNotEmpty()) {
                    val mutableLogs = logs.toMutableList()
                    val lastLog = mutableLogs.last()
                    
                    if (lastLog.source != "produk_baru" && lastLog.source != "stok_awal") {
                        val sdf = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
                        // If either date fails to parse in this one format, that sale is skipped,
                        // or soldAfter stays 0 when the log's own date fails.
                        val beforeSaleDate = try { sdf.parse(lastLog.createdAt) } catch (e: Exception) { null }
                        var soldAfter = 0
                        if (beforeSaleDate != null) {
                            for (sr in salesList) {
                                val saleDate = try { sdf.parse(sr.date) } catch (e: Exception) { null }
                                if (saleDate != null && saleDate.before(beforeSaleDate)) {
                                    soldAfter += sr.qtySold
                                }
                            }
                        }
                        val initialStock = lastLog.stockBefore + soldAfter
                        // Prefer product.createdAt as the registration timestamp
                        val registrationDate = product.createdAt ?: product.updatedAt ?: lastLog.createdAt
                        mutableLogs.add(StockLogEntry(
                            id = -1L,
                            productId = product.id,
                            productName = product.name,
                            qtyAdded = initialStock,
                            stockBefore = 0,
                            stockAfter = initialStock,
                            createdAt = registrationDate,
                            source = "stok_awal"
                        ))
                    }
                    restockList = mutableLogs
                } else {
                    // With no logs, an opening row is built only when there is stock or at least
                    // one sale. Its stock is current stock plus everything sold, for example 5 in
                    // stock with sales of 2 and 4 gives 11. Otherwise the list stays empty and the
                    // tab shows its empty text.
                    if (product.stock > 0 || salesList.isNotEmpty()) {
                        // Determine when the product was registered: createdAt, then updatedAt
                        val registrationDate = product.createdAt ?: product.updatedAt ?: run {
                            // Fallback: Use formatted current date
                            SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(Date())
                        }
                        val totalSold = salesList.sumOf { it.qtySold }
                        val initialStock = product.stock + totalSold
                        restockList = listOf(StockLogEntry(
                            id = -1L,
                            productId = product.id,
                            productName = product.name,
                            qtyAdded = initialStock,
                            stockBefore = 0,
                            stockAfter = initialStock,
                            createdAt = registrationDate,
                            source = "stok_awal"
                        ))
                    }
                }
            } catch (e: Exception) {
                // A failure leaves whatever lists were already assigned, and the UI update below
                // still runs.
                e.printStackTrace()
            }

            // The first render happens here, whichever tab is active.
            activity.runOnUiThread {
                pb.visibility = View.GONE
                updateTabUi()
            }

            // Server sync runs only when both the URL and the token are stored. It continues on
            // this worker thread after the UI update has been posted.
            val serverUrl = prefs.getString("server_url", "") ?: ""
            val syncToken = prefs.getString("sync_token", "") ?: ""
            val userId = prefs.getInt("user_id", 0)
            if (serverUrl.isNotEmpty() && syncToken.isNotEmpty()) {
                NetworkClient.fetchAuditLogs(serverUrl, syncToken, userId, role, 
                    object : NetworkClient.AuditLogsCallback {
                        // Only a successful, non-empty result is processed. Parsing and database
                        // writes run on a new thread so the callback returns at once.
                        override fun onResult(success: Boolean, logs: List<AuditLog>?, message: String?) {
                            if (success && logs != null && logs.isNotEmpty()) {
                                Thread {
                                    for (log in logs) {
                                        val parsed = parseAuditLog(log)
                                        if (parsed != null) {
                                            // Parsed entries are stored with productId 0 and
                                            // storeId 0; the product is matched by name alone.
                                            db.syncRestockLogFromServer(
                                                productId = 0,
                                                productName = parsed.productName,
                                                qtyAdded = parsed.qtyAdded,
                                                stockBefore = parsed.stockBefore,
                                                stockAfter = parsed.stockAfter,
                                                createdAt = log.created_at,
                                                source = parsed.source,
                                                storeId = 0
                                            )
                                        }
                                    }
                                    // The reloaded logs replace the list as they are, so the
                                    // opening-stock row built earlier is not added again. An empty
                                    // reload leaves the current list and the screen untouched.
                                    val updatedLogs = db.getProductStockLogs(product.id, product.name, product.storeId)
                                    if (updatedLogs.isNotEmpty()) {
                                        restockList = updatedLogs
                                        activity.runOnUiThread {
                                            updateTabUi()
                                        }
                                    }
                                }.start()
                            }
                        }
                    }, 0, limit = 500)
            }
        }.start()

        // The dialog is shown immediately, while the worker thread is still loading.
        dialog.show()
    }
}
