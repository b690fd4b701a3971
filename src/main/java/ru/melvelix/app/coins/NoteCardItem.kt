/*
 * Lazy-list item content that shows the given note string inside a GoldCard, set in the poluustav
 * font with the skin's onSurface colour.
 */
package ru.melvelix.app.coins

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp
import ru.melvelix.app.core.ui.GoldCard
import ru.melvelix.app.core.ui.theme.MelvelixSkin
import ru.melvelix.app.core.ui.theme.poluustavFamily

internal class NoteCardItem(
    private val skin: MelvelixSkin,
    private val note: String,
) : @Composable LazyItemScope.() -> Unit {
    @Composable
    override fun LazyItemScope.invoke() {
        GoldCard {
            // The note is shown as given; a 20.sp line height over the 14.sp font leaves 6.sp of
            // extra room per line when it wraps.
            Text(
                note,
                color = skin.onSurface,
                fontSize = 14.sp,
                fontFamily = poluustavFamily,
                lineHeight = 20.sp,
            )
        }
    }
}
