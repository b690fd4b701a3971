package ru.melvelix.app.data

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/** Единый «фокус трека»: показать один трек, с однократным запросом зума на него.
 *
 *  Глобальный НАБЛЮДАЕМЫЙ singleton на Compose `State`.
 */
object TrackFocus {
    var trackId: Long? by mutableStateOf<Long?>(null)
        private set

    /**
     * This is plain, not Compose state. Changing it triggers no recomposition; only trackId is
     * observed.
     */
    @Volatile private var pendingZoom: Long? = null

    /**
     * Each show re-arms the zoom, even for an id already shown.
     */
    fun show(id: Long) { trackId = id; pendingZoom = id }
    /**
     * Also drops a zoom that has not been consumed yet.
     */
    fun clear() { trackId = null; pendingZoom = null }

    /** Забрать pending-зум один раз. null = уже забран / не задан. */
    fun consumeZoom(): Long? = pendingZoom.also { pendingZoom = null }
}
