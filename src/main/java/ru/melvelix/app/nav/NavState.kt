/*
 * Holds navigation state for the whole process in Compose state so the UI recomposes on change.
 * target, mode, line and trackId change only through start, setRoute, azimuthOnly, followTrack and
 * stop, and each of these increments version so observers can tell one change from another. active
 * is true while a target is set.
 */
package ru.melvelix.app.nav

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

// Что сейчас ведём в навигации (процесс-синглтон).
object NavState {
    var target by mutableStateOf<NavTarget?>(null); private set
    var mode by mutableStateOf(NavMode.AZIMUTH); private set
    var line by mutableStateOf<NavLine?>(null); private set
    var trackId by mutableStateOf<Long?>(null); private set
    var loading by mutableStateOf(false)
    var error by mutableStateOf<String?>(null)
    var arrived by mutableStateOf(false)   // цель достигнута
    var voice by mutableStateOf(false)   // голосовые подсказки
    var version by mutableIntStateOf(0); private set   // бампается при любой смене цели/режима

    // Текущее моё местоположение — пишется из NavSensors.onLocationChanged.
    // null, пока ещё не было фикса.
    var myLat by mutableStateOf<Double?>(null)
    var myLon by mutableStateOf<Double?>(null)

    val active get() = target != null

    fun start(t: NavTarget) {
        // A new target always begins azimuth-only, dropping any previous route or track.
        target = t; mode = NavMode.AZIMUTH; line = null; trackId = null; error = null; arrived = false; loading = false
        version++
    }

    fun setRoute(m: NavMode, l: NavLine) {
        mode = m; line = l; error = null; arrived = false; version++
    }

    /**
     * Keeps target, trackId and arrived; only the route line is dropped.
     */
    fun azimuthOnly() {
        mode = NavMode.AZIMUTH; line = null; error = null
        version++
    }

    fun followTrack(id: Long, l: NavLine, name: String) {
        // The target becomes the track's last point, so l.lats and l.lons must be non-empty or
        // last() throws.
        target = NavTarget(l.lats.last(), l.lons.last(), name)
        trackId = id; mode = NavMode.TRACK; line = l; error = null; arrived = false; loading = false
        version++
    }

    fun stop() {
        target = null; line = null; trackId = null; mode = NavMode.AZIMUTH; error = null; arrived = false; loading = false
        version++
    }
}
