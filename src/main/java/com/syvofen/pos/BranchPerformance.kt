package com.syvofen.pos

import java.io.Serializable

/**
 * profit and ads_checked default to 0 when omitted; every other field is required.
 */
data class BranchPerformance(
    val id: Int,
    val name: String,
    val address: String,
    val revenue: Double,
    val profit: Double = 0.0,
    val tx_count: Int,
    val items_sold: Int,
    val aov: Double,
    val growth: Double,
    val grade: String,
    val grade_text: String,
    val strength: String,
    val weakness: String,
    val insight: String,
    val ads_checked: Int = 0
) : Serializable
