/*
 * Supplies a title composable with no RowScope receiver that shows Слои для работы без интернета
 * ("Layers for offline work") in gold ustav font.
 */
package ru.melvelix.app.osm

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import ru.melvelix.app.core.ui.theme.gold
import ru.melvelix.app.core.ui.theme.ustavFamily

internal val OsmPackPromptOfflineTitle: @Composable () -> Unit = {
    Text("Слои для работы без интернета", color = gold, fontFamily = ustavFamily)
}
