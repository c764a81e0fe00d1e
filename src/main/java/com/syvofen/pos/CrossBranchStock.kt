/*
 * Serializable pairing of a store name with its stock count.
 */
package com.syvofen.pos

import java.io.Serializable

data class CrossBranchStock(
    val store_name: String,
    val stock: Int
) : Serializable
