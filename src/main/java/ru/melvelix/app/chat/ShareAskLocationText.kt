package ru.melvelix.app.chat

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/** Shows the shared point's coordinates and, if typed, the caption to be sent with it. */
@Composable
private fun ShareAskLocationText(lat: Double, lon: Double, input: MutableState<String>) {
    val signature = if (input.value.isNotBlank()) "\nС подписью: ${input.value}" else ""
    // Five decimal places per coordinate; the caption goes on its own line only when non-blank.
    Text(
        "%.5f, %.5f".format(lat, lon) + signature,
        color = Tg.Dim,
    )
}
