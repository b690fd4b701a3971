/*
 * Renders a button that publishes a map point through send, passing the typed input as its
 * caption. It then clears the input, the share dialog state and ChatShare's pending point, so the
 * same point is not offered again.
 */
package ru.melvelix.app.chat

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import kotlin.Pair
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

@Composable
private fun PointShareButton(
    room: String?, dmWith: Int?, input: MutableState<String>,
    lat: Double, lon: Double,
    showRules: MutableState<Boolean>,
    shareAsk: MutableState<Pair<Double, Double>?>,
) {
    TextButton(onClick = {
        send(
            room, dmWith, showRules, input, "point", input.value,
            buildJsonObject {
                // Only the coordinates come from the caller; the label is always this fixed text.
                put("lat", lat); put("lon", lon); put("label", "Точка с карты")
            },
        )
        input.value = ""; shareAsk.value = null; ChatShare.pendingPoint = null
    }) { Text("Опубликовать точку") }
}
