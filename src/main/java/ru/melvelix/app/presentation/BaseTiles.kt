package ru.melvelix.app.presentation

import org.osmdroid.tileprovider.tilesource.ITileSource
import org.osmdroid.tileprovider.tilesource.OnlineTileSourceBase
import org.osmdroid.util.MapTileIndex

/**
 * Tile servers of the base layers ([BaseLayer]); the hosts are settable, as Api.base is. SAT is Esri World Imagery
 * (the imagery ArcheoScan reads too), SAT_LABELS draws Esri's transparent place names and borders over it, TOPO is
 * OpenStreetMap's standard map.
 */
object BaseTiles {
    /** Esri World Imagery, tiles addressed z/y/x. */
    var imagery = "https://server.arcgisonline.com/ArcGIS/rest/services/World_Imagery/MapServer/tile/"
    /** Esri place names and borders, transparent, z/y/x. */
    var labels = "https://server.arcgisonline.com/ArcGIS/rest/services/Reference/World_Boundaries_and_Places/MapServer/tile/"
    /** OpenStreetMap, z/x/y.png. */
    var osm = "https://tile.openstreetmap.org/"

    /** The tiles the map view draws for [layer]; SAT and SAT_LABELS share the imagery. */
    fun source(layer: BaseLayer): ITileSource =
        if (layer == BaseLayer.TOPO) Source("osm", ".png") { z, x, y -> "$osm$z/$x/$y.png" }
        else Source("imagery", ".jpg") { z, x, y -> "$imagery$z/$y/$x" }

    /** The names drawn over the imagery for SAT_LABELS. */
    val names: ITileSource = Source("names", ".png") { z, x, y -> "$labels$z/$y/$x" }

    private class Source(name: String, ext: String, private val url: (Int, Int, Int) -> String) :
        OnlineTileSourceBase(name, 0, 19, 256, ext, emptyArray()) {
        override fun getTileURLString(index: Long) =
            url(MapTileIndex.getZoom(index), MapTileIndex.getX(index), MapTileIndex.getY(index))
    }
}
