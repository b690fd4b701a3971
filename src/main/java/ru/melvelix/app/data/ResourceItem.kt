/*
 * Serializable resource record in which only id is required, and every text field decodes to an
 * empty string when absent.
 */
package ru.melvelix.app.data

import kotlinx.serialization.Serializable

/**
 * Property names, including updated_at, are used unchanged as the serialized keys.
 */
@Serializable
data class ResourceItem(
    val id: Int,
    val title: String = "",
    val category: String = "",
    val summary: String = "",
    val body: String = "",
    val url: String = "",
    val page: String = "",
    val updated_at: String = "",
)
