/*
 * Renders the profile's personal-content rows (ads, markers, gallery, tracker and downloaded
 * maps), split by dividers. The marker, photo and track counts come in through the constructor.
 * The downloaded-map count is read from MapStore with the held Context during composition. Each
 * count becomes badge text through takeIf, so zero or a negative value yields null.
 */
package ru.melvelix.app.presentation

import android.content.Context
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Campaign
import androidx.compose.material.icons.filled.CloudDownload
import androidx.compose.material.icons.filled.PhotoLibrary
import androidx.compose.material.icons.filled.Place
import androidx.compose.material.icons.filled.Timeline
import androidx.compose.runtime.Composable
import ru.melvelix.app.data.MapStore

internal class ProfileScreenMenuItems(
    private val onOpenMyAds: () -> Unit,
    private val markerCount: Int,
    private val onOpenMarkers: () -> Unit,
    private val photoCount: Int,
    private val onOpenGallery: () -> Unit,
    private val trackCount: Int,
    private val onOpenTracker: () -> Unit,
    private val ctx: Context,
    private val onOpenDownloaded: () -> Unit,
) {

    // Counters are shown as a badge only when positive.
    @Composable
    fun invoke(columnScope: ColumnScope) {
        MenuItem(Icons.Filled.Campaign, "Мои объявления", null, onOpenMyAds)
        MenuDivider()
        // For example, a markerCount of 3 gives "3", while 0 gives null and no badge.
        MenuItem(Icons.Filled.Place, "Мои метки", markerCount.takeIf { it > 0 }?.toString(), onOpenMarkers)
        MenuDivider()
        MenuItem(Icons.Filled.PhotoLibrary, "Моя галерея", photoCount.takeIf { it > 0 }?.toString(), onOpenGallery)
        MenuDivider()
        MenuItem(Icons.Filled.Timeline, "GPS Трекер", trackCount.takeIf { it > 0 }?.toString(), onOpenTracker)
        MenuDivider()
        MenuItem(
            Icons.Filled.CloudDownload,
            "Скачанные карты",
            MapStore.downloaded(ctx).size.takeIf { it > 0 }?.toString(),
            onOpenDownloaded
        )
    }
}
