package ru.melvelix.app.presentation

import ru.melvelix.app.data.MapItem

/** Програмный «буфер» выбранной карты. */
object Selection {
    /**
     * Shared process-wide and holds one map at a time; null when none is selected.
     */
    var map: MapItem? = null
}
