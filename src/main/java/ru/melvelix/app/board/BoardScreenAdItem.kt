/*
 * Builds the list row for the ad at a given index as an AdCard whose click opens that ad.
 */
package ru.melvelix.app.board

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

private class BoardScreenAdItem(val items: List<BoardAd>, val onOpenAd: Function1<Int, Unit>) : @Composable LazyItemScope.(Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        // The index must lie within items, or the list lookup throws.
        val ad = items[index]
        // Keying remember on onOpenAd and ad keeps one action instance across recompositions until
        // either of them changes.
        AdCard(
            ad = ad,
            onClick = remember(onOpenAd, ad) { BoardAdOpenAction(onOpenAd, ad) },
        )
    }
}
