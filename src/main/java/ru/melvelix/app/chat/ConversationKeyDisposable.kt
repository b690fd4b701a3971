package ru.melvelix.app.chat

import androidx.compose.runtime.DisposableEffectResult

/**
 * On dispose, clears the active key if it is still this conversation's (another screen may have set its own),
 * then saves this conversation's cache.
 */
internal class ConversationKeyDisposable(private val key: String) : DisposableEffectResult {
    override fun dispose() {
        if (ChatStore.activeKey == key) ChatStore.activeKey = null
        ChatStore.saveCache(key)
    }
}
