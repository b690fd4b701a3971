/*
 * A lazy-list item that shows a back link to the list of all rulers and passes onBack to BackLink.
 */
package ru.melvelix.app.coins

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

@Composable
internal fun LazyItemScope.RulerBackLinkItem(
    onBack: () -> Unit,
) {
    BackLink("‹ все правители", onBack)
}
