/*
 * A list item that shows its fixed notice string through Notice and ignores the lazy item scope.
 */
package ru.melvelix.app.board

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

private class BoardScreenNoticeItem(val notice: String) : @Composable LazyItemScope.() -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope) {
        Notice(notice)
    }
}
