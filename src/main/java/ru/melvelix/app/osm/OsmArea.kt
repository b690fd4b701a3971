/*
 * A polygon feature from parse: each vertex is a [lat, lon] pair, with its name and kind.
 */
package ru.melvelix.app.osm

data class OsmArea(val pts: List<DoubleArray>, val name: String, val kind: String = "")   // [lat,lon]
