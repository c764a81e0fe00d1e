/*
 * Immutable holder for a product name and four integer trend values.
 */
package com.syvofen.pos

class ProductTrend(
    val name: String,

    val curr: Int,

    val prev: Int,

    val diff: Int,

    val pct: Int

)
