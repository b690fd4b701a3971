/*
 * Shows a TextButton labelled by OsmPackPromptOkContent; clicking it sets the shared
 * OsmPackDownload.result to null.
 */
package ru.melvelix.app.osm

import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable

internal val OsmPackPromptButton: @Composable () -> Unit = {
    TextButton(
        onClick = { OsmPackDownload.result = null },
        content = OsmPackPromptOkContent
    )
}
