/*
 * Describes one ruler record that kotlinx.serialization decodes, reading catalog from the
 * serialized key "cat".
 */
package ru.melvelix.app.coins

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * A missing portrait value decodes as false.
 */
@Serializable
data class Ruler(
    val id: Int,
    @SerialName("cat") val catalog: String,
    val name: String,
    val years: String,
    val essay: String,
    val portrait: Boolean = false,
)
