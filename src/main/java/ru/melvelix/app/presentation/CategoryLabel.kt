/*
 * Draws one text label in the skin's accent color and a 13 sp poluustavFamily font, for use as a
 * heading row inside a lazy list.
 */
package ru.melvelix.app.presentation

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

import ru.melvelix.app.core.ui.theme.MelvelixSkin
import ru.melvelix.app.core.ui.theme.poluustavFamily

class CategoryLabel(
    private val skin: MelvelixSkin,
    private val text: String
) {

    @Composable
    fun LazyItemScope.Content() {
        Text(
            text = text,
            color = skin.accent,
            fontSize = 13.sp,
            fontFamily = poluustavFamily
        )
    }
}
