package ru.melvelix.app.board

import kotlinx.serialization.Serializable

/** Категория Доски. */
@Serializable
data class BoardCategory(
    val id: Int,
    val slug: String = "",
    val title: String = "",
    val icon: String = "",
    val ads: Int = 0,
)
