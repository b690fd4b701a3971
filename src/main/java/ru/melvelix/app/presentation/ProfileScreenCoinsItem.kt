/*
 * Renders a single profile-menu row for the coins section, with a fixed badge text and a click
 * that runs the callback passed in.
 */
package ru.melvelix.app.presentation

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Toll
import androidx.compose.runtime.Composable

internal class ProfileScreenCoinsItem(private val onOpenCoins: () -> Unit) {

    @Composable
    fun invoke(columnScope: ColumnScope) {
        MenuItem(Icons.Filled.Toll, "Монеты России", "5412", onOpenCoins)
    }
}
