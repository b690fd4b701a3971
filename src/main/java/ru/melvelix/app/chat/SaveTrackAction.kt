package ru.melvelix.app.chat

import android.content.Context
import androidx.compose.runtime.MutableState
import ru.melvelix.app.data.TrackFocus
import ru.melvelix.app.data.TrackPoint
import ru.melvelix.app.data.Tracks

/** Кнопка «Сохранить» для маршрута: сохраняет точки через Tracks.save
 *  и показывает сохранённый трек. */
internal class SaveTrackAction(
    private val context: Context,
    private val err: MutableState<String?>,
) : (String, List<Pair<Double, Double>>) -> Unit {
    override fun invoke(name: String, pts: List<Pair<Double, Double>>) {
        // A single clock read is both the track's start time and the base for every point's
        // timestamp.
        val now = System.currentTimeMillis()
        val trackPoints = pts.mapIndexed { i, (lat, lon) ->
            // Метки времени идут подряд по миллисекунде, чтобы сохранить порядок точек
            TrackPoint(lat, lon, null, now + i)
        }
        val meta = Tracks.save(context, name, trackPoints, now, 0)
        // On a null result the track is not focused and no notice is shown.
        if (meta != null) {
            TrackFocus.show(meta.id)
            err.value = "Маршрут сохранён — он в «GPS Треккере»"
        }
    }
}
