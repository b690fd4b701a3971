/*
 * Button that stops GPS track recording and saves the track under a default name built from the
 * start time, then reports the outcome.
 */
package ru.melvelix.app.presentation

import android.content.Context

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import ru.melvelix.app.data.Tracks
import ru.melvelix.app.tracker.TrackRecorder

@Composable
internal fun StopTrackButton(
    context: Context,
    trackMsg: MutableState<String?>,
    stopTrack: MutableState<Boolean>,
) {
    // A null result from stopAndSave is reported as too few points. stopTrack is reset to false
    // whether or not the save succeeded.
    TextButton(onClick = {
        val saved = TrackRecorder.stopAndSave(context, Tracks.defaultName(TrackRecorder.startedAt))
        trackMsg.value = if (saved != null) "Маршрут сохранён — он в Кабинете, «GPS Трекер»" else "Точек слишком мало — маршрут не сохранён"
        stopTrack.value = false
    }) { Text("■ Стоп и сохранить") }
}
