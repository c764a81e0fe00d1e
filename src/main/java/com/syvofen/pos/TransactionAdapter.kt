/*
 * Shows sales transactions in a RecyclerView, grouped by calendar day, with a header above each
 * group giving the date in Indonesian and that day's total excluding cancelled sales. The
 * constructor and updateData both rebuild the flat itemsList of sealed AdapterItem entries, and
 * getItemViewType, onCreateViewHolder and onBindViewHolder all read that list by position, so it
 * must be rebuilt before the RecyclerView asks for items. updateData keeps a copy of the old list,
 * rebuilds it, and lets DiffUtil send row-level change events. Row binding turns the payment
 * method, sync flag, cancellation or kasbon state and discounts into labelled views, and a tap
 * hands the Transaction back to the caller.
 */
package com.syvofen.pos

import android.graphics.Color
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.style.ForegroundColorSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView
import java.text.NumberFormat
import java.text.SimpleDateFormat
import java.util.Locale

class TransactionAdapter(
    private var originalTransactions: List<Transaction> = emptyList(),
    private val onItemClick: (Transaction) -> Unit
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * getItemViewType returns these codes and onCreateViewHolder reads them; any code other than
     * VIEW_TYPE_HEADER builds a transaction row.
     */
    companion object {
        private const val VIEW_TYPE_HEADER = 0
        private const val VIEW_TYPE_ITEM = 1
    }

    sealed class AdapterItem {
        data class Header(val dateString: String, val dailyTotalString: String) : AdapterItem()
        data class TransactionRow(val transaction: Transaction) : AdapterItem()
    }

    /**
     * Headers and rows in display order, cleared and refilled in place by buildItemsList.
     */
    private val itemsList = mutableListOf<AdapterItem>()

    init {
        // With PREVENT_WHEN_EMPTY, the RecyclerView waits to restore its saved scroll position
        // until the adapter has at least one item.
        setStateRestorationPolicy(StateRestorationPolicy.PREVENT_WHEN_EMPTY)
        // Runs in init so the first layout already sees the grouped list; itemsList is declared
        // above, so it exists by this point.
        buildItemsList()
    }

    private fun buildItemsList() {
        itemsList.clear()
        val groupedTransactions = mutableMapOf<String, MutableList<Transaction>>()
        
        // The group key is the first ten characters of createdAt, so a value in yyyy-MM-dd
        // HH:mm:ss form keeps only its yyyy-MM-dd part; shorter strings are used whole and form
        // their own group.
        originalTransactions.forEach { tx ->
            val datePart = if (tx.createdAt.length >= 10) {
                tx.createdAt.substring(0, 10)
            } else {
                tx.createdAt
            }
            // mutableMapOf keeps insertion order, so groups appear in the order their first
            // transaction arrives, and same-day transactions that are not next to each other still
            // end up under that one header.
            groupedTransactions.getOrPut(datePart) { mutableListOf() }.add(tx)
        }

        // Rupiah formatter with no fraction digits, built once for each rebuild.
        val numberFormat = NumberFormat.getCurrencyInstance(Locale("in", "ID")).apply {
            maximumFractionDigits = 0
        }

        groupedTransactions.forEach { (datePart, txList) ->
            val formattedDate = formatIndonesianDate(datePart)
            // Only the exact statuses Cancelled and Batal, in any case, are left out, so Batal
            // Sebagian still counts; for example, 10000 plus a cancelled 5000 gives 10000.
            val dailySales = txList.filter { !it.status.equals("Cancelled", ignoreCase = true) && !it.status.equals("Batal", ignoreCase = true) }
                                   .sumOf { it.totalAmount }
            // Puts a space after the currency symbol, the same way row totals and discounts are
            // formatted.
            val formattedDailySales = numberFormat.format(dailySales).replace("Rp", "Rp ")
            
            // Each header goes in just before its own rows, so position alone decides which day a
            // row belongs to.
            itemsList.add(AdapterItem.Header(formattedDate, formattedDailySales))
            txList.forEach { itemsList.add(AdapterItem.TransactionRow(it)) }
        }
    }

    /**
     * Parses the key as yyyy-MM-dd and writes it with the full Indonesian weekday and month names;
     * if parsing throws or returns null, the key is returned unchanged and shown as it is.
     */
    private fun formatIndonesianDate(dateStr: String): String {
        try {
            val inputFormat = SimpleDateFormat("yyyy-MM-dd", Locale.US)
            val date = inputFormat.parse(dateStr)
            if (date != null) {
                val outputFormat = SimpleDateFormat("EEEE, d MMMM yyyy", Locale("id", "ID"))
                return outputFormat.format(date)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return dateStr
    }

    override fun getItemCount(): Int = itemsList.size

    override fun getItemViewType(position: Int): Int {
        // The when covers both sealed subclasses, so it needs no else branch.
        return when (itemsList[position]) {
            is AdapterItem.Header -> VIEW_TYPE_HEADER
            is AdapterItem.TransactionRow -> VIEW_TYPE_ITEM
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        return if (viewType == VIEW_TYPE_HEADER) {
            HeaderViewHolder(inflater.inflate(R.layout.item_history_header, parent, false))
        } else {
            TransactionViewHolder(inflater.inflate(R.layout.item_transaction, parent, false))
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // The casts depend on getItemViewType and onCreateViewHolder agreeing on which holder each
        // position gets.
        when (val item = itemsList[position]) {
            is AdapterItem.Header -> (holder as HeaderViewHolder).bind(item.dateString, item.dailyTotalString)
            is AdapterItem.TransactionRow -> (holder as TransactionViewHolder).bind(item.transaction, onItemClick)
        }
    }

    class HeaderViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        private val headerText: TextView = view.findViewById(R.id.tvHeaderDate)
        fun bind(dateString: String, dailyTotalString: String) {
            val displayStr = "$dateString • $dailyTotalString"
            val spannable = SpannableStringBuilder(displayStr)
            val highlightColor = Color.parseColor("#137DF1")
            // The span runs from the first occurrence of the total to the end of the string;
            // because the total is appended last, this colours just the total.
            val startIndex = displayStr.indexOf(dailyTotalString)
            if (startIndex != -1) {
                spannable.setSpan(ForegroundColorSpan(highlightColor), startIndex, displayStr.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            }
            headerText.text = spannable
        }
    }

    class TransactionViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        private val invoiceText: TextView = view.findViewById(R.id.tvHistoryInvoice)
        private val syncText: TextView = view.findViewById(R.id.tvHistorySyncStatus)
        private val dateText: TextView = view.findViewById(R.id.tvHistoryDate)
        private val branchText: TextView = view.findViewById(R.id.tvHistoryBranch)
        private val methodText: TextView = view.findViewById(R.id.tvHistoryMethod)
        private val totalText: TextView = view.findViewById(R.id.tvHistoryTotal)

        private val statusTag: TextView = view.findViewById(R.id.tvHistoryStatusTag)
        private val discountTag: TextView = view.findViewById(R.id.tvHistoryDiscountTag)

        fun bind(tx: Transaction, onItemClick: (Transaction) -> Unit) {
            invoiceText.text = tx.invoiceNumber
            
            // Time part of createdAt (after the date and separator)
            dateText.text = "Jam: ${if (tx.createdAt.length > 11) tx.createdAt.substring(11) else tx.createdAt}"
            
            // Upper-casing with Locale.US keeps the match independent of the device language;
            // TRANSFER is shortened to TF, and unknown methods are shown in their original case.
            val safeMethod = tx.paymentMethod.uppercase(Locale.US)
            val dbMethod = when (safeMethod) {
                "CASH" -> "CASH"
                "QRIS" -> "QRIS"
                "TF", "TRANSFER" -> "TF"
                else -> tx.paymentMethod
            }

            // A null, empty or literal "null" customer name shows the method alone.
            if (tx.customerName.isNullOrEmpty() || tx.customerName == "null") {
                methodText.text = dbMethod
            } else {
                methodText.text = "$dbMethod (${tx.customerName})"
            }

            // The store lookup runs on every bind, but its name is used only when tx.storeName is
            // null or empty.
            val storeInfo = StoreHelper.INSTANCE.getStoreInfo(itemView.context, tx.storeId)
            val displayStoreName = tx.storeName?.takeIf { it.isNotEmpty() } ?: storeInfo.name
            branchText.text = displayStoreName

            val itemsCount = tx.items.sumOf { it.quantity }
            val numberFormat = NumberFormat.getCurrencyInstance(Locale("in", "ID")).apply {
                maximumFractionDigits = 0
            }
            // Cancelled sales show Rp 0, which matches how the header total leaves them out.
            val safeTotalAmount = if (!tx.status.equals("Cancelled", ignoreCase = true) && !tx.status.equals("Batal", ignoreCase = true)) tx.totalAmount else 0.0
            totalText.text = numberFormat.format(safeTotalAmount).replace("Rp", "Rp ")

            // Only the value 1 hides the badge. Both branches set visibility because holders are
            // reused for other transactions.
            if (tx.isSynced == 1) {
                syncText.visibility = View.GONE
            } else {
                syncText.visibility = View.VISIBLE
                syncText.text = "Belum Sync"
                syncText.setTextColor(Color.parseColor("#E74C3C"))
                syncText.setBackgroundResource(R.drawable.badge_unsynced)
            }

            // --- Status Tag Logic ---
            if (tx.status.equals("Cancelled", ignoreCase = true) || tx.status.equals("Batal", ignoreCase = true)) {
                // Cancellation is checked before Kasbon, so a cancelled kasbon sale shows
                // Dibatalkan instead of a kasbon tag.
                statusTag.visibility = View.VISIBLE
                statusTag.text = "Dibatalkan"
                statusTag.setBackgroundResource(R.drawable.tag_background_returned)
                statusTag.setTextColor(Color.parseColor("#C62828"))
            } else if (tx.status.equals("Batal Sebagian", ignoreCase = true)) {
                statusTag.visibility = View.VISIBLE
                statusTag.text = "Batal Sebagian"
                statusTag.setBackgroundResource(R.drawable.tag_background_returned)
                statusTag.setTextColor(Color.parseColor("#C62828"))
            } else if (tx.paymentMethod.equals("Kasbon", ignoreCase = true)) {
                statusTag.visibility = View.VISIBLE
                // Only the value 1 counts as paid; any other value shows Belum Lunas.
                if (tx.isKasbonPaid == 1) {
                    statusTag.text = "Kasbon Lunas"
                    statusTag.setBackgroundResource(R.drawable.tag_background_green)
                    statusTag.setTextColor(Color.parseColor("#2E7D32"))
                } else {
                    statusTag.text = "Belum Lunas"
                    statusTag.setBackgroundResource(R.drawable.tag_background_yellow)
                    statusTag.setTextColor(Color.parseColor("#F57F17"))
                }
            } else {
                statusTag.visibility = View.GONE
            }

            // --- Discount Tag Logic ---
            var discountAmount = tx.items.sumOf { if (kotlin.math.abs(it.discount) <= Double.MAX_VALUE) it.discount * it.quantity else 0.0 }
            // The line above multiplies each item's discount by its quantity and adds them up; the
            // abs check is false for NaN and infinities, so such values count as 0 there and here.
            val safeTotalDiscount = if (kotlin.math.abs(tx.discount) <= Double.MAX_VALUE) tx.discount else 0.0
            // The transaction-level discount is used only when the item sum is not positive; for
            // example, 2 units at 1000 show 2000, but items with no discount and tx.discount 5000
            // show 5000.
            if (!(discountAmount > 0)) discountAmount = safeTotalDiscount

            // The tag appears only for a positive, finite amount; otherwise it is hidden so a
            // reused view does not keep an old label.
            if (discountAmount > 0 && kotlin.math.abs(discountAmount) <= Double.MAX_VALUE) {
                discountTag.visibility = View.VISIBLE
                val fmtDiscount = numberFormat.format(discountAmount).replace("Rp", "Rp ")
                discountTag.text = "Diskon $fmtDiscount"
            } else {
                discountTag.visibility = View.GONE
            }

            // The listener is set again on every bind so that a reused view reports the
            // transaction it now shows.
            itemView.setOnClickListener { onItemClick(tx) }
        }
    }

    fun updateData(originalTransactions: List<Transaction>) {
        this.originalTransactions = originalTransactions
        // The copy is needed because buildItemsList clears itemsList in place; without it,
        // DiffUtil would compare the new list with itself and report no changes.
        val oldItems = itemsList.toList()
        buildItemsList()
        DiffUtil.calculateDiff(object : DiffUtil.Callback() {
            override fun getOldListSize() = oldItems.size
            override fun getNewListSize() = itemsList.size
            // Headers match by their formatted date and rows by transaction id; a header and a row
            // never match.
            override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
                val oldItem = oldItems[oldItemPosition]
                val newItem = itemsList[newItemPosition]
                
                return when {
                    oldItem is AdapterItem.Header && newItem is AdapterItem.Header -> 
                        oldItem.dateString == newItem.dateString
                    oldItem is AdapterItem.TransactionRow && newItem is AdapterItem.TransactionRow -> 
                        oldItem.transaction.id == newItem.transaction.id
                    else -> false
                }
            }
            override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
                // Uses data-class equality on AdapterItem, so a header changes when its total text
                // changes and a row changes when its Transaction is not equal to the old one.
                return oldItems[oldItemPosition] == itemsList[newItemPosition]
            }
        }).dispatchUpdatesTo(this)
    }
}
