/*
 * Renders a gray button that cancels a pending point share by clearing both the dialog state and
 * ChatShare's pending point.
 */
package ru.melvelix.app.chat

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color
import kotlin.Pair

@Composable
private fun ShareAskResetButton(shareAsk: MutableState<Pair<Double, Double>?>) {
    TextButton(onClick = { shareAsk.value = null; ChatShare.pendingPoint = null }) {
        Text("Сбросить", color = Color.Gray)
    }
}
