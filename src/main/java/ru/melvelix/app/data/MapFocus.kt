package ru.melvelix.app.data

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

// In-memory запрос центрирования карты на точке: кто-то кладёт сюда точку,
// карта забирает её через consume().
object MapFocus {
    data class Request(val lat: Double, val lon: Double, val label: String?, val pin: Boolean)

    /**
     * Compose state, so composables reading request recompose when it is set or cleared.
     */
    var request by mutableStateOf<Request?>(null)
        private set

    fun set(la: Double, lo: Double, label: String? = null, pin: Boolean = false) {
        request = Request(la, lo, label, pin)
    }

    fun clear() { request = null }

    // Забирает запрос и очищает его. Возвращает точку или null, если запроса нет
    fun consume(): Pair<Double, Double>? {
        val r = request
        request = null
        // Label and pin are dropped, and only the coordinates are returned.
        return r?.let { it.lat to it.lon }
    }
}
