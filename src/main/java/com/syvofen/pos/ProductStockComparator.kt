/*
 * Compares two Product values by stock; arguments that are not Product fail the cast.
 */
package com.syvofen.pos

class ProductStockComparator<T> : Comparator<Any> {
    override fun compare(p1: Any, p2: Any): Int {
        return compareValues((p1 as Product).stock, (p2 as Product).stock)
    }
}
