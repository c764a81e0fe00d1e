/*
 * Orders JSON objects by their profit field, highest first; a missing or non-numeric profit counts
 * as 0.0.
 */
package com.syvofen.pos

import org.json.JSONObject

class ProfitDescendingComparator : Comparator<JSONObject> {
    override fun compare(o1: JSONObject, o2: JSONObject): Int {
        return compareValues(o2.optDouble("profit", 0.0), o1.optDouble("profit", 0.0))
    }
}
