/*
 * Supplies row-scoped label content that renders Скрыть ("Hide") in the theme's gold colour and
 * ustav font, so it fits a RowScope slot such as a button body.
 */
package ru.melvelix.app.osm

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import ru.melvelix.app.core.ui.theme.gold
import ru.melvelix.app.core.ui.theme.ustavFamily

internal val OsmPackPromptHideContent: @Composable RowScope.() -> Unit = {
    Text("Скрыть", color = gold, fontFamily = ustavFamily)
}
