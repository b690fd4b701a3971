package ru.melvelix.app.chat

import android.content.Context
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.snapshots.SnapshotStateList
import java.io.File
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/** Persistent outbound chat queue. Sends one message at a time and keeps
 *  client_id on retry. Failed sends are surfaced via [OutboxItem.error]. */
object Outbox {
    private lateinit var file: File
    private val json = Json { ignoreUnknownKeys = true }
    private val ser = ListSerializer(OutboxItem.serializer())
    private val lock = Mutex()
    private val _items = mutableStateListOf<OutboxItem>()
    val items: SnapshotStateList<OutboxItem> get() = _items
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    fun init(ctx: Context) {
        val dir = File(ctx.filesDir, "chat").apply { mkdirs() }
        file = File(dir, "outbox.json")
        // A missing or unreadable file leaves the queue empty.
        runCatching { _items.addAll(json.decodeFromString(ser, file.readText())) }
    }
    private fun save() { runCatching { file.writeText(json.encodeToString(ser, _items.toList())) } }

    fun enqueue(room: String?, to: Int?, kind: String, text: String, payload: JsonObject?): OutboxItem {
        // This client_id is sent unchanged on every attempt.
        val it = OutboxItem(UUID.randomUUID().toString(), room, to, kind, text, payload)
        _items.add(it); save()
        scope.launch { flush() }
        return it
    }

    fun remove(clientId: String) { _items.removeAll { it.clientId == clientId }; save() }
    fun clearAll() { _items.clear(); save() }
    fun retry(clientId: String) {
        val idx = _items.indexOfFirst { it.clientId == clientId }
        // Clearing error lets flush send the item again.
        if (idx >= 0) { _items[idx] = _items[idx].copy(error = null); save(); scope.launch { flush() } }
    }

    /** Drain in FIFO order, skipping items that already have an error. Not online or
     *  offline → stop; rate → pause 1.2s; any other error → mark the item with it. */
    suspend fun flush() {
        lock.withLock {
            // Iterate a copy so the removals and edits below don't disturb the loop. Items
            // enqueued meanwhile are sent by the flush their enqueue launched, which waits on the
            // lock.
            val snapshot = _items.toList()
            for (item in snapshot) {
                if (item.error != null) continue
                if (ChatClient.status != ChatStatus.ONLINE) break
                try {
                    val payload = buildJsonObject {
                        put("client_id", item.clientId)
                        put("kind", item.kind)
                        put("text", item.text)
                        item.room?.let { put("room", it) }
                        item.to?.let { put("to", it) }
                        item.payload?.let { put("payload", it) }
                    }
                    val ack = ChatClient.request("send", payload)
                    // With no "message" in the ack, nothing is stored, but the item is still
                    // removed.
                    val msg = ack.obj("message")
                    if (msg != null) withContext(Dispatchers.Main) { ChatStore.acceptServerMessage(ChatMessage.parse(msg)) }
                    // delivered → remove
                    _items.removeAll { it.clientId == item.clientId }; save()
                    // Keeps at least 1.1 s between sends.
                    delay(1100)
                } catch (e: ChatError) {
                    // On "rate" the item keeps no error; after the pause this pass stops and a new
                    // flush starts again from the front of the queue, so order is kept.
                    when (e.code) {
                        "offline" -> break
                        "rate" -> { delay(1200); scope.launch { flush() }; break }
                        else -> {
                            // Look the item up again by client_id, since remove() or clearAll()
                            // may have dropped or shifted it during the request. If it is gone,
                            // nothing is marked.
                            val idx = _items.indexOfFirst { it.clientId == item.clientId }
                            if (idx >= 0) { _items[idx] = _items[idx].copy(error = e.message); save() }
                            delay(1100)
                        }
                    }
                }
            }
        }
    }
}
