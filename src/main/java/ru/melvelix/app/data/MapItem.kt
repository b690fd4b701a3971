package ru.melvelix.app.data

import kotlinx.serialization.Serializable

// ── Data models ────────────────────────────────────────────────────────────────

@Serializable
data class MapItem(
    val id: Int,
    val name: String = "",
    val category: String = "",
    val category_title: String = "",
    val size_mb: Double = 0.0,
    val price: Int? = null,
    val is_sub: Boolean = false,
    val regions: List<String> = emptyList(),
    val description: String? = null,
    val preview: String? = null,
    val screenshots: List<String> = emptyList()
)
