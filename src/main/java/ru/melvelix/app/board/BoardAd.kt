package ru.melvelix.app.board

import kotlinx.serialization.Serializable

/** Объявление барахолки. */
@Serializable
data class BoardAd(
    val id: Int,
    val category_id: Int = 0,
    val category: String = "",
    val title: String = "",
    val price: Long? = null,
    val price_type: String = "fixed",   // fixed | negotiable | free | exchange
    val condition: String? = null,
    val region: String = "",
    val city: String = "",
    val status: String = "active",
    val published_at: String? = null,
    val created_at: String? = null,
    val photo: String? = null,
    val photos_count: Int = 0,
    val seller: BoardSeller = BoardSeller(),
    val mine: Boolean = false,
    val body: String = "",
    val views: Int = 0,
    val expires_at: String? = null,
    val reject_reason: String? = null,
    val photos: List<BoardPhoto> = emptyList(),
) {
    /** Ценник для показа: цена или «Даром»/«Обмен»/«Договорная» по типу. */
    val priceText: String get() = when (price_type) {
        "free" -> "Даром"
        "exchange" -> "Обмен"
        "negotiable" -> if (price != null) "${money(price)}, торг" else "Договорная"
        else -> if (price != null) money(price) else "—"
    }

    /** «Населённый пункт, Область»; пустые части и повторы отбрасываются. */
    val place: String get() = listOf(city, region).filter { it.isNotBlank() }.distinct().joinToString(", ")
}
