/*
 * Serializable news entry; absent keys decode to zero or empty strings.
 */
package ru.melvelix.app.data

import kotlinx.serialization.Serializable

@Serializable
data class NewsItem(
    val id: Int = 0,
    val title: String = "",
    val body: String = "",
    val date: String = "",
)
