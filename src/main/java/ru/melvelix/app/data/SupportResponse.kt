/*
 * Serializable support reply carrying an ok flag and title, body, card and bank text.
 */
package ru.melvelix.app.data

import kotlinx.serialization.Serializable

/**
 * Every field has a default, so absent keys decode to true or empty strings.
 */
@Serializable data class SupportResponse(
    val ok: Boolean = true,
    val title: String = "",
    val body: String = "",
    val card: String = "",
    val bank: String = "",
)
