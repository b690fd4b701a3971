/*
 * Auth reply whose defaults let missing JSON keys decode as false or null.
 */
package ru.melvelix.app.data

import kotlinx.serialization.Serializable

@Serializable
data class AuthResponse(
    val ok: Boolean = false,
    val token: String? = null,
    val user_id: Int? = null,
    val nickname: String? = null,
    val error: String? = null,
)
