/*
 * The parsed result of one load; isEmpty is true only when both lists are empty.
 */
package ru.melvelix.app.osm

data class OsmData(val points: List<OsmPoint> = emptyList(), val areas: List<OsmArea> = emptyList()) {
    val isEmpty get() = points.isEmpty() && areas.isEmpty()
}
