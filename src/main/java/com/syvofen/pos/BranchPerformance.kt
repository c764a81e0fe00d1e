package com.syvofen.pos

import java.io.Serializable

/**
 * profit and adsChecked default to 0 when omitted; every other field is required.
 */
data class BranchPerformance(
    val id: Int,
    val name: String,
    val address: String,
    val revenue: Double,
    val profit: Double = 0.0,
    val txCount: Int,
    val itemsSold: Int,
    val aov: Double,
    val growth: Double,
    val grade: String,
    val gradeText: String,
    val strength: String,
    val weakness: String,
    val insight: String,
    val adsChecked: Int = 0
) : Serializable
