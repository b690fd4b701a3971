/*
 * Renders the delete dialog's title question in the skin's gold colour and ustav font, with no map
 * data.
 */
package ru.melvelix.app.presentation

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import ru.melvelix.app.core.ui.theme.MelvelixSkin
import ru.melvelix.app.core.ui.theme.ustavFamily

internal class DeleteQuestionTitle(private val skin: MelvelixSkin) {
    @Composable
    fun Content() {
        Text("Удалить карту?", color = skin.gold, fontFamily = ustavFamily)
    }
}
