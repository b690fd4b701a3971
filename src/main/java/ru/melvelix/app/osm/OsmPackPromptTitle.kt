/*
 * Supplies a plain title composable that shows Слои OSM ("OSM layers") in gold ustav font, styled
 * like the offline title.
 */
package ru.melvelix.app.osm

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import ru.melvelix.app.core.ui.theme.gold
import ru.melvelix.app.core.ui.theme.ustavFamily

internal val OsmPackPromptTitle: @Composable () -> Unit = {
    Text("Слои OSM", color = gold, fontFamily = ustavFamily)
}
