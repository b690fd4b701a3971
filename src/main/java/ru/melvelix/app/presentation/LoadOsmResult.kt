package ru.melvelix.app.presentation

import android.content.Context
import org.osmdroid.util.BoundingBox
import ru.melvelix.app.osm.Osm
import ru.melvelix.app.osm.OsmData
import ru.melvelix.app.osm.OsmLayer

// Loads an OSM layer for the given bounds; any failure, a missing box included, ends up in the Result.
internal fun loadOsmResult(context: Context, layer: OsmLayer, box: BoundingBox?): Result<OsmData> =
    runCatching { Osm.load(context, layer, box!!) }
