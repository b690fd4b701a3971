/*
 * Shows a one-line summary of the recording, giving distance, duration and point count, read from
 * TrackRecorder and formatted by Tracks.
 */
package ru.melvelix.app.presentation

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp
import ru.melvelix.app.core.ui.theme.parchment
import ru.melvelix.app.core.ui.theme.poluustavFamily
import ru.melvelix.app.data.Tracks
import ru.melvelix.app.tracker.TrackRecorder

/**
 * Distance is cut to whole metres by toInt before formatting, and all three values are read each
 * time the lambda runs.
 */
internal val trackSummaryText: @Composable () -> Unit = { Text(
    "Пройдено ${Tracks.fmtDist(TrackRecorder.distanceM.toInt())} за " +
        "${Tracks.fmtDur(TrackRecorder.durationS())}, точек ${TrackRecorder.pointCount}.",
    color = parchment, fontSize = 13.sp, fontFamily = poluustavFamily,
) }
