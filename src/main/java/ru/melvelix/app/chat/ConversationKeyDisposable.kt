package ru.melvelix.app.chat

import androidx.compose.runtime.DisposableEffectResult

/**
 * On dispose, clears the active key first, then saves this conversation's cache.
 */
internal class ConversationKeyDisposable(private val key: String) : DisposableEffectResult {
    override fun dispose() {
        ChatStore.setActiveKey(null)
        ChatStore.saveCache(key)
    }
}
