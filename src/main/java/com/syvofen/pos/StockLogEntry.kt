/*
 * Records one product stock change with before and after amounts; source defaults to "edit".
 */
package com.syvofen.pos

import java.io.Serializable

data class StockLogEntry(
    val id: Long = 0,
    val productId: Long,
    val productName: String,
    val qtyAdded: Int,
    val stockBefore: Int,
    val stockAfter: Int,
    val createdAt: String,
    val source: String = "edit"
) : Serializable
