package com.syvofen.pos

/**
 * A transfer request between stores as OwnerMainActivity lists it. itemsJson holds the items array
 * ([{"product_name", "quantity"}]) as JSON text.
 */
data class StockTransfer(
    val id: Int,
    val transferCode: String,
    val fromStoreName: String?,
    val toStoreName: String?,
    val toStoreId: Int,
    val itemsJson: String,
    val status: String,
    val createdAt: String
)
