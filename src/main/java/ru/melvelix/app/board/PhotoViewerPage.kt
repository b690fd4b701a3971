/*
 * Renders one pager page of the photo viewer as a single image loaded from the photo at that page
 * index.
 */
package ru.melvelix.app.board

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.pager.PagerScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import coil.compose.AsyncImage

private class PhotoViewerPage(val photos: List<BoardPhoto>) : @Composable PagerScope.(Int) -> Unit {
    @Composable
    override fun invoke(scope: PagerScope, page: Int) {
        // Coil loads photos[page].url asynchronously, so page must be a valid index into photos.
        // ContentScale.Fit keeps the aspect ratio and shows the whole photo inside the page
        // without cropping.
        AsyncImage(
            model = photos[page].url,
            contentDescription = null,
            modifier = Modifier.fillMaxSize(),
            contentScale = ContentScale.Fit,
        )
    }
}
