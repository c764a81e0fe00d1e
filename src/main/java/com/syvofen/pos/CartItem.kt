/*
 * One cart line: a product, a quantity and per-line price options that give a unit price and a
 * line total.
 */
package com.syvofen.pos

import java.io.Serializable

data class CartItem(
    val product: Product,
    var quantity: Int = 1,
    var manualDiscount: Double = 0.0,
    var note: String = "",
    var useBuyPrice: Boolean = false,
    var negoPrice: Double = 0.0
) : Serializable {
    val activePrice: Double
        get() = if (negoPrice > 0) {
            negoPrice
        } else {
            (if (useBuyPrice) product.buyPrice else product.getEffectivePrice()) - manualDiscount
        }

    val subtotal: Double
        get() = activePrice * quantity
}
