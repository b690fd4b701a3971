/*
 * Saves a Sentinel layer covering a map bounding box as a UserMap and reports progress as it goes.
 */
package ru.melvelix.app.presentation

import android.content.Context

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

import org.osmdroid.util.BoundingBox

import ru.melvelix.app.data.UserMap
import ru.melvelix.app.sentinel.LayerSpec
import ru.melvelix.app.sentinel.SentinelExport

/**
 * The box is passed as west, south, east, north. Each progress callback (d done of n) launches a
 * coroutine in scope that writes the progress text to sentMsg.
 */
internal suspend fun sentinelSaveBody(
    context: Context,
    spec: LayerSpec,
    box: BoundingBox,
    scope: CoroutineScope,
    sentMsg: MutableState<String?>,
): UserMap = SentinelExport.save(context, spec, box.lonWest, box.latSouth, box.lonEast, box.latNorth) { d, n ->
    scope.launch { sentMsg.value = "Сохраняю в «Мои карты»: $d из $n" }
}
