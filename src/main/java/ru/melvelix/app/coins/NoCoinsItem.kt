/*
 * Lazy-list item content that shows a fixed, dimmed placeholder message in the poluustav font,
 * padded by 4.dp and coloured from the given skin.
 */
package ru.melvelix.app.coins

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.melvelix.app.core.ui.theme.MelvelixSkin
import ru.melvelix.app.core.ui.theme.poluustavFamily

internal class NoCoinsItem(
    private val skin: MelvelixSkin,
) : @Composable LazyItemScope.() -> Unit {
    @Composable
    override fun LazyItemScope.invoke() {
        // The message is a literal string, so changing its wording means editing this call; only
        // its colour depends on the constructor argument.
        Text(
            "Таких монет у этого номинала нет",
            modifier = Modifier.padding(4.dp),
            color = skin.onSurfaceDim,
            fontSize = 13.sp,
            fontFamily = poluustavFamily,
        )
    }
}
