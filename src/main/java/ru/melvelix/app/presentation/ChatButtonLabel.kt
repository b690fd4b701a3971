/*
 * Supplies the gold, ustav-font "В чат" label as a RowScope lambda that fits a Button's content
 * slot.
 */
package ru.melvelix.app.presentation

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import ru.melvelix.app.core.ui.theme.gold
import ru.melvelix.app.core.ui.theme.ustavFamily

internal val chatButtonLabel: @Composable RowScope.() -> Unit = { Text("В чат", color = gold, fontFamily = ustavFamily) }
