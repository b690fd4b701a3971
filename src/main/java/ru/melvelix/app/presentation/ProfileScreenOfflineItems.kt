/*
 * Renders the two offline-layer rows, OSM layers and the scan layer, separated by a divider.
 */
package ru.melvelix.app.presentation

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Layers
import androidx.compose.material.icons.filled.Radar
import androidx.compose.runtime.Composable

internal class ProfileScreenOfflineItems(
    private val osmReady: Boolean,
    private val onOpenOsmPack: () -> Unit,
    private val onOpenScan: () -> Unit,
) {

    @Composable
    fun invoke(columnScope: ColumnScope) {
        // The checkmark badge appears only when osmReady is true. When it is false, null is passed
        // and the row stays plain.
        MenuItem(Icons.Filled.Layers, "Офлайн-слои OSM", if (osmReady) "✓" else null, onOpenOsmPack)
        MenuDivider()
        MenuItem(Icons.Filled.Radar, "Слой АРХЕОСКАН", null, onOpenScan)
    }
}
