package ru.melvelix.app.nav

// ─── Навигация ───────────────────────────────────────────────────────────
// Цель навигации.

data class NavTarget(val lat: Double, val lon: Double, val label: String, val warn: String? = null)
