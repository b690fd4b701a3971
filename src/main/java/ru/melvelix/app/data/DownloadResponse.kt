/*
 * Serializable download reply where absent fields take defaults, so a missing ok flag reads as
 * failure.
 */
package ru.melvelix.app.data

import kotlinx.serialization.Serializable

@Serializable
data class DownloadResponse(
    val ok: Boolean = false,
    val id: Int = 0,
    val url: String? = null,
    val k_map: String? = null,
    val size_bytes: Long = 0,
    val error: String? = null
)
