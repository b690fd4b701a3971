/*
 * Wraps BackLink as a lazy-list item with a fixed label, forwarding onBack unchanged.
 */
package ru.melvelix.app.coins

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

@Composable
internal fun LazyItemScope.BackLinkItem(onBack: () -> Unit) {
    BackLink("‹ в кабинет", onBack)
}
