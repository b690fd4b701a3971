/*
 * Supplies the gold "Путь" label in the ustav font as a RowScope lambda for a Button's content.
 */
package ru.melvelix.app.presentation

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import ru.melvelix.app.core.ui.theme.gold
import ru.melvelix.app.core.ui.theme.ustavFamily

internal val pathButtonLabel: @Composable RowScope.() -> Unit = { Text("Путь", color = gold, fontFamily = ustavFamily) }
