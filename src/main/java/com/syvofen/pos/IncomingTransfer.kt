/*
 * Describes one stock transfer between two stores, with the product id on each side, the quantity
 * and the status, and can be written with Java serialization.
 */
package com.syvofen.pos

import java.io.Serializable

data class IncomingTransfer(
    val id: Int,
    val sourceStoreId: Int,
    val sourceStoreName: String,
    val destStoreId: Int,
    val productId: Int,
    val destProductId: Int,
    val productName: String,
    val qty: Int,
    val status: String,
    val createdAt: String
) : Serializable
