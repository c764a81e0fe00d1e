/*
 * Describes one line of a sale: the product, quantity, prices, per-item discount, note and
 * negotiated price, plus how many units were returned.
 */
package com.syvofen.pos

import java.io.Serializable

/**
 * Serializable lets an item travel in a Bundle or Intent extra. The ids default to 0 when omitted.
 */
data class TransactionItem(
    val id: Long = 0,
    val transactionId: Long = 0,
    val productId: Long = 0,
    val productBarcode: String?,
    val productName: String,
    val quantity: Int,
    val price: Double,
    val subtotal: Double,
    val buyPrice: Double = 0.0,
    val discount: Double = 0.0, // Per-item discount
    val returnedQuantity: Int = 0,
    val note: String = "", // Per-item note
    val negoPrice: Double = 0.0 // Negotiated price for this item
) : Serializable
