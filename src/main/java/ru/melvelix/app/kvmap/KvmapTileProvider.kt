/*
 * Serves decrypted .kvmap tiles to osmdroid as a tile module: the loader splits the packed tile
 * index into zoom, x and y, fetches that tile's plaintext from KvmapReader, decodes it with
 * BitmapFactory and wraps the bitmap in a drawable carrying the current tileAlpha. A missing tile
 * or bytes that fail to decode give null and are logged. The zoom range comes from the reader's
 * header, and no data connection is used.
 */
package ru.melvelix.app.kvmap

import android.content.Context
import android.graphics.BitmapFactory
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.util.Log

import org.osmdroid.tileprovider.modules.MapTileModuleProviderBase
import org.osmdroid.tileprovider.tilesource.ITileSource
import org.osmdroid.util.MapTileIndex

/**
 * Тайловый модуль osmdroid: отдаёт расшифрованные из .kvmap тайлы. Пул из 2 потоков, очередь на 40 тайлов.
 */
class KvmapTileProvider(
    private val ctx: Context,
    private val reader: KvmapReader,
    private var source: ITileSource,
) : MapTileModuleProviderBase(2, 40) {

    /** Прозрачность слоя, 0..255; применяется к загружаемым тайлам. */
    @Volatile
    var tileAlpha: Int = 255

    private val loader = object : MapTileModuleProviderBase.TileLoader() {
        override fun loadTile(pMapTileIndex: Long): Drawable? {
            val z = MapTileIndex.getZoom(pMapTileIndex)
            val x = MapTileIndex.getX(pMapTileIndex)
            val y = MapTileIndex.getY(pMapTileIndex)
            // Null here means the index has no such tile, or its offset and length don't fit
            // inside the file.
            val png = reader.tile(z, x, y) ?: run {
                Log.d("KVMAP", "miss z=$z x=$x y=$y")
                return null
            }
            val bmp = BitmapFactory.decodeByteArray(png, 0, png.size)
            if (bmp == null) {
                Log.w("KVMAP", "decode fail z=$z x=$x y=$y len=${png.size}")
                return null
            }
            Log.d("KVMAP", "hit z=$z x=$x y=$y ${bmp.width}x${bmp.height}")
            return BitmapDrawable(ctx.resources, bmp).apply { alpha = tileAlpha }
        }
    }

    override fun getName() = "kvmap"
    override fun getThreadGroupName() = "kvmap"
    override fun getMinimumZoomLevel() = reader.zoomMin
    override fun getMaximumZoomLevel() = reader.zoomMax
    override fun setTileSource(tileSource: ITileSource?) {
        if (tileSource != null) source = tileSource
    }

    override fun getTileLoader(): MapTileModuleProviderBase.TileLoader = loader

    override fun getUsesDataConnection() = false
}
