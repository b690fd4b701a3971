/*
 * Supplies the "Сохранить" label, in gold and the ustav font, as a RowScope lambda for a Button's
 * content slot.
 */
package ru.melvelix.app.presentation

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import ru.melvelix.app.core.ui.theme.gold
import ru.melvelix.app.core.ui.theme.ustavFamily

internal val saveButtonLabel: @Composable RowScope.() -> Unit = { Text("Сохранить", color = gold, fontFamily = ustavFamily) }
