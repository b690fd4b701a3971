/*
 * Renders one profile-menu row for personal data, with no badge, whose click runs the
 * onOpenPersonal callback given to the constructor.
 */
package ru.melvelix.app.presentation

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Badge
import androidx.compose.runtime.Composable

internal class ProfileScreenPersonalItem(private val onOpenPersonal: () -> Unit) {

    @Composable
    fun invoke(columnScope: ColumnScope) {
        MenuItem(Icons.Filled.Badge, "Личные данные", null, onOpenPersonal)
    }
}
