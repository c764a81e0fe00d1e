/*
 * Serializable record of one logged action with nullable user name and details.
 */
package com.syvofen.pos

import java.io.Serializable

data class AuditLog(
    val id: Long,
    val user_name: String?,
    val action: String,
    val details: String?,
    val created_at: String
) : Serializable
