package com.syvofen.pos

import java.io.Serializable

/**
 * Defaults describe a fresh completed sale: id 0, unsynced, no discount and no cancel data.
 * Serializing a Transaction that has items needs TransactionItem to be Serializable too.
 */
data class Transaction(
    val id: Long = 0,
    val invoiceNumber: String,
    val totalAmount: Double,
    val cashReceived: Double,
    val changeReturned: Double,
    val paymentMethod: String,
    val createdAt: String,
    var isSynced: Int = 0,
    var items: List<TransactionItem> = emptyList(),

    // Store and cashier columns
    val storeId: Int = 0,
    val cashierUserId: Int = 0,

    // Transaction status tracking
    var status: String = "Completed",
    var cancelReason: String? = null,

    // Discount tracking
    var discount: Double = 0.0,

    // Kasbon & Audit & Struk Tracking
    var customerName: String? = null,
    var customerCurrentDebt: Double = 0.0,
    var isKasbonPaid: Int = 0,
    var cancelledAt: String? = null,

    // Snapshot data toko dan kasir untuk struk
    var storeName: String? = null,
    var storeAddress: String? = null,
    var storePhone: String? = null,
    var cashierName: String? = null,
    var cashierPhone: String? = null,
    var kasbonPaidAt: String? = null,

    val originalCreatedAt: String? = null,

    // Upload result per transaction (SettingsActivity.uploadTransactions)
    val success: Boolean = false,
    val server_id: Int? = null
) : Serializable {
    val transaction_number: String get() = invoiceNumber
}
