/*
 * Serializable governor record where only the id is required, and the name and years default to
 * empty.
 */
package ru.melvelix.app.data

import kotlinx.serialization.Serializable

@Serializable
data class Governor(val id: Int, val name: String = "", val years: String = "", val image: String? = null)
