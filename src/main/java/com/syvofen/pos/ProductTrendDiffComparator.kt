/*
 * Orders ProductTrend items by diff, descending; for example, diff 5 sorts before diff 2.
 */
package com.syvofen.pos

class ProductTrendDiffComparator : Comparator<ProductTrend> {
    override fun compare(o1: ProductTrend, o2: ProductTrend): Int {
        return compareValues(o2.diff, o1.diff)
    }
}
