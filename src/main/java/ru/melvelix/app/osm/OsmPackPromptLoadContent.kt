/*
 * Supplies row-scoped label content that renders Загрузить ("Load") in the theme's gold colour and
 * ustav font, styled the same as the other gold labels.
 */
package ru.melvelix.app.osm

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import ru.melvelix.app.core.ui.theme.gold
import ru.melvelix.app.core.ui.theme.ustavFamily

internal val OsmPackPromptLoadContent: @Composable RowScope.() -> Unit = {
    Text("Загрузить", color = gold, fontFamily = ustavFamily)
}
