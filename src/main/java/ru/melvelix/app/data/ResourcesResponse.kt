/*
 * Serializable reply that holds an ok flag and a list of resource items.
 */
package ru.melvelix.app.data

import kotlinx.serialization.Serializable

/**
 * If a key is absent when decoding, ok becomes true and items becomes empty.
 */
@Serializable data class ResourcesResponse(
    val ok: Boolean = true,
    val items: List<ResourceItem> = emptyList(),
)
