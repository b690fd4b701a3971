/*
 * Saves chat-shared coordinates as a marker and posts a confirmation through the error state.
 */
package ru.melvelix.app.chat

import android.content.Context
import androidx.compose.runtime.MutableState
import ru.melvelix.app.data.Markers

internal class SaveMarkerAction(val context: Context, val message: ChatMessage, val err: MutableState<String?>) : (Double, Double, String) -> Unit {
    override fun invoke(lat: Double, lng: Double, label: String) {
        // Blank labels fall back to one naming the sender.
        Markers.add(context, lat, lng, label.ifBlank { "Точка из чата от ${message.nick}" })
        err.value = "Точка сохранена в «Мои метки»"
    }
}
