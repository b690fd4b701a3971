/*
 * Stores each conversation's messages as a JSON file under filesDir/chat/cache. init must run
 * first, because load, save and clear all use the lateinit directory; a colon in a key becomes an
 * underscore in the file name.
 */
package ru.melvelix.app.chat

import android.content.Context
import java.io.File
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

/** История чатов для оффлайн-просмотра: JSON-файлы в filesDir per conv-key. */
object ChatCache {
    private val json = Json { ignoreUnknownKeys = true }
    private val ser = ListSerializer(ChatMessage.serializer())
    private lateinit var dir: File

    fun init(ctx: Context) {
        dir = File(ctx.filesDir, "chat/cache").apply { mkdirs() }
    }

    private fun file(key: String) = File(dir, "${key.replace(':', '_')}.json")

    /**
     * A missing or unparsable file gives an empty list instead of an error.
     */
    fun load(key: String): List<ChatMessage> = runCatching {
        json.decodeFromString(ser, file(key).readText())
    }.getOrElse { emptyList() }

    fun save(key: String, list: List<ChatMessage>) {
        // Only the newest 100 messages are written, and a failed write is ignored.
        runCatching { file(key).writeText(json.encodeToString(ser, list.takeLast(100))) }
    }

    /** Полная очистка кэша. */
    fun clear() {
        dir.listFiles()?.forEach { it.delete() }
    }
}
