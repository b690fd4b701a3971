/*
 * A lazy-list item that shows the ruler's name as a SlavicHeader title, on its own line.
 */
package ru.melvelix.app.coins

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import ru.melvelix.app.core.ui.SlavicHeader

@Composable
internal fun LazyItemScope.RulerTitleItem(
    ruler: Ruler,
) {
    SlavicHeader(ruler.name)
}
