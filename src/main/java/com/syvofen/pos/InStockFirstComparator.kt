/*
 * Orders products with stock above zero before those with zero or negative stock; products in the
 * same group compare equal.
 */
package com.syvofen.pos

import java.util.Comparator

class InStockFirstComparator : Comparator<Product> {
    override fun compare(p1: Product, p2: Product): Int {
        val p1Stat = if (p1.stock > 0) 0 else 1
        val p2Stat = if (p2.stock > 0) 0 else 1
        return p1Stat.compareTo(p2Stat)
    }
}
