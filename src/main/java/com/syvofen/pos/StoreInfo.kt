/*
 * Store name, address and phone with no id and no default values, so every field must be given.
 */
package com.syvofen.pos

data class StoreInfo(
    val name: String,
    val address: String,
    val phone: String
)
