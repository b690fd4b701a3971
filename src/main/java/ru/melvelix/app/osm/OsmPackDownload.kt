/*
 * Runs at most one pack download at a time in a scope owned by this object, so the download does
 * not depend on any screen. It publishes progress, a running flag and a final message as Compose
 * state. `start` resets the state, then sets either a success or a failure message, and clears
 * `running` last.
 */
package ru.melvelix.app.osm

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/** Скачивание пакета в собственной области корутин; ход и итог — в Compose-состоянии. */
object OsmPackDownload {
    var running by mutableStateOf(false); private set
    var done by mutableLongStateOf(0L); private set
    var total by mutableLongStateOf(0L); private set
    /**
     * Stays null while a download is running and is left publicly settable.
     */
    var result by mutableStateOf<String?>(null)

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    fun start(ctx: Context) {
        // A call made while a download is running is ignored.
        if (running) return
        running = true; result = null; done = 0; total = 0
        scope.launch {
            result = try {
                // Only the application context is handed to the download.
                OsmPack.download(ctx.applicationContext) { d, t -> done = d; total = t }
                "Слои OSM загружены — теперь они работают без интернета"
            } catch (e: Exception) {
                "Не удалось загрузить слои: ${e.message ?: "нет связи"}. " +
                    "Можно повторить в Кабинете → «Офлайн-слои OSM»"
            }
            // Set after `result`, so the message is already present when `running` turns false.
            running = false
        }
    }
}
