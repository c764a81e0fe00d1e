/*
 * Serializable store record; the address and phone default to empty strings, and the frozen flag
 * defaults to active.
 */
package com.syvofen.pos

import java.io.Serializable

data class Store(
    val id: Int,
    val storeName: String,
    val address: String = "",
    val phone: String = "",
    val isFrozen: Int = 0 // 0 = Aktif, 1 = Dibekukan
) : Serializable
