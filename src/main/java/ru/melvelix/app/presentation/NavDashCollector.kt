package ru.melvelix.app.presentation

import android.graphics.Color
import android.graphics.DashPathEffect
import kotlinx.coroutines.flow.FlowCollector
import org.osmdroid.util.GeoPoint
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.Polyline
import ru.melvelix.app.nav.NavState

// Draws the dashed bearing line from the route end (or the current position) to the nav target.
internal class NavDashCollector(
    private val mapRef: Array<MapView?>,
    private val navDashRef: Array<Polyline?>,
) : FlowCollector<Triple<Double?, Double?, Int?>> {
    override suspend fun emit(value: Triple<Double?, Double?, Int?>) {
        val lat = value.first
        val lon = value.second
        // The Int in the triple is unused; only lat and lon matter.
        val map = mapRef[0] ?: return
        val t = NavState.target
        // Missing target or position removes the dash and clears the ref, so the next valid
        // emission creates it again.
        if (t == null || lat == null || lon == null) {
            navDashRef[0]?.let { map.overlays.remove(it); navDashRef[0] = null; map.invalidate() }
            return
        }
        val dest = NavState.line
        // цель достигнута (<= 15 м) — линию пеленга убираем
        if (dest != null && dest.snapEndM <= 15) {
            navDashRef[0]?.let { map.overlays.remove(it); navDashRef[0] = null; map.invalidate() }
            return
        }
        // Пеленг от конца линии маршрута, если она есть, иначе — от текущей позиции.
        val from = dest?.let { GeoPoint(it.lats.last(), it.lons.last()) } ?: GeoPoint(lat, lon)
        // Reused when cached; a new one is stored and added to overlays in one step, so the ref
        // and the overlay list stay paired.
        val dash = navDashRef[0] ?: Polyline(map).apply {
            outlinePaint.color = Color.parseColor("#FFE8C264") // gold
            outlinePaint.strokeWidth = 6f
            outlinePaint.pathEffect = DashPathEffect(floatArrayOf(22f, 16f), 0f)
        }.also { navDashRef[0] = it; map.overlays.add(it) }

        // Always exactly two points: start and target.
        dash.setPoints(listOf(from, GeoPoint(t.lat, t.lon)))
        map.invalidate()
    }
}
