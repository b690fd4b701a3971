/*
 * Renders four profile-menu rows for news, resources, about and support, separated by dividers.
 * Each row's click runs the matching constructor callback.
 */
package ru.melvelix.app.presentation

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Article
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Link
import androidx.compose.runtime.Composable

internal class ProfileScreenInfoItems(
    private val onOpenNews: () -> Unit,
    private val onOpenResources: () -> Unit,
    private val onOpenAbout: () -> Unit,
    private val onOpenSupport: () -> Unit,
) {

    @Composable
    fun invoke(columnScope: ColumnScope) {
        // The null third argument leaves this row without a badge, and the same holds for the
        // three rows below.
        MenuItem(Icons.Filled.Article, "Новости", null, onOpenNews)
        MenuDivider()
        MenuItem(Icons.Filled.Link, "Полезные ресурсы", null, onOpenResources)
        MenuDivider()
        MenuItem(Icons.Filled.Info, "О приложении", null, onOpenAbout)
        MenuDivider()
        MenuItem(Icons.Filled.Favorite, "Поддержать проект", null, onOpenSupport)
    }
}
