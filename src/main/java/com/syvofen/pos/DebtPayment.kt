/*
 * Serializable record of one customer debt payment. Only isSynced is mutable, so its sync flag can
 * change after creation.
 */
package com.syvofen.pos

import java.io.Serializable

data class DebtPayment(
    val id: Long = 0,
    val customerId: Long,
    val customerName: String,
    val amount: Double,
    val paymentMethod: String,
    val createdAt: String,
    val storeId: Int = 0,
    val cashierUserId: Int = 0,
    var isSynced: Int = 0
) : Serializable
