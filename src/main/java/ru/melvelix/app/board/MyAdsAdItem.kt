/*
 * Builds the list row for the ad at a given index as an AdCard marked as the user's own ad, whose
 * click opens that ad by id.
 */
package ru.melvelix.app.board

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

private class MyAdsAdItem(val items: List<BoardAd>, val onOpenAd: Function1<Int, Unit>) : @Composable LazyItemScope.(Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        // The index must lie within items, or the list lookup throws.
        val ad = items[index]
        // Keying remember on onOpenAd and ad keeps one open action until either of them changes.
        AdCard(
            ad = ad,
            mine = true,
            onClick = remember(onOpenAd, ad) { MyAdsOpenAction(onOpenAd, ad) },
        )
    }
}
