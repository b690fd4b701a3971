/*
 * Stands as a map tile provider that never yields a tile, keeps no tile writer and holds nothing
 * to release on detach.
 */
package ru.melvelix.app.kvmap

import android.graphics.drawable.Drawable

import org.osmdroid.tileprovider.MapTileProviderBase
import org.osmdroid.tileprovider.modules.IFilesystemCache
import org.osmdroid.tileprovider.tilesource.ITileSource

/**
 * Пустой тайловый провайдер: ни одного тайла не отдаёт (getMapTile всегда null), диапазон зума 0..20.
 */
class BlankTileProvider(source: ITileSource) : MapTileProviderBase(source) {
    override fun getMapTile(pMapTileIndex: Long): Drawable? = null
    override fun detach() {}
    override fun getTileWriter(): IFilesystemCache? = null
    /**
     * Returns -1 for the queue size, as nothing is ever queued.
     */
    override fun getQueueSize(): Long = -1
    override fun getMinimumZoomLevel(): Int = 0
    override fun getMaximumZoomLevel(): Int = 20
}
