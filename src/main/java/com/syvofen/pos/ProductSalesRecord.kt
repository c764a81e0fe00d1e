/*
 * Serializable row pairing a transaction with one product's quantity, price, subtotal and date.
 */
package com.syvofen.pos

import java.io.Serializable

data class ProductSalesRecord(
    val transaction: Transaction,
    val qtySold: Int,
    val itemPrice: Double,
    val itemSubtotal: Double,
    val date: String
) : Serializable
