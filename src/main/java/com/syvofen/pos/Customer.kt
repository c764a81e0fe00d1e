/*
 * Serializable customer record; id, debt and phone default to 0, 0.0 and null.
 */
package com.syvofen.pos

import java.io.Serializable

data class Customer(
    val id: Long = 0,
    val name: String,
    val phone: String? = null,
    var totalDebt: Double = 0.0,
    val createdAt: String
) : Serializable
