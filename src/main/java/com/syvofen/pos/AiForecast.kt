/*
 * Carries one product's 30-day sales, stock, days-left estimate and message as serializable
 * immutable data.
 */
package com.syvofen.pos

import java.io.Serializable

data class AiForecast(
    val product_name: String,
    val sold_30_days: Int,
    val current_stock: Int,
    val days_left: Int,
    val message: String
) : Serializable
