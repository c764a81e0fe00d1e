/*
 * Immutable record of an owner account with premium, suspension and store-quota fields.
 */
package com.syvofen.pos

data class OwnerItem(
    val id: Int,
    val username: String,
    val email: String,
    val brandName: String,
    val phone: String,
    val isPremium: Boolean,
    val premiumExpiredDate: String,
    val isSuspended: Boolean,
    val storeQuota: Int,
    val createdAt: String
)
