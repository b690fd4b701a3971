/*
 * Serializable news payload; absent fields decode as ok true and an empty list.
 */
package ru.melvelix.app.data

import kotlinx.serialization.Serializable

@Serializable
data class NewsResponse(
    val ok: Boolean = true,
    val news: List<NewsItem> = emptyList(),
)
