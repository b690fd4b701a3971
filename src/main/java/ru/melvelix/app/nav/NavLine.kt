/*
 * Holds a route polyline with metadata, computing cumulative segment lengths once at construction.
 */
package ru.melvelix.app.nav

/** Линия навигации: точки + предвычисленные cum-длины. */
class NavLine(
    val lats: DoubleArray,
    val lons: DoubleArray,
    val lengthM: Double,
    val timeS: Double?,
    val ascendM: Int?,
    val snapEndM: Double,
    val hints: List<RouteHint>,
    val attribution: String?,
) {
    val cum: DoubleArray = NavGeo.cumulative(lats, lons)
}
