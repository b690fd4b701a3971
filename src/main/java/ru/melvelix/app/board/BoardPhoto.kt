package ru.melvelix.app.board

import kotlinx.serialization.Serializable

/** Фото объявления: `url` — оригинал, `thumb` — превью. */
@Serializable
data class BoardPhoto(
    val id: Int = 0,
    val url: String = "",
    val thumb: String = "",
    val w: Int = 0,
    val h: Int = 0,
)
