/*
 * Serializable board seller record; every field has a default, so absent JSON keys still decode.
 */
package ru.melvelix.app.board

import kotlinx.serialization.Serializable

@Serializable
data class BoardSeller(
    val id: Int = 0,
    val nickname: String = "",
    val since: String? = null,
    val active_ads: Int = 0,
)
