/*
 * Shows five attachment options in an evenly spaced row, and each option first hides the sheet by
 * setting attachSheet to false. The photo and file options then launch the given system pickers.
 * The location option sends the last known position as a point message through
 * ConversationScreen2.send. The map and route options only raise the pickMap or pickTrack flag.
 * All state arrives as MutableState objects shared with whoever builds this class, so the handlers
 * act only by writing to that state or by launching pickers.
 */
package ru.melvelix.app.chat

import android.content.Context
import android.net.Uri

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Image
import androidx.compose.material.icons.filled.InsertDriveFile
import androidx.compose.material.icons.filled.Map
import androidx.compose.material.icons.filled.MyLocation
import androidx.compose.material.icons.filled.Timeline
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Holds the two launchers, the context, the target room, an optional DM partner id, and the shared
 * flags that the option handlers read and write.
 */
class ConversationAttachSheetContent(
    private val photoPicker: ManagedActivityResultLauncher<PickVisualMediaRequest, Uri?>,
    private val filePicker: ManagedActivityResultLauncher<Array<String>, Uri?>,
    private val ctx: Context,
    private val room: String,
    private val dmWith: Int?,
    private val input: MutableState<String?>,
    private val attachSheet: MutableState<Boolean>,
    private val err: MutableState<String?>,
    private val showRules: MutableState<Boolean>,
    private val pickMap: MutableState<Boolean>,
    private val pickTrack: MutableState<Boolean>
) {
    @Composable
    operator fun invoke(scope: ColumnScope) {
        Row(
            Modifier.fillMaxWidth().padding(top = 4.dp, bottom = 28.dp),
            Arrangement.SpaceEvenly
        ) {
            AttachOption(
                Icons.Filled.Image, "Фото", 5,
                { photoClick(photoPicker, attachSheet) }
            )
            AttachOption(
                Icons.Filled.InsertDriveFile, "Файл", 0,
                { fileClick(filePicker, attachSheet) }
            )
            AttachOption(
                Icons.Filled.MyLocation,
                "Геопозиция",
                3,
                {
                    locationClick(
                        ctx,
                        attachSheet,
                        err,
                        input,
                        room,
                        dmWith,
                        showRules
                    )
                }
            )
            // The map and route options do nothing here except swap flags: the sheet closes and
            // the matching picker flag becomes true.
            AttachOption(Icons.Filled.Map, "Карта", 1, {
                val attachSheet = attachSheet
                val pickMap = pickMap
                attachSheet.value = false
                pickMap.value = true
            })
            AttachOption(Icons.Filled.Timeline, "Маршрут", 4, {
                val attachSheet = attachSheet
                val pickTrack = pickTrack
                attachSheet.value = false
                pickTrack.value = true
            })
        }
    }

    private fun photoClick(
        photoPicker: ManagedActivityResultLauncher<PickVisualMediaRequest, Uri?>,
        attachSheet: MutableState<Boolean>
    ) {
        // The sheet is hidden before the launch, so it is already closed whether the picker
        // returns a photo or nothing.
        attachSheet.value = false
        // ImageOnly limits the system photo picker to images, so videos cannot be chosen.
        photoPicker.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
    }

    private fun fileClick(
        filePicker: ManagedActivityResultLauncher<Array<String>, Uri?>,
        attachSheet: MutableState<Boolean>
    ) {
        attachSheet.value = false
        filePicker.launch(arrayOf("*/*"))
    }

    private fun locationClick(
        ctx: Context,
        attachSheet: MutableState<Boolean>,
        err: MutableState<String?>,
        input: MutableState<String?>,
        room: String,
        dmWith: Int?,
        showRules: MutableState<Boolean>
    ) {
        attachSheet.value = false
        // lastLocation returns a pair, used below as latitude first and longitude second, or null
        // when no position is known.
        val loc = lastLocation(ctx)
        // When no position is known, only an error message is set and nothing is sent.
        if (loc == null) err.value =
            "Местоположение неизвестно — включите GPS и откройте карту"
        else {
            // Whatever text is in the input field at this moment is sent with the point as its
            // note.
            val note = input.value
            // The message kind is point, and the payload carries lat, lon and a fixed label; room,
            // dmWith, showRules and input are passed on to send.
            ConversationScreen2.send(
                room, dmWith, showRules,
                input,
                "point",
                note,
                buildJsonObject {
                    put(
                        "lat",
                        loc.first
                    )
                    put(
                        "lon",
                        loc.second
                    )
                    put(
                        "label",
                        "Моё местоположение"
                    )
                }
            )
        }
    }
}
