package ru.melvelix.app.data

import kotlinx.serialization.Serializable

// ─── Offline maps ─────────────────────────────────────────────────────────────

@Serializable
data class DownloadedMap(val id: Int, val name: String, val sizeMb: Int)
