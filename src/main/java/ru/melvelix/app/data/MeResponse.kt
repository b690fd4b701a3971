/*
 * Serializable user profile reply whose defaults let absent keys decode as false, zero, empty or
 * null.
 */
package ru.melvelix.app.data

import kotlinx.serialization.Serializable

@Serializable
data class MeResponse(
    val ok: Boolean = false,
    val id: Int = 0,
    val email: String = "",
    val nickname: String = "",
    val name: String = "",
    val created_at: String = "",
    val error: String? = null,
)
