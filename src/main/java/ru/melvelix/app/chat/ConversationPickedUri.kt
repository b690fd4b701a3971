/*
 * Turns a picked-URI callback into a call to ConversationScreen2.handleUri with the stored
 * context, room, DM partner and shared state.
 */
package ru.melvelix.app.chat

import android.content.Context
import android.net.Uri

import androidx.compose.runtime.MutableState

class ConversationPickedUri(
    private val context: Context,
    private val room: String,
    private val dmWith: Int?,
    private val err: MutableState<String?>,
    private val sending: MutableState<String?>,
    private val input: MutableState<String?>
) : Function1<Any?, Unit> {
    /**
     * A null argument passes through as a null Uri; a non-Uri value throws ClassCastException.
     */
    operator override fun invoke(uri: Any?) =
        ConversationScreen2.handleUri(context, room, dmWith, err, sending, input, uri as Uri?)
}
