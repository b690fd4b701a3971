/*
 * Focuses the map on given coordinates, defaulting a blank label to one naming the sender, then
 * calls onOpenHome.
 */
package ru.melvelix.app.chat

import ru.melvelix.app.data.MapFocus

internal class ShowOnMap(val onOpenHome: () -> Unit, val message: ChatMessage) : (Double, Double, String) -> Unit {
    override fun invoke(lat: Double, lng: Double, label: String) {
        MapFocus.set(lat, lng, label.ifBlank { "Точка от ${message.nick}" }, true)
        onOpenHome()
    }
}
