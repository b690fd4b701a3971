/*
 * Lazy-list item content that draws a single header showing the name of the denomination d; it
 * keeps no other state.
 */
package ru.melvelix.app.coins

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import ru.melvelix.app.core.ui.SlavicHeader

internal class DenomHeaderItem(
    private val d: Denom,
) : @Composable LazyItemScope.() -> Unit {
    @Composable
    override fun LazyItemScope.invoke() {
        SlavicHeader(
            text = d.name,
        )
    }
}
