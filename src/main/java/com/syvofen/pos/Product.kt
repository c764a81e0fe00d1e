/*
 * Serializable product row whose stock, isSynced and storeId are mutable, while the other fields
 * are fixed at construction.
 */
package com.syvofen.pos

import java.io.Serializable

data class Product(
    val id: Long = 0,
    val barcode: String?,
    val name: String,
    val category: String = "Umum",
    val buyPrice: Double = 0.0,
    val sellPrice: Double = 0.0,
    val pusatPrice: Double = 0.0,
    var stock: Int = 0,
    val image: String? = null,
    var isSynced: Int = 1,
    var storeId: Int = 0,
    val createdAt: String? = null,
    val updatedAt: String? = null
) : Serializable {
    /**
     * Returns sellPrice unchanged; buyPrice and pusatPrice play no part.
     */
    fun getEffectivePrice(): Double {
        return sellPrice
    }
}
