/*
 * Supplies row-scoped label content that renders Понятно ("Got it") in gold ustav font;
 * OsmPackPromptButton passes it as its TextButton content.
 */
package ru.melvelix.app.osm

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import ru.melvelix.app.core.ui.theme.gold
import ru.melvelix.app.core.ui.theme.ustavFamily

internal val OsmPackPromptOkContent: @Composable RowScope.() -> Unit = {
    Text("Понятно", color = gold, fontFamily = ustavFamily)
}
