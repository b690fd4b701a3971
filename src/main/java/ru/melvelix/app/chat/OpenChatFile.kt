/*
 * Callable forwarding a file's id, name and MIME type to ChatFiles.open, with an ErrorReporter
 * over the shared error state.
 */
package ru.melvelix.app.chat

import android.content.Context
import androidx.compose.runtime.MutableState

internal class OpenChatFile(val context: Context, val err: MutableState<String?>) : (String, String, String) -> Unit {
    override fun invoke(id: String, name: String, mime: String) {
        ChatFiles.open(context, id, name, mime, ErrorReporter(err))
    }
}
